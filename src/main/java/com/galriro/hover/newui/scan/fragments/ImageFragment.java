/*
 * Shows one local image in a zoomable photo view with a horizontal filter strip, a header and a
 * bottom edit bar. It switches between a portrait edit layout, with the photo 150 dp down at a 4:3
 * height, and a full-screen zoomable layout. Taps on the photo toggle the edit panel through
 * animated margin changes, whose ends post messages to the shared handler so the layout is
 * finished on the main thread. Picking a filter other than the first, or pressing cut, puts
 * ImageEditFragment in place of the root view. The tap, scale and handler code all read and change
 * the shared state in configuration, editPanelShown, bottomVisible, currentHeight and tapCount.
 */
package com.galriro.hover.newui.scan.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.tutorial.DateFormatUtils;
import com.galriro.core.tutorial.FilterType;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.DimensionUtils;
import com.galriro.filter.model.FilterItem;
import com.galriro.filter.render.FilterRenderer;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.filter.FilterProcessor;
import com.galriro.hover.filter.adapter.FilterAdapter;
import com.galriro.hover.filter.render.FilterMediaManager;
import com.galriro.hover.filter.render.FilterPresets;
import com.galriro.hover.filter.view.decoration.SpacingItemDecoration;
import com.galriro.hover.newui.scan.ScanActivity;
import com.galriro.hover.videoeditor.ShareActivity;
import com.galriro.hover.view.widget.TipPopupWindow;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import uk.co.senab.photoview.PhotoView;

/**
 * Handles its own button clicks, and casts its context to ScanActivity to call close and
 * deleteCurrentMedia, so it must be hosted by that activity.
 */
