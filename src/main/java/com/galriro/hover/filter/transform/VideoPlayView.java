/*
 * Stacks two TextureViews with a SeekBar between them and plays two fixed video files from the
 * storage base path through one VideoRenderer that both views share. When the first view's surface
 * appears, it creates the renderer if needed and starts the first player on the renderer's
 * surfaceTexture. Each frame of that view rechecks how much of the first video is left; once under
 * 2500 ms, it installs a listener on the second view that starts the second player, and it passes
 * a transition progress to the renderer once, guarded by transitionDone. Moving the SeekBar also
 * sets the renderer's progress.
 */
package com.galriro.hover.filter.transform;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.galriro.hover.util.StoragePaths;

import java.io.IOException;

public class VideoPlayView extends LinearLayout {

    public TextureView firstView;
    public TextureView secondView;

    VideoRenderer renderer;
    private MediaPlayer firstPlayer;
    MediaPlayer secondPlayer;
    private SeekBar progressBar;
    /**
     * Milliseconds left in the first player's video, refreshed on every frame update of firstView.
     */
    private int remainingMs;
    final String firstVideoPath = StoragePaths.getInstance().getBasePath() + "VID_00122_21a88e3_pre.mp4";
    final String secondVideoPath = StoragePaths.getInstance().getBasePath() + "VID_00124_10704e5_pre.mp4";
    /**
     * Set once the second video has been triggered, so the check on later frames does nothing;
     * nothing in this class sets it back to false.
     */
    private boolean transitionDone = false;

    public VideoPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        firstView = new TextureView(context);
        secondView = new TextureView(context);
        firstPlayer = new MediaPlayer();
        secondPlayer = new MediaPlayer();
        progressBar = new SeekBar(context);
        // Both calls run before the change listener is attached below, so they never reach the
        // renderer, which is still null here; with the default max also 100 the thumb starts in
        // the middle.
        progressBar.setProgress(50);
        progressBar.setMax(100);

        addView(firstView);
        addView(progressBar);
        addView(secondView);

        firstView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Either view's listener may create the renderer, built on whichever
                // SurfaceTexture becomes available first.
                if (renderer == null) {
                    renderer = new VideoRenderer(surface, context);
                }

                // A renderer that is not ready gets a single 100 ms pause on the calling thread,
                // and the code goes on afterwards whether or not it became ready.
                if (!renderer.ready) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    firstPlayer.setDataSource(secondVideoPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // The player draws into the renderer's surfaceTexture, not into the SurfaceTexture
                // passed to this callback.
                firstPlayer.setSurface(new Surface(renderer.surfaceTexture));

                firstPlayer.prepareAsync();
                firstPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    }
                });
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Both players go back to idle, and each is set up again when its view's surface
                // is available.
                firstPlayer.reset();
                secondPlayer.reset();
                // Returning false means the TextureView does not release the SurfaceTexture
                // itself.
                return false;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Example: a 10000 ms video at position 8000 leaves 2000 ms, which is below the
                // 2500 ms threshold.
                remainingMs = firstPlayer.getDuration() - firstPlayer.getCurrentPosition();
                // Start the second video shortly before the first one ends
                if (remainingMs < 2500 && !transitionDone) {
                    // The second view's listener is installed only at this point, so the second
                    // player is not set up until the first video nears its end.
                    TextureView.SurfaceTextureListener secondListener = new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                            try {
                                if (renderer == null) {
                                    renderer = new VideoRenderer(surface, context);
                                }
                                if (!renderer.ready) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                secondPlayer.setDataSource(firstVideoPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }
                            // This player draws into renderer.surface, while the first one uses
                            // renderer.surfaceTexture.
                            secondPlayer.setSurface(new Surface(renderer.surface));
                            secondPlayer.prepareAsync();
                            secondPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.start();
                                }
                            });
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            return false;
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                        }
                    };
                    secondView.setSurfaceTextureListener(secondListener);
                    // A listener set after the surface already exists does not get the available
                    // callback, so it is called directly here.
                    if (secondView.isAvailable()) {
                        secondListener.onSurfaceTextureAvailable(secondView.getSurfaceTexture(),
                                secondView.getWidth(), secondView.getHeight());
                    }
                    // Milliseconds scale by 0.0002, so 2000 ms left gives 0.4. That stays inside
                    // the seek bar's 0 to 0.5 range for the same call.
                    float progress = (float) (remainingMs * 0.0002);
                    renderer.setProgress(progress);
                    transitionDone = true;
                }
            }
        });

        ViewGroup.LayoutParams surfaceViewLp1 = firstView.getLayoutParams();
        // getLayoutParams is non-null only because addView already attached the views; both then
        // get a fixed 1500 by 1500 pixel size.
        surfaceViewLp1.width = 1500;
        surfaceViewLp1.height = 1500;
        firstView.setLayoutParams(surfaceViewLp1);

        ViewGroup.LayoutParams surfaceViewLp2 = secondView.getLayoutParams();
        surfaceViewLp2.width = 1500;
        surfaceViewLp2.height = 1500;
        secondView.setLayoutParams(surfaceViewLp2);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seek values 0 to 100 scale by 0.005, so 50 gives 0.25 and 100 gives 0.5.
                renderer.setProgress((float) (progress * 0.005));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }
}
