/*
 * Keeps video frame bitmaps in two tiers: an in-memory LruCache keyed by the raw string and sized
 * in bytes, and a DiskLruCache whose entries callers read and write through openSnapshot and
 * openEditor. Disk keys come from hashKey, which turns any string into lowercase hex. writeFrame
 * encodes a bitmap into an editor's stream. Both tiers are created in the constructor, and close
 * releases the disk tier when the owner is done.
 */
package com.galriro.hover.view.timeline;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FrameCache {

    private DiskLruCache diskCache;

    /**
     * The capacity is counted in bytes because sizeOf returns each bitmap's byte count.
     */
    private LruCache<String, Bitmap> memoryCache;

    private static volatile FrameCache instance = null;


    public FrameCache(Context context) {
        initCaches(context);
    }

    private void initCaches(Context context) {
        //最大内存为当前进程可用空间的1/8
        int multiplier = 8;
        // The cast binds to maxMemory() before the division, so the budget is an eighth of the
        // heap limit in bytes; for example, a 256 MB limit gives 32 MB.
        int maxMemory = (int) Runtime.getRuntime().maxMemory() / multiplier;
        memoryCache = new LruCache<String, Bitmap>(maxMemory) {
            @Override
            protected int sizeOf(@NonNull String key, @NonNull Bitmap value) {
                return sizeOfBitmap(key, value);
            }

            protected int sizeOfBitmap(@NonNull String key, @NonNull Bitmap value) {
                return value.getByteCount();
            }
        };
        try {
            //创建cache目录
            File cacheDir = getCacheDirectory(context, "frames");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            //打开diskCache，第三个参数为每个条目的值个数
            diskCache = DiskLruCache.open(cacheDir, getAppVersionCode(context), 1, 100 * 1024 * 1024);
        } catch (IOException e) {
            // On failure diskCache stays null; close checks for this.
            e.printStackTrace();
        }
    }

    void putFrame(String url, Bitmap frame) {
        // An existing entry is kept, so the first bitmap stored for a key wins.
        if (getFrame(url) == null) {
            memoryCache.put(url, frame);
        }
    }

    Bitmap getFrame(String url) {
        return memoryCache.get(url);
    }

    public DiskLruCache.Snapshot openSnapshot(String key) throws IOException {
        return diskCache.get(key);
    }

    public DiskLruCache.Editor openEditor(String key) throws IOException {
        return diskCache.edit(key);
    }

    boolean writeFrame(Bitmap frame, OutputStream os) {
        // Encodes as JPEG at quality 100. A null frame returns false without touching the stream,
        // so the caller can abort the edit.
        return frame != null && frame.compress(Bitmap.CompressFormat.JPEG, 100, os);
    }

    public void close() {
        if (diskCache != null) {
            try {
                diskCache.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File getCacheDirectory(Context context, String uniqueName) {
        String cachePath = null;
        // Uses the external cache directory when external storage is mounted or built in,
        // otherwise the internal one. In both cases the uniqueName subdirectory is appended.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }

    private int getAppVersionCode(Context context) {
        int versionCode = 1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    String hashKey(String key) {
        String cacheKey;
        try {
            // MD5 yields a 32-character hex key. If MD5 is unavailable, the decimal
            // String.hashCode is used instead, which can be negative.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff maps a signed byte to 0-255, so -1 becomes "ff". A single digit
            // such as 0x0a gives "a" and is padded to "0a".
            String hex = Integer.toHexString(bytes[i] & 0xff);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }
}
