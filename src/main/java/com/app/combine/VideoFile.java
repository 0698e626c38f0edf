/*
 * Media2 subclass for a named video with a time value, whose path is accepted only if it names an
 * existing regular file; prepare opens the media and returns this same object.
 */
package com.app.combine;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class VideoFile extends Media2 {

    private String name;

    private boolean fileValid = false;

    public VideoFile(String name, long timeMillis) throws IOException {
        super(null);
        this.timeMillis = timeMillis;
        this.name = name;
    }

    public void setVideoFile(String path) {
        File file = new File(path);
        // On a missing or non-regular path this only logs, leaving path and fileValid unchanged.
        if (!file.isFile() || !file.exists()) {
            Log.e("TestVideoFragment", "checkSetVideoFile: " + name + " file not exit");
            return;
        }
        fileValid = true;
        this.path = path;
    }

    public Media2 prepare() throws IOException {
        open();
        return this;
    }
}
