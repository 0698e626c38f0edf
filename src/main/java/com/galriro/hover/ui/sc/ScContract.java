/*
 * Pairs the callbacks the scene screen receives (progress, ready video, error, export start, and a
 * Context) with the presenter calls it makes: clips, theme list, preview, export and release.
 */
package com.galriro.hover.ui.sc;

import android.content.Context;

import com.galriro.core.base.DialogCallback;
import com.galriro.core.base.callback.VoidCallback;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.domain.VideoClip;

import java.util.List;

public interface ScContract {
    interface View2 extends DialogCallback<Presenter> {
        void onProgress(float progress);

        void onVideoReady(SCVideo video);

        void onError(Throwable throwable);

        Context getContext();

        void onExportStarted();
    }

    interface Presenter extends VoidCallback {
        List<VideoClip> getClips();

        ThemeItem[] getThemeItems();

        void previewTheme(ThemeItem themeItem);

        void exportTheme(ThemeItem themeItem);

        void release();
    }
}
