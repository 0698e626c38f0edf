/*
 * Turns an album video into suggested highlight clips. The first constructor decodes a Base64
 * protobuf media list whose entries each carry a pose and an end time. The copy constructor leaves
 * that list null, so it yields no clips. getClips passes every entry's yaw to the native clip
 * routine and turns each returned index triple into a VideoClip bounded by entry end times. Both
 * constructors build the download url from the drone host and the cover, and VideoClip later
 * extends that url with time parameters.
 */
package com.galriro.hover.domain;

import com.galriro.core.config.Hosts;
import android.util.Base64;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galriro.core.db.entity.VideoInfo2;
import com.galriro.hover.protocol.MediaMessages;
import com.app.combine.SSNative;

import java.util.ArrayList;
import java.util.List;

public class AlbumVideoMeta extends VideoInfo2{

    private String url;
    /**
     * Null when built from a plain VideoInfo2; buildClips then returns an empty list.
     */
    private MediaMessages.MediaList meta;

    /**
     * The given id becomes the parent id and the own id stays null. Bad Base64 makes Base64.decode
     * throw IllegalArgumentException, and bytes that are not a media list throw
     * InvalidProtocolBufferException, so no object is made.
     */
    public AlbumVideoMeta(Long id, String meta, String cover) throws InvalidProtocolBufferException {
        super(null, id, "", cover);
        byte[] decode = Base64.decode(meta, Base64.DEFAULT);
        Log.d("VideoInfo", "MetaAlbumMedia: start protobuf");
        this.meta = MediaMessages.MediaList.parseFrom(decode);
        url = Hosts.droneUrl() + "v1/resource/download/" + getCover();
    }

    public AlbumVideoMeta(VideoInfo2 videoInfo){
        super(videoInfo.getId(), videoInfo.getParentId(), videoInfo.getTitle(), videoInfo.getCover());
        url = Hosts.droneUrl() + "v1/resource/download/" + getCover();
    }

    public List<VideoClip> getClips() {
        // Nothing is cached: every call rebuilds the list and reruns the native routine.
        return buildClips();
    }

    private List<VideoClip> buildClips(){
        ArrayList<VideoClip> clips = new ArrayList<>();
        if (meta != null) {
            addClips(clips, meta.getEntriesList());
        }
        return clips;
    }

    private void addClips(List<VideoClip> clips, List<MediaMessages.MediaList.MediaEntry> entries){
        float[] values = new float[entries.size()];

        for (int i = 0; i < values.length; i++) {
            MediaMessages.MediaList.MediaEntry entry = entries.get(i);
            values[i] = entry.getPose().getYaw();
        }

        int min_len, max_len, window, overlap, stride;
        min_len = 1;
        // max_len is entries/120 capped at 30: 2400 entries give 20, 6000 give 30, and fewer than
        // 120 give 0.
        max_len = values.length / 120 > 30 ? 30 : values.length / 120;
        window = 90;
        overlap = 120;
        stride = 30;

        // results come in triples: start entry, end entry (exclusive), quality
        int[] ints = SSNative.nativeClip(values, min_len, max_len, window, overlap, stride);

        // Integer division drops any values beyond the last full triple.
        for (int i = 0; i < ints.length / 3; i++ ) {
            // Entry end times are divided by 1,000,000, and VideoClip reads the result as
            // milliseconds. The end index is exclusive, so the clip ends at entry end-1, which
            // requires every end index to be at least 1 and within the list.
            long start = entries.get(ints[i * 3]).getEndTime() / 1000000;
            long end = entries.get(ints[i * 3 + 1] - 1).getEndTime() / 1000000;
            VideoClip videoClip = new VideoClip(this, start, end, ints[i * 3 + 2]);
            Log.d("VideoInfo", "algorithmClip: start = " + ints[i * 3] + " , end = " + ints[i * 3 + 1]);
            clips.add(videoClip);
        }
    }

    public String getUrl() {
        return url;
    }
}
