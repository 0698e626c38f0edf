/*
 * Hosts a single-image editor. A PicScissor view shows the picture for cropping and rotation, a
 * horizontal strip offers filter presets, and Done exports the result as a new media record. Setup
 * runs through newInstance arguments, then onCreate, then onCreateView's initState, bindViews and
 * setupListeners. After that the PicScissor callbacks drive the rest: when the surface is ready
 * the image path is set once, and when the bitmap loads message 22 lays out the current tab,
 * starts the first filter or auto-rotation, and fills the strip. Most UI steps run as numbered
 * messages on one Handler, some of them delayed to stagger animations. The flags edited,
 * cropEdited, rotateApplied and the four ratio flags are shared by click handlers, PicScissor
 * callbacks and the public methods the host activity calls.
 */
package com.galriro.hover.newui.scan.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.tutorial.DateFormatUtils;
import com.galriro.core.tutorial.FilterType;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.DimensionUtils;
import com.galriro.filter.render.FilterRenderer;
import com.galriro.filter.model.FilterItem;
import com.galriro.hover.R;
import com.galriro.hover.domain.ImageRollReader;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaFactory;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.event.MediaEvents;
import com.galriro.hover.filter.FilterProcessor;
import com.galriro.hover.filter.adapter.FilterAdapter;
import com.galriro.hover.filter.render.FilterMediaManager;
import com.galriro.hover.filter.render.FilterPresets;
import com.galriro.hover.filter.render.FilterRenderTask;
import com.galriro.hover.filter.view.decoration.SpacingItemDecoration;
import com.galriro.hover.newui.scan.ScanActivity;
import com.galriro.hover.videoeditor.ShareActivity;
import com.galriro.hover.view.widget.TipPopupWindow;
import com.zz.scissor.PicScissor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Every button bound in setupListeners routes through onClick, which switches on the view id.
 */
