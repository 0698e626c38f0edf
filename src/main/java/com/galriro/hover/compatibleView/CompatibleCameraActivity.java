/*
 * Runs the camera preview screen. On create it takes a dim-screen wake lock, goes full screen,
 * inflates the layout, builds a PreviewPresenter, binds the views and starts the camera mode named
 * by the launching intent. Lifecycle calls go on to the presenter: connect and disconnect on start
 * and stop, resume and pause, and release on destroy. The presenter and the mode views call back
 * through the HoverActivityHost methods to show loading, errors, progress, thumbnails, alerts and
 * tutorial overlays, and many of those methods post their work with runOnUiThread. The capture
 * view and the control-mode manager are created in setUpCameraMode, and later methods use them.
 */
package com.galriro.hover.compatibleView;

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
import com.galriro.core.BaseApplication;
import com.galriro.hover.MemorySettingActivity;
import com.galriro.hover.R;
import com.galriro.hover.control.HoverController;
import com.galriro.hover.control.support.PreviewPresenter;
import com.galriro.hover.download2.DialogUtils;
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
 * Passes itself as the host to PreviewPresenter, CameraViewFactory and FlyControlModeManager, and
 * answers their callbacks by changing views it bound in bindViews or bindPhotoPreview.
 */
public class CompatibleCameraActivity extends BaseActivity implements HoverActivityHost {
    public static final String TAG = CompatibleCameraActivity.class.getSimpleName();
    private final int defaultMode = 0;
    /**
     * Static, so it is shared by every instance in the process. bindViews sets it to false the
     * first time it shows the caution panel, so the panel appears once per process and not on each
     * launch.
     */
    public static boolean showCautionView = true;
    public boolean needsControlRestore = true;
    /**
     * Null until setUpCameraMode runs. onDestroy checks it for null before releasing it.
     */
    private FlyControlModeManager previewController;
    private HoverController presenter;
    /**
     * Acquired in acquireWakeLock with no timeout and held until onDestroy releases it.
     */
    PowerManager.WakeLock wakeLock;
    private View mainLayout;
    private ExpandTextureView previewTexture;
    private ImageView overlayImage;
    private ImageView takePicturePreview;
    private ImageView largePhotoPreview;
    private View largePhotoContainer;
    private ImageView gimbalOverTop;
    private ImageView gimbalOverBottom;
    private ImageView wifiInfo;
    private ImageView batteryInfo;
    private ImageView statusWarningIndicator;
    private ImageView photoProgress;
    private HoverMainView captureView;
    private ViewGroup loadingContainer;
    private ImageView loadingAnimation;
    private TextView loadingGoHome;
    private TextView loadingHint;
    private View disconnectContainer;
    private TextView disconnectGoHome;
    private TextView disconnectGoSetting;
    private Animation loadingRotateAnimation;
    private View warningPopView;
    private TextView warningText1;
    private TextView warningText2;
    private TextView previewStatusText;
    private View gimbalTutorialView;
    private View yawTutorialView;

    private View cautionContainer;
    private ImageView cautionClose;
    private View previewErrorContainer;
    private TextView previewErrorText;

