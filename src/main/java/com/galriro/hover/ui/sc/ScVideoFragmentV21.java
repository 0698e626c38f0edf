/*
 * Fragment for the newer playback path. It turns the presenter's clips into frame sources and uses
 * a `MusesPlayer` to render a chosen theme onto a `VideoSurfaceView` for preview. Export runs in
 * two stages: the player renders the themed video to `path`, reported as 0–90% progress. An
 * `AudioVideoAssembler` then mixes in the theme's music to a temporary file that replaces `path`,
 * reported as 90–100%. Preview and export share the `progressUpdatesEnabled` and `cancelled`
 * flags. Export stops the seek bar from following progress, and `stopPlayback` makes either
 * stage's finish callback discard its output and return to a paused preview.
 */
package com.galriro.hover.ui.sc;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galriro.core.base.RxFragment;
import com.galriro.hover.R;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.ui.sc.items.SceneItem;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.zz.combine.video2.AssemblyCallback;
import com.zz.combine.video2.AudioVideoAssembler;
import com.zz.combine.util.DeviceUtils;
import com.zz.combine.video.ScVideoView;
import com.zz.combine.video.VideoSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rqg.fantasy.muses.MusesListener;
import rqg.fantasy.muses.MusesPlayer;
import rqg.fantasy.muses.VideoFrameSource;
import rqg.fantasy.muses.theme.BaseTheme;
import rqg.fantasy.muses.theme.ThemeFactory;

public class ScVideoFragmentV21 extends RxFragment {

    private VideoSurfaceView surfaceView;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageView playButton;
    private SeekBar seekBar;

    private final ArrayList<VideoFrameSource> frameSources = new ArrayList<>();

    /**
     * Created in `onActivityCreated`; every other method assumes it exists.
     */
    private rqg.fantasy.muses.MusesPlayer player;

    /**
     * True during preview and false during export, so export progress does not move the preview
     * seek bar or time labels.
     */
    private boolean progressUpdatesEnabled = true;
    /**
     * Set by `stopPlayback` and checked in both export finish callbacks.
     */
    private boolean cancelled = false;

    private Runnable onFinishedAction = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_video_v21, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        surfaceView = (VideoSurfaceView) view.findViewById(R.id.video_surface);
        currentTimeText = (TextView) view.findViewById(R.id.curr_time);
        totalTimeText = (TextView) view.findViewById(R.id.total_time);
        playButton = (ImageView) view.findViewById(R.id.play_btn);
        seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        // disable touch event
        seekBar.setOnTouchListener((v, e) -> true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        List<VideoClip> videoClips = ((SessionCombineActivity) getActivity()).getPresenter().getClips();
        // Cleared first so a repeated call does not add the same clips twice.
        frameSources.clear();
        for (VideoClip clip : videoClips) {
            Log.d("ScVideoFragmentV21", "onActivityCreated: d = " + clip.getLength() + " path = " + clip.getFilePath() + " mark = " + clip.getIndex() + " st = " + clip.getEndOffset());
            frameSources.add(new VideoFrameSource(clip.getLength(), clip.getFilePath(), clip.getIndex(), 0, clip.getEndOffset()));
        }


        player = new rqg.fantasy.muses.MusesPlayer(getActivity().getAssets());

        setupPlayer();
    }

