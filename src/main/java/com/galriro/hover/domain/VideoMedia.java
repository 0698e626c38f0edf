/*
 * Marker type for media that are both Media and album entries and that are videos; it declares no
 * members.
 */
package com.galriro.hover.domain;

public interface VideoMedia extends Media, MediaAlbumInterface {
}
