/*
 * Reports storage figures parsed from space_total, space_occupied and space_free into fields with
 * other names; the constructor builds one without JSON. The three values are stored as given, and
 * no relation between them is enforced.
 */
package com.galriro.core.network.response;

import com.google.gson.annotations.SerializedName;

public class MemoryResponseBody {
    @SerializedName(value = "space_total")
    private long totalSpace;

    @SerializedName(value = "space_occupied")
    private long occupySpace;

    @SerializedName(value = "space_free")
    private long freeSpace;

    public MemoryResponseBody(long totalSpace, long occupySpace, long freeSpace) {
        this.totalSpace = totalSpace;
        this.occupySpace = occupySpace;
        this.freeSpace = freeSpace;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public long getOccupySpace() {
        return occupySpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    @Override
    public String toString() {
        // Prints the Java field names, not the JSON keys; for example, occupySpace stands for
        // space_occupied.
        return "MemoryResponseBody{" +
                "totalSpace=" + totalSpace +
                ", occupySpace=" + occupySpace +
                ", freeSpace=" + freeSpace +
                '}';
    }
}
