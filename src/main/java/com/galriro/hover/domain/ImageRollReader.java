/*
 * Reads one angle from an album item's Base64-encoded protobuf Pose and returns 0 when the item
 * has no meta at all.
 */
package com.galriro.hover.domain;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.hover.protocol.MediaMessages;

public class ImageRollReader {
    private DbAlbumMedia media;

    public ImageRollReader(DbAlbumMedia media) {
        this.media = media;
    }

    public float getImageRoll() throws InvalidProtocolBufferException {
        float roll;
        String meta = media.getMeta();
        // Null or empty meta gives 0 without any decoding.
        if (TextUtils.isEmpty(meta)) {
            roll = 0.f;
        } else {
            // Malformed Base64 throws IllegalArgumentException here, and undecodable bytes throw
            // the declared InvalidProtocolBufferException.
            byte[] metaBytes = Base64.decode(meta, Base64.DEFAULT);
            MediaMessages.Pose pose = MediaMessages.Pose.parseFrom(metaBytes);
            // The value returned is the pose's pitch field.
            roll = pose.getPitch();
            Log.d("ImageInfo", "imageMetaRoll: " + roll);
        }
        return roll;
    }
}
