package com.zz.combine.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.support.annotation.RawRes;
import android.util.Log;

import com.app.combine.AudioExporter;
import com.app.combine.TimedMedia;
import com.zz.combine.music.MediaTrackUtil;
import com.zz.combine.music2.MusicEffectExporter;
import com.zz.combine.music2.MusicExporterFactory;
import com.zz.combine.util.ResourceUtils2;

import java.io.IOException;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

/**
 * A theme for combining clips into a movie: its slots, each ending at a time in ms (type 1 marks a
 * key slot that a long clip may jump to), and its music track. open() readies the music; play,
 * pause, resume, seekTo and stop play it beside the video preview. The clip range, set when the
 * clips end before the theme's last slot, fades the music out and ends it early; the movie then
 * gets the music through the music effect exporter instead of the track as it is.
 */
public abstract class MediaSource {
    private static final String TAG = "MediaSource";

    @RawRes
    private final int musicRes;
    private final long[] slotEnds;
    private final int[] slotTypes;

    private String musicPath;
    private MediaExtractor extractor;
    private MediaFormat format;
    private MediaPlayer player;

    private boolean clipEnabled;
    private long clipStartUs;
    private long clipLengthUs;
    private long clipEndUs;

    protected MediaSource(@RawRes int musicRes, long[] slotEnds, int[] slotTypes) {
        this.musicRes = musicRes;
        this.slotEnds = slotEnds;
        this.slotTypes = slotTypes;
    }

    /** A new array of the theme's slots on every call, so callers may sort it. */
    public TimedMedia[] getTimedMedia() {
        TimedMedia[] slots = new TimedMedia[slotEnds.length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new TimedMedia(slotEnds[i], slotTypes[i]);
        }
        return slots;
    }

    /** The end of the theme's last slot. */
    public long getDurationMillis() {
        long duration = 0;
        for (long end : slotEnds) {
            duration = Math.max(duration, end);
        }
        return duration;
    }

    /**
     * Copies the music track to the cache and opens its audio track; each call gives a new
     * extractor at the track's start.
     */
    public void open(Context context) throws IOException {
        String path = context.getCacheDir() + "/" + context.getResources().getResourceEntryName(musicRes);
        if (!ResourceUtils2.rawToFile(context, musicRes, path)) {
            throw new IOException("cannot copy the music of " + getClass().getSimpleName());
        }
        MediaExtractor opened = new MediaExtractor();
        opened.setDataSource(path);
        MediaFormat audioFormat = MediaTrackUtil.selectAudioFormat(opened);
        if (audioFormat == null) {
            opened.release();
            throw new IOException("no audio track in " + path);
        }
        musicPath = path;
        extractor = opened;
        format = audioFormat;
    }

    public MediaExtractor getExtractor() {
        return extractor;
    }

    public MediaFormat getFormat() {
        return format;
    }

    /**
     * With enabled, the music fades out from startUs over lengthUs and ends at endUs; without, it
     * plays as it is.
     */
    public void setClipRange(boolean enabled, long startUs, long lengthUs, long endUs) {
        clipEnabled = enabled;
        clipStartUs = startUs;
        clipLengthUs = lengthUs;
        clipEndUs = endUs;
    }

    /** True when the music must be re-encoded (faded and cut) before it goes into the movie. */
    public boolean hasMusicEffect() {
        return clipEnabled;
    }

    /** An exporter of the faded and cut music, over the extractor of the last open(). */
    public MusicEffectExporter getMusicEffectExporter() {
        return MusicExporterFactory.createForTimeline(this, true, clipStartUs, clipLengthUs, clipEndUs);
    }

    /** The music repeats when the movie outlasts it. */
    public int getMixOptions() {
        return AudioExporter.MIX_REPEAT_AUDIO;
    }

    /**
     * Prepares the music from its start; it starts once the other party (the video's first frame)
     * reaches the barrier.
     */
    public synchronized void play(CyclicBarrier barrier) throws IOException {
        stop();
        MediaPlayer preparing = new MediaPlayer();
        preparing.setDataSource(musicPath);
        preparing.prepare();
        player = preparing;
        startAtBarrier(preparing, barrier);
    }

    /** Moves the music to ms, paused until the other party reaches the barrier. */
    public synchronized void seekTo(long ms, CyclicBarrier barrier) {
        if (player != null) {
            player.pause();
            player.seekTo((int) ms);
            startAtBarrier(player, barrier);
        }
    }

    public synchronized void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public synchronized void resume() {
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void startAtBarrier(final MediaPlayer waiting, final CyclicBarrier barrier) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    barrier.await();
                } catch (InterruptedException | BrokenBarrierException e) {
                    Log.w(TAG, "music not started: " + e);
                    return;
                }
                synchronized (MediaSource.this) {
                    if (player == waiting) {
                        waiting.start();
                    }
                }
            }
        }, "music_sync").start();
    }
}
