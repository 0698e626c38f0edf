/*
 * Defines how the session-combine screens and their presenter talk: SCView receives combine
 * progress, thumbnails, finished videos and status messages, FragmentView shows and closes the
 * list of media fragments, and Presenter starts the download-and-combine flow, records finished
 * combines and reports state.
 */
package com.galriro.hover.newui.session.sc.download;

import android.content.Context;

import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.SCVideo;

import java.util.List;

public interface SCContract {
    interface SCView {

        /**
         * index is the current thumbnail index of the combine program that finished.
         */
        void onVideoCombined(int index, Media media);

        /**
         * progress is a percentage of overall progress: 80% from clip scaling and 20% from
         * combining, as computed in VideoCombineProgram.
         */
        void onProgress(int currentThumbIndex, float progress);

        void onThumbnailReady(int currentThumbIndex, String thumbPath);

        void onCombineStarted(int currentThumbIndex);

        void showSingleSession();

        void showCombineNotSupported();


        void setLoading(boolean loading);

        void setFinished(boolean finished);

        Context getContext();

        int getGridItemCount();
    }

    interface FragmentView{
        void showFragments(List<MediaAlbumInterface> albumInterfaceList,int orientationInPreview);

        void finishFragments();
    }

    interface Presenter {
        void release();

        void startDownloadVideoFragments(List<MediaAlbumInterface> albumInterfaceList);

        /**
         * Called once per saved combined video so the presenter can link it to its session storage
         * rows.
         */
        void storeSessionCombine( SCVideo scVideo);

        boolean isCombining();

        boolean isSingleSession();
    }
}
