/*
 * Hosts a theme picker for an edited video: a horizontal list of filter items sits under a player
 * child fragment placed in the video panel, and tapping an item re-themes that player. The
 * arguments carry the media and the starting theme id. onCreate reads them before onCreateView
 * builds the list, selects that id and attaches the listener and player. The tap listener asks the
 * host context, which must implement VCSharedDataWrapper, for total duration and reset state, and
 * stores the new theme id only after the player has switched. exportVideo has the same player
 * render the current theme to a file and routes its callbacks to export handlers inherited from
 * the parent class.
 */
package com.galriro.hover.newui.scan.fragments;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.core.base.RxFragment;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.DimensionUtils;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.filter.view.decoration.SpacingItemDecoration;
import com.galriro.hover.newui.scan.editmodule.VCSharedDataWrapper;
import com.galriro.hover.newui.scan.editmodule.FilterListBuilder;
import com.galriro.hover.newui.scan.FilterAdapter;
import com.galriro.hover.view.widget.TipPopupWindow;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public class VideoThemeFragment extends AbsExportVideoFragment {

    private RecyclerView recyclerView;

    private ImageView backButton;

    private ImageView deleteButton;

    private TextView titleView;

    private FilterListBuilder themeProvider;

    private FilterAdapter themeAdapter;

    private int videoHeight;

    /**
     * Stays null until initListeners creates it, which happens only on Lollipop and later; every
     * use casts it to VideoPlayingFragment.
     */
    private RxFragment playingFragment = null;

    /**
     * Serves both as the applied theme id and as the adapter position that bindViews scrolls to
     * and selects.
     */
    private int themeId;

    private Media media;

    private View videoViewPanel;

    /**
     * The "video" and "theme_id" keys must match the ones onCreate reads back.
     */
    public static VideoThemeFragment newInstance(Media media, int themeId) {
        VideoThemeFragment fragment = new VideoThemeFragment();
        Bundle args = new Bundle();
        args.putParcelable("video", media);
        args.putInt("theme_id", themeId);
        fragment.setArguments(args);
        return fragment;
    }

    public VideoThemeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments media stays null and themeId keeps its default of 0.
        if (getArguments() != null) {
            media = getArguments().getParcelable("video");
            themeId = getArguments().getInt("theme_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_theme, container, false);

        computeVideoHeight();

        bindViews(view);
        initListeners();

        return view;
    }

    /**
     * Height of a 16:9 frame spanning the screen width, e.g. a 1080 px screen gives 1080 / 1.777…
     * = 607.5, truncated to 607.
     */
    private void computeVideoHeight() {
        float width = CommonUtils.getScreenWidth(getContext());
        float ratio = 16f/9;
        videoHeight = (int)(width / ratio);
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.recycler_view);
        backButton = view.findViewById(R.id.iv_back);
        deleteButton = view.findViewById(R.id.iv_delete);
        titleView = view.findViewById(R.id.tv_title);
        videoViewPanel = view.findViewById(R.id.video_view_panel);

        titleView.setText(getText(R.string.edit));

        backButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // 添加左右边距
        recyclerView.addItemDecoration(new SpacingItemDecoration(CommonUtils.dipToPx(getContext(), 8.0F)));

        themeProvider = new FilterListBuilder(getContext());
        themeAdapter = new FilterAdapter(getContext(), themeProvider.buildFilterItems());
        recyclerView.setAdapter(themeAdapter);
        // themeId is used as a list position here so the starting theme is scrolled into view and
        // highlighted; the data-set refresh redraws rows with that selection.
        recyclerView.scrollToPosition(themeId);
        themeAdapter.selectItem(themeId);
        themeAdapter.notifyDataSetChanged();
    }

    private void initListeners() {
        themeAdapter.setListener(new FilterAdapter.FilterClickListener() {
            @Override
            public int canSelect(int filterId) {
                // Tapping the theme already applied changes nothing.
                if (VideoThemeFragment.this.themeId == filterId) {
                    return 0;
                }
                // The cast throws ClassCastException unless the host context implements
                // VCSharedDataWrapper.
                long duration = ((VCSharedDataWrapper) getContext()).getTotalDuration();
                Log.d("VideoThemeFragment", "onItemClick: duration=" + duration);
                // Any theme change needs a total duration of at least 3000, e.g. 2500 shows the 3s
                // tip and refuses.
                if (duration < 3000) {
                    showTip(getContext().getResources().getString(R.string.video_duration_exceed_3s));
                    return 0;
                }

                // Theme 4 needs at least 6000, so a duration of 4500 passes the check above but is
                // refused here.
                if (filterId == 4 && duration < 6000) {
                    showTip(getContext().getResources().getString(R.string.video_duration_exceed_6s));
                    return 0;
                }
                themeAdapter.notifyDataSetChanged();

                // In reset state the player gets the new theme, reloads the shared clips and
                // starts playback with true; otherwise the steps depend on both the old themeId
                // and the new filterId.
                if (((VCSharedDataWrapper) getContext()).isReset()) {
                    ((VideoPlayingFragment) playingFragment).applyThemeId(filterId, true);
                    ((VideoPlayingFragment) playingFragment).loadSharedClips();
                    ((VideoPlayingFragment) playingFragment).startPlayback(true);
                } else {
                    // Choosing theme 0 restores the default clips instead of applying a theme id.
                    if (filterId == 0) {
                        ((VideoPlayingFragment) playingFragment).initDefaultClips();
                        ((VideoPlayingFragment) playingFragment).startPlayback(false);
                    } else {
                        // Leaving theme 4 reapplies the theme and refreshes clips with false,
                        // while entering theme 4 refreshes them with true.
                        if (themeId == 4) {
                            if (filterId != 4) {
                                ((VideoPlayingFragment) playingFragment).applyThemeId(filterId, false);
                                ((VideoPlayingFragment) playingFragment).refreshClips(false);
                                ((VideoPlayingFragment) playingFragment).startPlayback(false);
                            }
                        } else if (filterId == 4) {
                            ((VideoPlayingFragment) playingFragment).applyThemeId(filterId, false);
                            ((VideoPlayingFragment) playingFragment).refreshClips(true);
                            ((VideoPlayingFragment) playingFragment).startPlayback(false);
                        } else {
                            // Coming from theme 0 the clips are refreshed; between two other
                            // themes, e.g. 2 to 3, only applyThemeId(3, false) and
                            // startPlayback(false) run.
                            if (themeId == 0) {
                                ((VideoPlayingFragment) playingFragment).applyThemeId(filterId, false);
                                ((VideoPlayingFragment) playingFragment).refreshClips(false);
                                ((VideoPlayingFragment) playingFragment).startPlayback(false);
                            } else {
                                ((VideoPlayingFragment) playingFragment).applyThemeId(filterId, false);
                                ((VideoPlayingFragment) playingFragment).startPlayback(false);
                            }
                        }
                    }
                }
                // Stored last, so every branch above compares against the previous theme.
                VideoThemeFragment.this.themeId = filterId;
                return 1;
            }
        });

        // The player starts from the fragment's starting theme and the host's reset flag; the logs
        // show the host edit session's clip count and theme id.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP){
            Log.d("VideoThemeFragment", "initListener: size=" + ((VCSharedDataWrapper) getContext()).getEditSession().getClips().size());
            Log.d("VideoThemeFragment", "initListener: themeId=" + ((VCSharedDataWrapper) getContext()).getEditSession().getThemeId());
            playingFragment = VideoPlayingFragment.newInstance(media, themeId, ((VCSharedDataWrapper) getContext()).isReset());
            // Puts the player into video_view_panel through the child fragment manager, replacing any
            // fragment already there.
            replaceFragment(playingFragment);
        }
    }

    /**
     * commit() schedules the transaction, so the child is not yet attached when this method
     * returns.
     */
    private void replaceFragment(Fragment fragment) {
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.video_view_panel, fragment)
                .commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every configuration change puts the host activity back to portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void exportVideo() {
        // Each export writes media.mp4 in the DCIM camera path, using whatever theme item the
        // player holds at this moment.
        String exportPath = MediaPathUtils.getDcimCameraPath() +"media.mp4";

        ((VideoPlayingFragment) this.playingFragment).exportTheme(((VideoPlayingFragment) this.playingFragment).getThemeItem(), exportPath, new BaseMusesFragment.ExportCallback() {
            @Override
            public void onExportStart(long duration) {
                showExportProgress();
            }

            @Override
            public void onExportProgress(float progress){
                updateExportProgress(progress);
            }

            @Override
            public void onExportComplete() {
                // The success handler gets the output path, the theme item's style as text and the
                // source media.
                handleExportSuccess(exportPath,
                        ((VideoPlayingFragment) VideoThemeFragment.this.playingFragment).getThemeItem().style.toString(),
                        VideoThemeFragment.this.media);
            }

            @Override
            public void onExportError(Throwable error) {
                showExportError(error);
            }
        });

    }

    public void showTip(String msg) {
        // The tip cannot be cancelled by the user, so it closes only through the timer below.
        TipPopupWindow popupWindow = new TipPopupWindow(getContext(), msg);
        popupWindow.setCancelable(false);
        int[] location = new int[2];
        videoViewPanel.getLocationInWindow(location);
        int x = location[0] + videoViewPanel.getWidth() / 2;
        // Centres the tip on the video panel, 24 dp above its bottom edge, in window coordinates;
        // e.g. a panel at (0, 200) sized 1080x607 at density 3 gives (540, 200 + 607 − 72 = 735).
        int y = location[1] + videoViewPanel.getHeight() - (int) DimensionUtils.dpToPx(getResources(), 24.0F);
        popupWindow.showAt(getActivity().getWindow().getDecorView(), x, y);
        // dismiss the tip after two seconds
        Observable.timer(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(along -> popupWindow.dismiss());
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // Passes the visibility change to the player child before the parent's own handling.
        if (playingFragment != null) {
            playingFragment.onHiddenChanged(hidden);
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    protected void onExportCancelled() {
        // Forwards export cancellation to the player when one was created.
        if (playingFragment != null) {
            ((VideoPlayingFragment) playingFragment).onExportCancelled();
        }
    }
}
