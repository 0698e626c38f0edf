/*
 * Plays one video on this view's surface. openVideo builds a new MediaPlayer only when both a URI
 * and a live surface exist, so setVideoURI and surfaceCreated each try it and whichever comes
 * second succeeds. The player prepares asynchronously; until onPrepared sets prepared, start and
 * seekTo only record their request in startWhenPrepared and seekWhenPrepared, which the prepared
 * listener then applies. Destroying the surface releases the player, and a new surface reopens the
 * same URI. The controller reads state through the MediaPlayerControl methods, and the callback
 * hears start, pause, buffering and fullscreen changes.
 */
package com.galriro.hover.videoeditor.view.fullvideoview;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * A SurfaceView playing one video through its own MediaPlayer, driven by a
 * UniversalMediaController. Calls made before the video is prepared (start, seekTo) take effect
 * once it is. With auto rotation, fullscreen turns the activity to landscape.
 */
public class UniversalVideoView extends SurfaceView implements UniversalMediaController.MediaPlayerControl {
    private static final String TAG = "UniversalVideoView";

    private Uri uri;
    private MediaPlayer player;
    private SurfaceHolder surfaceHolder;
    private UniversalMediaController mediaController;
    private MediaPlayer.OnCompletionListener completionListener;
    private VideoViewCallback videoViewCallback;

    /**
     * True only from onPrepared until the next release; every player call that needs a prepared
     * player checks this first.
     */
    private boolean prepared;
    /**
     * This survives release, so a video playing when its surface is destroyed starts again once
     * the new surface's player is prepared; pause and completion clear it.
     */
    private boolean startWhenPrepared;
    /**
     * Milliseconds to seek to once prepared; 0 means none, so a pending seek to 0 is the same as
     * no seek.
     */
    private int seekWhenPrepared;
    private int bufferPercentage;
    private int videoWidth;
    private int videoHeight;
    private boolean autoRotation;
    private boolean fullscreen;

    public UniversalVideoView(Context context) {
        this(context, null);
    }

