/*
 * Converts database rows and existing media into Media objects and narrows them to the album
 * interface. wrap is the single dispatch point: album rows become OriImage or OriVideo by type,
 * combine rows become SCVideo, and any other Media passes through unchanged. The list helpers
 * apply wrap or asAlbumInterface to each element, and they differ in how nulls are handled.
 */
package com.galriro.hover.domain;

import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbSessionCombine;
import com.galriro.hover.newui.collect.NonNullList;

import java.util.ArrayList;
import java.util.List;

public class MediaFactory {
    public static <T> Media wrap(T t) {
        Media media = null;
        // Checked first, so an OriImage or OriVideo passed in is itself a DbAlbumMedia and comes
        // back as a fresh copy with a new localId, not as the same object.
        if (t instanceof DbAlbumMedia) {
            DbAlbumMedia albumMedia = (DbAlbumMedia) t;
            // Types 1 and 2 match the checks in the OriImage and OriVideo constructors; any other
            // type leaves media null.
            if (albumMedia.getType() == 1) {
                media = new OriImage(albumMedia);
            } else if (albumMedia.getType() == 2) {
                media = new OriVideo(albumMedia);
            }

        } else if (t instanceof DbSessionCombine) {
            DbSessionCombine sessionCombine = (DbSessionCombine) t;
            media = new SCVideo(sessionCombine);
        } else if (t instanceof Media) {
            media = (Media) t;
        } else {
            media = null;
        }

        return media;
    }

    public static MediaAlbumInterface wrapAsAlbumInterface(DbAlbumMedia albumMedia) {
        Media media = wrap(albumMedia);
        MediaAlbumInterface mediaAlbumInterface = null;
        if (media != null && media instanceof MediaAlbumInterface) {
            mediaAlbumInterface = (MediaAlbumInterface) media;
        }
        return mediaAlbumInterface;
    }

    /**
     * Unwrappable elements are dropped, so the result can be shorter than the input; a null list
     * throws NullPointerException.
     */
    public static <T> List<Media> wrapAll(List<T> list) {
        List<Media> resultList = new ArrayList<>();
        for (T t : list) {
            Media media = wrap(t);
            if (media != null) {
                resultList.add(media);
            }
        }
        return resultList;
    }

    /**
     * Returns null for media that are not album entries, such as SCVideo.
     */
    public static MediaAlbumInterface asAlbumInterface(Media media) {
        MediaAlbumInterface albumInterface;
        if (media instanceof MediaAlbumInterface) {
            albumInterface = (MediaAlbumInterface) media;
        }else {
            albumInterface = null;
        }
        return albumInterface;
    }

    public static List<MediaAlbumInterface> toAlbumInterfaces(List<Media> mediaList) {
        // The capacity is the input size, and any null from asAlbumInterface is still handed to
        // this list's add.
        List<MediaAlbumInterface> result = new NonNullList<>(mediaList.size());
        for (Media m : mediaList) {
            result.add(asAlbumInterface(m));
        }
        return result;
    }
}
