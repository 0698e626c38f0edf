/*
 * Plays video through a MediaPlayer drawn into this TextureView and scales each frame to the view
 * with a matrix chosen by the ScalableType. Any setDataSource, setAssetData or setRawData call
 * must come first, since initPlayer creates the player and registers this view as its video-size
 * and surface-texture listener; prepare, start and the other player calls come after. When the
 * surface texture becomes available its Surface goes to the player, and a destroyed texture is
 * reattached on the next frame update through surfacePending. Detaching from the window stops and
 * releases the player.
 */
package com.galriro.core.uiview.scalevideoview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.galriro.core.R;

import java.io.FileDescriptor;
import java.io.IOException;

public class ScalableVideoView extends TextureView implements MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener {

    /**
     * Read from XML in the constructor or set by setScalableType, and used by updateTransform
     * whenever the view or video size is known.
     */
    protected ScalableType scaleType = ScalableType.NONE;

    protected MediaPlayer player;
    /**
     * Wraps the current SurfaceTexture and is released when that texture is destroyed.
     */
    Surface surface;

    /**
     * Set when the texture is destroyed and cleared once onSurfaceTextureUpdated has attached a
     * new Surface, so that reattaching happens on one frame only.
     */
    private boolean surfacePending = false;

    public ScalableVideoView(Context context) {
        this(context, null);
    }

    public ScalableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScalableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor the attributes are not read and the scale type stays NONE.
        if (isInEditMode()) {
            return;
        }
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.scaleStyle, 0, 0);
            if (a != null) {
                // The stored integer is used directly as an index into ScalableType.values(), so
                // the XML value must be a valid ordinal of that enum.
                int index = a.getInt(0, ScalableType.NONE.ordinal());
                a.recycle();
                scaleType = ScalableType.values()[index];
            }
        }
    }

    // Applies the scale matrix for the current view size and the given video size
    private void updateTransform(int videoWidth, int videoHeight) {
        // A zero dimension, which getVideoWidth and getVideoHeight return when there is no player,
        // leaves the current transform as it is.
        if (videoWidth == 0 || videoHeight == 0) {
            return;
        }
        VideoSize viewSize = new VideoSize(getWidth(), getHeight());
        VideoSize videoSize = new VideoSize(videoWidth, videoHeight);
        ScaleMatrixCalculator scaleManager = new ScaleMatrixCalculator(viewSize, videoSize);
        Matrix matrix = scaleManager.getScaleMatrix(scaleType);
        // A null matrix from the calculator also leaves the existing transform in place.
        if (matrix != null) {
            setTransform(matrix);
        }
    }

    private void initPlayer() {
        // The first call creates the player and registers both listeners, so surface and size
        // callbacks reach this view only after a data source has been set.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnVideoSizeChangedListener(this);
            setSurfaceTextureListener(this);
        } else {
            // Reusing the player needs reset, which returns it to the idle state where a new data
            // source can be set.
            player.reset();
        }
    }

    private void setDataSource(@NonNull AssetFileDescriptor afd) throws IOException {
        FileDescriptor fileDescriptor = afd.getFileDescriptor();
        long startOffset = afd.getStartOffset();
        long len = afd.getLength();

        initPlayer();
        try {
            player.setDataSource(fileDescriptor, startOffset, len);
        } finally {
            afd.close();
        }
    }

    public final void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    public final void seekTo(int msec) {
        player.seekTo(msec);
    }

    public final void setDataSourceUri(Context context, @NonNull Uri uri) throws IOException {
        initPlayer();
        player.setDataSource(context, uri);
    }

    public final void prepareWithListener(@Nullable MediaPlayer.OnPreparedListener listener)
            throws IOException, IllegalStateException {
        // The listener is set before prepare so that it is in place when preparation completes;
        // prepare blocks until the source is ready.
        player.setOnPreparedListener(listener);
        player.prepare();
    }

    public final boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    public final void pause() {
        player.pause();
    }

    public final void prepareAsyncWithListener(@Nullable MediaPlayer.OnPreparedListener listener)
            throws IllegalStateException {
        // prepareAsync returns at once, and the listener is called later when the player is ready.
        player.setOnPreparedListener(listener);
        player.prepareAsync();
    }

    public final void start() {
        if (player != null) {
            player.start();
        }
    }

    public final void reset() {
        player.reset();
    }

    /**
     * player becomes null. isPlaying, start, getCurrentPosition and the video size getters then
     * use their null handling until a setDataSource call creates a new player.
     */
    public final void release() {
        player.reset();
        player.release();
        player = null;
    }

    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getVideoHeight() {
        return player != null ? player.getVideoHeight() : 0;
    }

    public int getVideoWidth() {
        return player != null ? player.getVideoWidth() : 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Playback is stopped first if it is running, then release resets the player, releases it
        // and sets the field to null.
        if (player != null) {
            if (isPlaying()) {
                player.stop();
            }
            release();
        }

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // The Surface is kept in the field even when there is no player; only a player present at
        // this moment receives it here.
        surface = new Surface(surfaceTexture);
        if (player != null) {
            player.setSurface(surface);
            Log.d("ScalableVideoView", "onSurfaceTextureAvailable: setSurface");
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d("ScalableVideoView", "onSurfaceTextureDestroyed--" + hashCode());
        // Marks the view so the next frame update builds a fresh Surface from the texture and
        // hands it to the player.
        surfacePending = true;
        if (player != null) {
            player.setSurface(null);
        }

        this.surface.release();
        // Returning false means TextureView does not release the SurfaceTexture itself, so the
        // texture stays available for the reattach in onSurfaceTextureUpdated.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // This callback fires on every frame, and the flag limits the rebuild to the first frame
        // after the texture was destroyed.
        if (surfacePending) {
            Log.d("ScalableVideoView", "onSurfaceTextureUpdated--" + hashCode());
            this.surface = new Surface(surface);
            player.setSurface(this.surface);
            surfacePending = false;
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) {
        // Each size report from the player recomputes the matrix against the view's current width
        // and height.
        updateTransform(videoWidth, videoHeight);
    }

    public void setAssetData(@NonNull String assetName) throws IOException {
        AssetManager assets = getContext().getAssets();
        // openFd returns a descriptor with an offset and a length, which the private overload
        // passes to the player and then closes.
        setDataSource(assets.openFd(assetName));
    }

    public void setDataSource(@NonNull FileDescriptor fd) throws IOException {
        initPlayer();
        player.setDataSource(fd);
    }

    public void setDataSource(@NonNull String path) throws IOException {
        initPlayer();
        player.setDataSource(path);
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    public void setOnCompletionListener(@Nullable MediaPlayer.OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(@Nullable MediaPlayer.OnErrorListener listener) {
        player.setOnErrorListener(listener);
    }

    public void setOnInfoListener(@Nullable MediaPlayer.OnInfoListener listener) {
        player.setOnInfoListener(listener);
    }

    public void setOnPreparedListener(@Nullable MediaPlayer.OnPreparedListener l) {
        player.setOnPreparedListener(l);
    }

    public void setRawData(@RawRes int id) throws IOException {
        initPlayer();
        // The raw resource is opened as an AssetFileDescriptor, so it goes through the same offset
        // and length path as asset files.
        AssetFileDescriptor afd = getResources().openRawResourceFd(id);
        setDataSource(afd);
    }

    public void setScalableType(ScalableType scaleType) {
        this.scaleType = scaleType;
        // With no player the video size is 0 by 0 and nothing changes until the player reports a
        // size.
        updateTransform(getVideoWidth(), getVideoHeight());
    }

}
