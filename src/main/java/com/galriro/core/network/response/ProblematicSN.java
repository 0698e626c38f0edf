/*
 * A serial number paired with an integer type, returned as a list by getProblematicSNs. equals and
 * hashCode both compare the two fields, so instances behave consistently in sets and as map keys.
 */
package com.galriro.core.network.response;

import com.google.gson.annotations.SerializedName;

public class ProblematicSN {

    public ProblematicSN(String sn, int type) {
        this.sn = sn;
        this.type = type;
    }

    @SerializedName(value = "sn")
    private String sn;

    @SerializedName(value = "type")
    private int type;

    public String getSn() {
        return sn;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProblematicSN that = (ProblematicSN) o;

        if (type != that.type) return false;
        // Two null sn values count as equal.
        return sn != null ? sn.equals(that.sn) : that.sn == null;

    }

    @Override
    public int hashCode() {
        int result = sn != null ? sn.hashCode() : 0;
        // Example: a null sn with type 2 gives 31 * 0 + 2 = 2.
        result = 31 * result + type;
        return result;
    }
}
