/*
 * Java side of a native face detection and tracking library loaded on class init. ensureModels
 * copies two model files from the app's assets into its files directory on a background task when
 * either is missing; initModel sizes a shared pixel buffer to width times height and passes the
 * frame size and both model paths to native code; pushImage copies the first width times height
 * bytes of a frame into that buffer and hands it to native code for a result. The buffer and
 * dimensions are static state shared by every caller.
 */
package com.galriro.opencv.face;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Extractor {
    private static final String logTag = Extractor.class.getSimpleName();

    static {
        System.loadLibrary("ownerMode");
    }

    static byte[] pixelBuffer = null;
    static int imageWidth = 0;
    static int imageHeight = 0;

    public static void ensureModels(final Context context) {
        final String prefixPath = context.getFilesDir().getAbsolutePath();
        final File smallFace = new File(prefixPath + File.separator + "small_face.xml");
        final File model = new File(prefixPath + File.separator + "a_model.bin");

        // The task rechecks each file so only a missing one is copied; nothing here waits for the
        // copy to finish.
        if (!smallFace.exists() || !model.exists()) {
            Log.d(logTag, "Face models have not been initialized, init them:"+prefixPath);

            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    if (!smallFace.exists()) {
                        copyAsset(context, "small_face.xml");
                    }
                    if (!model.exists()) {
                        copyAsset(context, "a_model.bin");
                    }

                    return null;
                }
            }.execute();
        }
    }

    private static void copyAsset(final Context context, final String srcFileName) {
        final String prefixPath = context.getFilesDir().getAbsolutePath();

        InputStream ais = null;
        FileOutputStream dos = null;

        try {
            ais = context.getAssets().open(srcFileName);

            dos = new FileOutputStream(prefixPath + File.separator + srcFileName);
            byte[] buffer = new byte[4096];
            int count;
            while ((count = ais.read(buffer)) > 0) {
                dos.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Deletes the partial file so the exists checks in ensureModels retry the copy on a
            // later call.
            new File(prefixPath + File.separator + srcFileName).delete();
        } finally {
            try {
                if (ais != null) {
                    ais.close();
                }

                if (dos != null) {
                    dos.flush();
                    dos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static ExtractResult pushImage(byte[] data, boolean isYUV) {
        ExtractResult retResult = null;

        // Requires initModel to have sized pixelBuffer first, and returns null for a too-short
        // frame. Longer frames are accepted and only their first width times height bytes are
        // used; e.g. at 640 by 480 exactly 307200 bytes are copied.
        if (data.length < (imageWidth * imageHeight)) {
            Log.e(logTag, "pushImage: image size too small");
        } else {
            System.arraycopy(data, 0, pixelBuffer, 0, imageHeight * imageWidth);
            long start = System.currentTimeMillis();
            retResult = nativePushImage(pixelBuffer);
            long end = System.currentTimeMillis();
            Log.d(logTag, "Time:"+(end-start)+" result:"+retResult);
        }

        return retResult;
    }

    public static void initModel(final Context context, int width, int height) {
        Log.d(logTag, "initModel:" + width + " x " + height);

        // The buffer is reallocated only when the size changes, while the native model is
        // reinitialized on every call.
        if ((imageWidth != width) ||
                (imageHeight != height)) {
            imageWidth = width;
            imageHeight = height;
            pixelBuffer = new byte[imageWidth * imageHeight];
        }

        // Same locations ensureModels copies to, so the model files must already be in place.
        final String prefixPath = context.getFilesDir().getAbsolutePath() + File.separator;
        String faceModel = prefixPath + "small_face.xml";
        String trackModel = prefixPath + "a_model.bin";
        Log.d(logTag, "Face Model:"+faceModel);
        Log.d(logTag, "Face Model:"+trackModel);
        nativeInitModel(imageWidth, imageHeight, faceModel, trackModel);
    }

    public static native void nativeInitModel(int imgWidth, int imgHeight, String faceDetectPath, String faceTrackModel);
    public static native int nativeDumpModel(String modelTag);
    public static native ExtractResult nativePushImage(byte[] dataBuffer);
    public static native void nativeReset();

    public static native int nativeImageStraighten(String srcPath, String dstPath, String cfgPath);
}
