/*
 * Presenter that drives ScVideoFragmentV21. Preview and release call straight through to the
 * fragment. An export writes to a new timestamped file in BaseCombiner.outputDir and relays the
 * fragment's callbacks to the view.
 */
package com.galriro.hover.ui.sc;

import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.newui.session.sc.task.SceneSessionPair;
import com.app.combine.BaseCombiner;

import java.util.ArrayList;

/**
 * Newer path: playback and export are delegated entirely to the fragment, and run() prepares
 * nothing.
 */
public class PresenterV21 extends BaseCombinePresenter {

    private ScVideoFragmentV21 fragment;

    public PresenterV21(ScContract.View2 view,
                        ArrayList<SceneSessionPair> pairs,
                        ArrayList<VideoClip> clips,
                        ScVideoFragmentV21 fragment) {
        super(view, pairs, clips);
        this.fragment = fragment;
    }

    @Override
    public void run() {

    }

    @Override
    public ThemeItem[] getThemeItems() {
        // The seven SceneItem entries are returned as a ThemeItem[] through array covariance, in
        // styleList's own order.
        return ThemeTable.styleList;
    }

    @Override
    public void previewTheme(ThemeItem themeItem) {
        fragment.playTheme(themeItem);
    }

    @Override
    public void release() {
        fragment.stopPlayback();
    }

    @Override
    public void exportTheme(ThemeItem themeItem) {
        BaseCombiner.ensureDirectory(BaseCombiner.outputDir);
        // The name is built from the current time in milliseconds, for example
        // session_<millis>.mp4. The directory is ensured first so the fragment can write there.
        String outPath = BaseCombiner.outputDir + "session_" + System.currentTimeMillis() + ".mp4";
        fragment.exportTheme(themeItem, outPath, new ScVideoFragmentV21.ExportCallback() {
            @Override
            public void onStart(long duration) {
                // view.onExportStarted is sent when export starts; completion goes through
                // handleExportedFile.
                view.onExportStarted();
            }

            @Override
            public void onProgress(float progress) {
                view.onProgress(progress);
            }

            @Override
            public void onComplete() {
                // Hands on the outPath chosen above, not a path reported by the fragment.
                handleExportedFile(outPath);
            }

            @Override
            public void onError(Throwable throwable) {
                view.onError(throwable);
            }
        });
    }
}