    /**
     * The warning dialog and its adapter are built on first use in showWarningDialog and reused
     * after that.
     */
    private Dialog warningDialog;
    private SimpleAdapter warningAdapter = null;
    /**
     * Backs the warning list. Each map supplies a "res" and a "text" entry, which the
     * SimpleAdapter binds to the indicator and text views of each row.
     */
    private List<HashMap<String, Object>> warningItems = new ArrayList<>();
    /**
     * True when the mode passed to setUpCameraMode is 129. It is passed with the mode to
     * presenter.selectFilter.
     */
    private boolean ownerMode;
    private BlurringView blurringView;
    /**
     * Created lazily by the first showThumbnail call, so it can still be null in onDestroy, which
     * checks for that.
     */
    private FadeHandler fadeHandler;
    private View flyLandButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Window flags are set here, before setContentView attaches the layout.
        acquireWakeLock();
        setContentView(R.layout.camera_main);
        // The presenter must exist before startCamera, which calls presenter.setUp and hands the
        // presenter to the mode view and the control manager.
        presenter = new PreviewPresenter(this);
        bindViews();
        PreviewFileManager.getInstance(getApplicationContext()).cleanupMissingFiles();
        // Runs after bindViews because setUpCameraMode and its helpers use views and listeners
        // that bindViews has already set up.
        startCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Matches the acquire in onCreate, so the screen can dim and sleep again once the activity
        // is gone.
        wakeLock.release();
        presenter.release();
        // Drops any pending fade message, so fadeOutThumbnail does not run against a destroyed
        // activity.
        if (fadeHandler != null) {
            fadeHandler.removeCallbacksAndMessages(null);
        }
        if (previewController != null) previewController.release();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Paired with disconnect in onStop, so the presenter keeps its link only while the
        // activity is started.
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
        Log.d(TAG, "onResume");
        // The go-home link starts hidden on every resume, and setLoadingVisible shows it again only
        // while loading without connecting.
        loadingGoHome.setVisibility(View.GONE);
        presenter.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        presenter.pause();
        // Clears the control axes while paused, so hasActiveAxes and getActiveAxesMask read them
        // as inactive until they are set again.
        previewController.clearActiveAxes();
    }


    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, possibly dimmed, while the lock is held.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "HOVER_CAMERA");
        wakeLock.acquire();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Looks up the views that every mode shares and wires their listeners. The photo-preview views
     * depend on the mode and are bound later in bindPhotoPreview.
     */
    private void bindViews() {
        mainLayout = findViewById(R.id.main_layout);
        previewTexture = (ExpandTextureView) findViewById(R.id.image_preview);
        overlayImage = (ImageView) findViewById(R.id.image_overlay);
        takePicturePreview = (ImageView) findViewById(R.id.take_picture_preview);
        // A tap on the thumbnail opens the large preview. This relies on largePhotoContainer,
        // which bindPhotoPreview sets during startCamera.
        takePicturePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompatibleCameraActivity.this.onThumbnailClicked(v);
            }
        });
        batteryInfo = (ImageView) findViewById(R.id.image_battery_info);
        wifiInfo = (ImageView) findViewById(R.id.image_wifi_info);
        statusWarningIndicator = (ImageView) findViewById(R.id.status_warning_indicator);
        gimbalOverTop = (ImageView) findViewById(R.id.img_gimbal_over_top);
        gimbalOverBottom = (ImageView) findViewById(R.id.img_gimbal_over_bottom);
        loadingContainer = (ViewGroup) findViewById(R.id.camera_loading_container);
        loadingAnimation = (ImageView) findViewById(R.id.loading_animation);
        loadingGoHome = (TextView) findViewById(R.id.loading_go_home);
        loadingHint = (TextView) findViewById(R.id.text_loading_hint);
        // Leaves the screen directly with finish, without the session-end path that exitCamera
        // takes.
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
        // Opens the system Wi-Fi settings so the user can reconnect while the disconnect panel is
        // shown.
        disconnectGoSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });
        disconnectContainer = findViewById(R.id.container_disconnect);
        warningPopView = findViewById(R.id.warning_pop_view);
        warningText1 = (TextView) findViewById(R.id.warning_pop_text1);
        warningText2 = (TextView) findViewById(R.id.warning_pop_text2);
        // One listener serves both the pop-up and the status indicator. It hides the pop-up and
        // opens the warning list dialog.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warningPopView.setVisibility(View.GONE);
                CompatibleCameraActivity.this.showWarningDialog();
            }
        };
        warningPopView.setOnClickListener(clickListener);
        statusWarningIndicator.setOnClickListener(clickListener);
        loadingRotateAnimation = AnimationUtils.loadAnimation(
                this, R.anim.loading_rotate);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        // A linear interpolator keeps the loading spinner at a constant speed through each turn,
        // with no easing at the ends.
        loadingRotateAnimation.setInterpolator(linearInterpolator);
        blurringView = (BlurringView) findViewById(R.id.blurringView);
        // The blur view draws a blurred copy of mainLayout. setLoadingVisible invalidates it when
        // loading is shown so the blur is redrawn from the current content.
        blurringView.setBlurredView(mainLayout);
        flyLandButton = findViewById(R.id.btn_fly_land);
        previewStatusText = (TextView) findViewById(R.id.preview_status_text);
        gimbalTutorialView = findViewById(R.id.camera_gimbal_tutorial_view);
        yawTutorialView = findViewById(R.id.camera_yaw_tutorial_view);

        // Dismissing the gimbal tutorial stores the dismissal time that
        // showControlTutorialIfNeeded compares with its fourteen-day window. It then moves on to
        // the yaw tutorial while key_first_time_to_yaw is still true, which is the default.
        gimbalTutorialView.setOnClickListener((v) -> {
            Preferences.setBoolean(CompatibleCameraActivity.this, "key_first_time_to_gimbal", false);
            //set first time gimbal location to yaw keep time
            Preferences.setLong(CompatibleCameraActivity.this, "key_first_time_to_gimbal_yaw", System.currentTimeMillis());
            gimbalTutorialView.setVisibility(View.GONE);
            boolean yaw = Preferences.getBoolean(CompatibleCameraActivity.this, "key_first_time_to_yaw", true);
            if (yaw) {
                yawTutorialView.setVisibility(View.VISIBLE);
            }
        });

        // Clearing this flag makes showControlTutorialIfNeeded return false while the gimbal
        // tutorial is not due again.
        yawTutorialView.setOnClickListener((v) -> {
            Preferences.setBoolean(CompatibleCameraActivity.this, "key_first_time_to_yaw", false);
            yawTutorialView.setVisibility(View.GONE);
        });

        cautionContainer = findViewById(R.id.container_caution_view);
        if (showCautionView) {
            cautionContainer.setVisibility(View.VISIBLE);
            showCautionView = false;
        }
        cautionClose = (ImageView) findViewById(R.id.caution_view_close);
        cautionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cautionContainer.setVisibility(View.GONE);
            }
        });
        previewErrorContainer = findViewById(R.id.container_preview_error);
        previewErrorText = (TextView) findViewById(R.id.txt_preview_error);
    }

    /**
     * Runs on the UI thread, so the caller need not be on it. Hiding only touches the container
     * when it is visible.
     */
    @Override
    public void setPreviewErrorVisible(final boolean visible, final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    previewErrorContainer.setVisibility(View.VISIBLE);
                    // messageId is a string resource id, passed to setText(int).
                    previewErrorText.setText(messageId);
                } else {
                    if (previewErrorContainer.getVisibility() == View.VISIBLE) {
                        previewErrorContainer.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Returns true when it makes a tutorial overlay visible. On a first launch both keys default
     * to true, so the gimbal tutorial is shown and true is returned. Once both tutorials are
     * dismissed and fewer than fourteen days have passed, nothing is shown and it returns false.
     */
    @Override
    public boolean showControlTutorialIfNeeded() {
        boolean isFirstTime = true;
        boolean firstTimeToGimbal = Preferences.getBoolean(this, "key_first_time_to_gimbal", true);
        if (!firstTimeToGimbal) {
            long firstTimeToGimbalToYaw = Preferences.getLong(this, "key_first_time_to_gimbal_yaw", 0L);
            // The gimbal tutorial comes back only when it was dismissed more than
            // CameraSettings.FOURTEEN_DAYS_MILLIS ago. A stored time of 0 means no dismissal time was
            // ever saved, and then it does not come back. For example, a dismissal at t followed
            // by a check at t plus one day plus 1 ms shows it again.
            isFirstTime = firstTimeToGimbalToYaw > 0 ? ((System.currentTimeMillis() - firstTimeToGimbalToYaw > CameraSettings.FOURTEEN_DAYS_MILLIS) ? true : false) : false;
        }
        if (isFirstTime) {
            // Resets the yaw flag whenever the gimbal tutorial is shown, so dismissing the gimbal
            // tutorial leads into the yaw tutorial again.
            Preferences.setBoolean(this, "key_first_time_to_yaw", true);
            gimbalTutorialView.setVisibility(View.VISIBLE);
        } else {
            // for yaw keep function yaw notice view
            boolean yawFirstTime = Preferences.getBoolean(this, "key_first_time_to_yaw", true);
            if (yawFirstTime) {
                yawTutorialView.setVisibility(View.VISIBLE);
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void reportControlModeUse(boolean modeChanged) {
        // needsControlRestore starts true, so the first call for a use of the controls logs the
        // control mode once. After that it logs again only after a mode change. The mode is -1 when
        // the preference was never set.
        if (modeChanged) {
            needsControlRestore = true;
        } else if (needsControlRestore) {
            int mode = Preferences.getInt(this, "key_setting_control_mode", -1);
            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onFlyControlModeInUse(mode, -1);
            needsControlRestore = false;
        }
    }

    @Override
    public void showCaptureGuideOnce() {
        // The flag is cleared as soon as the guide is shown, not when it is closed, so the guide
        // appears at most once even if the screen is left with it open.
        if (Preferences.getBoolean(this, "key_capture_guide_first_time", true)) {
            final View guideView = findViewById(R.id.container_capture_guide);
            guideView.setVisibility(View.VISIBLE);
            // Returning true consumes every touch on the guide, so the controls underneath get
            // none while it is visible.
            guideView.setOnTouchListener((v, event) -> true);
            findViewById(R.id.close_volume).setOnClickListener((v) -> guideView.setVisibility(View.GONE));
            Preferences.setBoolean(this, "key_capture_guide_first_time", false);
        }
    }

    @Override
    public void showStorageInsufficientDialog(final DialogUtils.SimpleCallback callback) {
        // Builds and shows the dialog on the UI thread and passes the caller's callback on to
        // DialogUtils.
        runOnUiThread(() ->
                DialogUtils.showMessageDialog(
                        this,
                        getString(R.string.download_fail_storage_insufficient),
                        getString(R.string.session_download_retry),
                        callback).show());
    }

    /**
     * The two flags give three states. Loading while connecting shows the disconnect panel and the
     * connecting hint. Loading otherwise shows the go-home link and the loading hint. Not loading
     * hides the overlay and lets the presenter report device-check errors and finish a pending
     * mode switch.
     */
    @Override
    public void setLoadingVisible(final boolean showLoading, final boolean isConnecting) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showLoading) {
                    blurringView.invalidate();
                    loadingContainer.setVisibility(View.VISIBLE);
                    loadingAnimation.setImageResource(R.mipmap.icon_camera_loading);
                    // Starts the spinner only if it has no animation, so repeated show calls do
                    // not restart it.
                    if (loadingAnimation.getAnimation() == null)
                        loadingAnimation.startAnimation(loadingRotateAnimation);

                    if (isConnecting) {
                        loadingGoHome.setVisibility(View.GONE);
                        disconnectContainer.setVisibility(View.VISIBLE);
                        loadingHint.setText(R.string.connecting_text);
                    } else {
                        loadingGoHome.setVisibility(View.VISIBLE);
                        disconnectContainer.setVisibility(View.GONE);
                        loadingHint.setText(R.string.loading_text);
                    }
                } else {
                    // clearAnimation detaches the spinner animation, so getAnimation returns null
                    // and the next show starts it again.
                    loadingAnimation.clearAnimation();
                    loadingContainer.setVisibility(View.GONE);
                    presenter.showDeviceCheckErrors();
                    presenter.finishModeSwitch();
                }
            }
        });

    }

    private void startCamera() {
        presenter.setUp();
        // Without the key_camera_mode extra, mode 129 is used, which setUpCameraMode treats
        // as owner mode.
        setUpCameraMode(getIntent().getIntExtra("key_camera_mode", 129));
    }

    @Override
    public void setUpCameraMode(int mode) {
        // ownerMode is set from the mode first, because selectFilter on the next lines takes it as
        // an argument.
        ownerMode = (mode == 129);
        // The order matters: the capture view and the control manager are created first,
        // bindPhotoPreview then picks the owner or regular preview views, and only after that does
        // the capture view bind its own views and receive its listeners.
        captureView = CameraViewFactory.createCameraView(presenter, this, mode);
        presenter.selectFilter(mode, ownerMode);
        previewController = new FlyControlModeManager(presenter, this, mode);

        previewController.refreshModeUi();
        bindPhotoPreview(mode);
        captureView.bindViews(this);
        captureView.setMode(mode);

        // These listener fields are instance initializers, so they already hold values here even
        // though they are declared further down in the class.
        captureView.setFacingListeners(facingMeListener, facingAwayListener);
        captureView.setLandListener(landingClickListener);
        captureView.updateFacingButtons();
        captureView.refreshTutorialList();
    }

    private void bindPhotoPreview(int mode) {

        // Mode 129, the owner mode, uses the set of preview views whose ids end in _owner, and
        // every other mode uses the regular set.
        if (mode != 129) {
            largePhotoPreview = (ImageView) findViewById(R.id.large_photo_preview);
            photoProgress = (ImageView) findViewById(R.id.photo_progress_view);
            largePhotoContainer = findViewById(R.id.container_large_photo_preview);
        } else {
            largePhotoPreview = (ImageView) findViewById(R.id.large_photo_preview_owner);
            photoProgress = (ImageView) findViewById(R.id.photo_progress_view_owner);
            largePhotoContainer = findViewById(R.id.container_large_photo_preview_owner);
        }
        photoProgress.setVisibility(View.VISIBLE);
        // Level 10000 is the full drawable, the same state setDownloadProgress produces for 0 percent.
        photoProgress.getDrawable().setLevel(10000);
        largePhotoContainer.setEnabled(true);
        // A tap anywhere on the enlarged photo closes it with the shrink animation.
        largePhotoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLargePhoto();
            }
        });
    }

    @Override
    public HoverMainView getModeView() {
        return captureView;
    }

    @Override
    public void refreshForCameraMode(int cameraMode) {
        // Hides any thumbnail left from the previous mode and rebuilds the tutorial list for the
        // current one.
        captureView.refreshTutorialList();
        takePicturePreview.setVisibility(View.GONE);
    }

    @Override
    public void switchSceneMode(int mode) {
        // Shows the plain loading overlay and hides the mode selector. The overlay is later
        // cleared by setLoadingVisible(false, ...), which also calls presenter.finishModeSwitch.
        presenter.switchScene(mode);
        setLoadingVisible(true, false);
        captureView.setModesVisible(false);
    }

    @Override
    public void updateFacingButtons() {
        captureView.updateFacingButtons();
    }

    @Override
    public Context getContext() {
        // Returns the base context, not the activity itself.
        return getBaseContext();
    }

    @Override
    public ExpandTextureView getPreviewView() {
        return previewTexture;
    }

    @Override
    public void setPreviewBlurred(boolean blurred) {
        if (blurred) {
            // Captures the current preview frame at the view's own size. A null result leaves the
            // live preview showing and only logs an error.
            Bitmap bitmap = previewTexture.getBitmap(previewTexture.getWidth(), previewTexture.getHeight());
            if (bitmap != null) {
                long start = System.currentTimeMillis();
                // The third argument sets the blur applied by BlurUtils and is fixed at 20.
                Bitmap blurredBitmap = BlurUtils.blurBitmap(this, bitmap, 20);

                long duration = System.currentTimeMillis() - start;
                Log.d(TAG, "blurPreview doBlure time cost:" + duration);
                overlayImage.setImageBitmap(blurredBitmap);
                // Mirrors the overlay horizontally when the camera is flipped, so the blurred
                // still lines up with the flipped live preview it replaces.
                overlayImage.setScaleX(presenter.getFlightStatus().isCameraFlip() ? -1 : 1);
                overlayImage.setVisibility(View.VISIBLE);
                previewTexture.setVisibility(View.GONE);
            } else {
                Log.e(TAG, "blurPreview get null bitmap from TextureView");
            }
        } else {
            overlayImage.setVisibility(View.GONE);
            previewTexture.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showThumbnail(String filePath) {
        if (takePicturePreview != null) {
            // Each new thumbnail cancels the pending fade and schedules a new one 3000 ms later. A
            // burst of photos therefore keeps the thumbnail up until 3 s after the last one, and
            // then FadeHandler fades it over 1000 ms.
            if (fadeHandler == null) {
                fadeHandler = new FadeHandler();
            } else {
                fadeHandler.removeMessages(0);
            }
            Glide.with(getApplicationContext()).load(filePath).crossFade().into(takePicturePreview);
            takePicturePreview.setVisibility(View.VISIBLE);
            fadeHandler.sendEmptyMessageDelayed(0, 3000);
        }

    }

    @Override
    public void setDownloadProgress(final float percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Maps percent 0..100 onto the drawable level range 10000..0. 0 gives 10000, 25
                // gives 7500, and 100 gives 0. The float is truncated by the int cast.
                photoProgress.getDrawable().setLevel((int) (10000 - percent * 100));
            }
        });
    }

    @Override
    public void loadLargePhoto(String imagePath) {
        // Does nothing until bindPhotoPreview has set largePhotoPreview.
        if (largePhotoPreview != null) {
            Glide.with(getApplicationContext()).load(imagePath).crossFade().into(largePhotoPreview);
        }

    }

    @Override
    public void setThumbnailPlaceholder() {
        takePicturePreview.setImageResource(R.mipmap.fresco_hold);

    }

    public void fadeOutThumbnail(int duration) {
        // Fades from fully opaque to transparent. The view is set to GONE right after the fade
        // starts, so it ends hidden.
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(duration);
        takePicturePreview.startAnimation(animation);
        takePicturePreview.setVisibility(View.GONE);
    }

    @Override
    public void setFindOwnerState(int state) {
    }

    @Override
    public void exitCamera() {
        // Goes to the session-end screen only when the flight status is enabled or the current
        // session has at least one media item for the selected filter. The download queue is
        // cleared first. The activity finishes in every case.
        if (presenter.getFlightStatus().isEnabled() || MediaManager.countMedia(presenter.getFlightStatus().getSelectedFilter(), presenter.getFlightStatus().getSessionId()) > 0) {
            presenter.clearDownloadQueue();
            SessionEndActivity.start(this, presenter.getSessionIdPool());
        }
        finish();
    }

    /**
     * The facing-me button flips the preview, and the facing-away button on the next lines removes
     * the flip.
     */
    private View.OnClickListener facingMeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.flipPreview();
        }
    };

    private View.OnClickListener facingAwayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.unflipPreview();
        }
    };

    public void onThumbnailClicked(View v) {
        largePhotoContainer.setVisibility(View.VISIBLE);
        // Grows the container from zero to full size over 500 ms. The pivot sits at 30% of its
        // width and 10% of its height, so it seems to open from near the upper left.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.3f, ScaleAnimation.RELATIVE_TO_SELF, 0.1f);
        scaleAnimation.setDuration(500);
        largePhotoContainer.startAnimation(scaleAnimation);
        // Logs the photo view with the filter currently selected in the flight status.
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onScanPhotoInPreview(presenter.getFlightStatus().getSelectedFilter());
    }

    private void hideLargePhoto() {
        // The reverse of the opening animation, shrinking toward the same pivot. The container is
        // set to GONE as the animation starts.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.3f, ScaleAnimation.RELATIVE_TO_SELF, 0.1f);
        scaleAnimation.setDuration(500);
        largePhotoContainer.startAnimation(scaleAnimation);
        largePhotoContainer.setVisibility(View.GONE);

    }


    @Override
    public void setControlsEnabled(boolean enabled) {
        captureView.setControlsEnabled(enabled);
    }

    /**
     * The axis queries that follow read the control manager's state, which onPause clears.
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

    @Override
    public void setBatteryIcon(int iconId, boolean visible) {
        if (visible) {
            batteryInfo.setImageResource(iconId);
            batteryInfo.setVisibility(View.VISIBLE);
        } else {
            batteryInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void setWifiIcon(int iconId, boolean visible) {
        if (visible) {
            wifiInfo.setImageResource(iconId);
            wifiInfo.setVisibility(View.VISIBLE);
        } else {
            wifiInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Only ever set to true here, so the low-battery alert and its vibration happen once for each
     * activity instance.
     */
    private boolean batteryAlertShown = false;

    @Override
    public void showLowBatteryAlert() {
        if (!batteryAlertShown) {
            showMessageDialog(R.string.battery_low_alert);
            Vibrator myVibrator = (Vibrator) getSystemService(this.VIBRATOR_SERVICE);
            // The pattern waits 0 ms and then vibrates for 300 ms. A repeat index of -1 plays it
            // once.
            myVibrator.vibrate(new long[]{0, 300}, -1);

            batteryAlertShown = true;
            // Keeps the battery icon blinking until its animation is cleared.
            blinkView(batteryInfo, 300);
        }
    }

    private void blinkView(View view, int duration) {
        // Fades from almost transparent to opaque and back forever, each half taking the given
        // duration.
        AlphaAnimation animation = new AlphaAnimation(0.01f, 1f);
        animation.setDuration(duration);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }


    @Override
    public void setCountdown(final int countdown) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Countdown 0 shows the panel, and every other value hides it. The second
                // argument is always true.
                if (countdown == 0) {
                    previewController.updatePanelVisibility(true, true);
                } else {
                    previewController.updatePanelVisibility(false, true);
                }
                captureView.showCaptureTimer(countdown);
            }
        });
    }

    @Override
    public void updatePanelVisibility(final boolean isLand, final boolean isRight) {
        runOnUiThread(() -> previewController.updatePanelVisibility(isLand, isRight));
    }

    @Override
    public void setGimbalOverIndicator(final int status) {
        // Skips posting to the UI thread when the status is 0 and both indicators are already
        // hidden, since there would be nothing to change.
        if (status == 0 && gimbalOverTop.getVisibility() != View.VISIBLE && gimbalOverBottom.getVisibility() != View.VISIBLE) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both indicators are hidden first. Status 1 then shows the top one, status 2 the
                // bottom one, and any other value leaves both hidden.
                gimbalOverTop.setVisibility(View.GONE);
                gimbalOverBottom.setVisibility(View.GONE);

                if (1 == status) {
                    gimbalOverTop.setVisibility(View.VISIBLE);
                } else if (2 == status) {
                    gimbalOverBottom.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void showAlert(int messageId) {
        showMessageDialog(messageId);
    }

    /**
     * Overridden only to make the base-class dialog available through the host interface; it adds
     * no behaviour.
     */
    @Override
    public void showConfirmDialogWithCancel(int message, int cancelText, int confirmText, Runnable callback) {
        super.showConfirmDialogWithCancel(message, cancelText, confirmText, callback);
    }

    @Override
    public void showChoiceDialogWithTitle(int title, int text, int positive, int negative, Runnable leftAction, Runnable rightAction) {
        super.showChoiceDialogWithTitle(title, text, positive, negative, leftAction, rightAction);
    }

    @Override
    public void dismissAlert() {
        dismissMessageDialog();
    }


    /**
     * Shows a blocking alert for state 1 (temperature too high) or 2 (USB connected)
     * and finishes the activity once it is confirmed; other states are ignored.
     */
    @Override
    public void showExitAlert(final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // -1 marks a state with no alert, so the dialog is skipped for anything other than
                // 1 or 2.
                int resourceId = -1;
                switch (state) {
                    case 1:
                        resourceId = R.string.alert_temperature_is_high;
                        break;
                    case 2:
                        resourceId = R.string.alert_usb_connected;
                        break;
                }
                if (resourceId != -1) {
                    showConfirmDialog(resourceId, new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        });

    }


    View.OnClickListener landingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Landing can be toggled only when the link reports model code 5. For any other code a
            // message says the action is disabled.
            if (presenter.getDroneLink().getSystemModelCode() == 5) {
                // The log line and the analytics event record which way the toggle goes, based on
                // the landing state before it changes.
                LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("USER: Landing clicked: " + ((presenter.getFlightStatus().isLanding()) ? "stop" : "start"));
                if (presenter.getFlightStatus().isLanding()) {
                    AnalyticsEvents.logQuickLandInterrupt();
                } else {
                    AnalyticsEvents.logQuickLandStart();
                }
                // Flips the landing state: a landing in progress is stopped, and otherwise a
                // landing is started.
                presenter.setLanding(!presenter.getFlightStatus().isLanding());
            } else {
                showMessageDialog(R.string.disabled_when_camera_still);
            }
        }
    };


    private void showWarningDialog() {
        // The dialog is inflated once and reused. Only the adapter refresh below runs on every
        // call.
        if (warningDialog == null) {
            warningDialog = new Dialog(this, R.style.camera_alert_dialog);
            View contentView = LayoutInflater.from(this).inflate(R.layout.camera_warning_dialog, null);
            warningAdapter = new SimpleAdapter(this, warningItems, R.layout.camera_warning_item,
                    new String[]{"res", "text"}, new int[]{R.id.warning_item_indicator, R.id.warning_text});
            ((ListView) contentView.findViewById(R.id.warning_text_list)).setAdapter(warningAdapter);
            contentView.findViewById(R.id.warning_dialog_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    warningDialog.dismiss();
                }
            });
            warningDialog.setContentView(contentView);
        }
        // Refreshes the adapter each time the dialog opens, so the list shows the current contents
        // of warningItems.
        warningAdapter.notifyDataSetChanged();
        warningDialog.show();
    }

    @Override
    public void showMemorySettingsAlert(int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Later just dismisses the dialog, and Go Now opens MemorySettingActivity.
                showConfirmDialogWithCancel(messageId, R.string.alert_button_later,
                        R.string.alert_button_go_now, new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(CompatibleCameraActivity.this, MemorySettingActivity.class);
                                startActivity(intent);
                            }
                        });
            }
        });
    }

    /**
     * Built with the default Handler constructor, so it uses the looper of the thread that creates
     * it in showThumbnail. Message 0 fades the thumbnail out over 1000 ms, and any other message
     * is ignored.
     */
    private class FadeHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    fadeOutThumbnail(1000);
                    break;
            }

        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the enlarged photo when it is open and otherwise hands over to the capture
        // view's close action. Returning true stops the default back handling from finishing the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (largePhotoContainer.getVisibility() == View.VISIBLE) {
                hideLargePhoto();
            } else {
                captureView.onCloseClick();
            }
            return true;
        }
        // The volume keys go to the capture view, and its return value decides whether the key is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return captureView.onKeyDownEvent(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return captureView.onKeyUpEvent(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 200 is not passed to super, and a grant causes no action here. Other
        // request codes go to super.
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
