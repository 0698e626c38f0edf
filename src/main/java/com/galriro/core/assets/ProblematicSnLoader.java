package com.galriro.core.assets;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The list of problematic drone serial numbers that ships with the app, used until the web service
 * has answered with its own.
 */
public final class ProblematicSnLoader {
    private static final String DEFAULT_LIST = "problematic_sns.json";

    private ProblematicSnLoader() {
    }

    /**
     * Returns the bundled list as JSON, an array of {sn, type}.
     */
    public static String loadDefault(Context context) throws IOException {
        InputStream in = context.getAssets().open(DEFAULT_LIST);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
