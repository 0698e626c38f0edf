/*
 * Top of a three-level log tree read by Gson. Each entry has a size, a name and an integer id and
 * holds HoverLogModule entries, which in turn hold HoverLogFile entries. toString cascades through
 * the modules and their files.
 */
package com.galriro.core.network.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HoverLogResponse {
    @SerializedName(value = "size")
    private long size;

    @SerializedName(value = "name")
    private String name;

    /**
     * A missing id key leaves this 0.
     */
    @SerializedName(value = "id")
    private int id;

    /**
     * Null when the modules key is absent.
     */
    @SerializedName(value = "modules")
    private List<HoverLogModule> modules;

    public long getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public List<HoverLogModule> getModules() {
        return modules;
    }

    @Override
    public String toString() {
        return "HoverLogResponse{" +
                "size=" + size +
                ", name='" + name + '\'' +
                ", id=" + id +
                ", modules=" + modules +
                '}';
    }
}
