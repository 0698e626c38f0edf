/*
 * Joins the sync screen's presenter and view interfaces. The activity drives the presenter's
 * task-control and cleanup calls from its lifecycle, and the view receives counts, media and error
 * reports, and is handed its presenter through accept.
 */
package com.galriro.hover.newui.session.synchro;

import com.galriro.core.base.callback.ValueCallback;
import com.galriro.core.base.callback.VoidCallback;
import com.galriro.hover.domain.Media;
import com.galriro.hover.newui.session.sc.download.SCContract;

class SessionSynchroContract {
    interface SynchroPresenter extends VoidCallback {
        void releaseResources();

        void disposeResources();

        int getTotalCount();

        void cancelTasks();

        void resumeTasks();

        void pauseTasks();

        /**
         * The activity checks this together with the download manager before letting the user
         * leave.
         */
        boolean hasPendingTasks();
    }
    interface SynchroView extends ValueCallback<SynchroPresenter>, SCContract.SCView {
        void setTotalCount(int count);

        void addMedia(Media media);

        void addDownloadedMedia(Media media);

        void hideAbortButton();

        void showLoadError();

        void showConnectFailed();

        void refreshGrid();

        void showTip(int tipCode);

        void showLoading2(boolean show);

        @Override
        void showSingleSession();

        void showDownloadFailed();

    }
}
