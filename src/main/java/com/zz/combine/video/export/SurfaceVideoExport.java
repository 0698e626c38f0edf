/*
 * Holds what both exporter variants share: the surface processor and a one-permit FrameSync that
 * paces decoded frames to it. The constructor stamps a start time so finalize can log the
 * exporter's lifetime in milliseconds.
 */
package com.zz.combine.video.export;

import android.media.MediaFormat;
import android.util.Log;

import com.zz.combine.music.ExportCallback;
import com.zz.combine.video.source.BaseExporter;
import com.zz.combine.video.source.FrameSource;

import java.util.concurrent.Semaphore;

public abstract class SurfaceVideoExport extends BaseExporter {

    private static final String TAG = "SurfaceVideoExport";

    private long startTimeMs = 0;
    protected SurfaceProcessor processor;
    protected FrameSync frameSync;

    /**
     * The decoder side acquires a permit before each rendered frame and then stores that frame's
     * time, and the same object is handed to the processor in configureSurface.
     */
    public static class FrameSync extends Semaphore {

        private long timestamp;

        public FrameSync() {
            // One permit: the first rendered frame passes at once, and each later one waits until
            // a holder of this object releases a permit.
            super(1);
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * Written just before the frame is released to the surface, so a reader of getTimestamp
         * sees the time of the frame now arriving there.
         */
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    public SurfaceVideoExport(FrameSource source, SurfaceProcessor processor,
                              String outPath, MediaFormat format,
                              ExportCallback listener) {
        super(source, outPath, format, listener);
        Log.d(TAG, "SurfaceVideoExport()  " + this);
        startTimeMs = System.currentTimeMillis();
        this.processor = processor;
        frameSync = new FrameSync();
    }

    @Override
    protected void finalize() throws Throwable {
        Log.d(TAG, "finalize:             " + this + " , duration = " + (System.currentTimeMillis() - startTimeMs));
        super.finalize();
    }

}
