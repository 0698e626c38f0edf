/*
 * Runs the drone camera preview screen. onCreate inflates the layout, creates a PreviewPresenter
 * with this activity as its host, binds the shared views and then sets up the starting camera
 * mode. After that, the presenter drives overlays through the HoverActivityHost methods: loading
 * and disconnect panels, find-owner hints, gimbal-limit arrows, battery and Wi-Fi icons,
 * thumbnails and dialogs. Lifecycle callbacks go to the presenter in pairs: connect in onStart and
 * disconnect in onStop, resume and pause, then release in onDestroy. setUpCameraMode builds the
 * mode-specific control panel and FlyControlModeManager, so the key, axis and countdown methods
 * that read them need it to have run first. Several host methods post their work through
 * runOnUiThread, and a static CameraHandler schedules the delayed thumbnail fade and the
 * find-owner rotation.
 */
package com.galriro.hover;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.base.BaseActivity;
import com.galriro.core.tutorial.BlurUtils;
import com.galriro.core.tutorial.CameraSettings;
import com.galriro.core.util.LogWriter;
import com.galriro.core.util.Preferences;
import com.galriro.core.util.VersionUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.control.HoverController;
import com.galriro.hover.control.support.PreviewPresenter;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.download2.DialogUtils.SimpleCallback;
import com.galriro.hover.filter.PreviewFileManager;
import com.galriro.hover.filter.view.ExpandTextureView;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.newui.session.end.SessionEndActivity;
import com.galriro.hover.view.FlyControlModeManager;
import com.galriro.hover.view.HoverActivityHost;
import com.galriro.hover.view.HoverMainView;
import com.galriro.hover.view.impl.CameraViewFactory;
import com.galriro.hover.view.widget.BlurringView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One instance spans a preview session. It finishes from the go-home links, confirmed exit alerts
 * and exitCamera.
 */
public class CameraActivity extends BaseActivity implements HoverActivityHost {

    private static final String TAG=CameraActivity.class.getSimpleName();

    /**
     * Declared as the HoverController interface but always assigned a PreviewPresenter in
     * onCreate. Nearly every lifecycle callback and click listener dereferences it.
     */
    private HoverController presenter;
    private CameraHandler handler;

    /**
     * Acquired in onCreate and released in onDestroy. It stays held for the activity's whole
     * lifetime, including while stopped, not only while resumed.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Replaced on each setUpCameraMode call. onPause, hasActiveAxes, getOutputAxes,
     * getActiveAxesMask, setCountdown and updatePanelVisibility all dereference it.
     */
    private FlyControlModeManager previewController;
    /**
     * setPreviewBlurred swaps this view with blurredImage, showing one and hiding the other.
     */
    private ExpandTextureView previewTexture;
    private ImageView blurredImage;

    /**
     * Mode-specific panel built by CameraViewFactory. Each setUpCameraMode call replaces it, and
     * the key handlers and tutorial refreshes use whichever one is current.
     */
    private HoverMainView controlPanel;

    // Thumbnail of the last picture downloaded from the drone.
    private ImageView thumbnailView;

    /**
     * Root view that blurringView draws a blurred copy of behind the loading overlay.
     */
    private View mainLayout;

    // view container for large photo preview
    private ImageView largePhotoView;
    /**
     * Points at either the owner-mode or the regular preview container, as chosen by
     * setupPhotoPreview. onKeyDown reads its visibility to decide whether Back closes the photo or
     * the panel.
     */
    private View largePhotoContainer;

    /**
     * setGimbalOverIndicator shows at most one of these two: state 1 shows the top arrow and state
     * 2 the bottom one.
     */
    private ImageView gimbalOverTop;
    private ImageView gimbalOverBottom;
    private ImageView wifiIcon;
    private ImageView batteryIcon;

    /**
     * Pieces of the loading overlay driven by setLoadingVisible. loadingGoHome is also hidden
     * again in every onResume.
     */
    private ViewGroup loadingContainer;
    private ImageView loadingImage;
    private TextView loadingGoHome;
    private TextView loadingHintText;

    /**
     * Shown inside the loading overlay only when setLoadingVisible is called with both loading and
     * connecting true.
     */
    private View disconnectContainer;
    private TextView disconnectGoHome;
    private TextView disconnectGoSetting;

    /**
     * Tapping this pop-up or statusWarningIndicator hides the pop-up and opens the warning dialog.
     */
    private View warningPopView;
    private TextView warningPopText1;
    private TextView warningPopText2;
	private ImageView statusWarningIndicator;
    private Dialog warningDialog;
    /**
     * Backing list handed to the warning dialog's SimpleAdapter. Each map's "res" entry feeds the
     * item indicator and its "text" entry feeds the item text view.
     */
    private List<HashMap<String, Object>> warningItems = new ArrayList<>();
    /**
     * Stays null until the first showWarningDialog call builds the dialog and its adapter
     * together.
     */
    private SimpleAdapter warningAdapter = null;

    private View findOwnerContainer;
    private TextView findOwnerTip;
    private View findOwnerAnimView;

