/*
 * Derives a file name from a URL and provides the public DCIM/Hover_Camera save directory,
 * creating it when absent.
 */
package com.galriro.core.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class FileUtil {
    public static String getFileName(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.endsWith(".jpg")) {
                return url.substring(url.lastIndexOf("/") + 1);
            } else {
                // For other URLs the query is cut off, so .../clip.mp4?t=5 gives clip.mp4. Without
                // a question mark the whole last segment is kept.
                int queryStart = url.lastIndexOf("?");
                if (queryStart < 0) {
                    return url.substring(url.lastIndexOf("/") + 1);
                }
                return url.substring(url.lastIndexOf("/") + 1, queryStart);
            }
        } else {
            // A null or empty URL yields the current time in milliseconds as the name.
            return "" + System.currentTimeMillis();
        }
    }

    public static String getSaveDirectory() {
        String outputPath = Environment.getExternalStoragePublicDirectory("DCIM/Hover_Camera").getPath() + "/";
        File outputFile = new File(outputPath);
        if (!outputFile.exists() && outputFile.mkdirs()) {
        }
        return outputPath;
    }
}