public class ImageEditFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = ImageEditFragment.class.getSimpleName();

    /**
     * Public flag set true in onDestroy; nothing in this class reads it.
     */
    public boolean destroyed = false;
    private PicScissor pictureView;
    private View filteringView;
    /**
     * Preset currently applied, first taken from FilterPresets.filterTypes[filterIndex] in
     * onCreate. selectFilter compares against it so that picking the same preset again starts no
     * render. FilterType.None also gates enterEditMode and restoreState.
     */
    private FilterType filterType;

    //state
    private boolean ownerMode;
    /**
     * Value 1 shows the crop controls (ratio row and rotate-reset row) and hides the filter strip;
     * value 2 shows the filter strip and hides the crop rows and the crop cover.
     */
    private int editMode;

    //buttons
    private ImageView cutButton;
    private ImageView filterButton;
    private ImageView originSizeButton;
    private ImageView oneToOneButton;
    private ImageView fourToThreeButton;
    /**
     * The four ratio buttons; their icons are swapped between normal and selected resources to
     * mirror the four ratio flags.
     */
    private ImageView sixtyToNineButton;

    private TextView shareButton;
    private TextView doneButton;
    private TextView oneKeyCancelButton;
    private TextView oneKeyResetButton;
    private TextView oneKeyRotateButton;
    private ImageView backButton;
    private ImageView deleteButton;

    private TextView titleView;

    /**
     * At most one of the four ratio flags is true at a time: each ratio click clears the other
     * three before toggling its own, and resetSizeButtons clears all of them.
     */
    private boolean originSizeSelected;
    private boolean oneToOneSelected;
    private boolean fourToThreeSelected;
    private boolean sixtyToNineSelected;

    private View cutSizeView;
    private View resetRotateView;
    /**
     * True until the first message 22 has run, so the initial filter render or auto-rotation
     * happens only once even if message 22 arrives again.
     */
    private boolean firstLoad = true;

    private RecyclerView recyclerView;
    /**
     * The render in progress, if any; a new pick in the strip cancels it, and startFilterTask only
     * replaces it when it is not running.
     */
    private FilterRenderTask filterTask;

    private Media media;
    private View frameView;
    private View filterFrameView;
    /**
     * Pixel size reported by onBitmapLoaded. It is used for the original-ratio lock and passed to
     * every FilterRenderTask, and stays 0 until the image loads.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Captured in initState; generateThumbnails reads its orientation to decide whether to build
     * the filter thumbnails.
     */
    private Configuration configuration;
    private boolean edited = false;
    /**
     * Renders each preset onto the small thumbnail bitmap, off the main thread, inside
     * generateThumbnails.
     */
    private FilterProcessor thumbnailRenderer;
    private ArrayList<FilterItem> filterItems;
    private FilterMediaManager filterManager;
    /**
     * Created with FilterType.None; the preset for each full-size render is handed to
     * FilterRenderTask separately.
     */
    private FilterRenderer filterEngine;
    private FilterAdapter filterAdapter;
    /**
     * Index into FilterPresets.filterTypes of the selected preset. Message 1 reads it when
     * delivered, so it must be updated before selectFilter sends that message.
     */
    private int filterIndex;
    private View editTabView;
    private View headerView;
    private View loadingView;
    /**
     * True once the auto-rotation has been queued. It blocks a second rotation until
     * resetRotation, discardEdit, restoreState or the one-key reset clears it.
     */
    private boolean rotateApplied = false;
    /**
     * Set when the crop rect first differs from the image or a ratio is chosen. While it is false,
     * picking filter index 0 leaves the editor instead of rendering.
     */
    private boolean cropEdited = false;
    /**
     * Last roll read by oneKeyRotate; restoreState keeps the one-key buttons when it is non-zero.
     */
    private float rotateAngle = 0f;
    /**
     * Guards onSurfaceReady so the image path is handed to PicScissor only on the first surface.
     */
    private boolean bitmapPathSet = false;
    private boolean attached = false;

    /**
     * Reports the spinner overlay. bindViews and saveImage show it; message 22, an export error
     * and onDestroy hide it.
     */
    public boolean isLoading() {
        return loadingView.getVisibility() == View.VISIBLE;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Codes: 1 renders the current preset, 2 refreshes the strip, 18 finishes after export, 19 to
     * 21 slide a control row in, 22 means the bitmap is ready, 23 enters edit mode.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Reads filterIndex at delivery time, so the most recent selection decides
                    // which preset is rendered.
                    startFilterTask(FilterPresets.filterTypes[filterIndex]);
                    break;
                case 18:
                    hideOneKeyButtons();
                    ((ScanActivity) getContext()).resetCurrentImage();
                    resetSizeButtons();
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;
                case 19:
                    // Slides the filter strip up from 60 dp below while fading it in over 250 ms.
                    animateProperty(filterFrameView, "translationY",
                            CommonUtils.dipToPx(getContext(), 60f), 0, 0, 1, true, 250);
                    break;
                case 20:
                    animateProperty(cutSizeView, "translationY",
                            CommonUtils.dipToPx(getContext(), 20f), 0, 0, 1, true, 200);
                    break;
                case 21:
                    animateProperty(resetRotateView, "translationY",
                            CommonUtils.dipToPx(getContext(), 20f), 0, 0, 1, true, 200);
                    break;
                case 22:
                    // Mode 2 removes the crop cover and brings in the filter strip. getContext is
                    // checked before converting dp because it returns null while the fragment is
                    // not attached.
                    if (editMode == 2) {
                        setCoverVisible(false);
                        if (getContext() != null) {
                            animateProperty(filterFrameView, "translationY", CommonUtils.dipToPx(getContext(), 60f), 0, 0, 1, true, 250);
                        }
                    }
                    if (editMode == 1) {
                        // The two crop rows enter 150 ms and 200 ms later, so they appear one
                        // after the other.
                        handler.sendEmptyMessageDelayed(20, 150);
                        handler.sendEmptyMessageDelayed(21, 200);
                        cutButton.setImageResource(R.mipmap.icon_crop_btn_selected);
                        filterButton.setImageResource(R.mipmap.icon_btn_filter);
                    }

                    // Example: opened with a preset other than None, message 1 renders it. Opened
                    // with None, the auto-rotation is tried instead; in filter mode showCancel is
                    // true, so the one-key buttons are left as they are.
                    if (firstLoad) {
                        if (filterType != FilterType.None) {
                            handler.sendEmptyMessage(1); //first start filter progress
                        } else {
                            oneKeyRotate(editMode == 2);
                        }
                        firstLoad = false;
                    }


                    // Only now is the image usable, so Done is enabled, the spinner removed and
                    // the tab bar and header shown.
                    setDoneClickable(true);
                    loadingView.setVisibility(View.GONE);
                    editTabView.setVisibility(View.VISIBLE);
                    headerView.setVisibility(View.VISIBLE);

                    // Attaches the adapter and starts thumbnail rendering; this runs on every
                    // message 22, not only the first.
                    showFilterList();
                    break;
                case 23:
                    enterEditMode();
                    break;
                case 2:
                    // Sent once per rendered thumbnail from the background loop in
                    // generateThumbnails.
                    filterAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * Switches the header to edit mode only when no preset is active, but always shows the reset
     * button and marks the image edited. Called from message 23 and from the ratio clicks.
     */
    public void enterEditMode() {
        if (filterType == FilterType.None) {
            animateToEditMode();
        }
        setOneKeyVisible(false);
        edited = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only stores the mode; the tab click handlers run the matching animations.
     */
    public void setEditMode(int mode) {
        editMode = mode;
    }

    public boolean isEdited() {
        return edited;
    }

    /**
     * Packs the arguments that onCreate reads back. filterIndex must be a valid index into
     * FilterPresets.filterTypes, because onCreate indexes that array with it.
     */
    public static ImageEditFragment newInstance(Media media, boolean isOwnerMode, int filterIndex, int editMode) {
        ImageEditFragment fragment = new ImageEditFragment();

        Bundle args = new Bundle();
        args.putParcelable("media", media);
        args.putBoolean("isOwnerMode", isOwnerMode);
        args.putInt("filterIndex", filterIndex);
        args.putInt("editMode", editMode);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            media = getArguments().getParcelable("media");

            ownerMode = getArguments().getBoolean("isOwnerMode");
            filterIndex = getArguments().getInt("filterIndex");

            editMode = getArguments().getInt("editMode");
            // A preset other than None chosen here is rendered on first load by message 22.
            filterType = FilterPresets.filterTypes[filterIndex];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_edit, container, false);
        // Order matters: initState creates the managers, bindViews builds filterAdapter and the
        // views, and setupListeners registers on that adapter and on the picture view.
        initState();
        bindViews(view);
        setupListeners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any non-zero preset index puts the header into edit mode on every resume, including the
        // first time the fragment appears.
        if (filterIndex != 0) {
            edited = true;
            animateToEditMode();
        }
    }

    //监听器
    private void setupListeners() {
        oneKeyResetButton.setOnClickListener(this);
        oneKeyRotateButton.setOnClickListener(this);

        originSizeButton.setOnClickListener(this);
        oneToOneButton.setOnClickListener(this);
        fourToThreeButton.setOnClickListener(this);
        sixtyToNineButton.setOnClickListener(this);

        doneButton.setOnClickListener(this);
        oneKeyCancelButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        cutButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        // Index 0 with no crop change leaves the editor by popping the back stack. Any other pick
        // cancels a running render and its queued message 1, and disables Done until the new
        // render completes. The index is recorded before selectFilter so that message 1 renders
        // the new preset.
        filterAdapter.setOnItemSelectedListener(new FilterAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (index == 0 && !cropEdited) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    filterAdapter.notifyDataSetChanged();
                    if (filterTask != null) {
                        filterTask.cancel(true);
                        filterTask = null;
                        if (handler != null) {
                            handler.removeMessages(1);
                        }
                    }
                    setDoneClickable(false);
                    if (!edited) {
                        animateToEditMode();
                    }
                    filterIndex = index;
                    selectFilter(index);
                }
            }
        });

        // onSurfaceReady hands over the image path; onBitmapLoaded then continues setup through
        // message 22 on the handler's thread.
        pictureView.setStateCallback(new PicScissor.StateCallback() {
            @Override
            public void onBitmapLoaded(int width, int height) {
                Log.d(TAG, "bitmap inited");
                bitmapWidth = width;
                bitmapHeight = height;
                handler.sendEmptyMessage(22);
            }

            @Override
            public void onRectMismatch() {
                Log.d(TAG, "bitmap edit");
                // Sends message 23 while either flag is false. For example, with edited true and
                // cropEdited false on the first drag after a filter pick, it sends 23; once both
                // are true, later drags send nothing.
                if (!edited || !cropEdited) {
                    handler.sendEmptyMessage(23);
                }
                cropEdited = true;
            }

            @Override
            public void onRectMatch() {
                Log.d(TAG, "bitmap reset");
            }

            @Override
            public void onSurfaceReady() {
                if (!bitmapPathSet) {
                    bitmapPathSet = true;
                    // The media's video path holds the image file here; the same value drives
                    // thumbnails, the file check, export naming and sharing.
                    pictureView.setBitmapPath(media.getVideoPath());
                }
            }

            @Override
            public void onLoadError(Throwable t) {
                Log.e(TAG, "onError: ", t);
            }
        });
    }

    public void setCropEdited(boolean cropEdited) {
        this.cropEdited = cropEdited;
    }

    public boolean isCropEdited() {
        return cropEdited;
    }

    /**
     * Ratio is width over height, e.g. 4/3f = 1.333 for the 4:3 button.
     */
    public void setLockRatio(float ratio) {
        Log.d(TAG, "current lock ratio is " + ratio);
        pictureView.setRatio(ratio);
    }

    /**
     * Called when an already selected ratio button is tapped again.
     */
    public void resetCropView() {
        pictureView.showEdgePoint();
    }

    /**
     * Reads the stored roll to choose the one-key button: a non-zero roll offers rotate again,
     * zero hides both. The view reset and flag clearing run even if the roll cannot be parsed.
     */
    public void resetRotation() {
        ImageRollReader reader = new ImageRollReader((DbAlbumMedia) media);
        try {
            if (reader.getImageRoll() != 0f) {
                setOneKeyVisible(true);
            } else {
                hideOneKeyButtons();
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

        rotateApplied = false;
        pictureView.reset();
        cropEdited = false;
    }

    /**
     * Applies the stored roll correction at most once per rotateApplied cycle. showCancel false
     * switches the one-key area to reset; true leaves it as it is.
     */
    public void oneKeyRotate(boolean showCancel) {
        ImageRollReader reader = new ImageRollReader((DbAlbumMedia) media);
        try {
            float rotate = reader.getImageRoll();
            Log.d(TAG, "current rotate " + rotate + "，" + rotateApplied);
            rotateAngle = rotate;
            if (rotate != 0 && !rotateApplied) {
                if (!edited) {
                    animateToEditMode();
                }
                if (!showCancel) {
                    setOneKeyVisible(false);
                }
                // delay the rotation by 250 ms
                Observable.just("")
                        .delay(250L, TimeUnit.MILLISECONDS)
                        .subscribe(s -> {
                            // Rolls smaller than π/6 (about 0.524 rad) are negated, so a roll of
                            // 0.2 rotates by -0.2. Larger magnitudes rotate by +0.524, e.g. for
                            // 0.8 or -1.0. Because delay has no scheduler given, this runs on
                            // RxJava's computation scheduler.
                            if (Math.abs(rotate) < Math.PI / 6) {
                                pictureView.rotateImage2(-rotate);
                            } else {
                                pictureView.rotateImage2((float) (Math.PI / 6));
                            }
                        });
                // Set right away, before the delayed rotation runs, so a second call within the
                // 250 ms does nothing.
                rotateApplied = true;
                edited = true;
            } else {
                Log.d(TAG, "current image not need one key rotate");
            }
        } catch (InvalidProtocolBufferException e) {
            Log.e(TAG, "invalid protocol buffer");
        }
    }

    public boolean isRotateApplied() {
        return rotateApplied;
    }

    //初始化状态
    private void initState() {
        filterManager = new FilterMediaManager(getContext());
        thumbnailRenderer = new FilterProcessor(getContext());
        configuration = getActivity().getResources().getConfiguration();

        filterEngine = new FilterRenderer(getContext(), FilterType.None);

        oneToOneSelected = false;
        fourToThreeSelected = false;
        originSizeSelected = false;
        sixtyToNineSelected = false;
    }

    //元素绑定
    private void bindViews(View view) {
        frameView = view.findViewById(R.id.layout_frame_view);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        pictureView = (PicScissor) view.findViewById(R.id.picture_view);
        filteringView = view.findViewById(R.id.image_filtering);
        loadingView = view.findViewById(R.id.layout_filter_loading);
        cutSizeView = view.findViewById(R.id.image_cut_size);
        resetRotateView = view.findViewById(R.id.reset_rotate);

        cutButton = (ImageView) view.findViewById(R.id.image_cut);
        filterButton = (ImageView) view.findViewById(R.id.image_filter);

        filterFrameView = view.findViewById(R.id.frame_recycler_view_filter);
        oneKeyRotateButton = (TextView) view.findViewById(R.id.one_key_rotate);
        oneKeyResetButton = (TextView) view.findViewById(R.id.one_key_reset);

        originSizeButton = (ImageView) view.findViewById(R.id.origin_size);
        oneToOneButton = (ImageView) view.findViewById(R.id.size_one_to_one);
        fourToThreeButton = (ImageView) view.findViewById(R.id.size_four_to_three);
        sixtyToNineButton = (ImageView) view.findViewById(R.id.size_sixty_to_nine);

        doneButton = (TextView) view.findViewById(R.id.edit_done);
        shareButton = (TextView) view.findViewById(R.id.edit_share);
        oneKeyCancelButton = (TextView) view.findViewById(R.id.one_key_cancel);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        deleteButton = (ImageView) view.findViewById(R.id.iv_delete);
        editTabView = view.findViewById(R.id.image_edit_tab);
        headerView = view.findViewById(R.id.header_item);

        deleteButton.setVisibility(View.GONE);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(new SpacingItemDecoration(CommonUtils.dipToPx(getContext(), 8)));
        filterManager = new FilterMediaManager(getContext());
        thumbnailRenderer = new FilterProcessor(getContext());
        filterAdapter = new FilterAdapter(getContext(), filterManager.loadFilterItems());

        // Hides the controls of the inactive tab; message 22 or the tab clicks bring the active
        // ones in.
        if (editMode == 1) {
            filterFrameView.setVisibility(View.GONE);
        } else {
            cutSizeView.setVisibility(View.GONE);
            resetRotateView.setVisibility(View.GONE);
        }

        // Done stays disabled and the spinner shows until message 22 reports that the bitmap is
        // loaded.
        setDoneClickable(false);
        showLoading();
        setupCropView();
    }

    /**
     * In filter mode the strip scrolls so the selected preset is visible.
     */
    private void showFilterList() {
        recyclerView.setAdapter(filterAdapter);
        if (editMode == 2) {
            recyclerView.scrollToPosition(filterIndex);
        }
        generateThumbnails();
    }


    /**
     * Runs only in portrait. A background thread decodes one thumbnail, builds the item list,
     * marks filterIndex as selected and hands the list to the adapter through the handler. It then
     * renders each preset into its item and sends message 2 after each one, so the strip fills in
     * one thumbnail at a time.
     */
    private void generateThumbnails() {
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            new Thread(() -> {
                Bitmap thumbnail = filterManager.loadBitmap(media.getVideoPath());
                // If the thumbnail cannot be loaded, the strip keeps the items from
                // loadFilterItems.
                if (thumbnail == null) {
                    return;
                }
                ArrayList<FilterItem> items = filterManager.createFilterItems(thumbnail, media.getVideoPath());
                filterItems = items;
                // Touches indices 0 to 18, so createFilterItems must return at least 19 items and
                // FilterPresets.filterTypes must have at least 19 entries.
                for (int i = 0; i < 19; i++) {
                    if (i == filterIndex) {
                        filterItems.get(i).setSelected(true);
                    } else {
                        filterItems.get(i).setSelected(false);
                    }
                }
                // The list the strip shows changes on the handler's thread, where the strip lays
                // out, so the strip never binds a list emptied under it.
                handler.post(() -> {
                    filterAdapter.clear();
                    filterAdapter.setFilters(items);
                });
                //process filter.
                for (int i = 0; i < 19; i++) {
                    Bitmap bitmap = thumbnailRenderer.applyFilter(thumbnail, FilterPresets.filterTypes[i]);
                    items.get(i).setBitmap(bitmap);
                    handler.sendEmptyMessage(2);
                }

            }).start();
        }
    }

    /**
     * Keeps the draggable crop area inside margins of 14 dp on each side, 104 dp at the top and
     * 110 dp at the bottom, and keeps each crop side at least 50 dp. The title shows
     * media.getDuration formatted by formatLongDateTime.
     */
    private void setupCropView() {
        pictureView.setDragPadding(new RectF(CommonUtils.dipToPx(getContext(), 14), CommonUtils.dipToPx(getContext(), 104), CommonUtils.dipToPx(getContext(), 14), CommonUtils.dipToPx(getContext(), 110)));
        pictureView.setMinRectLen(CommonUtils.dipToPx(getContext(), 50));
        if (editMode == 2) {
            setCoverVisible(false);
        }
        titleView.setText(DateFormatUtils.formatLongDateTime(media.getDuration()));
    }

    /**
     * Locks the crop to the image's own aspect; for example, a 4000x3000 bitmap gives 1.333.
     */
    public void setOriginalRatio() {
        pictureView.setRatio((float) (bitmapWidth * 1.0 / (bitmapHeight * 1.0)));
    }

    /**
     * A new render starts only when none is running; otherwise the request is dropped. The task
     * reads the GL context and both textures from pictureView, and its callback refreshes the view
     * and re-enables Done.
     */
    private void startFilterTask(FilterType filterType) {
        edited = true;

        if (filterTask == null || filterTask.getStatus() != AsyncTask.Status.RUNNING) {
            filterTask = new FilterRenderTask(filterEngine, filterType,
                    pictureView.getEGLContext(), bitmapWidth, bitmapHeight,
                    pictureView.getBitmapTex(), pictureView.getBackUpBitmapTex(), true);
            filterTask.execute();
            filterTask.setCallback(() -> {
                Log.d(TAG, "image filter completed");
                pictureView.refresh();
                setDoneClickable(true);
            });
        }
    }

    /**
     * Does nothing until bindViews has set pictureView.
     */
    public void setCoverVisible(boolean visible) {
        if (pictureView != null) {
            pictureView.setDrawCover(visible);
        }
    }

    //选择滤镜
    private void selectFilter(int pos) {
        String path = media.getVideoPath();
        if (media == null || !filterManager.fileExists(path)) {
            Observable.timer(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> showToast(getString(R.string.file_not_exist)));
            return;
        }
        if (filterType != FilterPresets.filterTypes[pos]) {
            handler.sendEmptyMessage(1);
            filterType = FilterPresets.filterTypes[pos];
        }
    }

    /**
     * Shows the spinner below the crop area, then exports to a path built from the source path and
     * preset. On success it records the filter, copies the media record for the new file,
     * publishes the modified media and sends message 18 to leave. On error it hides the spinner
     * and re-enables Done on the handler's thread.
     */
    public void saveImage() {
        layoutFilteringView();
        showLoading();
        String fullPath = filterManager.buildOutputPath(media.getVideoPath(), filterType);

        pictureView.exportBitmap(fullPath, new PicScissor.ExportCallback() {
            @Override
            public void onExportSuccess(float rotate, PointF center, PointF size) {
                filterManager.saveRecord(fullPath, filterType, ((DbAlbumMedia) media).getMediaId(), true);
                DbAlbumMedia targetMedia = filterManager.copyMedia(fullPath, (DbAlbumMedia) media, true, true);
                Media mediaModified = MediaFactory.wrap(targetMedia);
                MediaEvents.publish(mediaModified);
                handler.sendEmptyMessage(18);
            }

            @Override
            public void onExportError(Throwable t) {
                Log.e(TAG, "save failed");
                handler.post(() -> {
                    loadingView.setVisibility(View.GONE);
                    setDoneClickable(true);
                });
            }
        });
    }

    /**
     * A LinearInterpolator makes the spinner turn at constant speed instead of easing.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        Animation rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.loading_rotate);
        rotateAnim.setInterpolator(new LinearInterpolator());
        filteringView.setAnimation(rotateAnim);
    }

    /**
     * Centers the tip horizontally on frameView, 24 dp above its bottom edge. A frame at (0, 200)
     * sized 1080x1600, with 24 dp as 72 px, gives (540, 1728). The tip dismisses itself after 1.5
     * s on the main thread.
     */
    private void showToast(String message) {
        TipPopupWindow window = new TipPopupWindow(getActivity(), message);
        window.setCancelable(false);
        int[] location = new int[2];
        View view = frameView;
        view.getLocationInWindow(location);
        int x = location[0] + view.getWidth() / 2;
        int y = location[1] + view.getHeight()
                - (int) DimensionUtils.dpToPx(getResources(), 24);
        window.showAt(getActivity().getWindow().getDecorView(), x, y);

        Observable.timer(1500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> window.dismiss());
    }

    /*
     * 退出编辑
     * 询问用户确认
     * */
    public void confirmCancel() {
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.cancel_edit),
                getString(R.string.ok),
                getString(R.string.cancel),
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        discardEdit();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // attached follows onAttach and onDetach so callers can read it through isAttached.
        attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    public boolean isAttached() {
        return attached;
    }

    /*
     * 取消编辑
     * */
    private void discardEdit() {
        rotateApplied = false;
        hideOneKeyButtons();
        resetSizeButtons();
        edited = false;

        getActivity().getSupportFragmentManager().popBackStack();
    }

    //状态复原
    public void restoreState() {
        if (filterType == FilterType.None) {
            rotateApplied = false;
            if (rotateAngle == 0f) {
                hideOneKeyButtons();
            }
            animateToViewMode();
            edited = false;
        }
    }

    //分享
    public void shareImage() {
        Intent intent = new Intent(getContext(), ShareActivity.class);
        intent.putExtra("shareLocalPath", media.getVideoPath());
        intent.putExtra("isVideo", false);
        intent.putExtra("showSaveHint", false);
        intent.putExtra("back_to_theme_editor", false);
        getContext().startActivity(intent);

        discardEdit();
    }

    /**
     * Places the 100 dp spinner centered horizontally, with its top at half the edit rect height
     * plus 72 dp. For example, a 900 px rect with 72 dp as 216 px gives 450 + 216 = 666 px.
     */
    private void layoutFilteringView() {
        // The MATCH_PARENT values are overwritten just below with a fixed 100 dp box.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RectF rect = pictureView.getEditViewRect();
        lp.width = CommonUtils.dipToPx(getContext(), 100);
        lp.height = CommonUtils.dipToPx(getContext(), 100);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        float margin = CommonUtils.dipToPx(getContext(), 72);
        lp.setMargins(0, (int) (rect.height() / 2 + margin), 0, 0);
        filteringView.setLayoutParams(lp);
    }

    /**
     * Removing all handler messages and runnables drops delayed slides, queued renders and posted
     * adapter swaps before they can reach the destroyed views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        pictureView.releaseAsync();
        handler.removeCallbacksAndMessages(null);
        destroyed = true;
        edited = false;
        loadingView.setVisibility(View.GONE);
    }

    //点击事件的分发
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_back: //返回
                getActivity().getSupportFragmentManager().popBackStack();
                break;


            // The four ratio buttons act as one toggle group. Tapping an unselected button applies
            // its ratio, shows the reset button and marks the crop edited; tapping it again
            // restores the icons and calls resetCropView.
            case R.id.origin_size: //不做裁切大小
                oneToOneSelected = false;
                fourToThreeSelected = false;
                sixtyToNineSelected = false;
                if (!originSizeSelected) {
                    setOneKeyVisible(false);
                    if (!isEdited()) {
                        enterEditMode();
                    }
                    setCropEdited(true);
                    setOriginalRatio();

                    originSizeButton.setImageResource(R.mipmap.icon_original_size_selected);
                    oneToOneButton.setImageResource(R.mipmap.icon_size_one_to_one);
                    fourToThreeButton.setImageResource(R.mipmap.icon_size_four_to_three);
                    sixtyToNineButton.setImageResource(R.mipmap.icon_size_sixty_to_nine);

                    originSizeSelected = true;
                } else {
                    originSizeButton.setImageResource(R.mipmap.icon_origin_size);
                    oneToOneButton.setImageResource(R.mipmap.icon_size_one_to_one);
                    fourToThreeButton.setImageResource(R.mipmap.icon_size_four_to_three);
                    sixtyToNineButton.setImageResource(R.mipmap.icon_size_sixty_to_nine);
                    resetCropView();
                    originSizeSelected = false;
                }
                break;
            case R.id.size_one_to_one: //裁切为1:1
                sixtyToNineSelected = false;
                fourToThreeSelected = false;
                originSizeSelected = false;

                if (!oneToOneSelected) {
                    setLockRatio(1.0f);
                    setOneKeyVisible(false);
                    if (!isEdited()) {
                        enterEditMode();
                    }
                    setCropEdited(true);
                    originSizeButton.setImageResource(R.mipmap.icon_origin_size);
                    oneToOneButton.setImageResource(R.mipmap.icon_size_one_to_one_selected);
                    fourToThreeButton.setImageResource(R.mipmap.icon_size_four_to_three);
                    sixtyToNineButton.setImageResource(R.mipmap.icon_size_sixty_to_nine);

                    oneToOneSelected = true;
                } else {
                    resetCropView();
                    originSizeButton.setImageResource(R.mipmap.icon_origin_size);
                    oneToOneButton.setImageResource(R.mipmap.icon_size_one_to_one);
                    fourToThreeButton.setImageResource(R.mipmap.icon_size_four_to_three);
                    sixtyToNineButton.setImageResource(R.mipmap.icon_size_sixty_to_nine);
                    oneToOneSelected = false;
                }
                break;

            case R.id.size_four_to_three: //裁切为4:3
                oneToOneSelected = false;
                originSizeSelected = false;
                sixtyToNineSelected = false;
                if (!fourToThreeSelected) {
                    setLockRatio(4 / 3f);
                    setOneKeyVisible(false);
                    if (!isEdited()) {
                        enterEditMode();
                    }
                    setCropEdited(true);
                    originSizeButton.setImageResource(R.mipmap.icon_origin_size);
                    oneToOneButton.setImageResource(R.mipmap.icon_size_one_to_one);
                    fourToThreeButton.setImageResource(R.mipmap.icon_size_four_to_three_selected);
                    sixtyToNineButton.setImageResource(R.mipmap.icon_size_sixty_to_nine);
                    fourToThreeSelected = true;
                } else {
                    resetCropView();
                    originSizeButton.setImageResource(R.mipmap.icon_origin_size);
                    oneToOneButton.setImageResource(R.mipmap.icon_size_one_to_one);
                    fourToThreeButton.setImageResource(R.mipmap.icon_size_four_to_three);
                    sixtyToNineButton.setImageResource(R.mipmap.icon_size_sixty_to_nine);
                    fourToThreeSelected = false;
                }
                break;

            case R.id.size_sixty_to_nine: //裁切为16:9
                originSizeSelected = false;
                oneToOneSelected = false;
                fourToThreeSelected = false;
                if (!sixtyToNineSelected) {
                    setLockRatio(16 / 9f);
                    setOneKeyVisible(false);
                    if (!isEdited()) {
                        enterEditMode();
                    }
                    setCropEdited(true);
                    originSizeButton.setImageResource(R.mipmap.icon_origin_size);
                    oneToOneButton.setImageResource(R.mipmap.icon_size_one_to_one);
                    fourToThreeButton.setImageResource(R.mipmap.icon_size_four_to_three);
                    sixtyToNineButton.setImageResource(R.mipmap.icon_size_sixty_to_nine_selected);
                    sixtyToNineSelected = true;
                } else {
                    resetCropView();
                    originSizeButton.setImageResource(R.mipmap.icon_origin_size);
                    oneToOneButton.setImageResource(R.mipmap.icon_size_one_to_one);
                    fourToThreeButton.setImageResource(R.mipmap.icon_size_four_to_three);
                    sixtyToNineButton.setImageResource(R.mipmap.icon_size_sixty_to_nine);
                    sixtyToNineSelected = false;
                }
                break;

            // Acts only while the rotate button is visible, which setOneKeyVisible(true) and
            // resetRotation control.
            case R.id.one_key_rotate:
                if (oneKeyRotateButton.getVisibility() == View.VISIBLE) {
                    oneKeyRotate(false);
                }
                break;

            case R.id.one_key_reset:
                // Clearing edited as well means the next ratio or filter pick enters edit mode
                // again.
                resetRotation();
                rotateApplied = false;
                edited = false;
                resetSizeButtons();
                break;

            case R.id.one_key_cancel:
                confirmCancel();
                break;

            case R.id.image_filter:
                // Acts only when the filter strip is hidden, so tapping the active tab again does
                // nothing. The crop rows slide down 20 dp and fade out, and message 19 brings the
                // strip in 150 ms later.
                if (filterFrameView.getVisibility() == View.GONE) {
                    setCoverVisible(false);
                    setEditMode(2);
                    animateProperty(cutSizeView, "translationY",
                            0, CommonUtils.dipToPx(getContext(), 20f), 1, 0, false, 200);
                    animateProperty(resetRotateView, "translationY",
                            0, CommonUtils.dipToPx(getContext(), 20f), 1, 0, false, 200);

                    handler.sendEmptyMessageDelayed(19, 150);

                    cutButton.setImageResource(R.mipmap.icon_btn_crop);
                    filterButton.setImageResource(R.mipmap.icon_filter_btn_selected);
                }
                break;

            case R.id.image_cut:
                // Mirrors the filter tab: shows the crop cover, applies the auto-rotation if not
                // yet done, slides the strip out over 300 ms and schedules the two crop rows.
                if (cutSizeView.getVisibility() == View.GONE) {
                    setCoverVisible(true);
                    if(!rotateApplied){
                        oneKeyRotate(false);
                    }
                    setEditMode(1);
                    animateProperty(filterFrameView, "translationY",
                            0, CommonUtils.dipToPx(getContext(), 60f), 1, 0, false, 300);
                    handler.sendEmptyMessageDelayed(20, 150);
                    handler.sendEmptyMessageDelayed(21, 200);

                    cutButton.setImageResource(R.mipmap.icon_crop_btn_selected);
                    filterButton.setImageResource(R.mipmap.icon_btn_filter);
                }
                break;

            case R.id.edit_share:
                shareImage();
                break;

            case R.id.edit_done: //完成编辑
                // Done is disabled before exporting so repeated taps cannot start a second export.
                // It is enabled again when the export fails.
                setDoneClickable(false);
                saveImage();
                break;
        }
    }


    /**
     * Clears all ratio flags and icons without touching the crop view.
     */
    public void resetSizeButtons() {
        originSizeSelected = false;
        oneToOneSelected = false;
        fourToThreeSelected = false;
        sixtyToNineSelected = false;

        originSizeButton.setImageResource(R.mipmap.icon_origin_size);
        oneToOneButton.setImageResource(R.mipmap.icon_size_one_to_one);
        fourToThreeButton.setImageResource(R.mipmap.icon_size_four_to_three);
        sixtyToNineButton.setImageResource(R.mipmap.icon_size_sixty_to_nine);
    }

    /**
     * The two buttons are exclusive: true offers rotate, false offers reset.
     */
    public void setOneKeyVisible(boolean showRotate) {
        if (showRotate) {
            oneKeyResetButton.setVisibility(View.GONE);
            oneKeyRotateButton.setVisibility(View.VISIBLE);
        } else {
            oneKeyResetButton.setVisibility(View.VISIBLE);
            oneKeyRotateButton.setVisibility(View.GONE);
        }
    }

    private void hideOneKeyButtons() {
        oneKeyResetButton.setVisibility(View.GONE);
        oneKeyRotateButton.setVisibility(View.GONE);
    }

    /**
     * Grows the title, Done and Cancel in from size 0, fades and shrinks Back out, and shrinks
     * Share out; animateToViewMode plays the reverse.
     */
    private void animateToEditMode() {
        animateTextSize(titleView, 0, 20, 0, 1, true, 250);
        titleView.setText(R.string.edit);
        animateAlphaScale(backButton, 1, 0, false, 300);
        animateTextSize(doneButton, 0, 20, 0, 1, true, 250);
        animateTextSize(shareButton, 20, 0, 1, 0, false, 300);
        animateTextSize(oneKeyCancelButton, 0, 20, 0, 1, true, 250);

    }

    /**
     * Restores the formatted title and brings Back and Share back while hiding Done and Cancel.
     */
    private void animateToViewMode() {
        animateTextSize(titleView, 0, 20, 0, 1, true, 250);
        titleView.setText(DateFormatUtils.formatLongDateTime(media.getDuration()));

        animateAlphaScale(backButton, 0, 1, true, 300);

        animateTextSize(doneButton, 20, 0, 1, 0, false, 250);
        animateTextSize(shareButton, 0, 20, 0, 1, true, 250);
        animateTextSize(oneKeyCancelButton, 20, 0, 1, 0, false, 250);

    }

    /**
     * Does nothing while doneButton is not yet bound.
     */
    private void setDoneClickable(boolean value) {
        if (doneButton != null) {
            doneButton.setClickable(value);
        }
    }

    /**
     * Text size goes from `from` to `to` (sp) while alpha fades with the same duration. visible
     * shows the view first; otherwise the view is set GONE at the end.
     */
    public void animateTextSize(final TextView target, int from, int to,
                                int srcAlpha, int tarAlpha, boolean visible, int duration) {
        if (visible) {
            target.setVisibility(View.VISIBLE);
        }
        // setTextSize(int) uses sp units, so 0 to 20 grows the text from nothing to 20 sp.
        ValueAnimator sizeAnimator = ValueAnimator.ofInt(from, to);
        sizeAnimator.addUpdateListener(animation -> {
            int textSize = (Integer) animation.getAnimatedValue();
            target.setTextSize(textSize);
        });
        sizeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The fade is started with visible true so it never hides the view; hiding comes
                // only from this size animator's end.
                animateAlpha(target, srcAlpha, tarAlpha, true, duration);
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
        sizeAnimator.setInterpolator(new DecelerateInterpolator());
        sizeAnimator.setDuration(duration);
        sizeAnimator.start();
    }

    /**
     * Animates alpha and one float property together for `duration` ms. visible false sets the
     * view GONE at the end.
     */
    private void animateProperty(View target, String property,
                                 float from, float to, float fromAlpha, float toAlpha, boolean visible, int duration) {
        if (visible) {
            target.setVisibility(View.VISIBLE);
        }
        // For translationY the values are pixels; going from the px of 60 dp to 0 slides the view
        // up into its laid-out place.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat("alpha", fromAlpha, toAlpha),
                PropertyValuesHolder.ofFloat(property, from, to));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);
        animator.start();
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
    }

    /**
     * visible true shows the view before fading; false hides it when the fade ends.
     */
    private void animateAlpha(final View target, float from, float to, boolean visible, long duration) {
        if (visible) {
            target.setVisibility(View.VISIBLE);
        }
        // With visible false the view is set GONE only after the fade ends, so the fade stays on
        // screen.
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
     * Uses the same from and to for alpha and both scales, so 1 to 0 shrinks and fades the view
     * together, and visible false then sets it GONE.
     */
    public void animateAlphaScale(View target, float from, float to, boolean visible, int duration) {
        if (visible) {
            target.setVisibility(View.VISIBLE);
        }
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat("alpha", from, to),
                PropertyValuesHolder.ofFloat("scaleX", from, to),
                PropertyValuesHolder.ofFloat("scaleY", from, to));
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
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
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each configuration change requests portrait again, the only orientation in which
        // generateThumbnails builds the strip.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
