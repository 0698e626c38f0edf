/*
 * Loads the native library at class initialization and logs the native init result.
 */
package rqg.fantasy.muses;

import android.util.Log;

public class MusesNative {
    private final static String TAG = "MusesNative";

    /**
     * Empty body; calling it still triggers class initialization, which runs the library load
     * below.
     */
    public static void loadPoint() {

    }

    static {
        System.loadLibrary("muses-lib");
        Log.d(TAG, "static initializer: " + Boolean.toString(nativeInit()));
    }

    public static native boolean nativeInit();
    public static native void onFrameAvailable(long handle);
    public static native void onEncodeFinished(long handle);
}