    private void setupPlayer() {
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback2() {
            @Override
            public void surfaceRedrawNeeded(SurfaceHolder holder) {
                player.surfaceRedrawNeeded(holder.getSurface());
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                player.surfaceCreated(holder.getSurface());

                // When nothing is playing yet, the current theme is started and held on its first
                // frame, leaving a still picture with the play button shown.
                if(!player.isPlaying()) {
                    pauseAfterFirstFrame();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                player.surfaceChanged(holder.getSurface(), format, width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                player.surfaceDestroyed(holder.getSurface());
            }
        });
        player.setListener(playerListener);

        // Tapping the video pauses it and brings back the play button.
        surfaceView.setOnClickListener(v -> {
            player.pause();
            playButton.setVisibility(View.VISIBLE);
        });

        playButton.setImageResource(R.drawable.play_button);
        playButton.setOnClickListener(v -> {
            // A paused player resumes where it stopped. Otherwise, for example after playback
            // finished, the current theme starts over.
            if (player.isPaused())
                player.resume();
            else {
                playTheme(((SessionCombineActivity) getActivity()).getCurrentItem());
            }
            playButton.setVisibility(View.GONE);
        });
        playButton.setVisibility(View.VISIBLE);
    }

    private void pauseAfterFirstFrame() {
        playTheme(((SessionCombineActivity) getActivity()).getCurrentItem());
        player.pauseAfterFirstFrame();
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Callback order on success: `onStart` with the render duration, `onProgress` from 0 to 90,
     * then from 90 to 100, then `onComplete`. A theme that can't be resolved gives only `onError`.
     */
    public void exportTheme(ThemeItem item, final String path, final ExportCallback callback) {
        cancelled = false;
        progressUpdatesEnabled = false;

        final BaseTheme theme = resolveTheme(item);
        // The listener needs the duration from `onStart` later in `onProgress`. A captured local
        // can't be reassigned, so it is kept in this mutable holder.
        final ProgressHolder progressHolder = new ProgressHolder();

        if(theme != null) {
            MusesListener listener = new MusesListener() {
                @Override
                public void onStart(long duration) {
                    progressHolder.duration = duration;
                    callback.onStart(duration);
                }

                @Override
                public void onProgress(long progress) {
                    // rendering covers the first 90% of the export progress
                    callback.onProgress(((float) progress) / progressHolder.duration * 90);
                }

                @Override
                public void onFinished() {
                    if (cancelled) {
                        FileUtils.deleteFileIfExists(path);
                        // A cancelled render deletes its partial output and, on the UI thread,
                        // returns to the paused first-frame preview.
                        getActivity().runOnUiThread(() -> pauseAfterFirstFrame());
                    } else {
                        mixMusicAndExport(theme, path, callback);
                    }
                }
            };
            // Same 20000000 bit rate either way; only the output size differs, 854x480 on Huawei
            // devices and 1280x720 elsewhere.
            if (DeviceUtils.isHuawei()) {
                player.exportVideo(getContext(), path, 20000000, 854, 480, theme, listener);
            } else {
                player.exportVideo(getContext(), path, 20000000, 1280, 720, theme, listener);
            }
        } else {
            callback.onError(new RuntimeException("get theme fail"));
        }
    }

    private void mixMusicAndExport(BaseTheme theme, String path, ExportCallback callback) {
        // The name is appended to the full path, so "/x/out.mp4" gives "/x/out.mp4tmp.mp4"; the
        // mixed result is written there and then renamed over `path`.
        final String tmpPath = path + "tmp.mp4";
        AudioVideoAssembler assembler = new AudioVideoAssembler(path, MusesPlayer.getMusicFilePath(getContext(), theme), tmpPath, true, new AssemblyCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(float progress) {
                // Maps the assembler's 0..1 fraction onto the last tenth, so 0.5 reports 95.
                callback.onProgress(90 + 10 * progress);
            }

            @Override
            public void onFinished() {
                if (cancelled) {
                    // Only the temporary file is deleted; the music-less render at `path` stays on
                    // disk.
                    FileUtils.deleteFileIfExists(tmpPath);
                    pauseAfterFirstFrame();
                } else {
                    FileUtils.renameFile(tmpPath, path);
                    callback.onComplete();
                }
            }

            @Override
            public void onError(Throwable err) {
                callback.onError(err);
            }
        });
        assembler.start2();
    }

    public void playTheme(ThemeItem item) {
        // Resetting both flags means a preview started after an export or a cancel updates the
        // seek bar again and is not treated as cancelled.
        progressUpdatesEnabled = true;
        cancelled = false;

        BaseTheme theme = resolveTheme(item);
        if(theme != null) {
            player.play(getContext(), theme);
        }

        if(playButton.getVisibility() != View.GONE)
            playButton.setVisibility(View.GONE);
    }

    public void stopPlayback() {
        // `cancelled` is what tells a running export's finish callbacks to discard their output
        // instead of completing.
        player.stop();
        cancelled = true;
    }

    @Nullable
    private BaseTheme resolveTheme(ThemeItem item) {
        // The item must be a `SceneItem`, or the cast throws `ClassCastException`. Every current
        // frame source is added to the factory's theme before `realizeTheme`, and null is returned
        // when the factory has no theme for that index.
        BaseTheme theme = ThemeFactory.getThemeInstance(((SceneItem) item).index);
        BaseTheme result = null;
        if (theme != null) {
            for (VideoFrameSource frameSource : frameSources) {
                theme.addVideoFrameSource(frameSource);
            }
            theme.realizeTheme(getContext());

            // Logging only; it reads each used file's duration and does not change the result.
            for (VideoFrameSource frameSource : theme.getUsedVfs()) {
                Log.i("ScVideoFragmentV21", "getThemes: duration = " + MediaHelper.getDuration(Uri.fromFile(new File(frameSource.getPath()))));
            }
            result = theme;
        }
        return result;
    }

    /**
     * Updates are posted to the UI thread and dropped when the fragment has no activity or when
     * progress updates are off.
     */
    private MusesListener playerListener = new MusesListener() {
        @Override
        public void onStart(final long duration) {
            if(getActivity() != null)
            getActivity().runOnUiThread(() -> {
                if(progressUpdatesEnabled) {
                    // The bar works in milliseconds and the label in seconds; a duration of 65000
                    // sets max 65000 and formats 65.
                    seekBar.setMax((int) duration);
                    totalTimeText.setText(ScVideoView.formatTime((int)(duration / 1000)));
                }
            });
        }

        @Override
        public void onProgress(final long progress) {
            if(getActivity() != null)
            getActivity().runOnUiThread(() -> {
                if(progressUpdatesEnabled) {
                    // The animated `setProgress` overload exists only from API 24, so older
                    // versions use the plain setter.
                    if(Build.VERSION.SDK_INT >= 24)
                        seekBar.setProgress((int) progress, true);
                    else
                        seekBar.setProgress((int) progress);
                    currentTimeText.setText(ScVideoView.formatTime((int)(progress / 1000)));
                }
            });
        }

        @Override
        public void onFinished() {
            Log.d("ScVideoFragmentV21", "onFinished: play");
            // The action runs at most once per assignment because it is cleared right after.
            if(onFinishedAction != null) {
                onFinishedAction.run();
                onFinishedAction = null;
            }

            if(getActivity() != null)
                getActivity().runOnUiThread(() -> playButton.setVisibility(View.VISIBLE));
        }
    };

    private static final class ProgressHolder {
        public long duration;
    }

    /**
     * Progress is a float percentage from 0 to 100 across both export stages.
     */
    public interface ExportCallback {
        void onComplete();
        void onProgress(float progress);
        void onStart(long duration);
        void onError(Throwable err);
    }

}
