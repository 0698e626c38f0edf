/*
 * Contract for the playback engine that the video view drives: lifecycle calls, pause and resume,
 * a two-step seek, and a listener for progress, start and pause events.
 */
package com.zz.combine.video;

import com.zz.combine.media.MediaSource;

public interface VideoPlayer {
    void start();

    void stop();

    void resume();

    void pause();

    void completeSeek();

    void seekTo(int progress);

    void setDataSource(MediaSource mediaSource, FrameStream frameStream);

    void release();

    boolean isPaused();

    void setListener(VideoPlayerListener listener);

    interface VideoPlayerListener {
        void onProgress(int progress);
        void onStarted();
        void onPaused();
    }
}
