/*
 * Writes timestamped text lines to log files named after the time they were opened, kept in the
 * app's external log directory, and bundles recent log and crash files into one zip for sending.
 * getInstance must run first, because it sets the shared directory and context that every other
 * method reads. openLogFile decides whether to start a new file and begins each new file with a
 * phone and camera header. writeLog appends lines to that file and closeLog ends it. packLogs only
 * picks files newer than the names stored by saveState, so calling saveState after a successful
 * pack stops the next pack from repeating them.
 */
package com.galriro.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogWriter {

    private static final String TAG = LogWriter.class.getSimpleName();
    private String lastTag;
    /**
     * Epoch milliseconds of the last new file and of the last openLogFile call; together they
     * decide when openLogFile rolls over to a new file.
     */
    private long lastOpenTime = 0;
    private long lastLogTime = 0;
    private long lastFlushTime = 0;
    /**
     * Writer for the open log file, or null when no file is open; writeLog drops lines while it is
     * null.
     */
    private PrintWriter writer = null;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Pattern for log file names. Its 19-character length is what the file filters match against,
     * and its fixed-width fields make name order equal time order.
     */
    private SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    private static LogWriter instance;
    /**
     * Shared by every instance and set only once, from the first context passed to getInstance.
     */
    private static String logDir;
    /**
     * Names of the newest log and crash files in the latest zip, held in memory until saveState
     * stores them.
     */
    private String lastLogFileName = null;
    private String lastCrashFileName = null;
    private static Context appContext;

    private LogWriter() {
    }

    /**
     * Creates the single instance on first use and replaces the stored context on every call, so
     * later writes, packs and preference access use the latest caller's context.
     */
    public static LogWriter getInstance(Context context) {
        if (instance == null) {
            instance = new LogWriter();
        }
        // getExternalFilesDir returns null when external storage is unavailable, so this line then
        // throws NullPointerException.
        if (TextUtils.isEmpty(logDir)) {
            logDir = context.getExternalFilesDir("log").getPath() + "/";
        }
        appContext = context;
        return instance;
    }

    /**
     * Deletes log files whose names encode a time more than seven days before nowTime, but only
     * when more than ten such old files exist; with ten or fewer, all are kept.
     */
    private void deleteOldLogs(final long nowTime) {
        final File dir = new File(logDir);
        if (!dir.isDirectory()) {
            return;
        }
        File[] nameSet = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File parent, String name) {
                // A file counts as a log file only if its name is exactly as long as the pattern
                // and parses in full; any other file is ignored and never deleted.
                if (parent.equals(dir) && name.length() == "yyyy-MM-dd_HH-mm-ss".length()) {
                    ParsePosition parsePosition = new ParsePosition(0);
                    Date fileDate = fileNameFormat.parse(name, parsePosition);
                    if (fileDate != null) {
                        if (parsePosition.getIndex() == "yyyy-MM-dd_HH-mm-ss".length()) {
                            // Seven days is 7 × 24 × 3600 × 1000 = 604,800,000 ms, so a file named
                            // one week and one second before nowTime qualifies.
                            return (nowTime - fileDate.getTime() > (7 * 24 * 3600 * 1000L));
                        }
                    }
                }
                return false;
            }
        });
        if (nameSet.length <= 10) {
            return;
        }
        for (File f : nameSet) {
            if (f.delete()) {
                Log.d(TAG, "Delete:" + f.getName());
            }
        }
    }

    /**
     * Reusing the same tag within the hour keeps appending to the current file. On failure the
     * catch blocks only log: writer stays null if the new file could not be created, or is set
     * without an updated tag and time if a header step threw.
     */
    public void openLogFile(String tag) {
        long now = System.currentTimeMillis();
        // lastLogTime is updated only here and not by writeLog, so lastMinute measures the gap
        // between successive openLogFile calls.
        boolean lastMinute = (now - lastLogTime) < 60 * 1000L;
        lastLogTime = now;
        // Example: a file opened at 10:00 with calls every 30 seconds is still reused after 11:00,
        // because lastMinute stays true; a pause of more than a minute after 11:00 starts a new
        // file.
        boolean sameHour = now - lastOpenTime <= 3600 * 1000L;
        boolean sameTag = lastTag != null && lastTag.equals(tag);
        // Start a new file when none is open, the tag changed, or the current file
        // is older than an hour and this call did not follow another within a minute
        if (writer == null || !sameTag || (!sameHour && !lastMinute)) {
            String fileName = fileNameFormat.format(new Date(now));
            fileName = logDir + fileName;
            try {
                // Closing first flushes the previous file, so no buffered lines are lost when the
                // writer is replaced.
                if (writer != null) {
                    closeLog();
                }
                // Pruning runs before the new file exists, so the file about to be created is
                // never deleted.
                deleteOldLogs(now);
                writer = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
                writePhoneInfo(writer);
                writeHoverInfo(appContext, writer);
                lastOpenTime = now;
                lastTag = tag;
                writer.flush();
            } catch (FileNotFoundException e) {
                Log.e(TAG, " log file not found FileNotFoundException. " + fileName);
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, " write log file IOException. " + fileName);
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, " NameNotFoundException. ");
                e.printStackTrace();
            }
        }
    }

    /**
     * Prefixes each line with a timestamp to the second and a colon; lines written while no file
     * is open are dropped.
     */
    public void writeLog(String line) {
        if (writer != null) {
            long now = System.currentTimeMillis();
            writer.print(timeFormat.format(new Date(now)));
            writer.print(":");
            writer.println(line);
            // Flush at most once per second
            if (now - lastFlushTime > 1000) {
                // Lines written within a second of the last flush stay buffered until a later
                // write past that second, or until closeLog.
                lastFlushTime = now;
                writer.flush();
            }
        }
    }

    /**
     * close log file
     */
    public void closeLog() {
        if (writer != null) {
            writer.flush();
            writer.close();
            writer = null;
        }
    }

    /**
     * Writes the app version name and code, the OS release and SDK level, the manufacturer, model
     * and CPU ABI. It uses BaseApplication's context rather than the stored one, and throws if the
     * package lookup fails.
     */
    static void writePhoneInfo(PrintWriter writer) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = BaseApplication.getAppContext().getPackageManager().getPackageInfo(BaseApplication.getAppContext().getPackageName(), PackageManager.GET_ACTIVITIES);
        writer.println("--------------Phone Information---------------");
        writer.print("App Version: ");
        writer.print(packageInfo.versionName);
        writer.print('_');
        writer.println(packageInfo.versionCode);
        writer.print("OS Version: ");
        writer.print(Build.VERSION.RELEASE);
        writer.print("_");
        writer.println(Build.VERSION.SDK_INT);
        writer.print("Vendor: ");
        writer.println(Build.MANUFACTURER);
        writer.print("Model: ");
        writer.println(Build.MODEL);
        writer.print("CPU ABI: ");
        writer.println(Build.CPU_ABI);
    }

    /**
     * Prints camera details only while HoverController reports a connection; otherwise it writes a
     * single not-connected line.
     */
    static void writeHoverInfo(Context context, PrintWriter writer) {
        writer.println("-----------Hover Camera Information------------");
        HoverController hoverController = HoverController.getInstance(context);
        if (hoverController.isConnected()) {
            writer.print("Hover SN: ");
            writer.println(hoverController.getSerialNumber());
            writer.print("Hover firmware version: ");
            writer.println(hoverController.getFirmwareVersion());
            writer.print("Hover API version: ");
            writer.println(hoverController.getApiVersion());
            writer.print("Hover Temperature: ");
            writer.println(hoverController.getTemperature());
            writer.print("Hover Storage Left: ");
            writer.println(hoverController.getStorageUsed());
            writer.print("Hover Battery: ");
            writer.println(hoverController.getBatteryValue());
            writer.print("Hover Mode: ");
            writer.println(hoverController.getSystemModelCode());
            writer.print("Hover State: ");
            // The check data is a byte array, so it is written as hex text.
            writer.println(CommonUtils.bytesToHex(hoverController.getHoverCheckData()));
        } else {
            writer.println("Hover Camera not connected");
        }
    }

    /**
     * Stores only names that are non-null, so after a pack that found no crash files the
     * previously saved crash name stays in place; apply writes to disk in the background.
     */
    public void saveState() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        if (lastLogFileName != null) {
            editor.putString("key_last_log_file_name", lastLogFileName);
        }
        if (lastCrashFileName != null) {
            editor.putString("key_last_crash_file_name", lastCrashFileName);
        }
        editor.apply();
    }

    /**
     * Returns the path of a zip holding up to ten log files and up to ten crash files newer than
     * the saved names, under log/ and crash/ folders. Returns null when there is nothing new or
     * writing fails.
     */
    public String packLogs() {
        // Cleared first so that a failed or empty pack leaves nothing for saveState to record and
        // hasPendingCrash reports false.
        lastLogFileName = null;
        lastCrashFileName = null;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        String lastSentLog = sharedPreferences.getString("key_last_log_file_name", null);
        String lastSentCrash = sharedPreferences.getString("key_last_crash_file_name", null);
        List<File> nameList = listLogFiles(logDir, lastSentLog);
        List<File> crashList = listLogFiles(appContext.getExternalFilesDir("crash").getPath()+"/", lastSentCrash);
        String zipFileName;
        if (nameList.size() == 0 && crashList.size() == 0) {
            return null;
        } else {
            zipFileName = appContext.getExternalFilesDir(null).getPath() + "/logToSend.zip";
        }
        File zipFile = new File(zipFileName);
        // The zip is rebuilt from scratch at the same fixed path on every call.
        if (zipFile.exists()) {
            zipFile.delete();
        }

        try {
            ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
            addFilesToZip(nameList, "log", zipOutputStream);
            addFilesToZip(crashList, "crash", zipOutputStream);
            zipOutputStream.finish();
            zipOutputStream.close();
            // The lists are sorted oldest first, so the last element is the newest file included.
            if (nameList.size() > 0) {
                lastLogFileName = nameList.get(nameList.size() - 1).getName();
            }
            if (crashList.size() > 0) {
                lastCrashFileName = crashList.get(crashList.size() - 1).getName();
            }
        } catch (IOException e) {
            e.printStackTrace();
            zipFileName = null;
        }
        return zipFileName;
    }

    public boolean hasPendingCrash() {
        return lastCrashFileName != null;
    }

    /**
     * Returns the files in dirName whose timestamp name is strictly later than lastTime, sorted
     * oldest first and cut to the newest ten. A null or unparsable lastTime leaves startTime at 0,
     * so every matching file is taken.
     */
    private List<File> listLogFiles(String dirName, String lastTime) {
        final File dir = new File(dirName);
        long startTime = 0;
        if (lastTime != null) {
            Date date = fileNameFormat.parse(lastTime, new ParsePosition(0));
            if (date != null) {
                startTime = date.getTime();
            }
        }
        final long finalLastModified = startTime;
        List<File> nameList = new ArrayList<>();
        if (dir.isDirectory()) {
            Collections.addAll(nameList, dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File parent, String name) {
                    if (parent.equals(dir) && name.length() == "yyyy-MM-dd_HH-mm-ss".length()) {
                        ParsePosition parsePosition = new ParsePosition(0);
                        Date fileDate = fileNameFormat.parse(name, parsePosition);
                        if (fileDate != null) {
                            if (parsePosition.getIndex() == "yyyy-MM-dd_HH-mm-ss".length()) {
                                return (fileDate.getTime() > finalLastModified);
                            }
                        }
                    }
                    return false;
                }
            }));
        }

        // File ordering compares paths; within one directory and with the fixed-width name format,
        // that is chronological order.
        Collections.sort(nameList);
        // Example: with fifteen new files, indices 5 through 14 are kept and the five oldest are
        // dropped.
        if (nameList.size() > 10) {
            nameList = nameList.subList(nameList.size() - 10, nameList.size());
        }

        return nameList;
    }

    /**
     * Copies each file into the zip as folderName/name in 4 KB chunks. Each input stream is closed
     * even if writing fails, and the first IOException stops the remaining files.
     */
    private void addFilesToZip(List<File> nameList, String folderName, ZipOutputStream zipOutputStream) throws IOException {
        for (File fn : nameList) {
            ZipEntry zipEntry = new ZipEntry(folderName + "/" + fn.getName());
            FileInputStream fileInputStream = new FileInputStream(fn);
            try {
                zipOutputStream.putNextEntry(zipEntry);
                int readCount;
                byte buffer[] = new byte[1024 * 4];
                while ((readCount = fileInputStream.read(buffer)) != -1) {
                    zipOutputStream.write(buffer, 0, readCount);
                }
                zipOutputStream.closeEntry();
            } finally {
                fileInputStream.close();
            }
        }
    }

}
