/*
 * Reads a media file's duration in whole seconds with MediaMetadataRetriever and returns 0 on any
 * failure, after logging it. The retriever is released in finally on every path, and a failure
 * during release is only logged.
 */
package com.galriro.hover.media2;

import android.media.MediaMetadataRetriever;
import android.util.Log;

public class MediaDurationReader {
    private static final String TAG = MediaDurationReader.class.getSimpleName();

    public static int readDurationSeconds(String path) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            String text = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Integer division truncates, so 61999 ms gives 61. A missing duration makes parseInt
            // throw NumberFormatException, which the IllegalArgumentException handler catches, so
            // the method returns 0.
            int value = Integer.parseInt(text) / 1000;

            Log.d(TAG, path + ": duration:" + text + "/" + value);
            return value;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, path + ": extractMetadata IllegalArgumentException");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e(TAG, path + ": extractMetadata IllegalStateException");
        } catch (Exception e) {
            Log.e(TAG, path + ": extractMetadata Exception");
        } finally {
            // Runs after the return value is computed as well as after a caught exception.
            try {
                mmr.release();
            } catch (Exception e) {
                Log.e(TAG, path + ": release Exception");
            }
        }
        return 0;
    }
}
