/*
 * Remuxes clips that are already encoded into one MP4 without decoding them. The video track takes
 * the first clip's format, and the audio track takes that of the first clip with audio. Each
 * clip's video samples are copied with an offset, its audio is copied only up to that clip's last
 * video time, and the next clip starts one frame later. concat() runs all of this on a new thread
 * and reports start, per-clip progress, error or finish to the callback.
 */
package com.zz.combine.video2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.zz.combine.music.MediaTrackUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Joins clips end to end into one MP4 on its own thread: each clip's video and, when it has one,
 * its exported audio are copied as they are, their times moved behind the clips before. The clips
 * share one video format, as they were all transcoded alike.
 */
public class VideoConcatenator {
    private static final String TAG = "VideoConcatenator";
    /** One frame at 30 fps, the gap after a clip's last frame. */
    private static final long FRAME_US = 33333;

    private final List<EditVideoHelper.VideoItem> clips;
    private final String outPath;
    private final AssemblyCallback callback;

    public VideoConcatenator(List<EditVideoHelper.VideoItem> clips, String outPath, AssemblyCallback callback) {
        this.clips = clips;
        this.outPath = outPath;
        this.callback = callback;
    }

    /** Returns at once; the callback hears of the result on the "concat" thread. */
    public void concat() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // onStart is sent on the worker thread before any file is opened.
                callback.onStart();
                try {
                    join();
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "concat: ", e);
                    callback.onError(e);
                    return;
                }
                callback.onFinished();
            }
        }, "concat").start();
    }

    private void join() throws IOException {
        // Without clips the muxer would get no track.
        if (clips.isEmpty()) {
            throw new IOException("no clips to join");
        }
        MediaMuxer muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            MediaExtractor first = open(clips.get(0).tmpVideoPath, true);
            // Tracks must be added before start(), so the first clip's video format is used for
            // every clip.
            int videoTrack = muxer.addTrack(first.getTrackFormat(first.getSampleTrackIndex()));
            first.release();
            // Stays -1 when no clip has audio, and then the file gets no audio track.
            int audioTrack = -1;
            for (EditVideoHelper.VideoItem item : clips) {
                if (item.hasAudio) {
                    MediaExtractor audio = open(item.tmpAudioPath, false);
                    audioTrack = muxer.addTrack(audio.getTrackFormat(audio.getSampleTrackIndex()));
                    audio.release();
                    break;
                }
            }
            muxer.start();

            // One 2 MiB buffer is reused for every sample of every clip.
            ByteBuffer buffer = ByteBuffer.allocate(2 * 1024 * 1024);
            long offsetUs = 0;
            for (int i = 0; i < clips.size(); i++) {
                EditVideoHelper.VideoItem item = clips.get(i);
                MediaExtractor video = open(item.tmpVideoPath, true);
                long endUs;
                try {
                    // Long.MAX_VALUE lets the whole video be copied; the time of its last sample
                    // becomes the clip's end.
                    endUs = copy(video, muxer, videoTrack, buffer, offsetUs, Long.MAX_VALUE);
                } finally {
                    video.release();
                }
                if (item.hasAudio && audioTrack >= 0) {
                    MediaExtractor audio = open(item.tmpAudioPath, false);
                    try {
                        // Audio is cut at the clip's last video time, so it cannot overlap the
                        // next clip.
                        copy(audio, muxer, audioTrack, buffer, offsetUs, endUs);
                    } finally {
                        audio.release();
                    }
                }
                // A clip whose last frame lands at 4966667 us moves the next clip's offset to
                // 5000000.
                offsetUs = endUs + FRAME_US;
                // Progress is the share of clips done: 2 of 4 gives 0.5.
                callback.onProgress((i + 1f) / clips.size());
            }
            // stop() finalizes the file; release() in the finally block runs even when copying
            // fails.
            muxer.stop();
        } finally {
            muxer.release();
        }
    }

    private static MediaExtractor open(String path, boolean video) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        // Picks the wanted track type; a null format means the file has none.
        MediaFormat format = video ? MediaTrackUtil.selectVideoFormat(extractor)
                : MediaTrackUtil.selectAudioFormat(extractor);
        if (format == null) {
            extractor.release();
            throw new IOException("no " + (video ? "video" : "audio") + " track in " + path);
        }
        return extractor;
    }

    /** Copies samples moved by offsetUs up to endUs; returns the last copied time. */
    private static long copy(MediaExtractor extractor, MediaMuxer muxer, int track, ByteBuffer buffer,
                             long offsetUs, long endUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Starts at the offset, so a clip with no samples returns the offset itself.
        long lastUs = offsetUs;
        int size;
        while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
            // Each sample time is shifted by the offset: 1000 us in a clip at offset 5000000
            // becomes 5001000.
            long timeUs = extractor.getSampleTime() + offsetUs;
            // The first sample past endUs stops the copy; with Long.MAX_VALUE this never happens.
            if (timeUs > endUs) {
                break;
            }
            // Keeps the sample's flags, such as key frames, in the muxed file.
            info.set(0, size, timeUs, extractor.getSampleFlags());
            muxer.writeSampleData(track, buffer, info);
            lastUs = timeUs;
            extractor.advance();
        }
        return lastUs;
    }
}
