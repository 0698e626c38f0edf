/*
 * Shows a vertical stack of a texture view, a seek bar and a second texture view, and plays two
 * videos through a TwoInputTransformRenderer whose output goes to the first view. When the first
 * view's surface is ready, it starts the renderer, waits for its setup and plays player1 into the
 * renderer's first input. Each frame shown there checks how much of player1 is left. Under 2.5
 * seconds, it sets up the second view once so player2 plays into the second input, and it drives
 * the transition progress, which the seek bar can also set by hand.
 */
package com.galriro.filter.transform;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.IOException;

/**
 * 视图层
 */
public class VideoPlayView extends LinearLayout {

    public TextureView textureView1;
    public TextureView textureView2;
    private SeekBar seekBar;

    private MediaPlayer player1;
    private MediaPlayer player2;

    /**
     * Created when the first view's surface is available and set back to null when that surface is
     * destroyed.
     */
    private TwoInputTransformRenderer renderer;
    /**
     * Milliseconds left in player1, refreshed on each frame shown in the first view.
     */
    private int remainingTime;

    //视频文件路径
    final String videoPath1 = "VID_00122_21a88e3_pre.mp4";
    final String videoPath2 = "VID_00124_10704e5_pre.mp4";

    /**
     * Keeps initSecondView to a single call.
     */
    private boolean transitionStarted = false;

    public VideoPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    //view初始化
    private void initViews(final Context context) {
        setOrientation(VERTICAL);
        textureView1 = new TextureView(context);
        textureView2 = new TextureView(context);
        player1 = new MediaPlayer();
        player2 = new MediaPlayer();
        seekBar = new SeekBar(context);
        // Progress runs from 0 to 100 and starts in the middle.
        seekBar.setProgress(50);
        seekBar.setMax(100);

        addView(textureView1);
        addView(seekBar);
        addView(textureView2);

        //第一个textureView可用时创建渲染线程，并用第一个播放器播放
        textureView1.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

                // A renderer already made by the second view's listener is reused.
                if (renderer == null) {
                    renderer = new TwoInputTransformRenderer(surface, context);
                }
                // Waits in 100 ms steps. setup() runs on the render thread, and until it
                // finishes the surface textures are still null. Gives up if that thread has ended.
                while (!renderer.isReady()) {
                    if (!renderer.isAlive()) {
                        return;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


                try {
                    // A failed setDataSource leaves player1 unprepared and returns.
                    player1.setDataSource(videoPath2);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                player1.setSurface(new Surface(renderer.getFirstSurfaceTexture()));
                // prepareAsync returns at once; the listener set right after it starts playback
                // when preparing ends.
                player1.prepareAsync();
                player1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The render thread draws into this surface: it stops, and a new one starts when
                // the surface is available again. Both players decode into its textures, so they
                // go back to idle and each is set up again when its view's surface is available.
                player1.reset();
                player2.reset();
                if (renderer != null) {
                    renderer.stop();
                    renderer = null;
                }
                // Returning false keeps the view from releasing the SurfaceTexture, since the
                // renderer's EGL surface was built on it.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Runs for each frame drawn to the first view, so it follows the renderer's frame
                // rate.
                remainingTime = player1.getDuration() - player1.getCurrentPosition();
                //剩余不足2.5秒时开始下一个视频播放
                if (remainingTime < 2500) {
                    // Only the first pass under 2.5 seconds sets up the second view.
                    if (!transitionStarted) {
                        initSecondView(context);
                        transitionStarted = true;
                    }
                    // Example: 2000 ms left gives 0.1. The seek bar maps 0..100 to 0..0.5.
                    float transitionProgress = (float) ((2500 - remainingTime) * 0.0002);
                    renderer.setProgress(transitionProgress);
                }
            }
        });

        //拉伸view
        final ViewGroup.LayoutParams layoutParams = textureView1.getLayoutParams();
        // Both views are fixed at 1500x1500 pixels, the same size the renderer passes to
        // glViewport.
        layoutParams.width = 1500;
        layoutParams.height = 1500;
        textureView1.setLayoutParams(layoutParams);
        final ViewGroup.LayoutParams layoutParams2 = textureView2.getLayoutParams();
        layoutParams2.width = 1500;
        layoutParams2.height = 1500;
        textureView2.setLayoutParams(layoutParams2);

        //监听进度条的改动
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, the starting value 50 gives 0.25.
                float transitionProgress = (float) (progress * 0.005);
                if (renderer != null) {
                    renderer.setProgress(transitionProgress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    //初始化第二个视频的播放载体
    private void initSecondView(final Context context) {
        // The second player starts once this view's surface is available, at once if it already
        // is, and it decodes into the renderer's second SurfaceTexture.
        TextureView.SurfaceTextureListener secondListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
                try {
                    // When no renderer exists, one is built on this second view's surface.
                    if (renderer == null) {
                        renderer = new TwoInputTransformRenderer(surface, context);
                    }
                    // Sleeps at most once, for 100 ms, then goes on whether or not setup has
                    // finished.
                    if (!renderer.isReady()) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    player2.setDataSource(videoPath1);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // Feeds the renderer's second SurfaceTexture, the one bound to the filter's second
                // input on unit 3.
                player2.setSurface(new Surface(renderer.getSecondSurfaceTexture()));
                player2.prepareAsync();
                player2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        };
        textureView2.setSurfaceTextureListener(secondListener);
        if (textureView2.isAvailable()) {
            secondListener.onSurfaceTextureAvailable(textureView2.getSurfaceTexture(),
                    textureView2.getWidth(), textureView2.getHeight());
        }
    }


}
