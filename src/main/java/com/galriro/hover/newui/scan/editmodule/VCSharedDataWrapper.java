/*
 * Wraps an EditSessionData together with a VideoClipEditor so that the theme choice and the clip
 * list stay in step. bindEditSession must run first, because the clip and theme methods
 * dereference the session and editor it sets. Theme changes go to the editor, and the index of the
 * theme it picks is copied back into the session. Frame lists are turned into VideoClipInfo clips
 * that replace the session's list. It also carries plain UI flags and a duration value that starts
 * at 1000 ms.
 */
package com.galriro.hover.newui.scan.editmodule;

import android.util.Log;

import com.galriro.core.base.RxActivity;
import com.galriro.hover.newui.model.VideoClipInfo;
import com.galriro.hover.ui.sc.ThemeItem;
import com.galriro.hover.ui.sc.items.SceneItem;

import java.util.ArrayList;
import java.util.List;

import rqg.fantasy.muses.VideoFrameSource;

public class VCSharedDataWrapper extends RxActivity {
    private EditSessionData editSession;
    private VideoClipEditor clipEditor;
    private boolean reset = false;
    private boolean enabled = false;
    private long duration = 1000L;
    private boolean longMode = false;
    private boolean locked = false;

    /**
     * The editor is built from the session's current theme id. The session's id is then
     * overwritten with the index of the theme the editor picked, and the cast assumes that theme
     * is a SceneItem.
     */
    public void bindEditSession(EditSessionData editSession) {
        this.editSession = editSession;
        clipEditor = new VideoClipEditor(this.editSession.getMedia(), this.editSession.getThemeId());
        this.editSession.setThemeId(((SceneItem) clipEditor.getSelectedTheme()).index);
    }

    public EditSessionData getEditSession() {
        return editSession;
    }

    public void addClip(VideoClipInfo sourceVideo) {
        editSession.addClip(sourceVideo);
    }

    public void replaceClips(List<VideoClipInfo> sourceVideos) {
        editSession.clearClips();
        editSession.addClips(sourceVideos);
    }

    /**
     * Theme 4 switches long mode on and any other theme switches it off. resetClips is passed as
     * the editor's isDouble flag, so true always picks from the long theme table.
     */
    public void setTheme(int theme, boolean resetClips) {
        if (theme == 4) {
            longMode = true;
        } else {
            longMode = false;
        }
        clipEditor.setThemeId(theme, resetClips);
        Log.d("VCSharedDataWrapper", ((SceneItem) clipEditor.getSelectedTheme()).index + "");
        editSession.setThemeId(((SceneItem) clipEditor.getSelectedTheme()).index);
    }

    public boolean isReset() {
        return reset;
    }

    public void resetState() {
        reset = true;
        duration = 1000L;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Rebuilds the editor's frames for the given mode and replaces every session clip with them.
     * Each clip's length comes from getTestDurationMills.
     */
    public void rebuildFrames(boolean isUp) {
        longMode = isUp;
        clipEditor.rebuildFrames(isUp);
        ArrayList<VideoFrameSource> sources = clipEditor.getFrames();
        List<VideoClipInfo> videoClipInfos = new ArrayList<>();
        for (VideoFrameSource source : sources) {
            VideoClipInfo info = new VideoClipInfo(source.getPath(), source.getStartMills(), source.getTestDurationMills());
            videoClipInfos.add(info);
        }
        replaceClips(videoClipInfos);
    }

    public ThemeItem getSelectedTheme() {
        return clipEditor.getSelectedTheme();
    }

    public void clearClips() {
        editSession.clearClips();
    }

    /**
     * Unlike rebuildFrames, this takes each clip's length from getUseDurationMills.
     */
    public void setFrames(List<VideoFrameSource> frameSources) {
        List<VideoClipInfo> videoClipInfos = new ArrayList<>();
        for (VideoFrameSource source : frameSources) {
            VideoClipInfo info = new VideoClipInfo(source.getPath(), source.getStartMills(), source.getUseDurationMills());
            videoClipInfos.add(info);
        }
        replaceClips(videoClipInfos);
    }

    /**
     * The local sum shadows the duration field, which this method leaves unchanged. An empty clip
     * list gives 0.
     */
    public long getTotalDuration() {
        List<VideoClipInfo> clips = editSession.getClips();
        long duration = 0;
        for (VideoClipInfo videoSource : clips) {
            duration += videoSource.getDurationMs();
        }
        return duration;
    }

    public boolean isLongMode() {
        return longMode;
    }

    public boolean isLocked() {
        return locked;
    }

    public List<Long> getClipDurations() {
        List<VideoClipInfo> videoSourceList = editSession.getClips();
        List<Long> durations = new ArrayList<>();
        for (VideoClipInfo clip : videoSourceList) {
            durations.add(clip.getDurationMs());
        }
        return durations;
    }

    public void setLocked(boolean lock) {
        locked = lock;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void resetDuration() {
        duration = 1000L;
    }
}
