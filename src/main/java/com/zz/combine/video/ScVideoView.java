/*
 * Composite video view that inflates a surface, a play button, a seek bar and two time labels, and
 * drives a player built on that surface. A player is created only after configure has set a format
 * and the holder has a valid surface, so either call may come first; destroying the surface
 * releases the player and renderer. Progress and pause callbacks from the player are posted
 * through the view's handler before they touch widgets, and the seeking flag keeps progress
 * updates off the bar while the user drags it.
 */
package com.zz.combine.video;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.combine.R;
import com.zz.combine.media.MediaSource;

import java.io.IOException;
import java.util.Locale;

public class ScVideoView extends LinearLayout implements SurfaceHolder.Callback {

  private TextView currentTimeView;
  private TextView durationView;
  private ImageView playButton;
  private SeekBar seekBar;

  private VideoPlayer player;
  private VideoSurfaceView surfaceView;

  private MediaFormat mediaFormat;
  private SurfaceRenderer renderer = null;

  /**
   * Set while the user drags the seek bar; onProgress skips bar updates meanwhile so playback does
   * not pull the thumb away from the finger.
   */
  private boolean seeking = false;

  public ScVideoView(@NonNull Context context) {
    this(context, null);
  }

  public ScVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    View view = LayoutInflater.from(context).inflate(R.layout.sc_video_view_bottom, this, false);
    // Inflated without attaching, then added with match-parent params so it fills this layout.
    addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    surfaceView = view.findViewById(R.id.video_surface);
    currentTimeView = view.findViewById(R.id.curr_time);
    durationView = view.findViewById(R.id.total_time);
    playButton = view.findViewById(R.id.play_btn);
    seekBar = view.findViewById(R.id.seek_bar);

