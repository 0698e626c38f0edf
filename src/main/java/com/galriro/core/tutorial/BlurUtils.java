/*
 * Returns a blurred copy of a bitmap at one-eighth its width and height, using RenderScript's
 * intrinsic blur and then destroying every RenderScript object it created; a null input is
 * replaced by the bg_black mipmap resource.
 */
package com.galriro.core.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.galriro.core.R;

public class BlurUtils {
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.bg_black);
        }

        // Integer division shrinks each side, so 1080x1920 becomes 135x240; the blur writes back
        // into this small copy, so callers get the reduced size.
        Bitmap outputBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 8, bitmap.getHeight() / 8, false);
        RenderScript renderScript = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(renderScript, outputBitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
        Allocation output = Allocation.createTyped(renderScript, input.getType());

        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        scriptIntrinsicBlur.setRadius(radius);
        scriptIntrinsicBlur.setInput(input);
        scriptIntrinsicBlur.forEach(output);
        output.copyTo(outputBitmap);

        renderScript.finish();
        renderScript.destroy();
        input.destroy();
        output.destroy();
        scriptIntrinsicBlur.destroy();

        return outputBitmap;
    }

}
