/*
 * Defines the two sides of the session screen: a presenter driven by the activity's lifecycle,
 * given ids before run(), and a view that shows loading, media and dialogs.
 */
package com.galriro.hover.newui.session.show;

import com.galriro.core.base.callback.ValueCallback;
import com.galriro.core.base.callback.VoidCallback;
import com.galriro.hover.domain.Media;

import java.util.List;

class SessionShowContract {
    interface Presenter extends VoidCallback {

        void resume();

        void pause();

        void release();

        void setSessionId(long sessionId);

        void setSceneId(int id);

    }

    interface View2 extends ValueCallback<Presenter> {
        void setLoading(boolean show);

        void refreshGrid();

        void showMediaList(List<Media> images, List<Media> videos);

        void showMedia(Media media);

        void showConnectFailed();

        /**
         * State codes 1, 2 and 3 select a tip; other codes show nothing.
         */
        void showDownloadTipDialog(int state);
    }
}
