/*
 * Orders album media by ascending createTime, returning the difference of the two times narrowed
 * to int.
 */
package com.galriro.hover.network;

import com.galriro.hover.db.entity.AlbumMedia;

import java.util.Comparator;

public class HoverItemComparator implements Comparator<AlbumMedia> {
    @Override
    public int compare(AlbumMedia lhs, AlbumMedia rhs) {
        return (int)(lhs.createTime - rhs.createTime);
    }
}
