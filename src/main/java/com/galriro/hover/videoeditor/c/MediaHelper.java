package com.galriro.hover.videoeditor.c;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 整合的媒体信息读取及缩略图生成类
 *
 */

public class MediaHelper {
    /**
     * getFrameAtTime takes microseconds, and the argument is multiplied by 1000, so
     * frameTimeMillis is read as milliseconds. Returns null when the file at the uri
     * path does not exist.
     */
    public static Bitmap extractFrame(Uri uri, long frameTimeMillis) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String path = uri.getPath();
        Bitmap bitmap = null;
        File file = new File(path);
        if (!file.exists()) {
            return bitmap;
        }
        try {
            retriever.setDataSource(path);
            bitmap = retriever.getFrameAtTime(frameTimeMillis * 1000);
        } finally {
            release(retriever);
        }
        return bitmap;
    }

    /**
     * savePath is the output file path. An existing file there is
     * deleted and replaced with a JPEG at quality 100. Returns false when no frame is found or the
     * stream cannot open. A failed close is only logged and still returns true.
     */
    public static boolean saveFrame(String srcPath, String savePath) {
        Uri uri = Uri.fromFile(new File(srcPath));
        // 33 is scaled to 33000 microseconds by extractFrame, so this takes the frame at 33 ms.
        Bitmap thumbnail = extractFrame(uri, 33);
        if (thumbnail != null) {
            File file = new File(savePath);
            if (file.isFile() && file.exists()) {
                file.delete();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(savePath);
            } catch (FileNotFoundException e) {
                Log.e("MediaHelper", "onInternalDownloadVideoDownloaded: ", e);
                return false;
            }
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // The bitmap is recycled right after compressing and must not be used afterwards.
            thumbnail.recycle();
            try {
                fos.close();
            } catch (IOException e) {
                Log.e("MediaHelper", "onInternalDownloadVideoDownloaded: ", e);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns milliseconds, or 0 when the metadata cannot be read.
     */
    public static long getDuration(Uri uri) {
        return extractLongMetadata(uri, MediaMetadataRetriever.METADATA_KEY_DURATION, 0);
    }

    public static int getWidth(Uri uri) {
        return extractIntMetadata(uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, 0);
    }

    public static int getHeight(Uri uri) {
        return extractIntMetadata(uri, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, 0);
    }

    /**
     * Only the height is checked. A portrait 2160x3840 clip reports height 3840 and gives false.
     */
    public static boolean is4K(Uri uri) {
        int height = getHeight(uri);
        return height == 2160;
    }

    public static boolean isHighResolution(Uri uri) {
        int width = getWidth(uri);
        int height = getHeight(uri);
        Log.d("Resolution", "width: " + width);
        Log.d("Resolution", "weight: " + height);
        int area = width * height;

        // The threshold is 1,310,720 pixels: 1280x720 (921,600) is not high resolution, while
        // 1920x1080 (2,073,600) is.
        return area > 1280 * 1024;
    }

    // 设置数据源失败时改用 file:// 路径；finally 中的 return 会吞掉异常，读取不到时返回默认值
    private static int extractIntMetadata(Uri uri, int metadataKey, int defaultValue) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri.getPath());
        } catch (RuntimeException ex) {
            retriever.setDataSource("file://" + uri.getPath());
        } finally {
            String result = retriever.extractMetadata(metadataKey);
            release(retriever);
            if (result != null) {
                return Integer.parseInt(result);
            }
            return defaultValue;
        }
    }

    private static long extractLongMetadata(Uri uri, int metadataKey, int defaultValue) {
        long meta = defaultValue;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri.getPath());
            String metaString = retriever.extractMetadata(metadataKey);
            if (metaString != null) {
                meta = Long.parseLong(metaString);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            release(retriever);
        }
        return meta;
    }

    /**
     * release() declares an IOException since Android 10; a retriever that fails to release has
     * nothing more to give.
     */
    public static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
