package com.zz.combine.video;

import com.zz.combine.media.MediaSource;

/**
 * Playback control used by ScVideoView; seekTo gets seek bar progress in ms, and completeSeek ends
 * a drag.
 */
public interface VideoPlayer {
    void start();

    void stop();

    void pause();

    void reset();

    void completeSeek();

    void seekTo(int progress);

    void setDataSource(MediaSource path, FrameStream baseMedia);

    void release();

    boolean isPlaying();

    void setListener(VideoPlayerListener listener);

    interface VideoPlayerListener {
        void onProgress(int progress);
        void onStarted();
        void onPaused();
    }
}