    /**
     * Dismissing the gimbal tutorial can chain into the yaw tutorial. Preference keys record which
     * of the two has been dismissed.
     */
    private View gimbalTutorialView;
    private View yawTutorialView;

    /**
     * Shown during bindViews only while the static shouldShowCaution is still true.
     */
    private View cautionContainer;
    private ImageView cautionCloseButton;

    private View previewErrorContainer;
    private TextView previewErrorText;

    /**
     * Its drawable level tracks download progress. setupPhotoPreview starts it at 10000 and
     * setDownloadProgress lowers it as percent rises.
     */
    private ImageView photoProgressView;
    private View flyLandButton;
    private TextView previewStatusText;

    /**
     * Invalidated each time the loading overlay is shown so its blur of mainLayout is redrawn.
     */
    private BlurringView blurringView;
    /**
     * A single shared instance. setLoadingVisible starts it on loadingImage only when no animation
     * is attached, so repeated loading calls do not restart the spin.
     */
    private Animation loadingRotateAnimation;

    /**
     * True when the camera mode is 129. setUpCameraMode sets it, and onCreate reads it afterwards
     * to clear the scene lock.
     */
    private boolean isOwnerMode;

    /**
     * Facing buttons on the control panel: the primary listener flips the preview and the
     * secondary one unflips it.
     */
    private View.OnClickListener primaryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.flipPreview();
        }
    };

    private View.OnClickListener secondaryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.unflipPreview();
        }
    };

    /**
     * Landing is toggled only when the drone link reports system model code 5; any other code
     * shows a disabled message instead. The log line and the analytics event both read isLanding
     * before setLanding inverts it, so they record the action being requested. While not landing
     * that is "start"; while landing it is "stop".
     */
    View.OnClickListener landClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (presenter.getDroneLink().getSystemModelCode() == 5) {
                LogWriter.getInstance(BaseApplication.getAppContext())
                        .writeLog("USER: Landing clicked: "
                                + (presenter.getFlightStatus().isLanding() ? "stop" : "start"));
                if (presenter.getFlightStatus().isLanding()) {
                    AnalyticsEvents.onLandingStop();
                } else {
                    AnalyticsEvents.onLandingStart();
                }
                presenter.setLanding(!presenter.getFlightStatus().isLanding());
            } else {
                CameraActivity.this.showMessageDialog(R.string.disabled_when_camera_still);
            }
        }
    };

    /**
     * Messages: 0 fades out the thumbnail, 101 starts the find-owner rotation and queues 102, and
     * 102 stops that rotation. The instance is created lazily by showThumbnail or
     * setFindOwnerState, so it can be null. onDestroy drops all pending messages.
     */
    private static class CameraHandler extends Handler {
        /**
         * Holds a strong reference to the activity. onDestroy removes every queued message and
         * callback so nothing reaches it afterwards.
         */
        private CameraActivity mActiviy;

        public CameraHandler(CameraActivity activity) {
            mActiviy = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // fade out the thumbnail
                case 0:
                    // Reached 3000 ms after showThumbnail, unless a later showThumbnail call
                    // removed this message first.
                    mActiviy.fadeOutThumbnail(1000);
                    break;

                case 101:
                    mActiviy.findOwnerAnimView.startAnimation(
                            AnimationUtils.loadAnimation(mActiviy, R.anim.rotate_find_owner_new));
                    // The rotation runs until message 102 clears it 7300 ms later. A pending 102
                    // is not removed when 101 is sent again, so the first 102 to fire clears
                    // whatever rotation is running.
                    mActiviy.handler.sendEmptyMessageDelayed(102, 7300L);
                    break;

                case 102:
                    mActiviy.findOwnerAnimView.clearAnimation();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Order matters here. setContentView must come before bindViews and startCameraMode, because
     * both look views up by id. The presenter must exist before startCameraMode calls setUp and
     * selectFilter on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Also switches the window to fullscreen before the content view is set.
        acquireWakeLock();

        // set main content view.
        setContentView(R.layout.camera_main);

        // initialize camera presenter.
        presenter = new PreviewPresenter(this);

        // bind main views.
        bindViews();

        // clean up missing files.
        PreviewFileManager.getInstance(getApplicationContext()).cleanupMissingFiles();

        // start camera mode(preview).
        startCameraMode();

        // Only the first owner-mode entry does anything: scene_locked defaults to true, so that
        // entry sets it to false and reports the unlock. Later entries read false and skip.
        // isOwnerMode is already set at this point because startCameraMode ran above.
        if (isOwnerMode && Preferences.getBoolean(this, "scene_locked", true)) {
            Preferences.setBoolean(this, "scene_locked", false);
            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onSceneUnlocked();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
        // Pairs with the acquire in acquireWakeLock, which onCreate calls unconditionally.
        wakeLock.release();
        presenter.release();
        // The handler exists only if a thumbnail was shown or find-owner state 3 ran.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // previewController is only assigned in setUpCameraMode, hence the null check.
        if (previewController != null) {
            previewController.release();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG,"onStart");
        // The presenter connects each time the activity becomes visible and disconnects in onStop.
        presenter.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
        // The go-home link is hidden on every resume. A later setLoadingVisible(true, false) shows
        // it again.
        loadingGoHome.setVisibility(View.GONE);
        presenter.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG,"onPause");
        presenter.pause();
        // Resets the fly-control axes held by the current FlyControlModeManager. hasActiveAxes and
        // getOutputAxes read from the same controller.
        previewController.clearActiveAxes();
    }

    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A screen-dim lock keeps the screen on while the wake lock is held.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "HOVER_CAMERA");
        wakeLock.acquire();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Looks up the views shared by every camera mode and wires the listeners that do not depend on
     * the mode. Mode-specific views such as the large photo preview are bound later in
     * setUpCameraMode.
     */
    private void bindViews() {
        mainLayout = findViewById(R.id.main_layout);

        previewTexture = (ExpandTextureView) findViewById(R.id.image_preview);

        blurredImage = (ImageView) findViewById(R.id.image_overlay);

        thumbnailView = (ImageView) findViewById(R.id.take_picture_preview);
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onThumbnailClicked(v);
            }
        });
        
        batteryIcon = (ImageView) findViewById(R.id.image_battery_info);
        wifiIcon = (ImageView) findViewById(R.id.image_wifi_info);
        statusWarningIndicator = (ImageView) findViewById(R.id.status_warning_indicator);

        gimbalOverTop = (ImageView) findViewById(R.id.img_gimbal_over_top);
        gimbalOverBottom = (ImageView) findViewById(R.id.img_gimbal_over_bottom);

        loadingContainer = (ViewGroup) findViewById(R.id.camera_loading_container);
        loadingImage = (ImageView) findViewById(R.id.loading_animation);
        loadingGoHome = (TextView) findViewById(R.id.loading_go_home);
        loadingHintText = (TextView) findViewById(R.id.text_loading_hint);
        // Both go-home links simply finish this activity.
        loadingGoHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        disconnectGoHome = (TextView) findViewById(R.id.disconnect_go_home);
        disconnectGoSetting = (TextView) findViewById(R.id.disconnect_go_setting);

        disconnectGoHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opens the system Wi-Fi settings on top of this activity without finishing it, so
        // returning resumes the preview.
        disconnectGoSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                CameraActivity.this.startActivity(intent);
            }
        });

        disconnectContainer = findViewById(R.id.container_disconnect);

        warningPopView = findViewById(R.id.warning_pop_view);
        warningPopText1 = (TextView) findViewById(R.id.warning_pop_text1);
        warningPopText2 = (TextView) findViewById(R.id.warning_pop_text2);

        // One listener is shared by the pop-up and the status indicator, so both open the same
        // dialog.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningPopView.setVisibility(View.GONE);
                showWarningDialog();
            }
        };
        warningPopView.setOnClickListener(listener);
        statusWarningIndicator.setOnClickListener(listener);

        loadingRotateAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);

        // The linear interpolator makes the spinner turn at a constant speed rather than easing at
        // each cycle's ends.
        LinearInterpolator lin = new LinearInterpolator();
        loadingRotateAnimation.setInterpolator(lin);

        blurringView = (BlurringView) findViewById(R.id.blurringView);
        blurringView.setBlurredView(mainLayout);

        flyLandButton = findViewById(R.id.btn_fly_land);
        previewStatusText = (TextView) findViewById(R.id.preview_status_text);

        findOwnerContainer = findViewById(R.id.container_find_owner);
        findOwnerTip = (TextView) findViewById(R.id.find_owner_tip);
        findOwnerAnimView = findViewById(R.id.find_owner_anim_view);

        gimbalTutorialView = findViewById(R.id.camera_gimbal_tutorial_view);
        yawTutorialView = findViewById(R.id.camera_yaw_tutorial_view);
        // After the gimbal tutorial is dismissed, the yaw tutorial follows only if the selected
        // filter is neither 6 nor 129 and the yaw tutorial has not been dismissed.
        gimbalTutorialView.setOnClickListener(v -> {
            Preferences.setBoolean(this, "key_first_time_to_gimbal", false);
            // The dismissal time is what showControlTutorialIfNeeded compares against
            // FOURTEEN_DAYS_MILLIS to decide whether to show the tutorial again.
            Preferences.setLong(this, "key_first_time_to_gimbal_yaw", System.currentTimeMillis());
            gimbalTutorialView.setVisibility(View.GONE);
            if (presenter.getFlightStatus().getSelectedFilter() != 6
                && presenter.getFlightStatus().getSelectedFilter() != 129 &&
                    Preferences.getBoolean(CameraActivity.this, "key_first_time_to_yaw", true)) {
                yawTutorialView.setVisibility(View.VISIBLE);
            }
        });

        // Marks the yaw tutorial as seen. showControlTutorialIfNeeded sets the key back to true
        // whenever it shows the gimbal tutorial again.
        yawTutorialView.setOnClickListener(v -> {
            Preferences.setBoolean(this, "key_first_time_to_yaw", false);
            yawTutorialView.setVisibility(View.GONE);
        });

        cautionContainer = findViewById(R.id.container_caution_view);
        // shouldShowCaution is static, so the caution appears on the first bindViews in the
        // process. It does not appear again until something sets the flag back to true or the
        // process restarts.
        if (shouldShowCaution) {
            cautionContainer.setVisibility(View.VISIBLE);
            shouldShowCaution = false;
        }

        cautionCloseButton = (ImageView) findViewById(R.id.caution_view_close);
        cautionCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cautionContainer.setVisibility(View.GONE);
            }
        });

        previewErrorContainer = findViewById(R.id.container_preview_error);
        previewErrorText = (TextView) findViewById(R.id.txt_preview_error);
    }

    @Override
    public void setPreviewErrorVisible(final boolean visible, final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    previewErrorContainer.setVisibility(View.VISIBLE);
                    // messageId is passed to setText(int), so it must be a string resource id.
                    previewErrorText.setText(messageId);
                } else if (previewErrorContainer.getVisibility() == View.VISIBLE) {
                    previewErrorContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns true when it made either tutorial visible. Returns false when the gimbal tutorial is
     * not due and the yaw tutorial is either dismissed or skipped for filters 6 and 129.
     */
    @Override
    public boolean showControlTutorialIfNeeded() {
        boolean showTutorial = true;
        // The gimbal tutorial shows if it was never dismissed, or if the stored dismissal time is
        // set (above 0) and more than FOURTEEN_DAYS_MILLIS have passed since. A stored 0 means no time
        // was ever saved, so only the first condition can apply.
        if (Preferences.getBoolean(this, "key_first_time_to_gimbal", true)
                || (Preferences.getLong(this, "key_first_time_to_gimbal_yaw", 0L) > 0L
                && System.currentTimeMillis()- Preferences.getLong(this, "key_first_time_to_gimbal_yaw", 0L)
                > CameraSettings.FOURTEEN_DAYS_MILLIS)) {
            // Re-arms the yaw tutorial so that dismissing this gimbal tutorial leads on to it
            // again.
            Preferences.setBoolean(this, "key_first_time_to_yaw", true);
            gimbalTutorialView.setVisibility(View.VISIBLE);
        } else if (presenter.getFlightStatus().getSelectedFilter() != 6
                && presenter.getFlightStatus().getSelectedFilter() != 129 &&
                Preferences.getBoolean(CameraActivity.this, "key_first_time_to_yaw", true)) {
            yawTutorialView.setVisibility(View.VISIBLE);
        } else {
            showTutorial = false;
        }
        return showTutorial;
    }

    /**
     * Public flag. When true, the next reportControlModeUse(false) sends one analytics event and
     * then clears it.
     */
    public boolean needsControlSync = true;
    @Override
    public void reportControlModeUse(boolean modeChanged) {
        // A mode change reports nothing; the flag is re-armed so the next call for a use of the
        // controls reports the mode once. switchSceneMode re-arms it too.
        if (modeChanged) {
            needsControlSync = true;
            return;
        }
        if (!needsControlSync) {
            return;
        }
        // For filter 7, the live fly-control mode from flight status is reported. Every other
        // filter reports the saved key_setting_control_mode preference, or -1 if none was saved.
        // Example: filter 7 with fly mode 2 reports (2, 7).
        int status = presenter.getFlightStatus().getSelectedFilter();
        int controlMode = status == 7 ? presenter.getFlightStatus().getFlyControlMode()
                : Preferences.getInt(this, "key_setting_control_mode", -1);
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onFlyControlModeInUse(controlMode, status);
        needsControlSync = false;
    }

    /**
     * The preference is cleared as soon as the guide is shown, not when it is closed. Leaving the
     * screen without tapping close still counts as having seen it.
     */
    @Override
    public void showCaptureGuideOnce() {
        //show capture guide view if it's the first time the user enter preview mode
        if (Preferences.getBoolean(this, "key_capture_guide_first_time", true)) {
            //show capture guide
            View container = findViewById(R.id.container_capture_guide);
            container.setVisibility(View.VISIBLE);
            //swallow all touches so they don't reach the preview
            container.setOnTouchListener((v, event) -> true);
            View closeGuide = findViewById(R.id.close_volume);
            // Closing only hides the container. Its touch-swallowing listener stays attached for
            // the next time it becomes visible.
            closeGuide.setOnClickListener(v -> container.setVisibility(View.GONE));
            Preferences.setBoolean(this, "key_capture_guide_first_time", false);
        }
    }

    @Override
    public void showStorageInsufficientDialog(SimpleCallback callback) {
        // Built and shown on the UI thread. The callback goes to DialogUtils together with the
        // retry button label.
        runOnUiThread(() -> {
            final String errorText = getString(R.string.download_fail_storage_insufficient);
            final String buttonText = getString(R.string.session_download_retry);
            DialogUtils.showMessageDialog(this, errorText, buttonText, callback).show();
        });
    }

    /**
     * Runs on the UI thread. (true, true) shows the spinner, the connecting text and the
     * disconnect panel. (true, false) shows the loading text and the go-home link. With loading
     * false, connecting is ignored: the overlay hides and the presenter is told to finish.
     */
    @Override
    public void setLoadingVisible(final boolean loading, final boolean connecting) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loading) {
                    // Invalidating before showing makes the blur redraw from mainLayout's current
                    // content.
                    blurringView.invalidate();
                    loadingContainer.setVisibility(View.VISIBLE);
                    loadingImage.setImageResource(R.mipmap.icon_camera_loading);
                    if (loadingImage.getAnimation() == null) {
                        loadingImage.startAnimation(loadingRotateAnimation);
                    }

                    // While connecting, the disconnect panel, with Wi-Fi settings and go home,
                    // replaces the plain go-home link.
                    if (connecting) {
                        loadingGoHome.setVisibility(View.GONE);
                        disconnectContainer.setVisibility(View.VISIBLE);
                        loadingHintText.setText(R.string.connecting_text);
                    } else {
                        loadingGoHome.setVisibility(View.VISIBLE);
                        disconnectContainer.setVisibility(View.GONE);
                        loadingHintText.setText(R.string.loading_text);
                    }
                } else {
                    loadingImage.clearAnimation();
                    loadingContainer.setVisibility(View.GONE);
                    // Leaving the loading state shows device-check errors and ends a pending mode
                    // switch every time this runs with loading false.
                    presenter.showDeviceCheckErrors();
                    presenter.finishModeSwitch();
                }
            }
        });
    }

    /**
     * presenter.setUp runs before setUpCameraMode, which calls selectFilter. Without a
     * key_camera_mode extra the mode falls back to 129, so that is the default mode.
     */
    private void startCameraMode() {
        presenter.setUp();
        int mode = getIntent().getIntExtra("key_camera_mode", 129);
        setUpCameraMode(mode);

        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onEnterPreview(mode);
    }

    /**
     * Each call replaces controlPanel, previewController and the large-photo views, then rewires
     * the facing and landing listeners on the new panel.
     */
    @Override
    public void setUpCameraMode(int mode) {
        findViewById(R.id.pop_message_container).setVisibility(View.GONE);

        // isOwnerMode must be set before presenter.selectFilter, which receives it.
        isOwnerMode = mode == 129;
        controlPanel = CameraViewFactory.createCameraView(presenter, this, mode);
        // The panel comes from the factory before selectFilter runs. Its views are bound only
        // after setupPhotoPreview, and the listeners are attached after controlPanel.bindViews.
        presenter.selectFilter(mode, isOwnerMode);
        previewController = new FlyControlModeManager(presenter, this, mode);
        previewController.refreshModeUi();

        // set up the large photo preview
        setupPhotoPreview(mode);

        // bind the panel views
        controlPanel.bindViews(this);
        // sync default mode to panel
        controlPanel.setMode(mode);

        // set actions to panel
        controlPanel.setFacingListeners(primaryClickListener, secondaryClickListener);
        controlPanel.setLandListener(landClickListener);

        controlPanel.updateFacingButtons();
        controlPanel.refreshTutorialList();
    }

    /**
     * Mode 129 uses the _owner variants of the three views and every other mode uses the regular
     * ones. The progress drawable starts at level 10000, the same level setDownloadProgress
     * produces for 0 percent.
     */
    private void setupPhotoPreview(int mode) {
        if (mode != 129) {
            largePhotoView = (ImageView) findViewById(R.id.large_photo_preview);
            photoProgressView = (ImageView) findViewById(R.id.photo_progress_view);
            largePhotoContainer = findViewById(R.id.container_large_photo_preview);
        } else {
            largePhotoView = (ImageView) findViewById(R.id.large_photo_preview_owner);
            photoProgressView = (ImageView) findViewById(R.id.photo_progress_view_owner);
            largePhotoContainer = findViewById(R.id.container_large_photo_preview_owner);
        }
        photoProgressView.setVisibility(View.VISIBLE);
        photoProgressView.getDrawable().setLevel(10000);
        largePhotoContainer.setEnabled(true);
        largePhotoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLargePhoto();
            }
        });
    }

    @Override
    public HoverMainView getModeView() { return controlPanel; }

    /**
     * Hides the thumbnail immediately, without the fade the handler uses.
     */
    @Override
    public void refreshForCameraMode(int cameraMode) {
        //update tutorial list
        controlPanel.refreshTutorialList();
        //hide thumb if it's displaying
        thumbnailView.setVisibility(View.GONE);
    }

    @Override
    public void switchSceneMode(int mode) {
        // Ignored once a landing was requested. Before that, it switches the scene, shows the
        // loading overlay and hides the mode controls.
        if (!presenter.isLandingRequested()) {
            // Re-arming the flag means the first reportControlModeUse(false) after the switch
            // reports the new scene's control mode.
            needsControlSync = true;
            presenter.switchScene(mode);
            // The overlay stays up until setLoadingVisible(false, ...) runs, which also calls
            // presenter.finishModeSwitch.
            setLoadingVisible(true, false);
            controlPanel.setModesVisible(false);
        }
    }

    @Override
    public void updateFacingButtons() {
        controlPanel.updateFacingButtons();
    }


    /**
     * Returns the activity's base context rather than the activity itself.
     */
    @Override
    public Context getContext() {
        return getBaseContext();
    }

    @Override
    public ExpandTextureView getPreviewView() {
        return previewTexture;
    }

    /**
     * Not wrapped in runOnUiThread, so it must be called on the UI thread; it captures a frame and
     * changes visibility directly.
     */
    @Override
    public void setPreviewBlurred(boolean blurred) {
        if (blurred) {
            // Grabs the current preview frame at the view's size. A null result leaves the live
            // preview showing and only logs an error.
            Bitmap bitmap = previewTexture.getBitmap(previewTexture.getWidth(), previewTexture.getHeight());
            if (bitmap != null) {
                long timeStart = System.currentTimeMillis();
                // The blur is computed synchronously on the calling thread with a radius argument
                // of 20, and its cost is logged.
                Bitmap blurredBitmap = BlurUtils.blurBitmap(CameraActivity.this, bitmap, 20);
                Log.d(TAG,"blurPreview doBlure time cost:" + (System.currentTimeMillis() - timeStart));
                blurredImage.setImageBitmap(blurredBitmap);
                // Mirrors the still image horizontally when the camera is flipped so it matches
                // the flipped live preview it replaces.
                blurredImage.setScaleX(presenter.getFlightStatus().isCameraFlip() ? -1f : 1f);
                blurredImage.setVisibility(View.VISIBLE);
                previewTexture.setVisibility(View.GONE);
            } else {
                Log.e(TAG,"blurPreview get null bitmap from TextureView");
            }
        } else {
            blurredImage.setVisibility(View.GONE);
            previewTexture.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showThumbnail(String thumbPath) {
        // The null check covers calls that arrive before bindViews has run.
        if (thumbnailView != null) {
            //Cancel a pending hide if the picture is displaying already.
            if (handler == null) {
                handler = new CameraHandler(this);
            } else {
                // Example: calls at t=0 and t=2000 ms leave a single fade at t=5000 ms, because
                // the second call removes the first call's pending message 0.
                handler.removeMessages(0);
            }
            //Display the thumb picture which downloaded from drone.
            Glide.with(getApplicationContext())
                    .load(thumbPath)
                    .crossFade()
                    .into(thumbnailView);
            thumbnailView.setVisibility(View.VISIBLE);
            //Hide the picture at 3 seconds later.
            handler.sendEmptyMessageDelayed(0, 3000L);
        }
    }

    /**
     * percent is read on a 0 to 100 scale and applied on the UI thread.
     */
    @Override
    public void setDownloadProgress(final float percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Maps percent to a Drawable level that falls as percent rises: 0 gives 10000, 25
                // gives 7500, 100 gives 0.
                photoProgressView.getDrawable().setLevel((int) (10000.0F - percent * 100.0F));
            }
        });
    }

    @Override
    public void loadLargePhoto(String path) {
        // show downloaded picture from drone
        if (largePhotoView != null) {
            // Glide loads the image asynchronously into whichever view setupPhotoPreview chose for
            // the current mode. The call does nothing before setUpCameraMode has run.
            Glide.with(getApplicationContext())
                    .load(path)
                    .crossFade()
                    .into(largePhotoView);
        }
    }

    @Override
    public void setThumbnailPlaceholder() {
        //show the placeholder image in the thumbnail.
        thumbnailView.setImageResource(R.mipmap.fresco_hold);
    }

    /**
     * Fade out the image view.
     *
     * @param duration duration of the fade-out animation.
     */
    public void fadeOutThumbnail(int duration) {
        // duration is in milliseconds; the handler passes 1000.
        AlphaAnimation mHideAnimation = new AlphaAnimation(1.0F, 0.0F);
        // Setting the animation time
        mHideAnimation.setDuration(duration);
        thumbnailView.startAnimation(mHideAnimation);
        // Visibility is set to GONE right after the animation starts. The parent keeps drawing a
        // child that still has an animation, so the fade remains visible.
        thumbnailView.setVisibility(View.GONE);
    }

    /**
     * State 1 shows the hint and the animation view. State 2 hides the container. State 3 does the
     * same as state 1 and also starts a rotation. State 4 shows the not-found text without the
     * animation view. Any other value is ignored.
     */
    @Override
    public void setFindOwnerState(int state) {
        switch (state) {
            case 1:
                findOwnerContainer.setVisibility(View.VISIBLE);
                findOwnerAnimView.setVisibility(View.VISIBLE);
                findOwnerTip.setText(R.string.find_owner_hint);
                break;

            case 2:
                findOwnerContainer.setVisibility(View.GONE);
                break;

            case 3:
                findOwnerContainer.setVisibility(View.VISIBLE);
                findOwnerAnimView.setVisibility(View.VISIBLE);
                findOwnerTip.setText(R.string.find_owner_hint);
                // Firmware at or above the given version string takes the handler path, which
                // rotates and then clears the animation after 7300 ms. Older firmware starts the
                // rotate_find_owner animation directly, and this class schedules no stop for it.
                if (VersionUtils.isAtLeastVersion(com.galriro.core.camera.HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.7-1.0.15")) {
                    if (handler == null) {
                        handler = new CameraHandler(CameraActivity.this);
                    }
                    handler.sendEmptyMessage(101);
                } else {
                    findOwnerAnimView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_find_owner));
                }
                break;

            case 4:
                findOwnerTip.setText(R.string.alert_owner_mode_not_find_owner);
                findOwnerContainer.setVisibility(View.VISIBLE);
                findOwnerAnimView.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * handle stop actions, opening the session end screen if there is captured media
     */
    @Override
    public void exitCamera() {
        // The session end screen opens when flight status is enabled, or when the current filter
        // and session have at least one media item. The activity finishes in every case.
        if (presenter.getFlightStatus().isEnabled() ||
                MediaManager.countMedia(
                        presenter.getFlightStatus().getSelectedFilter(), presenter.getFlightStatus().getSessionId()) > 0) {
            // Pending downloads are cleared only on the path that opens the session end screen.
            presenter.clearDownloadQueue();
            //show session end activity
            SessionEndActivity.start(this, presenter.getSessionIdPool());
        }
        finish();
    }


    /**
     * Scales the container in from zero to full size over 500 ms, around a pivot at 30% of its
     * width and 10% of its height, then logs the view to analytics.
     */
    public void onThumbnailClicked(View v) {
        ScaleAnimation mShowAnimation = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F,
                Animation.RELATIVE_TO_SELF, 0.3F, Animation.RELATIVE_TO_SELF, 0.1F);
        // Setting the animation time.
        mShowAnimation.setDuration(500);
        largePhotoContainer.setVisibility(View.VISIBLE);
        largePhotoContainer.startAnimation(mShowAnimation);

        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onScanPhotoInPreview(presenter.getFlightStatus().getSelectedFilter());
    }

    /**
     * Mirrors onThumbnailClicked with the same pivot and duration. GONE is set at once, and the
     * parent keeps drawing the container until the shrink animation ends.
     */
    private void hideLargePhoto() {
        ScaleAnimation mHideAnimation = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.3F, Animation.RELATIVE_TO_SELF, 0.1F);
        // Setting the animation time.
        mHideAnimation.setDuration(500);
        largePhotoContainer.startAnimation(mHideAnimation);
        largePhotoContainer.setVisibility(View.GONE);
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        controlPanel.setControlsEnabled(enabled);
    }
    
    /**
     * hasActiveAxes, getOutputAxes and getActiveAxesMask all delegate to the FlyControlModeManager
     * built by the latest setUpCameraMode.
     */
    @Override
    public boolean hasActiveAxes() {
        return previewController.hasActiveAxes();
    }

    @Override
    public float[] getOutputAxes() {
        return previewController.getOutputAxes();
    }

    @Override
    public byte getActiveAxesMask() {
        return previewController.getActiveMask();
    }

    /**
     * Drives the battery icon: iconId is shown when visible is true, otherwise the icon is hidden.
     */
    @Override
    public void setBatteryIcon(int iconId, boolean visible) {
        if (visible) {
            batteryIcon.setImageResource(iconId);
            batteryIcon.setVisibility(View.VISIBLE);
        } else {
            batteryIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Drives the Wi-Fi icon the same way as setBatteryIcon drives the battery icon.
     */
    @Override
    public void setWifiIcon(int iconId, boolean visible) {
        if (visible) {
            wifiIcon.setImageResource(iconId);
            wifiIcon.setVisibility(View.VISIBLE);
        } else {
            wifiIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Latches on the first alert, and nothing in this class clears it, so each activity instance
     * alerts at most once.
     */
    private boolean batteryLowAlerted = false;

    @Override
    public void showLowBatteryAlert() {
        if (!batteryLowAlerted) {
            showMessageDialog(R.string.battery_low_alert);
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Pattern {0, 300} means no delay, then 300 ms of vibration. Repeat index -1 plays it
            // once.
            long[] pattern = {0, 300};
            vibrator.vibrate(pattern, -1);
            batteryLowAlerted = true;
            // The battery icon keeps blinking until its animation is cleared or replaced.
            blinkView(batteryIcon, 300);
        }
    }

    /**
     * Fades between 1% and full opacity over each duration, reversing direction every cycle and
     * repeating forever.
     */
    private void blinkView(View view, int duration) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.01f, 1.0f);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(alphaAnimation);
    }

    @Override
    public void setCountdown(int countdown) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Countdown 0 passes true as the first visibility argument; every other value passes
                // false.
                if (countdown == 0) {
                    previewController.updatePanelVisibility(true, true);
                } else {
                    previewController.updatePanelVisibility(false, true);
                }
                // On each tick the panel visibility is updated first and the timer text second.
                // The second visibility argument is always true here.
                controlPanel.showCaptureTimer(countdown);
            }
        });
    }

    @Override
    public void updatePanelVisibility(boolean isLand, boolean isRight) {
        runOnUiThread(()-> previewController.updatePanelVisibility(isLand, isRight));
    }

    /**
     * State 0 posts nothing when both arrows are already hidden. Any other case posts a task that
     * hides both and then shows one for state 1 or 2. Example: state 0 while the top arrow shows
     * hides it, and state 3 hides both.
     */
    @Override
    public void setGimbalOverIndicator(int state) {
        if (state != 0
                || gimbalOverTop.getVisibility() == View.VISIBLE
                || gimbalOverBottom.getVisibility() == View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gimbalOverTop.setVisibility(View.GONE);
                    gimbalOverBottom.setVisibility(View.GONE);

                    if (1 == state) {
                        gimbalOverTop.setVisibility(View.VISIBLE);
                    } else if (2 == state) {
                        gimbalOverBottom.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void showAlert(int messageId) {
        showMessageDialog(messageId);
    }

    @Override
    public void showConfirmDialogWithCancel(int message, int cancelText, int confirmText, Runnable callback) {
        super.showConfirmDialogWithCancel(message, cancelText, confirmText, callback);
    }

    @Override
    public void showChoiceDialogWithTitle(int titleId, int messageId,
                                          int positiveButtonId, int negativeButtonId,
                                          Runnable leftAction, Runnable rightAction) {
        super.showChoiceDialogWithTitle(titleId, messageId, positiveButtonId, negativeButtonId,
                leftAction, rightAction);
    }

    @Override
    public void dismissAlert() {
        dismissMessageDialog();
    }

    @Override
    public void showExitAlert(int alertType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // -1 means no alert was chosen, so nothing is shown.
                int textId = -1;
                // Only types 1 and 2 show an alert, and confirming it finishes the activity. Other
                // values do nothing.
                switch (alertType) {
                    case 1:
                        textId = R.string.alert_temperature_is_high;
                        break;
                    case 2:
                        textId = R.string.alert_usb_connected;
                        break;
                }

                if (textId != -1) {
                    CameraActivity.this.showConfirmDialog(textId, new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the dialog, adapter and list once and then reuses them. Each call refreshes the
     * adapter from warningItems before showing, so entries changed since the last show appear.
     */
    private void showWarningDialog() {
        if (warningDialog == null) {
            warningDialog = new Dialog(this, R.style.camera_alert_dialog);
            LayoutInflater inflater = LayoutInflater.from(this);
            View warningDialogView = inflater.inflate(R.layout.camera_warning_dialog, null);

            warningAdapter = new SimpleAdapter(
                    this, warningItems, R.layout.camera_warning_item,
                    new String[]{"res", "text"},
                    new int[]{R.id.warning_item_indicator, R.id.warning_text});
            ListView list = (ListView) warningDialogView.findViewById(R.id.warning_text_list);
            list.setAdapter(warningAdapter);

            warningDialogView.findViewById(R.id.warning_dialog_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing keeps the dialog object for reuse by the next showWarningDialog.
                    warningDialog.dismiss();
                }
            });

            warningDialog.setContentView(warningDialogView);
        }

        warningAdapter.notifyDataSetChanged();
        warningDialog.show();
    }

    @Override
    public void showMemorySettingsAlert(int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // messageId is the message string resource. The "go now" button opens
                // MemorySettingActivity.
                showConfirmDialogWithCancel(messageId, R.string.alert_button_later, R.string.alert_button_go_now, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(CameraActivity.this, MemorySettingActivity.class);
                        startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * Back is always consumed: it closes the large photo if that is visible, otherwise it asks the
     * panel to close. Volume keys go to the panel, and its return value decides whether the event
     * counts as handled. All other keys fall through to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isSystemFunction = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (largePhotoContainer.getVisibility() == View.VISIBLE) {
                hideLargePhoto();
            } else {
                controlPanel.onCloseClick();
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            isSystemFunction = controlPanel.onKeyDownEvent(keyCode, event);
        } else {
            isSystemFunction = super.onKeyDown(keyCode, event);
        }

        return isSystemFunction;
    }

    /**
     * Volume key releases go to the panel, matching onKeyDown, so press and release reach the same
     * handler. Other keys fall through to the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isSystemFunction = true;
        // Monitor the volume keys
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            isSystemFunction = controlPanel.onKeyUpEvent(keyCode, event);
        } else {
            isSystemFunction = super.onKeyUp(keyCode, event);
        }

        return isSystemFunction;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for request code 200 are consumed here, whatever was granted, and are not passed
        // to the base class. Every other code goes to the base class.
        switch (requestCode) {
            case 200:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // do nothing
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Static, so it survives activity recreation within the process. bindViews clears it after the
     * caution is shown once, and setting it back to true shows the caution on the next bindViews.
     */
    public static boolean shouldShowCaution = true;

    private final int defaultState = 0;
}
