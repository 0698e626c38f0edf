package com.galriro.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file as an RGB_565 bitmap, optionally at half resolution.
 */

public class BitmapLoader {

    /**
     * Decodes the image at the given path.
     * 
     * @param pathName
     *            : The path name of the image.
     * @param divide
     *            : divisor applied to the image width; the result is not used
     *            for decoding
     * @param needLargePreview
     *            : if true the image is decoded at full size, otherwise at
     *            half size
     * @return the decoded bitmap
     */
    public static Bitmap decodeScaled(String pathName, int divide, boolean needLargePreview) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // This pass only reads the image size into outWidth/outHeight. It allocates no pixels and
        // returns null.
        opts.inJustDecodeBounds = true;
        opts.inMutable = true;
        BitmapFactory.decodeFile(pathName, opts);
        float scale = 1.0f * opts.outWidth / divide;
        if (needLargePreview) {
            opts.inSampleSize = 1;
        } else {
            // Sample size 2 halves each side, so a 4000x3000 file decodes to 2000x1500, a quarter
            // of the pixels.
            opts.inSampleSize = 2;
        }

        // Must be reset, otherwise the second decode also returns only bounds and null.
        opts.inJustDecodeBounds = false;
        final Bitmap decodedBitmap = BitmapFactory.decodeFile(pathName, opts);
        return decodedBitmap;
    }

}
