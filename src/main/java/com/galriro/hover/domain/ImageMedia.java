/*
 * Marker type for media that are both Media and album entries and that are images; it declares no
 * members of its own.
 */
package com.galriro.hover.domain;

public interface ImageMedia extends Media, MediaAlbumInterface {
}
