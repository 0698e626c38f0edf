/*
 * Installs a process-wide handler that writes each uncaught exception to a timestamped file,
 * together with details written by LogWriter, before handing it on to whichever handler was
 * installed before. A single eagerly created instance is used. init must run before a crash so
 * that the previous handler and the application context are captured.
 */
package com.galriro.core.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes uncaught exceptions to a file in the app's external "crash" directory,
 * then passes them on to the previous default handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private static CrashHandler instance = new CrashHandler();

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The application context is kept rather than the caller's, so the handler does not hold
        // on to an activity or service.
        this.context = context.getApplicationContext();
    }


    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            dumpCrashInfo(e);
            reset();
        } catch (IOException ex) {
            Log.e("CrashHandler", "uncaughtException: ", ex);
        }

        // These steps run whether or not the dump succeeded, so the previous handler still
        // receives every exception.
        e.printStackTrace();
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    private void reset() {
    }

    private void dumpCrashInfo(Throwable e) throws IOException {
        if (!Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            Log.w("CrashHandler", "sdcard unmounted,skip dump exception");
            return;
        }

        long timeStamp = System.currentTimeMillis();
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(
                new Date(timeStamp));

        String path = context.getExternalFilesDir("crash").getPath() + "/";

        // The file name is the time to the second, so two crashes within one second write the same
        // file and the later replaces the earlier.
        File file = new File(path + time);
		
		/* output to file. */
        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(
                    file)));
            pw.println(time);
            LogWriter.writePhoneInfo(pw);
            LogWriter.writeHoverInfo(context, pw);
            pw.println();
            e.printStackTrace(pw);
            pw.close();
        } catch (Exception e2) {
            Log.e("CrashHandler", "dump crash info failed");
        }
    }
}
