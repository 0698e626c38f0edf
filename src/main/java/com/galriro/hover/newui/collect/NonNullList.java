/*
 * An ArrayList whose single-argument add(T) skips null and returns false; no other insertion
 * method is overridden.
 */
package com.galriro.hover.newui.collect;

import java.util.ArrayList;

/**
 * A list that not accept null.
 */

public class NonNullList<T> extends ArrayList<T> {
    public NonNullList(int capacity) {
        super(capacity);
    }

    public NonNullList() {
    }

    @Override
    public boolean add(T t) {
        if(t != null) return super.add(t);
        return false;
    }
}
