/*
 * Static Android helpers: little-endian byte packing and hex dumps, duration and size formatting,
 * permission, network and storage checks, DownloadManager wrappers, and image downscaling with
 * JPEG saving on a worker thread. They also cover version and firmware comparison driven by
 * SharedPreferences values, file MD5 hashing and status bar tinting. The class keeps no state of
 * its own. The only shared state it touches is the default SharedPreferences, the Preferences
 * helper and the global BaseApplication.loggingEnabled flag. Some helpers call each other:
 * compressImageToTemp uses decodeSampledBitmap, then calculateInSampleSize, then saveBitmapAsJpeg;
 * shouldShowGuide uses hasNewHoverFirmware, then isFirmwareNewer; the isStorageLow checks rely on
 * getAvailableStorageBytes.
 */
package com.galriro.core.util;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galriro.core.BaseApplication;
import com.galriro.core.network.response.ProblematicSN;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so callers never create an instance; TAG is the log tag for the
 * permission, network, version and firmware messages.
 */
public class CommonUtils {

    private static final String TAG = CommonUtils.class.getSimpleName();

    public static int getScreenWidth(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        // Uses the deprecated Display.getWidth, which reports the current display width in pixels
        // and follows rotation.
        return wm.getDefaultDisplay().getWidth();
    }

    public static int getScreenHeight(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    /**
     * 震动milliseconds毫秒
     *
     * @param context
     * @param milliseconds
     */
    public static void vibrate(final Context context, final int milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern waits 0 ms, then vibrates for milliseconds; a repeat index of -1 plays it
        // once without looping.
        vibrator.vibrate(new long[] {0, milliseconds}, -1);
    }

    /*
     * 根据手机的分辨率从 dip 的单位 转成为 px(像素) 返回值：转化后的尺寸 返回值单位：px
     */
    public static int dipToPx(Context context, float dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel, e.g. 11 dip
        // at density 1.5 gives 16.5 + 0.5 = 17.
        return (int)(dip * scale + 0.5f);
    }

    /**
     * Packs little-endian: the lowest byte goes first, so 0x12345678 becomes {0x78, 0x56, 0x34,
     * 0x12}.
     */
    public static byte[] intToBytes(int res) {
        byte[] arrayOfByte = new byte[4];
        for (int i = 0; i < arrayOfByte.length; i++) {
            arrayOfByte[i] = (byte) (res & 0xFF);
            res = res >> 8;
        }
        return arrayOfByte;
    }

    /**
     * Writes the same little-endian layout as intToBytes into dst at offset; dst must have four
     * bytes free from offset, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static void putInt(int value, byte dst[], int offset) {
        for (int i = 0; i < 4; i++) {
            dst[i + offset] = (byte) (value & 0xFF);
            value = value >> 8;
        }
    }

    public static void putLong(byte dst[], int offset, long value) {
        // Writes at most 8 little-endian bytes and stops early at the end of dst, so a short array
        // gets only the low bytes of value.
        for (int i = offset; i < dst.length; i++) {
            if (i - offset == 8) {
                break;
            }
            dst[i] = (byte) (value & 0xFF);
            value = value >> 8;
        }
    }

    public static long getLong(byte[] buf, int offset) {
        long r = 0;
        // Returns 0 when fewer than 8 bytes remain from offset; otherwise the loop walks from the
        // highest byte down, shifting each in, so the bytes read as little-endian.
        if (buf.length >= offset + 8) {
            for (int i = 7 + offset; i >= offset; i--) {
                r <<= 8;
                r |= (buf[i] & 0xff);
            }
        }

        return r;
    }

    public static byte[] floatToBytes(final float f) {
        byte[] arrayOfByte = new byte[4];
        int bits = Float.floatToIntBits(f);
        for (int j = 0; j < 4; j++) {
            // The cast keeps only the low 8 bits, so the IEEE 754 bits of f come out
            // little-endian, matching putFloat and getFloat.
            arrayOfByte[j] = (byte) bits;
            bits = bits >> 8;
        }
        return arrayOfByte;
    }

    public static void putFloat(float f, byte[] p, int offset) {
        int bits = Float.floatToIntBits(f);
        for (int i = 0; i < 4; i++) {
            p[i + offset] = (byte) bits;
            bits = bits >> 8;
        }
    }

    public static float getFloat(byte[] p, int offset) {
        // Reassembles four little-endian bytes into the raw float bits; masking with 0xff stops
        // sign extension from negative bytes spreading into the higher bits.
        int bits =
            ((p[0 + offset] & 0xff) | (p[0 + offset + 1] & 0xff) << 8 | (p[0 + offset + 2] & 0xff) << 16 | (p[0
                + offset + 3] & 0xff) << 24);

        return Float.intBitsToFloat(bits);
    }

    /**
     * 字节数组转16进制
     *
     * @param bytes 需要转换的byte数组
     * @return 16进制表示
     */
    public static String bytesToHex(byte[] bytes) {
        // Dumps the whole array in the grouped form described at the three-argument overload.
        return bytesToHex(bytes, 0, bytes.length);
    }

    public static String byteToHex(byte b) {
        StringBuilder sb = new StringBuilder();
        sb.append("0x");
        // Masking with 0xFF maps negative bytes to 0..255, so (byte) -1 gives "0xFF" and 10 gives
        // "0x0A" after padding.
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() == 1) { // 1得到一位的进行补0操作
            sb.append('0');
        }
        sb.append(hex.toUpperCase());

        return sb.toString();
    }

