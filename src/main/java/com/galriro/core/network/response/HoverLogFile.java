/*
 * One log file with its name, byte size and url, read by Gson and nested in the files list of
 * HoverLogModule; toString prints all three fields.
 */
package com.galriro.core.network.response;

import com.google.gson.annotations.SerializedName;

public class HoverLogFile {
    @SerializedName(value = "name")
    private String name;

    /**
     * Stays 0 when the JSON omits size.
     */
    @SerializedName(value = "size")
    private long size;

    @SerializedName(value = "url")
    private String url;

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "HoverLogFile{" +
                "name='" + name + '\'' +
                ", size=" + size +
                ", url='" + url + '\'' +
                '}';
    }
}
