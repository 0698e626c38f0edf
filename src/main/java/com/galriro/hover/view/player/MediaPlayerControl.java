/*
 * Playback operations that BaseVideoView forwards to whatever player backs it, including the
 * Surface hand-off and listener registration.
 */
package com.galriro.hover.view.player;

import android.view.Surface;

public interface MediaPlayerControl {
    void setLooping(boolean looping);

    void setVolume(float left, float right);

    void setSurface(Surface surface);

    void setOnPreparedListener(final PreparedListener preparedListener);

    void setOnCompletionListener(final CompletionListener completionListener);

    int getCurrentPosition();

    int getDuration();

    int getVideoHeight();

    int getVideoWidth();

    boolean isPlayingState();

    void start();

    void pause();

    void release();

    interface PreparedListener {
    }

    interface CompletionListener {
    }
}
