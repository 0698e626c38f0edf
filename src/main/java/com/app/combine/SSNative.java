/*
 * Loads the native session library on class load and exposes one native clip call.
 */
package com.app.combine;

public class SSNative {
    static {
        System.loadLibrary("session");
    }
    public static native int[] nativeClip(float[] matrix, int nums, int W, int H, int WFactor, int Interval);
}
