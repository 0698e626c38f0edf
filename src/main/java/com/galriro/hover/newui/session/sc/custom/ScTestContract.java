/*
 * Contract between the short-video test screen and its presenter: the view shows progress,
 * loading, preparing and failure dialogs and navigates to combining, while the presenter starts
 * and stops the test.
 */
package com.galriro.hover.newui.session.sc.custom;

import com.galriro.core.base.DialogCallback;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.newui.session.sc.task.SceneSessionPair;

import java.util.List;

public interface ScTestContract {

    interface View2 extends DialogCallback<Presenter> {

        void showProgress(float progress);

        void navigateToCombine(List<SceneSessionPair> pairs, List<VideoClip> videoClips);

        void setLoading(boolean loading);

        void showPreparing();

        void showNotEnoughFootage();

        void showDisconnected();
    }

    interface Presenter {

        void startTest();

        void stop();

    }
}
