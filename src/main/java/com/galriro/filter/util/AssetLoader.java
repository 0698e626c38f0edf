package com.galriro.filter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens files of the app's assets, and decodes images from the file system.
 */
public class AssetLoader {

    public static InputStream load(Context context, String assetPath) {
        try {
            return context.getAssets().open(assetPath);
        } catch (IOException e) {
            throw new RuntimeException("cannot open asset " + assetPath, e);
        }
    }

    /** The image at filePath, or null when it cannot be decoded. */
    public static Bitmap loadAsset(Context context, String filePath) {
        return BitmapFactory.decodeFile(filePath);
    }
}