    // Surface callbacks drive the lifecycle: creation builds the player and destruction releases
    // it.
    surfaceView.getHolder().addCallback(this);
    surfaceView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the video pauses the player and brings back the play button.
        if (player != null) player.pause();
        playButton.setVisibility(View.VISIBLE);
      }
    });
    playButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d("ScVideoView", "onClick() called with: v = [" + v + "]");
        if (player != null) {
          // A paused player resumes from where it stopped; any other player is started, as on
          // first play.
          if (player.isPaused()) {
            player.resume();
          } else {
            player.start();
          }
          playButton.setVisibility(View.GONE);
        }
      }
    });
    playButton.setVisibility(View.GONE);
    // setDataSource later replaces this max with the stream duration, after which progress is
    // counted in milliseconds, as formatTime expects.
    seekBar.setMax(10000);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (player != null) {
          // Only user drags seek, so bar updates made during playback, which report fromUser
          // false, do not loop back into the player.
          if (fromUser)
            player.seekTo(progress);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Lifting the finger ends the seek in the player and lets progress updates move the bar
        // again.
        if (player != null) player.completeSeek();
        seeking = false;
      }
    });
    seekBar.setProgress(0);
  }

  /**
   * If the surface is not yet valid, no player is built here and surfaceCreated tries again.
   */
  public void configure(MediaFormat mediaFormat, SurfaceRenderer renderer) {
    this.mediaFormat = mediaFormat;
    this.renderer = renderer;
    createPlayer();
  }

  /**
   * Synchronized with createPlayer so a release cannot interleave with a build; player is cleared
   * so the next createPlayer makes a new one, while renderer is kept and prepared again then.
   */
  public synchronized void release() {
    if (player != null) {
      player.release();
      player = null;
    }

    if (renderer != null)
      renderer.release();
  }

  private synchronized void createPlayer() {
    // With a player already present, only the renderer is prepared again.
    if (player != null) {
      if (renderer != null) {
        renderer.prepare();
      }
    } else {
      Rect rect = surfaceView.getHolder().getSurfaceFrame();
      MediaFormat mediaFormat = this.mediaFormat;
      Surface surface = surfaceView.getHolder().getSurface();
      if (renderer != null) {
        // The player then draws into the renderer's wrapped surface, sized from the holder frame;
        // format is the value last stored by surfaceChanged and is 0 before that call.
        if (surface != null && surface.isValid())
          surface = renderer.wrapSurface(surface, format, rect.right, rect.bottom);
      }

      // Unless all three hold, no player is made and the view stays without one until a later
      // call.
      if (mediaFormat != null && surface != null && surface.isValid()) {
        try {
          player = new com.zz.combine.video.VideoPlayer2(mediaFormat, surface);
          player.setListener(new VideoPlayer.VideoPlayerListener() {
            @Override
            public void onProgress(int progress) {
              if (!seeking)
                setProgress(progress);
            }

            @Override
            public void onPaused() {
              getHandler().post(new Runnable() {
                @Override
                public void run() {
                  playButton.setVisibility(View.VISIBLE);
                }
              });
            }

            @Override
            public void onStarted() {
              playButton.setVisibility(View.GONE);
            }
          });
          if (renderer != null) {
            renderer.prepare();
          }
        } catch (IOException | IllegalArgumentException e) {
          Log.e("ScVideoView", "createPlayer: ", e);
        }
      }
    }
  }

  private void setProgress(int progress) {
    getHandler().post(new Runnable() {
      @Override
      public void run() {
        seekBar.setProgress(progress);
        currentTimeView.setText(formatTime(progress));
      }
    });
  }

  /**
   * Truncates to whole seconds: 125999 ms is 125 s, shown as 02:05; minutes are not capped at 59.
   */
  public static String formatTime(int time) {
    int sec = time / 1000;
    return String.format(Locale.ENGLISH, "%02d:%02d", sec / 60, sec % 60);
  }

  /**
   * The UI updates are posted, but the player receives the source at once on the calling thread;
   * without a player the source is not passed on.
   */
  public void setDataSource(MediaSource mediaSource, FrameStream stream) {
    getHandler().post(new Runnable() {
      @Override
      public void run() {
        playButton.setVisibility(View.GONE);
      }
    });
    // The duration, cast to int milliseconds, becomes the seek bar max so bar positions and player
    // progress share one unit.
    final int duration = (int) stream.getDurationMs();
    getHandler().post(new Runnable() {
      @Override
      public void run() {
        seekBar.setMax(duration);
        durationView.setText(formatTime(duration));
      }
    });
    if (player != null)
      player.setDataSource(mediaSource, stream);
  }

  public void stop() {
    if (player != null) player.stop();
  }


  /**
   * Last surface format and size reported by surfaceChanged; format is passed to the renderer when
   * it wraps the surface.
   */
  protected int format;
  protected int width;
  protected int height;

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    Log.d("ScVideoView", "surfaceCreated() called with: holder = [" + holder + "]");
    createPlayer();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Log.d("ScVideoView", "surfaceChanged() called with: holder = [" + holder + "], format = [" + format + "], width = [" + width + "], height = [" + height + "]");
    this.format = format;
    this.width = width;
    this.height = height;
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.d("ScVideoView", "surfaceDestroyed() called with: holder = [" + holder + "]");
    // Releases on destruction, so the next surfaceCreated builds a fresh player.
    release();
  }

  public void setPlayBtnImage(@DrawableRes int resId) {
    playButton.setImageResource(resId);
  }

  public VideoSurfaceView getVideoView() {
    return surfaceView;
  }

  public void pause() {
    if (player != null) player.pause();
  }

  public void resume() {
    if (player != null) player.resume();
  }

  /**
   * Hooks for drawing through a renderer's surface: wrapSurface returns the surface the player
   * renders into, prepare runs after each player setup or retry, and release runs when the view
   * releases.
   */
  public interface SurfaceRenderer {

    void release();

    void prepare();

    Surface wrapSurface(Surface surface, int format, int width, int height);
  }
}
