/*
 * Holds the state every exporter shares (frame source, output format and path, duration, running
 * flag, callback) and turns sample times into progress fractions. The duration is read from the
 * source once, at construction.
 */
package com.zz.combine.video.source;

import android.media.MediaFormat;

import com.zz.combine.music.ExportCallback;

public abstract class BaseExporter {

    protected FrameSource source;
    protected MediaFormat format;
    /**
     * Read once in the constructor; reportProgress divides by it.
     */
    protected long durationUs;
    protected String outputPath;
    /**
     * Set by start(), cleared by stop(); the exporters' reading loops and callbacks check it.
     */
    protected boolean running = false;
    protected ExportCallback listener;

    public BaseExporter(FrameSource source,
                        String outPath,
                        MediaFormat format,
                        ExportCallback listener) {
        this.source = source;
        this.outputPath = outPath;
        this.format = format;
        this.listener = listener;

        durationUs = source.getDurationUs();
    }

    public abstract void start();

    protected void reportProgress(long presentationTimeUs) {

        if (listener != null) {
            // Float division: 3,000,000 µs of a 12,000,000 µs source gives 0.25; a zero duration
            // yields Infinity or NaN rather than an exception.
            listener.onProgress(presentationTimeUs / (float) durationUs);
        }
    }

    public void stop() {

        // Only clears the flag; the exporters stop feeding samples when they next check it and
        // finish through their end of stream.
        running = false;
    }
}
