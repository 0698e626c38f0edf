/*
 * Builds absolute directory paths under shared external storage, or under the app's own files
 * directory for thumbnails, creating each directory if missing and returning it with a trailing
 * slash so file names can be appended.
 */
package com.galriro.core.tutorial;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class MediaPathUtils {

    public static String getDcimCameraPath() {
        String PATH = Environment.getExternalStoragePublicDirectory("DCIM/Hover_Camera").getPath() + "/";
        // A failed mkdirs is attempted once more; the path is returned whether or not either
        // attempt succeeds.
        if (!ensureDirectory(PATH)) {
            ensureDirectory(PATH); //创建目录
        }
        return PATH;
    }

    public static String getThumbnailPath(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable; the app's internal
        // files directory is used in that case.
        File thumbnailDir = context.getExternalFilesDir("thumbnail");
        if (thumbnailDir == null) {
            thumbnailDir = new File(context.getFilesDir(), "thumbnail");
        }
        String thumbnailPath = thumbnailDir.getPath() + "/";
        if (!ensureDirectory(thumbnailPath)) {
            ensureDirectory(thumbnailPath);
        }
        return thumbnailPath;

    }

    public static String getCameraPath() {
        // Resolves the same DCIM/Hover_Camera directory as getDcimCameraPath.
        String PATH = Environment.getExternalStoragePublicDirectory("DCIM/Hover_Camera").getPath() + "/";
        if (!ensureDirectory(PATH)) {
            ensureDirectory(PATH);
        }
        return PATH;
    }

    public static String getVideoTmpPath() {
        // The tmp/hc subfolders sit at the top of shared external storage rather than under a
        // standard media folder.
        String PATH = Environment.getExternalStoragePublicDirectory("tmp/hc/video").getPath() + "/";
        if (!ensureDirectory(PATH)) {
            ensureDirectory(PATH);
        }
        return PATH;
    }

    public static String getVoiceTmpPath() {
        String PATH = Environment.getExternalStoragePublicDirectory("tmp/hc/voice").getPath() + "/";
        if (!ensureDirectory(PATH)) {
            ensureDirectory(PATH);
        }
        return PATH;
    }

    public static String getVoicePath() {
        String PATH = Environment.getExternalStoragePublicDirectory("voice/hc").getPath() + "/";
        if (!ensureDirectory(PATH)) {
            ensureDirectory(PATH);
        }
        return PATH;
    }

    private static boolean ensureDirectory(String dirPath) {
        boolean ensured = true;
        File dir = new File(dirPath);
        // exists() is also true for a plain file, so a file at this path counts as ensured and no
        // directory is made.
        if (!dir.exists()) {
            // mkdirs creates any missing parent folders too, and returns false if any part cannot
            // be created.
            if (dir.mkdirs()) {
                Log.d("MediaPath", "create file dir success: " + dirPath);
            } else {
                Log.d("MediaPath", "create file dir failed: " + dirPath);
                ensured = false;
            }
        }
        return ensured;
    }
}
