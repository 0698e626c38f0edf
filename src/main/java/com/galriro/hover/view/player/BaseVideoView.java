/*
 * A TextureView that shows video from a MediaPlayerControl player. It hands the player a Surface
 * when the texture becomes available and detaches it when the texture is destroyed. If frames
 * arrive after a destroy, it hands over a fresh Surface. It can also rescale the picture with a
 * matrix chosen by ScalableType, which comes from XML attributes or setScalableType. Most playback
 * calls go straight to the player field and need it to be set.
 */
package com.galriro.hover.view.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.galriro.core.uiview.scalevideoview.ScalableType;
import com.galriro.core.uiview.scalevideoview.ScaleMatrixCalculator;
import com.galriro.core.uiview.scalevideoview.VideoSize;
import com.galriro.hover.R;

public class BaseVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    protected ScalableType scalableType;
    protected MediaPlayerControl player;
    /**
     * Set when the texture is destroyed, so the next onSurfaceTextureUpdated re-attaches a new
     * Surface exactly once.
     */
    private boolean surfaceDestroyed;

    public BaseVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scalableType = ScalableType.NONE;
        surfaceDestroyed = false;
        setSurfaceTextureListener(this);
        if (!isInEditMode()) {
            initAttributes(context, attrs);
        }
    }

    public BaseVideoView(Context context) {
        this(context, null);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.scaleStyle, 0, 0);
            if (typedArray != null) {
                // Attribute index 0 is read as a ScalableType ordinal, defaulting to NONE. An
                // out-of-range value would throw on the values() lookup.
                int scaleTypeIndex = typedArray.getInt(0, ScalableType.NONE.ordinal());
                typedArray.recycle();
                scalableType = ScalableType.values()[scaleTypeIndex];
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Surface s = new Surface(surface);
        if (player != null) {
            player.setSurface(s);
            Log.d("ScalableVideoView", "onSurfaceTextureAvailable: setSurface");
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d("ScalableVideoView", "onSurfaceTextureDestroyed--" + this.hashCode());
        surfaceDestroyed = true;
        if (player != null) {
            player.setSurface(null);
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself, so the
        // texture can keep delivering updates that trigger the re-attach below.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (surfaceDestroyed && player != null) {
            Log.d("ScalableVideoView", "onSurfaceTextureUpdated--" + this.hashCode());
            player.setSurface(new Surface(surface));
            surfaceDestroyed = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (player != null) {
            if (isPlaying()) {
                start();
            }

            release();
        }
    }

    private void updateTransform(int videoWidth, int videoHeight) {
        // A zero width or height, for example before the video size is known, skips the transform
        // entirely. A null matrix from the calculator also leaves the current transform in place.
        if (videoWidth != 0 && videoHeight != 0) {
            VideoSize viewSize = new VideoSize(this.getWidth(), this.getHeight());
            VideoSize videoSize = new VideoSize(videoWidth, videoHeight);
            ScaleMatrixCalculator calculator = new ScaleMatrixCalculator(viewSize, videoSize);
            Matrix matrix = calculator.getScaleMatrix(this.scalableType);
            if (matrix != null) {
                this.setTransform(matrix);
            }
        }
    }

    public void setScalableType(ScalableType scalableType) {
        this.scalableType = scalableType;
        // Reads the video size from the player, so calling this needs a player to be set.
        this.updateTransform(this.getVideoWidth(), this.getVideoHeight());
    }

    public void setOnPreparedListener(@Nullable final MediaPlayerControl.PreparedListener preparedListener) {
        player.setOnPreparedListener(preparedListener);
    }

    public void setOnCompletionListener(@Nullable final MediaPlayerControl.CompletionListener completionListener) {
        player.setOnCompletionListener(completionListener);
    }

    public int getCurrentPosition() {
        // Returns 0 when no player is attached, as after release. getDuration and the other
        // pass-throughs below have no such check.
        return player != null ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public boolean isPlaying() {
        return player != null ? player.isPlayingState() : false;
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void release() {
        // Pauses before releasing. The field is then cleared, so afterwards isPlaying reports
        // false and getCurrentPosition reports 0.
        pause();
        player.release();
        player = null;
    }
}