public class ImageFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = ImageFragment.class.getSimpleName();

    private PhotoView photoView;
    private RecyclerView recyclerView;

    private FilterAdapter filterAdapter;
    private FilterMediaManager filterLoader;
    private FilterProcessor bitmapProcessor;
    private FilterRenderer filterRenderer;
    private ArrayList<FilterItem> filterItems;
    private Media media;
    /**
     * Type of the filter last picked in the strip; it starts as None and decides in the scale
     * listener whether the delete button may show.
     */
    private FilterType effectType;

    private ImageEditFragment editFragment;

    private View filterPanel;
    private TextView cancelButton;
    private ImageView filterButton;
    private ImageView cutButton;

    private ImageView backButton;
    private TextView titleView;

    private ImageView deleteButton;

    private View bottomEditView;
    private View headerView;
    private TextView shareButton;
    private View navigationView;

    /**
     * Strip position passed to ImageEditFragment; position 0 only records the choice and never
     * opens the editor.
     */
    private int selectedFilterIndex;
    /**
     * Counts portrait taps; message 7 zooms to medium scale only when the count is exactly 2, and
     * reopening the panel from full screen resets it to 0.
     */
    private int tapCount = 0;
    /**
     * Photo height last set by updatePhotoSize; a value equal to the screen height marks the
     * full-screen layout.
     */
    private int currentHeight;
    /**
     * Set by initConfig to the screen width, or the screen height in landscape, divided by 4:3;
     * for example 1080 / (4/3) = 810.
     */
    private int imageHeight;

    private boolean isVideo;
    /**
     * Starts true to match the portrait edit layout that updateLayout builds first.
     */
    private boolean editPanelShown = true;
    private boolean bottomVisible = true;
    private boolean deleteVisible;

    /**
     * Read once in initConfig; every orientation check outside onConfigurationChanged reads this
     * object.
     */
    private Configuration configuration;

    private String mediaPath;

    /**
     * Kept so onDestroyView can cancel a hint that has not fired yet.
     */
    private Disposable saveHintTimer;

    /**
     * Stores the media under "media", the same key onCreate reads back.
     */
    public static ImageFragment newInstance(Media media) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putParcelable("media", media);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The image shown and shared is the file at getVideoPath; with no arguments or null
            // media, mediaPath stays null.
            media = getArguments().getParcelable("media");
            if (media != null) {
                mediaPath = media.getVideoPath();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_image, container, false);
        // initConfig must run first, because initViews needs imageHeight and configuration, and
        // bindListeners needs the adapter and views that initViews creates.
        initConfig();
        initViews(view);
        bindListeners();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pending save hint needs the photo and a context, so it goes with the view.
        if (saveHintTimer != null) {
            saveHintTimer.dispose();
        }
    }

    private void initViews(View view) {
        bottomEditView = view.findViewById(R.id.bottom_edit_view);
        headerView = view.findViewById(R.id.header_item);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        filterPanel = view.findViewById(R.id.frame_recycler_view_filter);
        filterButton = (ImageView) view.findViewById(R.id.image_filter);
        cancelButton = (TextView) view.findViewById(R.id.one_key_cancel);
        cutButton = (ImageView) view.findViewById(R.id.image_cut);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        deleteButton = (ImageView) view.findViewById(R.id.iv_delete);
        shareButton = (TextView) view.findViewById(R.id.edit_share);
        navigationView = view.findViewById(R.id.edit_navigation);

        photoView = (PhotoView) view.findViewById(R.id.photo_view);
        // Double tap in onDoubleTap switches between the minimum scale and this medium scale of 3.
        photoView.setMaximumScale(12);
        photoView.setMediumScale(3);

        // Target width is the screen width minus 28 dp; for example, 1080 px - 84 px at 3x density
        // = 996 px, with imageHeight as the target height.
        int screenWidth = CommonUtils.getScreenWidth(getContext()) - CommonUtils.dipToPx(getContext(), 28.0f);

        // Both caches are skipped, so each new view decodes the file again.
        Glide.with(getContext())
                .load(mediaPath)
                .override(screenWidth, imageHeight)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(photoView);

        initRecycler(view);
        updateLayout();
    }

    private void updateLayout() {
        // Starts in the edit layout: photo 150 dp down at the 4:3 height, not zoomable because
        // that height is not the screen height.
        updatePhotoSize(CommonUtils.dipToPx(getContext(), 150.0f), true);
        // The title shows media.getDuration formatted as a long date and time.
        titleView.setText(DateFormatUtils.formatLongDateTime(media.getDuration()));
        loadFilterThumbnails();

        // Landscape then overrides this with a full-height photo at top margin 0.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateOrientationLayout(true);
        } else {
            updateOrientationLayout(false);
        }
    }

    private void initRecycler(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerView.setLayoutManager(lm);
        recyclerView.addItemDecoration(new SpacingItemDecoration(CommonUtils.dipToPx(getContext(), 8.0f)));

        filterLoader = new FilterMediaManager(getContext().getApplicationContext());
        // The adapter starts with the loader's default items; loadFilterThumbnails later replaces
        // them with items backed by thumbnails.
        filterAdapter = new FilterAdapter(getContext().getApplicationContext(), filterLoader.loadFilterItems());
        recyclerView.setAdapter(filterAdapter);

        bitmapProcessor = new FilterProcessor(getContext().getApplicationContext());
        effectType = FilterType.None;
        // Filter state starts at None, matching strip position 0.
        filterRenderer = new FilterRenderer(getContext().getApplicationContext(), FilterType.None);

    }

    private void bindListeners() {
        // Ignored while the edit fragment reports that it is loading. Any position other than 0
        // opens a filter-mode (2) editor when none exists or the last one is destroyed, then posts
        // message 24, which moves the strip back to its first item.
        filterAdapter.setOnItemSelectedListener(position -> {
            if ((editFragment == null || !editFragment.isLoading())) {
                filterAdapter.notifyDataSetChanged();
                selectedFilterIndex = position;
                effectType = FilterPresets.filterTypes[position];
                if (selectedFilterIndex != 0) {
                    if (editFragment != null && editFragment.destroyed) {
                        showEditFragment(2);
                    }
                    if (editFragment == null) {
                        showEditFragment(2);
                    }
                    handler.sendEmptyMessage(24);
                }
            }
        });

        backButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        cutButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap();
                // The header toggles on single tap only while the photo is zoomed past 1, and the
                // delete button always takes the opposite visibility.
                if (photoView.getScale() > 1.0) {
                    if (headerView.getVisibility() == View.GONE) {
                        headerView.setVisibility(View.VISIBLE);
                        setDeleteVisible(false);
                        animateAlpha(headerView, 0.0f, 1.0f, true, 200);
                    } else {
                        animateAlpha(headerView, 0.0f, 1.0f, true, 200);
                        headerView.setVisibility(View.GONE);
                        setDeleteVisible(true);
                    }
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double-tap zoom works only with the edit panel closed or in landscape; otherwise
                // the event is still consumed but nothing changes.
                if (!editPanelShown || configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    try {
                        float scale = photoView.getScale();
                        float x = e.getX();
                        float y = e.getY();

                        // Below medium scale the photo zooms in to medium (3) around the tap
                        // point; at medium or above it zooms out to the minimum.
                        if (scale < photoView.getMediumScale()) {
                            photoView.setScale(photoView.getMediumScale(), x, y, true);
                        } else if (scale >= photoView.getMediumScale()) {
                            photoView.setScale(photoView.getMinimumScale(), x, y, true);
                        }
                    } catch (ArrayIndexOutOfBoundsException e1) {
                    }
                    // Scales are compared after truncation to int, so 3.4 counts as equal to
                    // medium 3, and the bars are then hidden 200 ms later through message 4.
                    if ((int) photoView.getScale() >= (int) photoView.getMediumScale() && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        handler.sendEmptyMessageDelayed(4, 200L);
                    }

                    // In portrait, any other truncated scale hides the bars at once if they are
                    // showing.
                    if ((int) photoView.getScale() != (int) photoView.getMediumScale()
                            && configuration.orientation == Configuration.ORIENTATION_PORTRAIT && bottomVisible) {
                        setBottomVisible(false);
                    }

                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
        // Plain clicks follow the same tap path as confirmed single taps.
        photoView.setOnClickListener(view -> onTap());

        // In portrait, near the base scale (below 1.1) the delete button shows only while no
        // filter is picked; zoomed in further, the bars are hidden.
        photoView.setOnScaleChangeListener((scaleFactor, focusX, focusY) -> {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (photoView.getScale() < 1.1f) {
                    if (!bottomVisible) {
                        setBottomVisible(false);
                    }
                    if (effectType == FilterType.None) {
                        if (!deleteVisible) {
                            setDeleteVisible(true);
                        }
                    } else {
                        if (deleteVisible) {
                            setDeleteVisible(false);
                        }
                    }
                } else if (bottomVisible) {
                    setBottomVisible(false);
                }
            }
        });
    }

    /**
     * Landscape taps are ignored. With the short edit height and the panel open, a tap closes the
     * panel; from full screen at scale 1, a tap reopens it and resets tapCount.
     */
    private void onTap() {
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            tapCount++;
        } else {
            return;
        }

        if (currentHeight != CommonUtils.getScreenHeight(getContext()) && editPanelShown) {
            toggleEditPanel();
        }

        if (currentHeight == CommonUtils.getScreenHeight(getContext()) && photoView.getScale() == 1f) {
            toggleEditPanel();
            tapCount = 0;
        }
    }

    /**
     * Replaces the whole root view with a new ImageEditFragment and adds it to the back stack, so
     * back returns here; mode 2 is used for filters and mode 1 for cutting.
     */
    private void showEditFragment(int editMode) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        editFragment = ImageEditFragment.newInstance(media, isVideo, selectedFilterIndex, editMode);
        ft.addToBackStack(null);
        ft.replace(R.id.root_view, editFragment);
        ft.commit();
    }

    private void initConfig() {
        configuration = getActivity().getResources().getConfiguration();
        selectedFilterIndex = 0;
        isVideo = false;
        Configuration uiConfig = getActivity().getResources().getConfiguration();
        // isVideo was set to false just above, so only the 4:3 branch below runs.
        if (isVideo) {
            if (uiConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // For example, 1920 / (16/9) = 1080.
                imageHeight = (int) (CommonUtils.getScreenHeight(getContext()) / (16.0 / 9.0)); //16:9
            } else {
                imageHeight = (int) (CommonUtils.getScreenWidth(getContext()) / (16.0 / 9.0));
            }
        } else {
            if (uiConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                imageHeight = (int) (CommonUtils.getScreenHeight(getContext()) / (4.0 / 3.0));
            } else {
                imageHeight = (int) (CommonUtils.getScreenWidth(getContext()) / (4.0 / 3.0));
            }
        }
    }

    /**
     * Builds the filter thumbnails on a background thread and hands the new items and each
     * thumbnail to the main thread, which alone changes the adapter, then posts message 2 after
     * each one so the list refreshes. A run fills the adapter of the view it was started for. If
     * the bitmap cannot be loaded, the adapter is left untouched.
     */
    private void loadFilterThumbnails() {
        final FilterAdapter adapter = filterAdapter;
        Thread thread = new Thread(() -> {
            Bitmap thumbnailBitmap = filterLoader.loadBitmap(mediaPath);
            if (thumbnailBitmap != null) {
                ArrayList<FilterItem> items = filterLoader.createFilterItems(thumbnailBitmap, mediaPath);
                filterItems = items;
                // The handler runs posts in order, so clear and setFilters always happen before
                // the per-item bitmap posts queued after them.
                handler.post(() -> {
                    adapter.clear();
                    adapter.setFilters(items);
                });
                // Covers the first 19 entries of FilterPresets.filterTypes and posts each bitmap
                // as soon as it is filtered.
                for (int i = 0; i < 19; i++) {
                    Bitmap filteredBitmap = bitmapProcessor.applyFilter(thumbnailBitmap, FilterPresets.filterTypes[i]);
                    final int index = i;
                    handler.post(() -> adapter.setItemBitmap(index, filteredBitmap));
                    handler.sendEmptyMessage(2);
                }
            }

        });
        thread.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                ((ScanActivity) getContext()).close();
                break;

            case R.id.iv_delete:
                ((ScanActivity) getContext()).deleteCurrentMedia();
                break;

            case R.id.image_filter:
                // The filter button only switches a live editor back to mode 2 with its cover
                // hidden, and only while this fragment's panel is hidden; it never creates an
                // editor.
                if (editFragment != null && !editFragment.destroyed) {
                    if (filterPanel.getVisibility() == View.GONE) {
                        editFragment.setCoverVisible(false);
                        editFragment.setEditMode(2);
                    }
                }
                break;

            // On a live editor, cut shows the cover, applies a one-key rotate if none has been
            // applied yet, and switches to mode 1; otherwise a new editor opens in mode 1.
            case R.id.image_cut:
                if (editFragment != null && !editFragment.destroyed) {
                    editFragment.setCoverVisible(true);
                    if (!editFragment.isRotateApplied()) {
                        editFragment.oneKeyRotate(false);
                    }
                    editFragment.setEditMode(1);
                }
                if (editFragment != null && editFragment.destroyed) {
                    showEditFragment(1);
                }
                if (editFragment == null) {
                    showEditFragment(1);
                }
                break;

            case R.id.edit_share:
                shareImage();
                break;

            default:
                break;
        }
    }

    /**
     * Sends the same local path shown here to ShareActivity as a still image, with the save hint
     * turned off.
     */
    private void shareImage() {
        Intent intent = new Intent(getContext(), ShareActivity.class);
        intent.putExtra("shareLocalPath", mediaPath);
        intent.putExtra("isVideo", false);
        intent.putExtra("showSaveHint", false);
        intent.putExtra("back_to_theme_editor", true);
        getContext().startActivity(intent);
    }

    /**
     * Closing hides the bars at once and slides the panel out while the photo moves; opening shows
     * the bars, fades the header in and brings the panel back. editPanelShown flips at once,
     * before the animations end.
     */
    private void toggleEditPanel() {
        if (filterPanel.getVisibility() == View.VISIBLE) {
            animateFilterPanel(false, 350);
            setBottomVisible(false);
            editPanelShown = false;
        } else {
            setBottomVisible(true);
            animateAlpha(headerView, 0f, 1f, true, 350);
            animateFilterPanel(true, 350);
            editPanelShown = true;
        }
    }

    private void setDeleteVisible(boolean isVisible) {
        if (isVisible) {
            deleteButton.setVisibility(View.VISIBLE);
            this.deleteVisible = true;
        } else {
            deleteButton.setVisibility(View.GONE);
            this.deleteVisible = false;
        }
    }

    /**
     * With visible true the view is made visible before the fade starts; with false it is set to
     * GONE only when the fade ends.
     */
    private void animateAlpha(final View target, final float from, final float to, final boolean visible, long duration) {
        if (visible) {
            target.setVisibility(View.VISIBLE);
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "alpha", from, to);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!visible) {
                    target.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Animates the photo's top margin between the centered offset (screen height / 2 - imageHeight
     * / 2, e.g. 960 - 405 = 555) and 150 dp, rebuilding the layout each frame at the 4:3 height.
     */
    private void animateFilterPanel(final boolean isShow, int duration) {
        if (isShow) {
            filterPanel.setVisibility(View.VISIBLE);

            ValueAnimator animator = ValueAnimator.ofInt(CommonUtils.getScreenHeight(getContext()) / 2
                            - imageHeight / 2,
                    CommonUtils.dipToPx(getContext(), 150.0f));

            animator.addUpdateListener(animation -> {
                int value = (Integer) animation.getAnimatedValue();
                updatePhotoSize(value, true);
            });

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The panel slides in from the right only after the photo has settled, and
                    // pinch zoom stays off while the panel is open.
                    animatePropertyValues(filterPanel, "translationX", CommonUtils.getScreenWidth(getContext()), 0f, 0, 1, true, 350);
                    photoView.setZoomable(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animator.setDuration(duration);
            animator.start();

        } else {
            ValueAnimator animator = ValueAnimator.ofInt(CommonUtils.dipToPx(getContext(), 150.0f),
                    CommonUtils.getScreenHeight(getContext()) / 2 - imageHeight / 2);

            animator.addUpdateListener(animation -> {
                int value = (Integer) animation.getAnimatedValue();
                updatePhotoSize(value, true);
            });

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    photoView.setZoomable(true);
                    // Message 7 switches to full screen height 30 ms after the photo reaches the
                    // centered margin.
                    handler.sendEmptyMessageDelayed(7, 30);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.setDuration(duration);
            animator.start();

            // On this path the slide-out starts together with the margin animation, not after it.
            animatePropertyValues(filterPanel, "translationX", 0f, CommonUtils.getScreenWidth(getContext()), 1, 0, false, 350);
        }
    }

    /**
     * Hiding covers the panel, the header and the bottom bar; showing restores the panel only when
     * editPanelShown is true. bottomVisible always ends equal to isShow.
     */
    private void setBottomVisible(boolean isShow) {
        if (!isShow) {
            filterPanel.setVisibility(View.GONE);
            headerView.setVisibility(View.GONE);
            bottomEditView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
            bottomEditView.setVisibility(View.VISIBLE);
            if (editPanelShown) {
                filterPanel.setVisibility(View.VISIBLE);
            }
            if (filterLoader.fileExists(media.getPreviewPath()) && filterLoader.fileExists(media.getVideoPath()) && filterLoader.fileExists(media.getVideoPath())) {
                if (((DbAlbumMedia) media).getStatus() < 2) {
                }
            }
        }
        bottomVisible = isShow;
    }

    /**
     * Animates alpha and the named property together; when isShow is false it sets filterPanel,
     * which every caller passes as target, to GONE at the end.
     */
    private void animatePropertyValues(final View target, String property, float val1, float val2, float alphaVal1, float alphaVal2, final boolean isShow, int duration) {
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", alphaVal1, alphaVal2);
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(property, val1, val2);

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, alpha, translationX);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!isShow) {
                    filterPanel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Handler created with the fragment that orders adapter updates from the thumbnail thread and
     * the delayed layout steps posted by animations and configuration changes.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    // a filter thumbnail was updated
                    filterAdapter.notifyDataSetChanged();
                    break;
                case 4:
                    setBottomVisible(false);
                    break;
                case 7:
                    // sent once the filter panel has been hidden
                    updatePhotoSize(0, false);
                    // Exactly two counted taps zoom to medium scale around a fixed center; any
                    // other count only hides the bars.
                    if (tapCount == 2) {
                        try {
                            float mediumScale = photoView.getMediumScale();
                            float focusX = CommonUtils.getScreenHeight(getContext()) / 2f;
                            float focusY = CommonUtils.getScreenWidth(getContext()) / 2f;
                            photoView.setScale(mediumScale, focusX, focusY, true);
                            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT && bottomVisible) {
                                setBottomVisible(false);
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                        }
                        tapCount = 0;
                    } else {
                        setBottomVisible(false);
                    }
                    break;
                case 24:
                    // select the first filter
                    filterAdapter.selectItem(0);
                    recyclerView.scrollToPosition(0);
                    filterAdapter.notifyDataSetChanged();
                    break;
                // Applies the full-screen height for landscape after a rotation.
                case 25:
                    updatePhotoSize(0, false);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Configuration config = getActivity().getResources().getConfiguration();
        // The full-height layout is applied 50 ms later through message 25.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateOrientationLayout(true);
            headerView.setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(25, 50);
        } else {
            updateOrientationLayout(false);
            // Portrait restores the 150 dp edit layout if the panel is open, and otherwise the
            // full-screen zoomable one.
            if (editPanelShown) {
                updatePhotoSize(CommonUtils.dipToPx(getContext(), 150.0f), true);
            } else {
                updatePhotoSize(0, false);
                photoView.setZoomable(true);
            }
        }
    }

    /**
     * Unlike updatePhotoSize, this leaves currentHeight and zoomability unchanged, so onTap still
     * sees the previous height.
     */
    private void setPhotoLayout(int topMargin, int height) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, topMargin, 0, 0);
        lp.height = height;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        photoView.setLayoutParams(lp);
    }

    /**
     * Landscape hides delete, navigation and title and fills the screen height; portrait puts the
     * photo at 150 dp with imageHeight and shows them again.
     */
    private void updateOrientationLayout(boolean landscape) {
        if (landscape) {
            deleteButton.setVisibility(View.GONE);
            navigationView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);

            setPhotoLayout(0, CommonUtils.getScreenHeight(getContext()));
        } else {
            setPhotoLayout(CommonUtils.dipToPx(getContext(), 150.0f), imageHeight);
            deleteButton.setVisibility(View.VISIBLE);
            navigationView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * fitToWidth true gives the 4:3 width-based height (1080 wide gives 810). false gives the full
     * screen height, which onTap and setZoomForHeight read as full screen.
     */
    private void updatePhotoSize(int topMargin, boolean fitToWidth) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, topMargin, 0, 0);
        int screenWidth = CommonUtils.getScreenWidth(getContext());
        lp.width = screenWidth;

        int height;
        if (fitToWidth) {
            if (!isVideo) {
                height = (int) (screenWidth / (4.0 / 3.0));
            } else {
                height = (int) (screenWidth / (16.0 / 9.0));
            }
        } else {
            height = CommonUtils.getScreenHeight(getContext());
        }
        currentHeight = height;
        lp.height = height;
        photoView.setLayoutParams(lp);
        setZoomForHeight(height);
    }

    /**
     * Zoom is allowed only when the height equals the screen height, e.g. 1920 of 1920; a 4:3
     * height such as 810 turns it off.
     */
    private void setZoomForHeight(int height) {
        if (height == CommonUtils.getScreenHeight(getContext())) {
            photoView.setZoomable(true);
        } else {
            photoView.setZoomable(false);
        }
    }

    /**
     * Shows the hint 1 s after the call; a second call overwrites the stored timer, so
     * onDestroyView can cancel only the latest one.
     */
    public void showSaveHint() {
        saveHintTimer = Observable.timer(1000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> showToast(getString(R.string.save_media_hint)));
    }

    /**
     * Anchors a popup at the horizontal center of the photo, 24 dp above its bottom edge in window
     * coordinates, and dismisses it after 1.5 s.
     */
    public void showToast(String tipString) {
        TipPopupWindow popupWindow = new TipPopupWindow(getContext(), tipString);
        popupWindow.setArrowVisible(false);
        int[] location = new int[2];
        View view = photoView;
        view.getLocationInWindow(location);
        // A photo at x 0 that is 1080 wide gives x = 540.
        int x = location[0] + view.getWidth() / 2;
        int y = location[1] + view.getHeight() - (int) DimensionUtils.dpToPx(getResources(), 24);
        popupWindow.showAt(getActivity().getWindow().getDecorView(), x, y);

        Observable.timer(1500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> popupWindow.dismiss());
    }
}
