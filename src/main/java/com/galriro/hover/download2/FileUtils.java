package com.galriro.hover.download2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.galriro.core.BaseApplication;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.hover.videoeditor.bean.ClipSource;
import com.galriro.hover.videoeditor.bean.VideoInfo;
import com.galriro.hover.videoeditor.c.MediaHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's folders and file chores. Folder paths end with a separator, so that a file name can be
 * appended: media in DCIM/Hover_Camera/ (clips under clips/ there), thumbnails, music and test
 * videos in the app's external files.
 */
public class FileUtils {

    public static String getDcimDir() {
        return MediaPathUtils.getDcimCameraPath();
    }

    public static String getThumbnailDir() {
        return MediaPathUtils.getThumbnailPath(BaseApplication.getAppContext());
    }

    public static String getMusicDir() {
        return ensureDir(BaseApplication.getAppContext().getExternalFilesDir("music").getPath() + "/");
    }

    public static String getExternalDir() {
        return ensureDir(BaseApplication.getAppContext().getExternalFilesDir(null).getPath() + "/");
    }

    /**
     * The downloaded file of a video's clip, named by the clip's path.
     */
    public static String getClipPath(String path) {
        return ensureDir(getDcimDir() + "clips/") + path;
    }

    /**
     * A new video in the media folder named by date, e.g. VID_20190102_130405.mp4, as exports are
     * named.
     */
    public static String getVideoFilePath(Date date) {
        return getDcimDir() + "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(date) + ".mp4";
    }

    /**
     * Creates the folder when missing and returns its path.
     */
    public static String ensureDir(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }

    public static boolean isExistingFile(String path) {
        return path != null && new File(path).isFile();
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static void deleteFileIfExists(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Deletes a file or a folder with everything in it.
     */
    public static void deleteRecursively(String path) {
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Renames from to to, replacing a file already there; a move across folders copies.
     */
    public static boolean renameFile(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        target.delete();
        if (source.renameTo(target)) {
            return true;
        }
        try {
            copyFile(from, to);
            return source.delete();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void copyFile(String from, String to) throws IOException {
        copyStream(new FileInputStream(from), to);
    }

    private static void copyStream(InputStream in, String to) throws IOException {
        try (InputStream input = in; OutputStream output = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        }
    }

    /**
     * Tells the media scanner about the file, so galleries list it or forget it.
     */
    public static void scanFile(String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
        BaseApplication.getAppContext().sendBroadcast(intent);
    }

    public static void deleteAndScan(String path) {
        deleteFileIfExists(path);
        scanFile(path);
    }

    /**
     * The share URI of a file: a content URI of the app's file provider from Android N on.
     */
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "com.galriro.hover.fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * The file behind a picked URI: the path of a file URI, or the data column of a media one.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /**
     * Length in milliseconds.
     */
    public static long getVideoDuration(String path) {
        return MediaHelper.getDuration(Uri.fromFile(new File(path)));
    }

    public static VideoInfo getVideoInfo(Context context, String path) {
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        VideoInfo info = new VideoInfo();
        info.setName(file.getName());
        info.setLocalPath(path);
        info.setSize(file.length());
        info.setDuration((int) MediaHelper.getDuration(uri));
        info.setIs4K(MediaHelper.is4K(uri));
        return info;
    }

    /**
     * A picked music file as a track of the music list.
     */
    public static ClipSource getVideoMetadata(String path) {
        ClipSource source = new ClipSource();
        source.setName(new File(path).getName());
        source.setPath(path);
        return source;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /**
     * Copies the app's tracks (assets/audios) into the music folder, once each.
     */
    public static void copyDefaultAudios(Context context) {
        copyAssets(context, "audios", getMusicDir());
    }

    /**
     * Copies the test videos (assets/videos) into the external folder, once each.
     */
    public static void copyTestVideos(Context context) {
        copyAssets(context, "videos", getExternalDir());
    }

    private static void copyAssets(Context context, String folder, String dir) {
        try {
            for (String name : context.getAssets().list(folder)) {
                if (!new File(dir + name).exists()) {
                    try {
                        copyStream(context.getAssets().open(folder + "/" + name), dir + name);
                    } catch (IOException e) {
                        e.printStackTrace();
                        deleteFileIfExists(dir + name);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the transport-stream pieces that joining videos leaves in the video temp folder.
     */
    public static void cleanTsFiles() {
        File[] files = new File(MediaPathUtils.getVideoTmpPath()).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".ts")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Empties the temp files folder, where images are compressed for sharing.
     */
    public static void clearTempDir() {
        File dir = BaseApplication.getAppContext().getExternalFilesDir("temp");
        if (dir != null) {
            deleteRecursively(dir);
        }
    }
}
