/*
 * Picks the exporter variant by the running platform's API level and passes all arguments through
 * unchanged.
 */
package com.zz.combine.video.source;

import android.media.MediaFormat;
import android.os.Build;

import com.zz.combine.music.ExportCallback;
import com.zz.combine.video.export.SurfaceProcessor;
import com.zz.combine.video.export.SurfaceVideoExport;
import com.zz.combine.video.export.SurfaceVideoExportV19;
import com.zz.combine.video.export.SurfaceVideoExportV21;

public class ExporterFactory {

    public static SurfaceVideoExport create(FrameSource source, SurfaceProcessor processor,
                                            String outPath, MediaFormat format, ExportCallback listener) {

        // From API 21, the callback-driven exporter; below it, the one that blocks on its own
        // threads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //5.0以上通过callback回调
            return new SurfaceVideoExportV21(source, processor, outPath, format, listener);
        } else {
            return new SurfaceVideoExportV19(source, processor, outPath, format, listener);
        }
    }
}
