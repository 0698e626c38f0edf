/*
 * Preview player built on BaseMusesFragment. It turns the edit session's clips into a BaseTheme
 * from ThemeFactory and plays it through musesPlayer onto a TextureView, with a seek bar, time
 * labels and a play button. In onActivityCreated the mediaEdit flag and theme id decide where the
 * clips come from: a single default clip, frames rebuilt by the host, or the shared session list.
 * Playback starts once the texture's surface is valid. The fragment casts its context to
 * VideoEditActivity and VCSharedDataWrapper to read and write shared session state (theme, lock,
 * enabled, duration, frames), so it only works inside that activity. buildTheme both produces the
 * theme and writes duration and frames back to the host.
 */
package com.galriro.hover.newui.scan.fragments;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.newui.model.VideoClipInfo;
import com.galriro.hover.newui.scan.editmodule.VCSharedDataWrapper;
import com.galriro.hover.ui.sc.ThemeItem;
import com.galriro.hover.ui.sc.items.SceneItem;
import com.galriro.hover.view.timeline.VideoTextureView;
import com.zz.combine.video.ScVideoView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import rqg.fantasy.muses.VideoFrameSource;
import rqg.fantasy.muses.theme.BaseTheme;
import rqg.fantasy.muses.theme.ThemeFactory;

public class VideoPlayingFragment extends BaseMusesFragment {

    /**
     * Local copy of the clip list, refilled from the host's edit session. buildTheme turns each
     * entry into one VideoFrameSource.
     */
    private ArrayList<VideoClipInfo> clips = new ArrayList<>();
    private int themeId;
    /**
     * When true, clips come from the shared session and buildTheme applies the logo instead of
     * pushing frames to the host. startPlayback overwrites it with its argument.
     */
    private boolean mediaEdit;

    /**
     * The theme built most recently; onExportCancelled realizes and replays it.
     */
    private BaseTheme currentTheme;

    private VideoTextureView textureView;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ImageView playButton;

    /**
     * Wraps the TextureView's SurfaceTexture. It is recreated in onSurfaceTextureUpdated whenever
     * it is null or no longer valid.
     */
    private Surface surface;