    /**
     * 字节数组转16进制
     *
     * @param bytes 需要转换的byte数组
     * @return 16进制表示
     */
    public static String bytesToHex(byte[] bytes, int offset, int endIndex) {
        StringBuilder hexText = new StringBuilder();
        for (int i = offset; i < endIndex; i++) {
            // A '-' goes before every absolute index that is a multiple of 5, so six bytes from 0
            // give "0102030405-06"; with a non-zero offset the dashes still follow array
            // positions, not the count printed.
            if (i > 0 && (i % 5 == 0)) {
                hexText.append('-');
            }

            int digital = bytes[i];

            String hex = Integer.toHexString(digital & 0xFF);
            if (hex.length() == 1) { // 1得到一位的进行补0操作
                hexText.append('0');
            }

            hexText.append(hex.toUpperCase());
        }

        return hexText.toString();
    }

    /**
     * Reads at most the first four bytes little-endian; shorter arrays use only what exists, e.g.
     * {0x01, 0x02} gives 0x0201. The shifts never overlap, so += acts as a bitwise OR.
     */
    public static int bytesToInt(byte[] b) {
        int num = 0;
        for (int i = 0; i < b.length; i++) {
            num += (b[i] & 0xff) << (i * 8);
            if (i == 3) {
                break;
            }
        }

        return num;
    }

    /**
     * Same little-endian read as bytesToInt, but starting at index; it stops after four bytes or
     * at the array end, whichever comes first.
     */
    public static int getIntAt(byte[] b, int index) {
        int num = 0;
        int max = 3;
        for (int i = index; i < b.length; i++) {
            num += (b[i] & 0xff) << ((i - index) * 8);
            if (i - index == max) {
                break;
            }
        }
        return num;
    }

    /**
     * 将字节数组转换为int对象
     *
     * @param b 字节数组
     * @return 返回int对象
     */
    public static int bytesToInt(byte[] b, int begin, int end) {
        int num = 0;
        for (int i = begin; i < end; i++) {
            num += (b[i] & 0xff) << ((i - begin) * 8);
            if (i - begin == 3) {
                break;
            }
        }
        return num;
    }

    public static String formatDuration(int durationInSeconds) {
        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

        int seconds = durationInSeconds % 60;
        int minutes = (durationInSeconds / 60) % 60;
        // Hours are not wrapped, and minutes and seconds are taken modulo 60: 3725 s gives 1 h, 2
        // min, 5 s.
        int hours = durationInSeconds / 3600;

        formatBuilder.setLength(0);

        // At one hour or more the result has an unpadded hours field, e.g. "1:02:05"; below it,
        // "02:05" for 125 s.
        if (durationInSeconds >= 3600) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        }

