/*
 * Storage figures read from the space_total, space_occupied and space_free keys, held as longs
 * with no unit conversion; toString prints all three.
 */
package com.galriro.hover.network.response;

import com.google.gson.annotations.SerializedName;

public class MemoryResponseBody {
    @SerializedName("space_total")
    private long totalSpace;
    @SerializedName("space_occupied")
    private long occupySpace;
    @SerializedName("space_free")
    private long freeSpace;

    /**
     * Values are kept exactly as given; nothing checks that occupied plus free equals total.
     */
    public MemoryResponseBody(long totalSpace, long occupySpace, long freeSpace) {
        this.totalSpace = totalSpace;
        this.occupySpace = occupySpace;
        this.freeSpace = freeSpace;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public long getOccupySpace() {
        return occupySpace;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    /**
     * Prints the Java field names, not the JSON keys: totalSpace=64, occupySpace=10, freeSpace=54
     * gives MemoryResponseBody{totalSpace=64, occupySpace=10, freeSpace=54}.
     */
    @Override
    public String toString() {
        return "MemoryResponseBody{" +
                "totalSpace=" + totalSpace +
                ", occupySpace=" + occupySpace +
                ", freeSpace=" + freeSpace +
                '}';
    }
}