    /**
     * Packs the arguments under "media", "theme_id" and "media_edit".
     */
    public static VideoPlayingFragment newInstance(Media media, int themeId, boolean mediaEdit) {
        VideoPlayingFragment fragment = new VideoPlayingFragment();
        Bundle args = new Bundle();
        args.putParcelable("media", media);
        args.putInt("theme_id", themeId);
        args.putBoolean("media_edit", mediaEdit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Media m = getArguments().getParcelable("media");
            themeId = getArguments().getInt("theme_id");
            mediaEdit = getArguments().getBoolean("media_edit");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_video_v21, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textureView = view.findViewById(R.id.videoTextureView);
        currentTimeText = view.findViewById(R.id.curr_time);
        totalTimeText = view.findViewById(R.id.total_time);
        playButton = view.findViewById(R.id.play_btn);
        seekBar = view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the finger lifts, so dragging does not issue a seek per step.
                // Progress uses the same units as the durationUs given to setMax.
                musesPlayer.seekTo(seekBar.getProgress());
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The host activity exists by now, so the context casts work. Example: without mediaEdit,
        // theme 4 calls refreshClips(true), theme 2 calls refreshClips(false), and theme 0 loads
        // the single default clip.
        super.onActivityCreated(savedInstanceState);

        ((VideoEditActivity)getContext()).setTheme(themeId, mediaEdit);
        if (!mediaEdit) {
            if (themeId != 0) {
                refreshClips(themeId == 4);
            } else {
                initDefaultClips();
            }
            // Building here applies buildTheme's side effects on the session before any playback
            // starts. The mediaEdit path builds its theme later, in startPlayback.
            currentTheme = buildTheme(getThemeItem(), mediaEdit);
        } else {
            applyThemeId(themeId, true);
            loadSharedClips();
        }
        // Listeners are installed last, after the clips are ready, because surface availability
        // can start playback straight away.
        initPlayerControls();
    }

    /**
     * Player callbacks may arrive off the main thread, so UI updates go through runOnUiThread.
     * Nothing happens once the fragment is detached.
     */
    @Override
    protected void onPlaybackStart(long durationUs) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // The seek bar holds an int, so a durationUs above Integer.MAX_VALUE (about 35.8
            // minutes counted in microseconds) wraps when cast.
            seekBar.setMax((int) durationUs);
            if (canPlay) {
                playButton.setVisibility(View.GONE);
                // The label gets durationUs / 1000; for example, 5,000,000 becomes 5000.
                totalTimeText.setText(ScVideoView.formatTime((int) (durationUs / 1000)));
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        });
    }
    @Override
    protected void onPlaybackProgress(long timeUs) {
        Log.d("VideoPlayingFragment", "onPlayProgress() called with: timeUs = [" + timeUs + "]");

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The seek bar moves only while canPlay is set, but the time label updates either way.
        // Animated setProgress needs API level N.
        activity.runOnUiThread(() -> {
            if (canPlay) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    seekBar.setProgress((int) timeUs, true);
                } else {
                    seekBar.setProgress((int) timeUs);
                }
                // Example: a timeUs of 2,000,000 gives 2000 + 100 = 2100 passed to formatTime.
                currentTimeText.setText(ScVideoView.formatTime((int) (timeUs / 1000) + 100));
            } else {
                currentTimeText.setText(ScVideoView.formatTime((int) (timeUs / 1000) + 100));
            }
        });
    }

    @Override
    protected void onPlaybackFinished() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                playButton.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Resets the host session to theme 0 with a single default clip, disabled and locked. The host
     * list and the local list each get their own createDefaultClip call.
     */
    public void initDefaultClips() {

        applyThemeId(0, ((VCSharedDataWrapper)getContext()).isReset());
        ((VCSharedDataWrapper)getContext()).clearClips();
        ((VCSharedDataWrapper)getContext()).setEnabled(false);
        ((VCSharedDataWrapper)getContext()).setLocked(true);
        ((VCSharedDataWrapper)getContext()).addClip(((VCSharedDataWrapper)getContext()).getEditSession().createDefaultClip());
        clips.clear();
        VideoClipInfo clip = ((VideoEditActivity)getContext()).getEditSession().createDefaultClip();
        clips.add(clip);
    }

    /**
     * Stores the id locally, because buildTheme reads this.themeId, and forwards it with the reset
     * flag to the host.
     */
    public void applyThemeId(int themeId, boolean reset) {
        this.themeId = themeId;
        ((VideoEditActivity)getContext()).setTheme(themeId, reset);
    }

    /**
     * The host rebuilds its frames first and is unlocked, and only then are its session clips
     * copied, so the local list reflects the rebuilt set.
     */
    public void refreshClips(boolean full) {
        clips.clear();
        ((VideoEditActivity)getContext()).rebuildFrames(full);
        ((VCSharedDataWrapper)getContext()).setLocked(false);
        clips.addAll(((VideoEditActivity)getContext()).getEditSession().getClips());
    }

    /**
     * Copies the session clips as they are, without asking the host to rebuild.
     */
    public void loadSharedClips() {
        clips.clear();
        clips.addAll(((VCSharedDataWrapper)getContext()).getEditSession().getClips());
    }

    private void initPlayerControls() {

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                surface = new Surface(surfaceTexture);
                // wait until the surface is valid, then attach it on the main thread
                Observable.just(true)
                        .repeatUntil(() -> surface.isValid())
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe((valid) -> {
                            // Playback restarts only when the player is not already playing, so a
                            // recreated surface does not interrupt a running preview.
                            musesPlayer.surfaceCreated(surface);
                            if (!musesPlayer.isPlaying()) restartPlayback();
                        });
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                // Passes 0 for the format argument along with the new size.
                musesPlayer.surfaceChanged(surface, 0, width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning true lets TextureView release the SurfaceTexture once it is
                // destroyed.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                // Each frame update first makes sure the player holds a valid surface, creating
                // and registering a new one if needed, and then asks it to redraw.
                if (null == surface || !surface.isValid()) {
                    surface = new Surface(surfaceTexture);
                    musesPlayer.surfaceCreated(surface);
                }
                musesPlayer.surfaceRedrawNeeded(surface);

            }
        });
        // Tapping the video pauses playback and clears canPlay, which stops progress callbacks
        // from moving the seek bar.
        textureView.setOnClickListener((v) -> {
            musesPlayer.pause();
            canPlay = false;
            playButton.setVisibility(View.VISIBLE);
        });
        playButton.setImageResource(R.drawable.play_button);
        // A paused player resumes where it stopped; otherwise a fresh theme is built and played
        // from the start.
        playButton.setOnClickListener((v) -> {
            if (musesPlayer.isPaused()) {
                musesPlayer.resume();
                canPlay = true;
            } else {
                startPlayback(mediaEdit);
            }
            playButton.setVisibility(View.GONE);
        });
        playButton.setVisibility(View.VISIBLE);
    }

    private void restartPlayback() {
        startPlayback(mediaEdit);
    }

    public ThemeItem getThemeItem() {
        return ((VideoEditActivity)getContext()).getSelectedTheme();
    }

    public void exportTheme(ThemeItem theme, String path, BaseMusesFragment.ExportCallback callback) {
        exportTheme(buildTheme(theme, false), path, callback);
    }

    /**
     * Builds the theme from the currently selected ThemeItem on every call, so a changed selection
     * takes effect. If buildTheme returns null nothing plays, but the play button is still hidden.
     */
    public void startPlayback(boolean playOnly) {
        mediaEdit = playOnly;

        canPlay = true;
        exportCancelled = false;
        currentTheme = buildTheme(getThemeItem(), playOnly);
        if (currentTheme != null) {
            musesPlayer.play(getContext(), currentTheme);
        }
        if (playButton.getVisibility() != View.GONE) {
            playButton.setVisibility(View.GONE);
        }
    }

    /**
     * After stopping, the theme is realized again and played, then paused after its first frame.
     * The preview shows that frame with the play button visible and the seek bar back at 0.
     */
    @Override
    public void onExportCancelled() {
        if (musesPlayer != null) {
            musesPlayer.stop();
            exportCancelled = true;
            if (currentTheme != null) {
                currentTheme.realizeTheme(getContext());
                if (currentTheme != null) {
                    musesPlayer.play(getActivity(), currentTheme);
                }
                musesPlayer.pauseAfterFirstFrame();
                playButton.setVisibility(View.VISIBLE);
                canPlay = false;
                seekBar.setProgress(0);
            }
        }
    }

    /**
     * The ThemeItem is cast to SceneItem and its index selects the theme. Each clip becomes a
     * frame source of its duration and path, with its start time given twice. Example: index 1005
     * resets host state and forces playOnly, so only the logo is applied. Index 3 with themeId 2
     * and no reset copies the logo duration to the host and, when not playOnly, pushes the used
     * frames and enables the host.
     */
    @Nullable
    private BaseTheme buildTheme(ThemeItem theme, boolean playOnly) {
        BaseTheme ret = ThemeFactory.getThemeInstance(((SceneItem)theme).index);
        if (ret == null) {
            return null;
        }

        for (VideoClipInfo clip : clips) {
            Log.d("VideoPlayingFragment", "getNativeTheme: " + clip + "\n");
            ret.addVideoFrameSource(new VideoFrameSource(
                    clip.getDurationMs(), clip.getVideoPath(), 0f, clip.getStartMs(), clip.getStartMs()
            ));
        }
        // Realizing comes before the reads below because getLogo and getUsedVfs are read
        // afterwards.
        ret.realizeTheme(getContext());

        if (themeId != 0 && !((VCSharedDataWrapper)getContext()).isReset() && ((SceneItem)theme).index < 1000
                && ret.getLogo() != null) {
            ((VCSharedDataWrapper)getContext()).setDuration(ret.getLogo().getUseDurationMills());
        }
        if (((SceneItem)theme).index >= 1000) {
            ((VCSharedDataWrapper)getContext()).resetState();
            playOnly = true;
        }

        // The used sources are collected into a new list before being handed to the host.
        List<VideoFrameSource> usedVfs = new ArrayList<>();
        for (VideoFrameSource v : ret.getUsedVfs()) {
            usedVfs.add(v);
            Log.i("VideoPlayingFragment", "getThemes: duration = " + v.getUseDurationMills());
        }

        if (!playOnly) {
            // With theme 0 the host duration is reset first, so applyLogo reads the reset value.
            if (themeId == 0) {
                ((VCSharedDataWrapper)getContext()).resetDuration();
                applyLogo(ret);
            } else {
                ((VideoEditActivity)getContext()).setFrames(usedVfs);
                ((VCSharedDataWrapper)getContext()).setEnabled(true);
            }
        } else {
            applyLogo(ret);
        }

        return ret;
    }

    /**
     * The logo length is taken from the host duration, and the theme is realized again so the new
     * length is used. A theme without a logo is left unchanged.
     */
    private void applyLogo(BaseTheme theme) {
        VideoFrameSource logo = theme.getLogo();
        if (logo != null) {
            logo.setDurationMills(((VCSharedDataWrapper)getContext()).getDuration());
            theme.setLogo(logo);
            theme.realizeTheme(getContext());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (musesPlayer != null) {
            musesPlayer.release();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is told the surface is gone before the surface itself is released.
        if (musesPlayer != null && surface != null) {
            musesPlayer.surfaceDestroyed(surface);
        }
        if (surface != null && surface.isValid()) {
            surface.release();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden && musesPlayer != null) {
            musesPlayer.pause();
        }
        if (!hidden) {
            if (((VCSharedDataWrapper)getContext()).isReset()) {
                applyThemeId(themeId, true);
                loadSharedClips();
                startPlayback(true);
            } else {
                startPlayback(true);
            }
        }
    }

}
