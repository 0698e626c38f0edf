/*
 * Plays a raw resource video through a MediaPlayer that draws into the view's texture, keeping a
 * PlayState and telling the listener of each change. play() builds a fresh player, prepares it
 * asynchronously and starts it from the prepared callback. Completion, errors, stop() and
 * release() all free the player and set RELEASE. The Surface made from the texture is kept in a
 * field and given to the player, whether the texture becomes available before or after play().
 */
package com.galriro.hover.view.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays one of the app's raw videos, named as in R.raw, on a texture, and reports each change of
 * its state to the listener. A stopped, finished or failed video releases its player, so the next
 * play starts over.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    public enum PlayState {
        INIT, PREPARING, PLAYING, PAUSE, RELEASE
    }

    public interface VideoListener {
        void onSurfaceAvailable(SurfaceTexture surface);

        void onPreparing();

        void onPlaying();

        void onPaused();

        void onStopped();

        void onReleased();

        void onCompleted();

        void onError();
    }

    private MediaPlayer player;
    private Surface surface;
    /**
     * Starts as INIT, and releasePlayer() is the only place that sets RELEASE; no code sets INIT
     * again.
     */
    private PlayState state = PlayState.INIT;
    private VideoListener listener;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setOnStateChangeListener(VideoListener listener) {
        this.listener = listener;
    }

    public PlayState getState() {
        return state;
    }

    /**
     * Starts the raw video of that name from its beginning, once it is prepared.
     */
    public void play(Context context, String rawName) {
        // Frees any earlier player first, so the kept Surface is attached to only one player at a
        // time.
        releasePlayer();
        // getIdentifier returns 0 when no raw resource has that name.
        int id = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
        player = new MediaPlayer();
        try {
            player.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + id));
        } catch (Exception e) {
            // fail() frees the half-built player and reports onError; onPreparing is not sent on
            // this path.
            fail();
            return;
        }
        // When the texture is not ready yet, onSurfaceTextureAvailable attaches the surface later.
        if (surface != null) {
            player.setSurface(surface);
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player is freed before the listener hears of completion, so the listener
                // sees RELEASE and may call play() again.
                releasePlayer();
                if (listener != null) {
                    listener.onCompleted();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // State and onPreparing come before prepareAsync, so the listener hears onPreparing before
        // the onPlaying sent from the prepared callback.
        state = PlayState.PREPARING;
        if (listener != null) {
            listener.onPreparing();
        }
        player.prepareAsync();
    }

    /**
     * Starts a prepared or paused video.
     */
    public void start() {
        if (player == null) {
            return;
        }
        player.start();
        state = PlayState.PLAYING;
        if (listener != null) {
            listener.onPlaying();
        }
    }

    public void pause() {
        // Testing PLAYING also ensures a player exists, because freeing the player always moves
        // the state to RELEASE.
        if (state != PlayState.PLAYING) {
            return;
        }
        player.pause();
        state = PlayState.PAUSE;
        if (listener != null) {
            listener.onPaused();
        }
    }

    public void stop() {
        // With no player, stop() sends no onStopped.
        if (player == null) {
            return;
        }
        releasePlayer();
        if (listener != null) {
            listener.onStopped();
        }
    }

    private void fail() {
        releasePlayer();
        if (listener != null) {
            listener.onError();
        }
    }

    /** Frees the player, as when the screen closes. */
    public void release() {
        releasePlayer();
    }

    private void releasePlayer() {
        // The state moves to RELEASE only when a player was actually freed.
        if (player != null) {
            player.release();
            player = null;
            state = PlayState.RELEASE;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (player != null) {
            player.setSurface(surface);
        }
        if (listener != null) {
            listener.onSurfaceAvailable(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Notes whether a player was live, so onReleased fires only when playback was cut off by
        // the texture going away.
        boolean playing = player != null;
        releasePlayer();
        surface.release();
        surface = null;
        if (playing && listener != null) {
            listener.onReleased();
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
