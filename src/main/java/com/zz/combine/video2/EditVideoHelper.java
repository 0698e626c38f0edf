/*
 * Concatenates a list of video files into one output. Each clip is transcoded with
 * VideoCompressCompat.transcodeTo720P into a temporary video file, and its audio is then exported
 * to a temporary audio file, or skipped when it cannot be read. The work chains through callbacks:
 * processNext calls convertVideosTo720, whose completion calls exportAudio or skipAudio, which
 * call processNext again. After the last clip, all items go to VideoConcatenator. Steps therefore
 * run one after another on whichever thread delivers each callback. Progress is weighted as two
 * units per clip plus one for the concat step. An error is forwarded and the chain stops, and
 * temporary files are deleted only in the concat step's onFinished.
 */
package com.zz.combine.video2;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zz.combine.util.ResourceUtils2;
import com.zz.combine.music.ExportCallback;
import com.zz.combine.music.MediaTrackUtil;
import com.zz.combine.music2.MusicEffectExporter;
import com.zz.combine.music2.MusicExporterFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EditVideoHelper {

    /**
     * One item per input path, in input order; VideoConcatenator receives them in this order.
     */
    private List<VideoItem> clips;
    private AssemblyCallback callback;
    private String outputPath;

    /**
     * Only builds the items; no work starts until startProcessing.
     */
    public EditVideoHelper(List<String> inputVideoPathList, String outPath, @NonNull AssemblyCallback callback) {
        List<VideoItem> itemList = new ArrayList<>(inputVideoPathList.size());
        for (String s : inputVideoPathList) {
            itemList.add(new VideoItem(s));
        }
        clips = itemList;
        outputPath = outPath;
        this.callback = callback;
    }


    /**
     * Starts processing at once; the returned helper only gives the caller a reference.
     */
    public static EditVideoHelper contactVideos2(List<String> inputVideoPathList, String outPath, @NonNull AssemblyCallback callback) {
        Log.d("EditVideoHelper", "contactVideos() called with: inputVideoPathList = [" + inputVideoPathList + "], outPath = [" + outPath + "], callback = [" + callback + "]");
        EditVideoHelper helper = new EditVideoHelper(inputVideoPathList, outPath, callback);
        helper.startProcessing();
        return helper;
    }

    // each clip takes two progress units (video transcode, audio export), the final concat one more
    private static float totalWeight(int size) {
        return 1f + 2 * size;
    }

    /**
     * before=true gives the start of the clip's transcode unit (2*index), and false gives the
     * start of its audio unit (2*index+1). For index 2 these are 4 and 5, so with 3 clips its
     * audio export maps onto 5/7 through 6/7.
     */
    private static float segmentWeight(int clipSize, int clipIndex, boolean before) {
        return (before ? 0 : 1) + 2f * clipIndex;
    }


    private static void concatClips(final List<VideoItem> clips, String outVideoPath,
                                    final AssemblyCallback callback) {
        final float total = totalWeight(clips.size());
        // Concatenation starts after every clip's two units, for example 6 of 7, so it fills the
        // last 1/7.
        final float doneUnits = clips.size() * 2f;
        new VideoConcatenator(clips, outVideoPath, new AssemblyCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(float percent) {
                callback.onProgress((doneUnits + percent) / total);
            }

            @Override
            public void onFinished() {
                // Temporary files are removed only after a successful concat.
                for (VideoItem item : clips) {
                    ResourceUtils2.deleteFile(item.tmpAudioPath);
                    ResourceUtils2.deleteFile(item.tmpVideoPath);
                }
                callback.onFinished();
            }

            @Override
            public void onError(Throwable e) {
                callback.onError(e);
            }
        }).concat();
    }

    public void startProcessing() {
        callback.onStart();
        // Starts at -1 so that processNext moves to clip 0. An empty list satisfies 0 == -1 + 1
        // and goes straight to concatClips.
        processNext(clips, -1, outputPath, callback);
    }

    private void convertVideosTo720(List<VideoItem> clips, int index, String outputPath, final AssemblyCallback callback) {
        // processNext only passes indexes below the list size.
        if (clips.size() > index) {
            final VideoItem item = clips.get(index);
            Log.v("EditVideoHelper", "convertVideosTo720: i = " + index + " , " + item);
            String srcPath = item.srcPath;
            String dstPath = item.tmpVideoPath;

            final float doneUnits = segmentWeight(clips.size(), index, true);
            final float total = totalWeight(clips.size());
            try {
                // Finishing the transcode starts the audio export for the same index. If the
                // source cannot be opened, transcodeTo720P reports it through onError and returns
                // null.
                VideoCompressCompat.transcodeTo720P(srcPath, dstPath, new VideoCompressCompat.CompressCallback() {
                    @Override
                    public void onProgress(float percent) {
                        callback.onProgress((doneUnits + percent) / total);
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinished() {
                        exportAudio(clips, index, outputPath, callback);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e);
                    }
                });
            } catch (Exception e) {
                Log.e("EditVideoHelper", "convertVideosTo720: ", e);
                callback.onError(e);
            }

        }
    }

    private void exportAudio(final List<VideoItem> clips, final int index, final String outputPath, final AssemblyCallback callback) {
        if (clips.size() > index) {
            final VideoItem item = clips.get(index);
            Log.d("EditVideoHelper", "exportAudio: i = " + index + " , " + item);
            final float doneUnits = segmentWeight(clips.size(), index, false);
            final float total = totalWeight(clips.size());
            String srcPath = item.srcPath;
            String audioPath = item.tmpAudioPath;
            MediaExtractor extractor = new MediaExtractor();
            try {
                // If the source cannot be opened, the clip is treated as silent and the whole job
                // does not fail.
                extractor.setDataSource(srcPath);
            } catch (IOException e) {
                Log.e("EditVideoHelper", "exportAudio: ", e);
                extractor.release();
                skipAudio(clips, index, outputPath, callback, item, doneUnits, total);
                return;
            }
            MediaFormat format = MediaTrackUtil.selectAudioFormat(extractor);
            // A clip without an audio track is also handled through skipAudio.
            if (format == null) {
                extractor.release();
                skipAudio(clips, index, outputPath, callback, item, doneUnits, total);
                return;
            }
            final MusicEffectExporter exporter = MusicExporterFactory.createForExtractor(extractor,
                    format, false,
                    0, 0, -1);
            exporter.setCallback(new ExportCallback() {

                @Override
                public void onProgress(float percent) {
                    callback.onProgress((doneUnits + percent) / total);
                }

                @Override
                public void onStart() {
                }


                @Override
                public void onComplete() {
                    // The concat step reads these values from the item.
                    item.hasAudio = true;
                    item.audioFormat = exporter.getOutputFormat();
                    Log.d("EditVideoHelper", "onFinished: has audio " + item.tmpAudioPath);
                    processNext(clips, index, outputPath, callback);
                }

                @Override
                public void onError(Throwable e) {
                    callback.onError(e);
                }
            });

            // Writes to this item's temporary audio path; completion moves on to the next clip.
            exporter.startExport(audioPath);
        }
    }

    private void skipAudio(List<VideoItem> clips, int index, String outputPath, AssemblyCallback callback,
                           VideoItem item, float doneUnits, float total) {
        item.hasAudio = false;
        // Jumps to the end of the skipped audio unit; for example, index 0 of 2 clips reports
        // (1+1)/5 = 0.4.
        callback.onProgress((doneUnits + 1) / total);
        processNext(clips, index, outputPath, callback);
    }


    private void processNext(List<VideoItem> clips, int index, String outputPath, AssemblyCallback callback) {
        // index is the clip just finished; after the last one, concatenation starts.
        if (clips.size() == index + 1) {
            concatClips(clips, outputPath, callback);
        } else {
            convertVideosTo720(clips, index + 1, outputPath, callback);
        }
    }

    /**
     * Per-clip state: source path, temporary output paths, and the audio result filled in by
     * exportAudio.
     */
    static class VideoItem {
        final String srcPath;
        final String tmpVideoPath;
        final String tmpAudioPath;
        boolean hasAudio = false;
        MediaFormat audioFormat = null;

        public VideoItem(String input) {
            srcPath = input;
            // Temporary files sit beside the source path. The clock is read once for each name, so
            // the two names can carry different millisecond values.
            tmpVideoPath = input + "_" + System.currentTimeMillis() + "_tmp.mp4";
            tmpAudioPath = input + "_" + System.currentTimeMillis() + "_tmp.m4a";
        }

        @Override
        public String toString() {
            return "srcPath = [" + srcPath + "], tmpVideoPath = [" + tmpVideoPath + "], tmpAudioPath = [" + tmpAudioPath + "], hasAudio = [" + hasAudio + "]";
        }
    }

}