        return formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            // Runtime permissions exist from API 23; below that, install-time grants mean the
            // method answers true without checking.
            int permissionCheck = PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "External Storage Permission is granted");
                return true;
            } else {
                Log.v(TAG, "External Storage Permission is revoked");
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    public static boolean hasCameraPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Camera Permission is granted");
                return true;
            } else {
                Log.v(TAG, "Camera Permission is revoked");
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    public static long cancelDownload(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Only pending, running or successful downloads match, so a failed or paused entry is left
        // in place; the id passed in is returned either way.
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId).setFilterByStatus(
            DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL);

        try (Cursor c = downloadManager.query(query)) {
            if (c.moveToNext()) {
                downloadManager.remove(downloadId);
            }
            c.close();
        }
        return downloadId;
    }

    public static long enqueueDownload(Context context, String downloadUrl, String downloadFolder, String fileName) {
        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // The file lands in downloadFolder under the app's external files dir; the returned id is
        // what getDownloadProgress and cancelDownload take.
        request.setDestinationInExternalFilesDir(context, downloadFolder, fileName);
        return downloadManager.enqueue(request);
    }

    public static int getDownloadProgress(DownloadManager downloadManager, long downloadId) {
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor.moveToNext()) {
                int status = (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                // Finished downloads report 100 and failed ones report 200, so callers can tell
                // failure apart from any 0..100 progress value.
                if (DownloadManager.STATUS_SUCCESSFUL == status) {
                    return 100;
                }
                if (DownloadManager.STATUS_FAILED == status) {
                    return 200;
                }
                long bytesNow = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // Any other status reports the downloaded fraction as a percentage, e.g. 512 of
                // 2048 bytes gives 25; with no matching row the method falls through to 0.
                return (int)((bytesNow * 1.0f) / bytesTotal * 100.0f);
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return 0;
    }

    public static String formatMinutesSeconds(int seconds) {
        StringBuilder builder = new StringBuilder();
        int minutes = seconds / 60;
        int sec = seconds % 60;
        // Minutes are not wrapped into hours, so 3725 s gives "62:05"; only seconds below 10 get a
        // leading zero.
        builder.append(minutes).append(":").append(sec < 10 ? "0" + sec : sec);
        return builder.toString();
    }

    public static boolean is5GHzBandSupported(Context context) {
        WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WifiManager.is5GHzBandSupported exists from API 21, so older devices report false.
        if (Build.VERSION.SDK_INT >= 21) {
            return wm.is5GHzBandSupported();
        } else {
            return false;
        }
    }

    public static boolean isPackageEnabled(Context context, String targetPkg) {
        boolean checkResult = false;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which leaves the result false; an installed package counts as usable in the
                // enabled or default state only.
                packageManager.getPackageInfo(targetPkg, 0);
                int state = packageManager.getApplicationEnabledSetting(targetPkg);
                if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                    // Package is valid and enable to use.
                    checkResult = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return checkResult;
    }

    public static String getDownloadPath(Context context, String relativePath) {
        // getExternalFilesDir returns the app-specific Downloads folder; relativePath is joined
        // with a single '/'.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + relativePath;
    }

    public static String saveBitmapAsJpeg(final Bitmap bitmap, final String imgFilePath) {
        // The compression and write run on a new thread, so the path is returned before the file
        // exists, and callers cannot assume the file is readable yet.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int options = 75;
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                // While the JPEG exceeds 500 KB by integer KB division, quality drops by 10: 75,
                // 65, ..., 5, then clamps to 0. It compresses once more at 0 and stops even if
                // still too big.
                while (baos.toByteArray().length / 1024 > 500) {
                    baos.reset();
                    options -= 10;
                    options = options < 0 ? 0 : options;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                    if (options == 0) {
                        break;
                    }
                }
                try {
                    FileOutputStream fos = new FileOutputStream(new File(imgFilePath));
                    fos.write(baos.toByteArray());
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        return imgFilePath;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        // Uses the smaller of the two ratios so neither side drops below the request, e.g.
        // 4208x3120 against 1052x780 gives min(4, 4) = 4. When only one side is too big, the other
        // ratio is under 1 and the result clamps to 1.
        if (height > reqHeight || width > reqWidth) {
            inSampleSize = (int)Math.min((float)height / (float)reqHeight, (float)width / (float)reqWidth);
        }

        return Math.max(1, inSampleSize);
    }

    private static Bitmap decodeSampledBitmap(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        //以1052 * 780的尺寸为标准进行宽高比例压缩
        options.inSampleSize = CommonUtils.calculateInSampleSize(options, 1052, 780);
        //保持更多的细节
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // inPurgeable and inInputShareable are deprecated hints and are ignored on newer Android
        // versions.
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes a compressed copy of the image into the app's "temp" files folder.
     *
     * @param context
     * @param path path of the source image
     * @return path of the copy in the temp folder (written asynchronously)
     */
    public static String compressImageToTemp(Context context, String path) {
        // path must contain '/': the substring keeps the slash and file name, which is appended to
        // the temp dir, e.g. "/x/y/a.jpg" becomes "<temp>/a.jpg". With no slash, substring(-1)
        // throws.
        int index = path.lastIndexOf("/");
        String tempPath = context.getExternalFilesDir("temp") + path.substring(index, path.length());
        return saveBitmapAsJpeg(decodeSampledBitmap(path), tempPath);
    }

    //检查当前是否有网络连接
    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        android.util.Log.d(TAG, "isInternetConnect:" + info);
        // Having no active network (null) or one that is not yet connected both count as offline.
        if (null == info || !info.isConnected()) {
            return false;
        }
        return true;
    }

    public static String getLastPathSegment(String url) {
        String path = url;
        Matcher m;
        String regex = "/(.*?)$";
        Pattern p = Pattern.compile(regex);
        while (true) {
            m = p.matcher(path);
            if (!m.find()) {
                break;
            }
            path = m.group().substring(1);// 去掉/
        }
        return path;
    }

    public static void showCenteredToast(Context context, int messageId) {
        Toast toast = Toast.makeText(context, messageId, Toast.LENGTH_SHORT);
        // messageId is a string resource id; the toast is centred on screen instead of using the
        // default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static String getAppVersionName(Context context) {
        // Stays "" when the package lookup fails, so callers get an empty string rather than an
        // exception.
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get APK version name");
        }
        return versionName;
    }

    /**
     * Positive means local is newer, negative means remote is newer, and 0 covers equal strings,
     * nulls or a string without a dot.
     */
    public static int compareVersion(String local, String remote) {
        if (local == null || remote == null) {
            return 0;
        }

        if (local.equals(remote)) {
            return 0;
        }

        if (!local.contains(".") || !remote.contains(".")) {
            return 0;
        }

        int positionLocal = local.indexOf(".");
        int mainVersionLocal = Integer.parseInt(local.substring(0, positionLocal));
        // Everything after the first dot is parsed as one int, so "1.10" vs "1.9" gives 10 - 9 =
        // 1. A three-part string like "1.2.3" makes parseInt throw NumberFormatException, which is
        // not caught here.
        int subVersionLocal = Integer.parseInt(local.substring(positionLocal + 1, local.length()));

        int positionRemote = remote.indexOf(".");
        int mainVersionRemote = Integer.parseInt(remote.substring(0, positionRemote));
        int subVersionRemote = Integer.parseInt(remote.substring(positionRemote + 1, remote.length()));

        if (mainVersionLocal != mainVersionRemote) {
            return mainVersionLocal - mainVersionRemote;
        } else {
            return subVersionLocal - subVersionRemote;
        }
    }

    /**
     * Only the text after the last '-' is compared. Both strings need at least 10 characters and a
     * '-', or the answer is false.
     */
    private static boolean isFirmwareNewer(String oldFirmware, String newFirmware) {
        if (oldFirmware == null || newFirmware == null || oldFirmware.length() < 10 || newFirmware.length() < 10) {
            return false;
        }
        if (!oldFirmware.contains("-") || !newFirmware.contains("-")) {
            return false;
        }
        String firmwareOld = oldFirmware.substring(oldFirmware.lastIndexOf("-") + 1);
        String firmwareNew = newFirmware.substring(newFirmware.lastIndexOf("-") + 1);
        Log.d(TAG, "firmwareNew:" + firmwareOld + ", " + firmwareNew);
        try {
            // keep comparing the dot-separated parts until a part of the new version is bigger
            boolean notBigger = true;
            // notBigger turns false only when a part of the new version exceeds the matching old
            // part, which ends the loop with true. Otherwise both strings drop their leading part
            // and the loop continues, e.g. "1.2.3" vs "1.3.0" compares 1 with 1, then 3 beats 2.
            while (notBigger) {
                if (!firmwareOld.contains(".")) {
                    // When the old string has no dot left, its last part is compared with whatever
                    // remains of the new one. If the new string still has a dot at that point,
                    // parseInt throws and the catch returns false.
                    return Integer.parseInt(firmwareNew) > Integer.parseInt(firmwareOld);
                }
                if (!firmwareNew.contains(".")) {
                    return false;
                }

                int pointOld = firmwareOld.indexOf(".");
                int pointNew = firmwareNew.indexOf(".");
                int oldInt = Integer.parseInt(firmwareOld.substring(0, pointOld));
                int newInt = Integer.parseInt(firmwareNew.substring(0, pointNew));
                notBigger = newInt <= oldInt;

                firmwareOld = firmwareOld.substring(pointOld + 1);
                firmwareNew = firmwareNew.substring(pointNew + 1);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static boolean hasNewHoverFirmware(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The current firmware version and the newest known one are both read from the default
        // SharedPreferences; a missing value yields null, which isFirmwareNewer turns into false.
        String oldFirmware = sp.getString("key_latest_hover_firmware_version", null);
        String newFirmware = sp.getString("key_latest_hover_firmware_version_new", null);
        return isFirmwareNewer(oldFirmware, newFirmware);
    }

    public static boolean hasNewAppVersion(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("key_app_new_version", false);
    }

    public static boolean isOwnerModeFirstLaunch(Context context) {
        // A missing key defaults to true, so the flag reads as a first launch until something
        // stores false under this key.
        return Preferences.getBoolean(context, "key_setting_owner_mode_first", true);
    }

    public static boolean isControlModeFirstLaunch(Context context) {
        return Preferences.getBoolean(context, "key_setting_control_mode_first", true);
    }

    public static boolean shouldShowGuide(Context context) {
        // Short-circuit order: the preference checks stop at the first true.
        return hasNewHoverFirmware(context) || hasNewAppVersion(context) || isOwnerModeFirstLaunch(context)
            || isControlModeFirstLaunch(context);
    }

    public static String getFileMd5(String path) {
        File file = new File(path);
        String md5String = "";
        // A path that is not an existing regular file yields "" without opening anything.
        if (file == null || !file.isFile() || !file.exists()) {
            return md5String;
        }

        StringBuilder sBuilder = new StringBuilder();

        // create MessageDigest object for MD5
        MessageDigest digest = null;
        FileInputStream in = null;
        // create an array of bytes to store data
        byte buffer[] = new byte[8192];
        int len;

        try {
            digest = MessageDigest.getInstance("MD5");

            in = new FileInputStream(file);

            // The file is streamed through the digest in 8 KB chunks, so its size does not affect
            // memory use.
            while ((len = in.read(buffer)) != -1) {
                // update digest object
                digest.update(buffer, 0, len);
            }

            byte byteDigest[] = digest.digest();

            for (int i = 0; i < byteDigest.length; i++) {
                // Each digest byte becomes two lower-case hex digits, giving 32 characters for
                // MD5; if an exception hits before this loop, the builder stays empty and "" is
                // returned.
                String md5 = Integer.toHexString(0xFF & byteDigest[i]);
                if (md5.length() == 1) {
                    md5 = "0" + md5;
                }
                sBuilder.append(md5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    // close the file
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sBuilder.toString();
    }

    public static float getRatioSquare(float x1, float x2) {
        // Squares x1/x2 but keeps its sign, e.g. 1 and -2 give -0.25. Float division means x2 = 0
        // yields infinity or NaN rather than an exception.
        return signedSquare(x1 / x2);
    }

    public static float signedSquare(float value) {
        float result = value * value;
        if (value < 0.0f) {
            return -result;
        }
        return result;
    }

    /**
     * Each unit is chosen by range and the value truncated by integer division, so 1536 gives
     * "1KB" and 5 * 1048576 gives "5MB"; negative sizes give null.
     */
    public static String formatFileSize(long size) {
        if (size < 0) {
            return null;
        } else if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return size / 1024 + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return size / (1024 * 1024) + "MB";
        } else {
            return size / (1024 * 1024 * 1024) + "GB";
        }
    }

    public static String generateRandomDigits(int count) {
        // nextInt can be negative, so the string may start with '-'. When it is at least count
        // long, the last count characters are kept, e.g. "1234567" with count 4 gives "4567";
        // shorter strings get '0' characters prepended.
        String digits = Integer.toString(new Random().nextInt());
        if (digits.length() < count) {
            for (int i = 0; i < count - digits.length(); i++) {
                digits = "0" + digits;
            }
        } else {
            digits = digits.substring(digits.length() - count);
        }
        return digits;
    }

    public static long getAvailableStorageBytes() {
        long available = 0;
        // Returns 0 when shared external storage is not mounted, which the isStorageLow checks
        // treat as low storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(sdcardDir.getPath());
            available = statFs.getAvailableBytes();
        }
        return available;
    }

    public static boolean isDebugMode() {
        // Always returns false.
        return false;
    }

    /**
     * Parse the content as key=value lines.
     *
     * @param string the string to represent the multiline key/value pairs
     * @return a HashMap representing all of the key/value pairs
     */
    public static HashMap<String, String> parseKeyValueLines(String string) {
        HashMap<String, String> map = new HashMap<String, String>();
        String key = "";
        int start = 0;
        // Pass through and find all the fields (separated by newline and written as 'key=value')
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == '=') {
                key = string.substring(start, i);
                start = i + 1;
            }
            if (string.charAt(i) == '\n') {
                String data = string.substring(start, i);
                start = i + 1;
                map.put(key, data);
            }
        }
        return map;
    }

    public static String formatDurationLogged(int durationInSeconds) {
        String durationLogged = null;
        // Below an hour this gives "mm:ss", e.g. 125 gives "02:05"; otherwise "h:mm:ss", e.g. 3600
        // gives "1:00:00".
        if (durationInSeconds < 3600) {
            // only format in minutes and seconds
            durationLogged = String.format("%1$02d:%2$02d", (durationInSeconds / 60),
                durationInSeconds % 60);
        } else {
            // format as hh:mm:ss
            durationLogged =
                String.format("%1$d:%2$02d:%3$02d", (durationInSeconds / 3600),
                    ((durationInSeconds % 3600) / 60), (durationInSeconds % 60));
        }
        // Each call also writes the raw seconds to the LogWriter log.
        LogWriter.getInstance(BaseApplication.getAppContext())
            .writeLog("just-test-record-Utils-out=" + durationInSeconds);
        return durationLogged;
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // From API 19 the status bar is made translucent, and a coloured view of status bar height
        // is added to the decor view behind it.
        if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View statusBarView = createStatusBarView(activity, color);
            ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
            decorView.addView(statusBarView);
            ViewGroup contentView = (ViewGroup)activity.findViewById(android.R.id.content);
            // Takes the first child of the content frame, so setContentView must already have run.
            // fitsSystemWindows then pads that layout below the status bar so content does not sit
            // under the coloured view.
            ViewGroup rootView = (ViewGroup)contentView.getChildAt(0);
            rootView.setFitsSystemWindows(true);
            rootView.setClipToPadding(true);
        }
    }

    private static View createStatusBarView(Activity activity, int color) {
        // The status bar height comes from the framework "android" dimen resource looked up by
        // name, and the view spans the full width.
        int resourceId =
            activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        View statusBarView = new View(activity);
        statusBarView.setLayoutParams(
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight));
        statusBarView.setBackgroundColor(color);
        return statusBarView;
    }

    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        // matches() needs the whole string to fit, so "12", "1.5", ".5" and "3." pass while "-1"
        // and "1.2.3" fail. Every part is optional, so "" and "." pass too.
        Pattern pattern = Pattern.compile("[0-9]*(\\.?)[0-9]*");
        return pattern.matcher(str).matches();
    }

    public static boolean isStorageLow() {
        // The threshold is 104857600 bytes, which is 100 * 1024 * 1024; reaching it or going below
        // counts as low.
        long limit = 104857600L;
        long available = CommonUtils.getAvailableStorageBytes();
        if (available <= limit) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isStorageLowFor(long estimatedSize) {
        // Adds estimatedSize to the same 100 * 1024 * 1024 byte margin used by isStorageLow.
        long limit = 104857600L + estimatedSize;
        long available = CommonUtils.getAvailableStorageBytes();
        if (available <= limit) {
            return true;
        } else {
            return false;
        }
    }

    public static void checkProblematicSn(Context context, String sn) {
        String json = Preferences.getString(context, "problematic_sn_list", null);
        // With no stored list, loggingEnabled keeps its current value; otherwise it becomes true
        // only when the parsed list holds an entry equal, by ProblematicSN.equals, to one built
        // from sn with 1.
        if (!TextUtils.isEmpty(json)) {
            List<ProblematicSN> list = new ArrayList<>();
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // ProblematicSN objects instead of plain maps.
            Type type = new TypeToken<List<ProblematicSN>>() {}.getType();
            list = gson.fromJson(json, type);
            BaseApplication.loggingEnabled = list.contains(new ProblematicSN(sn, 1));
        }
    }
}