    public UniversalVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UniversalVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                openVideo();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Cleared before release so that openVideo cannot attach a player to the dead
                // surface until surfaceCreated runs again.
                surfaceHolder = null;
                if (mediaController != null) {
                    mediaController.hide();
                }
                release();
            }
        });
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        // A new video starts from its beginning; startWhenPrepared is kept, so a start() made
        // before this call still plays the new video.
        seekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setMediaController(UniversalMediaController controller) {
        if (mediaController != null) {
            mediaController.hide();
        }
        mediaController = controller;
        if (controller != null) {
            controller.setMediaPlayer(this);
            // A controller attached before preparation stays disabled until onPrepared enables it.
            controller.setEnabled(prepared);
            controller.hide();
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setVideoViewCallback(VideoViewCallback callback) {
        videoViewCallback = callback;
    }

    /** With auto rotation, going fullscreen turns the activity to landscape and back. */
    public void setAutoRotation(boolean auto) {
        autoRotation = auto;
    }

    private void openVideo() {
        if (uri == null || surfaceHolder == null) {
            return;
        }
        // Any old player is released first, so a new URI or a recreated surface replaces it rather
        // than leaving two players.
        release();
        try {
            player = new MediaPlayer();
            player.setOnPreparedListener(preparedListener);
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    videoWidth = width;
                    videoHeight = height;
                    requestLayout();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Cleared so that a surface recreated after the end does not start the video
                    // over by itself.
                    startWhenPrepared = false;
                    if (mediaController != null) {
                        mediaController.updatePlayButton();
                        mediaController.postShowCenterButton();
                    }
                    if (completionListener != null) {
                        completionListener.onCompletion(mp);
                    }
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (videoViewCallback != null) {
                        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                            videoViewCallback.onBufferingStart(mp);
                        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                            videoViewCallback.onBufferingEnd(mp);
                        }
                    }
                    // Returning false leaves the info unhandled; the callback only observes
                    // buffering.
                    return false;
                }
            });
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    bufferPercentage = percent;
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "error " + what + ", " + extra + " playing " + uri);
                    if (mediaController != null) {
                        mediaController.hide();
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                }
            });
            // Reset before the new source so that getBufferPercentage does not report the old
            // video's progress.
            bufferPercentage = 0;
            player.setDataSource(getContext(), uri);
            player.setDisplay(surfaceHolder);
            player.setScreenOnWhilePlaying(true);
            // Returns at once; playback state changes only when preparedListener runs.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "cannot open " + uri, e);
            // A failed open leaves no player and prepared false, so the control methods report 0
            // or -1 and otherwise do nothing.
            release();
        }
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            requestLayout();
            if (mediaController != null) {
                mediaController.setEnabled(true);
            }
            // The pending seek is applied before any start, so playback begins at the requested
            // time.
            if (seekWhenPrepared != 0) {
                mp.seekTo(seekWhenPrepared);
            }
            if (startWhenPrepared) {
                start();
            } else if (mediaController != null) {
                mediaController.show();
            }
        }
    };

    private void release() {
        if (player != null) {
            // The player is reset before release, and the field is set to null so that
            // getBufferPercentage and openVideo can tell there is no player.
            player.reset();
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void start() {
        if (prepared) {
            player.start();
            if (videoViewCallback != null) {
                videoViewCallback.onStart(player);
            }
            if (mediaController != null) {
                mediaController.updatePlayButton();
            }
        }
        // Set even when the video is already playing, so it resumes after its surface is
        // recreated; before preparation, this is all start does.
        startWhenPrepared = true;
    }

    @Override
    public void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
            if (videoViewCallback != null) {
                videoViewCallback.onPause(player);
            }
            if (mediaController != null) {
                mediaController.updatePlayButton();
            }
        }
        // Cleared even when nothing is playing, which cancels a start() still waiting for
        // preparation.
        startWhenPrepared = false;
    }

    @Override
    public void seekTo(int msec) {
        if (prepared) {
            player.seekTo(msec);
            // A finished seek is no longer pending, so a reopen after surface loss begins at the
            // start rather than here.
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return player != null ? bufferPercentage : 0;
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        // Returns -1 before preparation, because the length is not known yet.
        return prepared ? player.getDuration() : -1;
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        // The orientation changes only with auto rotation and an Activity in the context chain;
        // the controller and callback hear the change either way.
        if (autoRotation) {
            Activity activity = findActivity(getContext());
            if (activity != null) {
                activity.setRequestedOrientation(fullscreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        if (mediaController != null) {
            mediaController.setFullscreenState(fullscreen);
        }
        if (videoViewCallback != null) {
            videoViewCallback.onScaleChange(fullscreen);
        }
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    private static Activity findActivity(Context context) {
        // Unwraps wrappers such as ContextThemeWrapper until an Activity turns up; a chain that
        // ends in a non-wrapper context gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** A tap shows the controller, or hides it when it shows. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && prepared && mediaController != null) {
            if (mediaController.isVisible()) {
                mediaController.hide();
            } else {
                mediaController.show();
            }
        }
        // Because ACTION_DOWN is not consumed, the rest of the gesture is not delivered to this
        // view, so only the down event toggles the controller.
        return false;
    }

    /** Keeps the video's aspect ratio inside the space given. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec's size when the parent fixes or bounds it, and uses the
        // video size only when the spec is unspecified.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares aspect ratios by cross-multiplying. A 1920x1080 video in a 1080x1920 space
            // gives 3686400 > 1166400, so height becomes 1080*1080/1920 = 607 and the view
            // measures 1080x607.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    public interface VideoViewCallback {
        void onScaleChange(boolean isFullscreen);

        void onPause(MediaPlayer mediaPlayer);

        void onStart(MediaPlayer mediaPlayer);

        void onBufferingStart(MediaPlayer mediaPlayer);

        void onBufferingEnd(MediaPlayer mediaPlayer);
    }
}
