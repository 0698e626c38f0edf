/*
 * Describes one time range of a parent AlbumMedia as its own media item: createClip copies the
 * parent's fields, leaves meta empty and copies the URL, and the overrides derive name, duration,
 * URL and play path from startTime and endTime. getName feeds getPlayPath, so each range maps to
 * its own file under CLIPS_DIR.
 */
package com.galriro.hover.newui.session.synchro;

import android.util.Log;

import com.galriro.hover.db.entity.AlbumMedia;
import com.galriro.hover.storage.StoragePaths;
import com.galriro.hover.util.CrashReporter;

public class ClipAlbumMedia extends AlbumMedia {
    public static final String CLIPS_DIR = StoragePaths.getInstance().getRootPath() + "clips/";

    private long clipDurationMillis;
    long startTime;
    long endTime;
    /**
     * Stored from the third value of each clip triple produced in MetaAlbumMedia.addClips.
     */
    int mark;

    private ClipAlbumMedia(Long id, int sceneId, long sessionId, int remoteGroupId, String name, int type, int status, long createdAt, long updatedAt, long durationMs, int fileSize, String uniqueName, int fileIndex, String meta, long startTime, long endTime, int mark) {
        super(id, sceneId, sessionId, remoteGroupId, name, type, status, createdAt, updatedAt, durationMs, fileSize, uniqueName, fileIndex, meta);
        this.startTime = startTime;
        this.endTime = endTime;
        this.mark = mark;
    }


    public static ClipAlbumMedia createClip(AlbumMedia media, long startTime, long endTime, int mark) {
        final ClipAlbumMedia clip = new ClipAlbumMedia(media.id, media.sceneId, media.sessionId, media.remoteGroupId, media.getName(),
                media.type, media.status, media.createdAt, media.updatedAt, media.getDuration(),
                media.fileSize, media.uniqueName, media.fileIndex, "", startTime, endTime, mark);
        // The constructor takes no URL, so the parent's URL is copied after construction.
        clip.url = media.getUrl();
        return clip;
    }

    @Override
    public final String getName() {
        // For example, a parent named video with startTime 1500 and endTime 4000 gives
        // video_1500_4000.
        return super.getName() + "_" + startTime + "_" + endTime;
    }

    public final void setClipDurationMillis(long clipDurationMillis) {
        Log.d("ClipAlbumMedia", "setClipDurationMills: ], startTime = [" + startTime + "], endTime = [" + endTime + "], mark = [" + mark + "], clipDurationMills = [" + clipDurationMillis + "]");
        this.clipDurationMillis = clipDurationMillis;
        // endTime is recomputed from startTime, so getDuration then returns exactly this value;
        // startTime 2000 with 5000 gives endTime 7000.
        this.endTime = this.startTime + clipDurationMillis;
    }

    @Override
    public final long getDuration() {
        return endTime - startTime;
    }

    @Override
    public final String getUrl() {
        // The times are divided by 1000 as floats; startTime 1500 and endTime 4000 append
        // ?time_start=1.5&time_duration=2.5 to the parent URL.
        return super.getUrl() + "?time_start=" + startTime / 1000.0f + "&time_duration=" + (endTime - startTime) / 1000.0f;
    }

    @Override
    public final String getPlayPath() {
        // Each call makes sure the clips directory exists before the path inside it is returned.
        CrashReporter.ensureDirectory(CLIPS_DIR);
        return CLIPS_DIR + getName() + ".mp4";
    }

    @Override
    public String toString() {
        return "ClipAlbumMedia() called with: " + "id = [], startTime = [" + startTime + "], endTime = [" + endTime + "], mark = [" + mark + "], name = [" + getName() + "]";
    }
}
