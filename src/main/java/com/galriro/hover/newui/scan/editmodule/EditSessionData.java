/*
 * Holds the state of one editing session: a theme id, an ordered list of clips and the source
 * media the clips come from. Callers fill and edit the clip list through the add, clear and remove
 * methods. createDefaultClip builds a first clip from the media but does not add it to the list.
 */
package com.galriro.hover.newui.scan.editmodule;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galriro.hover.domain.Media;
import com.galriro.hover.newui.model.VideoClipInfo;
import com.galriro.hover.videoeditor.c.MediaHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 编辑数据：主题、片段列表以及源媒体
 */

public class EditSessionData {

    private int themeId;
    private List<VideoClipInfo> clips;
    private Media media;

    public EditSessionData(int themeId, Media media) {
        this.themeId = themeId;
        clips = new ArrayList<>();
        this.media = media;
    }

    public int getThemeId() {
        return themeId;
    }

    public void setThemeId(int themeId) {
        Log.d("VCSharedData", "setThemeId() called with: themeId = [" + themeId + "]");
        this.themeId = themeId;
    }


    /**
     * Returns the live list, so changes made through it are seen by everyone holding this session.
     */
    public List<VideoClipInfo> getClips() {
        return clips;
    }

    public Media getMedia() {
        return media;
    }

    /**
     * Uses the preview file when its path is non-empty and the file exists, otherwise the original
     * video. The clip starts at 0 and lasts at most 9000 ms, so a 12 s preview gives 0 to 9000 and
     * a 5 s one gives 0 to 5000.
     */
    public VideoClipInfo createDefaultClip() {
        VideoClipInfo info;
        if (TextUtils.isEmpty(media.getPreviewPath())
                || !new File(media.getPreviewPath()).exists()) {
            long duration = MediaHelper.getDuration(Uri.fromFile(new File(media.getVideoPath())));
            duration = duration > 9000 ? 9000 : duration;
            info = new VideoClipInfo(media.getVideoPath(), 0, duration);

        } else {
            long duration = MediaHelper.getDuration(Uri.fromFile(new File(media.getPreviewPath())));
            duration = duration > 9000 ? 9000 : duration;
            info = new VideoClipInfo(media.getPreviewPath(), 0, duration);

        }
        return info;
    }


    public void addClip(VideoClipInfo videoClip) {
        clips.add(videoClip);
    }

    public void addClips(List<VideoClipInfo> videoClips) {
        clips.addAll(videoClips);
    }

    public void clearClips() {
        clips.clear();
    }

    public void removeClip(int pos) {
        clips.remove(pos);
    }

}
