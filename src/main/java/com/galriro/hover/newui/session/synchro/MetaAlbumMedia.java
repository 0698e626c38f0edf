/*
 * Turns a media item's Base64 meta string into a parsed ProtoSchema.MetaMessage and builds clips
 * from its per-frame activity. The constructor decodes and parses meta, so building one from an
 * AlbumMedia declares m. addClips passes the activity values to SSNative.nativeClip, maps the
 * frame indices it returns back to frame timestamps, and appends a ClipAlbumMedia per range to the
 * caller's list.
 */
package com.galriro.hover.newui.session.synchro;

import android.util.Base64;
import android.util.Log;

import com.b.b.m;
import com.galriro.hover.db.entity.AlbumMedia;
import com.galriro.hover.proto.ProtoSchema;
import com.app.combine.SSNative;

import java.util.List;

public class MetaAlbumMedia extends AlbumMedia {
    ProtoSchema.MetaMessage meta2;

    private MetaAlbumMedia(Long id, int sceneId, long sessionId, int remoteGroupId, String name, int type,
                           int status, long createdAt, long updatedAt, long durationMs, int fileSize, String uniqueName,
                           int fileIndex, String meta) throws m {
        super(id, sceneId, sessionId, remoteGroupId, name, type, status, createdAt, updatedAt, durationMs, fileSize, uniqueName, fileIndex, meta);
        Log.v("MetaAlbumMedia", "MetaAlbumMedia: start base64");
        final byte[] decoded = Base64.decode(meta, Base64.DEFAULT);
        Log.d("MetaAlbumMedia", "MetaAlbumMedia: start protobuf");
        meta2 = ProtoSchema.MetaMessage.parseFrom(decoded);
        Log.i("MetaAlbumMedia", "MetaAlbumMedia: end protobug");
    }

    public static MetaAlbumMedia fromAlbumMedia(AlbumMedia media) throws m {
        final MetaAlbumMedia metaAlbumMedia = new MetaAlbumMedia(media.id, media.sceneId, media.sessionId, media.remoteGroupId, media.getName(),
                media.type, media.status, media.createdAt, media.updatedAt, media.getDuration(), media.fileSize, media.uniqueName, media.fileIndex, media.meta);
        // The constructor takes no URL, so it is copied from the source media afterwards.
        metaAlbumMedia.url = media.getUrl();
        return metaAlbumMedia;
    }

    /**
     * Clips are appended to the given list, which is not cleared; lst supplies the frames, and a
     * result index i refers to lst.get(i - 1).
     */
    final void addClips(List<ClipAlbumMedia> clips, List<ProtoSchema.MetaMessage.MetaFrame> lst) {
        int count = lst.size();
        float[] arrayActivity = new float[count];
        for (int i = 0; i < arrayActivity.length; i++) {
            arrayActivity[i] = lst.get(i).getActivityInfo().activity;
        }
        int frameRate = 1;
        // One unit per 120 frames, capped at 30: 2400 frames give 20, 6000 frames give 30, and
        // fewer than 120 frames give 0.
        int maxClipDuration = arrayActivity.length / 120 > 30 ? 30 : arrayActivity.length / 120;
        int minClipDuration = 75;
        int maxPreviewClipDuration = 90;
        int totalPreviewClips = 30;
        int[] indexes = SSNative.nativeClip(arrayActivity, frameRate, maxClipDuration, minClipDuration, maxPreviewClipDuration, totalPreviewClips);
        // The result holds triples: 1-based start frame, 1-based end frame, mark
        int size = indexes.length / 3;
        for (int i = 0; i < size; i++) {
            // Each frame timestamp is divided by 1,000,000 before it becomes the clip's start or
            // end time, and the third value of the triple becomes the clip's mark.
            ClipAlbumMedia media = ClipAlbumMedia.createClip(this, (lst.get(indexes[i * 3] - 1).timestamp / 1000000), (lst.get(indexes[i * 3 + 1] - 1).timestamp / 1000000), indexes[i * 3 + 2]);
            clips.add(media);
        }
    }
}
