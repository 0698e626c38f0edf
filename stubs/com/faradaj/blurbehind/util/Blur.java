// Stand-in for the BlurBehind library's blur (com.faradaj:blurbehind, not served): blurs a bitmap with a box blur.
package com.faradaj.blurbehind.util;

import android.content.Context;
import android.graphics.Bitmap;

public class Blur {

    /**
     * A copy of the bitmap, each pixel the mean of the pixels within radius of it, run once across
     * and once down. Null when there is no bitmap to blur.
     */
    public static Bitmap apply(Context context, Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] pass = new int[pixels.length];
        blur(pixels, pass, width, height, 1, width, radius);
        blur(pass, pixels, height, width, width, 1, radius);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each line of length pixels (step apart, lines lineStep apart) over a window of
     * 2 * radius + 1, clamped at the line's ends.
     */
    private static void blur(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[start + k * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    count++;
                }
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | b / count;
            }
        }
    }
}
