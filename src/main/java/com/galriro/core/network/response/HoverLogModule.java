/*
 * A named log module with a size and a list of HoverLogFile entries; HoverLogResponse holds these
 * modules in its modules list. toString prints the list, which calls each file's toString.
 */
package com.galriro.core.network.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HoverLogModule {
    @SerializedName(value = "name")
    private String name;

    @SerializedName(value = "size")
    private long size;

    /**
     * Null, not an empty list, when the files key is absent.
     */
    @SerializedName(value = "files")
    private List<HoverLogFile> files;

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public List<HoverLogFile> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        return "HoverLogModule{" +
                "name='" + name + '\'' +
                ", size=" + size +
                ", files=" + files +
                '}';
    }
}
