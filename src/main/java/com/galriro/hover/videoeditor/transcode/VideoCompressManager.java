/*
 * One shared instance passes each source and target to VideoCompressCompat as file paths taken
 * from Uri.getPath. It keeps the returned export in running so cancel() can stop it. An error, a
 * finish and a refusal all go through done, which posts onDone to the main thread. compress,
 * cancel and resume hold the instance lock, and done takes the same lock to clear running, so the
 * flag and the field change under one lock.
 */
package com.galriro.hover.videoeditor.transcode;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zz.combine.video.export.SurfaceVideoExport;
import com.zz.combine.video2.VideoCompressCompat;

/**
 * Compresses videos for sharing, one at a time: a 720p copy with the source's sound. cancel()
 * stops the running compression and refuses new ones until resume().
 */
public class VideoCompressManager {

    private static final VideoCompressManager INSTANCE = new VideoCompressManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SurfaceVideoExport running;
    private boolean cancelled;

    public static VideoCompressManager getInstance() {
        return INSTANCE;
    }

    /** The callback hears onDone on the main thread when the copy is written, failed or refused. */
    public synchronized void compress(Uri source, Uri target, final CompressCallback callback) {
        // While cancelled, the callback still hears onDone, so a refused call ends the same way a
        // finished one does.
        if (cancelled) {
            done(callback);
            return;
        }
        running = VideoCompressCompat.transcodeAndRestoreAudio(source.getPath(), target.getPath(),
                new VideoCompressCompat.CompressCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(float percent) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        done(callback);
                    }

                    @Override
                    public void onFinished() {
                        done(callback);
                    }
                });
    }

    private void done(final CompressCallback callback) {
        synchronized (this) {
            // Cleared so that a later cancel() has nothing to stop.
            running = null;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onDone();
            }
        });
    }

    public synchronized void cancel() {
        // The flag stays set until resume(), so every compress() in between is refused.
        cancelled = true;
        if (running != null) {
            running.stop();
            running = null;
        }
    }

    public synchronized void resume() {
        cancelled = false;
    }

    public interface CompressCallback {
        void onDone();
    }
}
