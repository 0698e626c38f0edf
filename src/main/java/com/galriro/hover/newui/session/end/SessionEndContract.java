/*
 * Declares both sides of the session end screen. View2 lists the display calls, extends
 * SCContract.SCView and receives its Presenter through ValueCallback. Presenter, a VoidCallback,
 * adds lifecycle, abort and download-state queries, and SessionEndPresenter below implements it.
 */
package com.galriro.hover.newui.session.end;

import com.galriro.core.base.callback.ValueCallback;
import com.galriro.core.base.callback.VoidCallback;
import com.galriro.hover.domain.Media;
import com.galriro.hover.newui.session.sc.download.SCContract;

public class SessionEndContract {

    interface View2 extends ValueCallback<Presenter>, SCContract.SCView {
        void addPreviewMedia(Media media);

        void setTotalCount(int count);

        @Override
        void setFinished(boolean finish);

        void showTip(int status);

        void showDownloadsDone();

        void showDownloadFailed();

        void showEmpty();

        void showDisconnected();


        void showStorageError();

        void refreshGrid();

        @Override
        void showSingleSession();

        void setLoading2(boolean loading);

        void showMedia(Media media);
    }

    interface Presenter extends VoidCallback {

        /**
         * Subscriptions are collected only once this is set, so set it before the presenter runs.
         */
        void setDisposable(io.reactivex.disposables.CompositeDisposable disposable);

        void abortDownloads();

        void onStop();

        void onPause();

        void onResume();

        void removeConnectionListener();

        boolean isDownloadFinished();

        int getDownloadedCount();
    }
}
