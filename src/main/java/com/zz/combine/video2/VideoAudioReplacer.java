/*
 * Replaces a video's soundtrack with another audio file in two stages. First, a
 * MusicEffectExporter exports the audio to a temporary .m4a beside the video. Then
 * AudioVideoAssembler muxes the video with that file, repeating the audio and cutting it at the
 * video's end. Export progress fills 0 to 0.5 and assembly fills 0.5 to 1. The temporary file is
 * deleted after assembly finishes or fails, or when the export fails. callback may be null.
 */
package com.zz.combine.video2;

import android.media.MediaFormat;

import com.zz.combine.music.ExportCallback;
import com.zz.combine.music2.MusicEffectExporter;
import com.zz.combine.music2.MusicExporterFactory;

import java.io.File;
import java.io.IOException;

public class VideoAudioReplacer {
    public static void replaceAudio(String videoPath, String audioPath, String outPath, AssemblyCallback callback) {
        final MusicEffectExporter exporter;
        try {
            // A creation failure is reported through onError without any onStart.
            exporter = MusicExporterFactory.createForPath(audioPath, false, 0, 0, -1);
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(e);
            }
            return;
        }

        String tmpFilePath = videoPath + "_" + System.currentTimeMillis() + "_tmp.m4a";

        exporter.setCallback(new ExportCallback() {
            @Override
            public void onProgress(float percent) {
                if (callback != null) {
                    // Export fills the first half of the overall progress.
                    callback.onProgress(percent / 2f);
                }
            }

            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onComplete() {
                exporter.releaseExtractor();
                // start 1 and total 2 map the assembler's 0..1 onto 0.5..1. The exporter's output
                // format becomes the muxer's audio format.
                assemble(videoPath, tmpFilePath, outPath, exporter.getOutputFormat(), 1, 2, callback);
            }

            @Override
            public void onError(Throwable e) {
                exporter.releaseExtractor();
                new File(tmpFilePath).delete();
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
        exporter.startExport(tmpFilePath);
    }

    private static void assemble(String videoPath, String audioPath, final String outPath,
                                 MediaFormat outputFormat, final float start, final float total, final AssemblyCallback callback) {
        AudioVideoAssembler assembler = new AudioVideoAssembler(videoPath, audioPath, outPath, true, new AssemblyCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(float percent) {
                if (callback != null) {
                    callback.onProgress((start + percent) / total);
                }
            }

            @Override
            public void onFinished() {
                // Deletes the temporary exported audio after muxing has finished.
                new File(audioPath).delete();
                if (callback != null) {
                    callback.onFinished();
                }
            }

            @Override
            public void onError(Throwable e) {
                new File(audioPath).delete();
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });


        // Must be set before start2, because the worker thread reads it at startup.
        assembler.setOutputAudioFormat(outputFormat);
        assembler.start2();
    }
}
