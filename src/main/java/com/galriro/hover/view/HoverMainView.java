/*
 * Common base for the per-mode camera screens, holding the widgets and panel logic they share.
 * bindViews must run first: it looks the widgets up on the activity and keeps the activity both as
 * context and as HoverActivityHost. It also hands the current presenter to the face and assistant
 * detect views, so presenter has to be set beforehand. refreshTutorialList builds the tutorial and
 * scene-mode adapters once and attaches them to the photo or video lists according to the camera
 * mode. Tutorial clicks then start, stop or switch the tutorial video, while setModesVisible and
 * hidePanels close the panels and stop that video.
 */
package com.galriro.hover.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.base.BaseActivity;
import com.galriro.core.tutorial.CameraSettings;
import com.galriro.core.util.VersionUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.control.HoverController;
import com.galriro.hover.view.adapter.CameraTutorialAdapter;
import com.galriro.hover.view.adapter.SceneModeAdapter;
import com.galriro.hover.view.widget.ControlTouchView;
import com.galriro.hover.view.widget.DetectAssistantView;
import com.galriro.hover.view.widget.DetectFaceView;
import com.galriro.hover.view.widget.TextureVideoView;
import com.galriro.hover.view.widget.WaveView;

import java.util.List;

/**
 * Shared base for the per-mode camera screens: binds the common widgets, runs the tutorial video
 * and scene-mode lists, and routes close and scene-mode clicks to the host. Subclasses supply
 * key handling, recording state and refreshControls.
 */
public abstract class HoverMainView {
    /**
     * Static, so one value is shared by every instance; onCloseClick sets it to true when it stops
     * a recording, and nothing in this class reads it or sets it back to false.
     */
    public static boolean isAlreadyShowTipes = false;
    /**
     * Same 500 ms as the literal durations passed to slideOut in hidePanels.
     */
    protected final int tipesDurationAnimation = 500;
    /**
     * Assigned in bindViews by casting the activity, so it is null until bindViews runs, and the
     * cast throws ClassCastException if the activity does not implement HoverActivityHost.
     */
    protected HoverActivityHost activityHost;
    protected View mainLayout;
    protected WaveView waveView;
    protected ImageView closeButton;
    /**
     * Not assigned in bindViews; a subclass has to set it before setLandListener is called, or
     * that call throws NullPointerException.
     */
    protected ImageView landButton;
    protected View rightControlCamera;
    protected View rightControlVideo;

    protected View previewContainer;
    protected ImageView takePicturePreview;
    protected ControlTouchView flySliderView;

    /**
     * Both AE fields start null and are filled in bindViews; setModesVisible(false) dereferences
     * them, so it must not run before binding.
     */
    protected ImageView aeTouchFrame = null;
    protected View aeLockContainer = null;

    protected ImageView facingMeButton;
    protected TextView facingMeText;
    protected ImageView facingAwayButton;
    protected TextView facingAwayText;
    protected TextView recordingTimeText;
    protected ImageView recordingDotImage;
    protected ImageView captureTimerImage;
    protected TextView popMessageText;
    protected View popMessageContainer;
    protected Context context;

    //camera and video
    protected View leftContainer;
    protected View leftBackground;

    protected ImageView tutorialButton;
    protected ImageView shutterButton;
    protected ImageView switchSceneButton;
    protected DetectFaceView faceDetectView;
    protected DetectAssistantView assistantDetectView;
    protected View assistantControlBack;

    protected View videoRecordingTime;

    /**
     * Must be assigned before bindViews, because bindViews passes its value at that moment to the
     * face and assistant detect views; replacing it later does not reach those two views.
     * isPhotoMode, refreshTutorialList, onCloseClick and updateFacingButtons read the flight
     * status through it.
     */
    protected HoverController presenter;
    protected int currentMode;
    public void bindViews(BaseActivity activity){
        // The activity is kept as the Context used for drawables and colors in the click handlers
        // and in updateFacingButtons.
        this.context = activity;
        mainLayout = activity.findViewById(R.id.main_layout);
        //video and photo control bar
        rightControlCamera = activity.findViewById(R.id.right_control_camera);
        rightControlVideo = activity.findViewById(R.id.right_control_video);
        previewContainer = activity.findViewById(R.id.preview_container);
        takePicturePreview = (ImageView) activity.findViewById(R.id.take_picture_preview);
        flySliderView = (ControlTouchView) activity.findViewById(R.id.fly_control_slider);

        aeTouchFrame = (ImageView) activity.findViewById(R.id.img_ae_touch_frame);
        aeLockContainer = activity.findViewById(R.id.ae_lock_container);

        facingMeButton = (ImageView) activity.findViewById(R.id.btn_facing_me);
        facingMeText = (TextView) activity.findViewById(R.id.btn_facing_me_text);
        facingAwayButton = (ImageView) activity.findViewById(R.id.btn_facing_away);
        facingAwayText = (TextView) activity.findViewById(R.id.btn_facing_away_text);
        recordingTimeText = (TextView) activity.findViewById(R.id.text_video_recording_time);
        recordingDotImage = (ImageView) activity.findViewById(R.id.point_video_recording_time);
        videoRecordingTime = activity.findViewById(R.id.video_recording_time);
        captureTimerImage = (ImageView) activity.findViewById(R.id.image_capture_timer);
        popMessageContainer = activity.findViewById(R.id.pop_message_container);
        // The pop-up message area starts hidden on every bind.
        popMessageContainer.setVisibility(View.GONE);
        popMessageText = (TextView) activity.findViewById(R.id.pop_message_text);

        videoView = (TextureVideoView) activity.findViewById(R.id.camera_video_view);
        videoContainer = activity.findViewById(R.id.container_video_view);
        // videoStateListener is a field initializer, so it is already set when this runs.
        videoView.setOnStateChangeListener(videoStateListener);

        activityHost = (HoverActivityHost) activity;

        tutorialPhotoBg = activity.findViewById(R.id.bg_tutorial_list_photo);
        tutorialVideoBg = activity.findViewById(R.id.bg_tutorial_list_video);
        modesPhotoBg = activity.findViewById(R.id.bg_modes_list_photo);
        modesVideoBg =  activity.findViewById(R.id.bg_modes_list_video);
        tutorialPhotoList = (RecyclerView) (activity.findViewById(R.id.tutorial_list_photo));
        // Each RecyclerView needs a layout manager before its adapter can lay out items; all four
        // lists get a vertical LinearLayoutManager.
        tutorialPhotoList.setLayoutManager(new LinearLayoutManager(activityHost.getContext()));

        tutorialVideoList = (RecyclerView) (activity.findViewById(R.id.tutorial_list_video));
        tutorialVideoList.setLayoutManager(new LinearLayoutManager(activityHost.getContext()));

        modesPhotoList = (RecyclerView) (activity.findViewById(R.id.modes_list_photo));
        modesVideoList  = (RecyclerView) (activity.findViewById(R.id.modes_list_video));
        modesPhotoList.setLayoutManager(new LinearLayoutManager(activityHost.getContext()));
        modesVideoList.setLayoutManager(new LinearLayoutManager(activityHost.getContext()));
        // Returning false leaves the touch unconsumed, so the slider's own onTouchEvent still
        // receives and handles every event.
        flySliderView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        faceDetectView = (DetectFaceView) activity.findViewById(R.id.detect_face_view);
        // Passes the presenter as it is now; see the presenter field.
        faceDetectView.setPresenter(presenter);

        assistantDetectView = (DetectAssistantView) activity.findViewById(R.id.detect_assistant_view);
        assistantDetectView.setPresenter(presenter);


        assistantControlBack = activity.findViewById(R.id.container_assistant_control_back);

    }

    //video view
    protected TextureVideoView videoView;
    protected View videoContainer;
    protected RecyclerView tutorialPhotoList;
    protected RecyclerView tutorialVideoList;
    protected View tutorialPhotoBg;
    protected View tutorialVideoBg;
    protected View modesPhotoBg;
    protected View modesVideoBg;
    protected RecyclerView modesPhotoList;
    protected RecyclerView modesVideoList;


    /**
     * Hides both the photo and video control bars, whichever mode is active.
     */
    protected void hideControlViews(){
        rightControlCamera.setVisibility(View.GONE);
        rightControlVideo.setVisibility(View.GONE);
    }

    /**
     * Slides v right by its own current width over durationMs, then sets it GONE. A view
     * of width 0 does not move but still becomes GONE when the animation ends.
     */
    protected void slideOut(View v,int durationMs){
        // Moves from x offset 0 to +width; for a view 300 px wide and durationMs 500, it slides
        // 300 px to the right over half a second.
        TranslateAnimation anim = new TranslateAnimation(0,v.getWidth(),0,0);

        anim.setDuration(durationMs);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view only becomes GONE here at the end, so during the slide it still reports
                // VISIBLE. A hidePanels call made mid-slide therefore still sees the panel as open
                // and starts another slideOut.
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        v.startAnimation(anim);

    }

    /**
     * Makes v visible first, then animates it from one width to the right back to its laid-out
     * position over durationMs.
     */
    protected void slideIn(View v,int durationMs){
        // Made visible before the animation is attached, so the view is drawn while it slides in.
        v.setVisibility(View.VISIBLE);
        TranslateAnimation anim = new TranslateAnimation(v.getWidth(),0,0,0);

        anim.setDuration(durationMs);

        // setAnimation plus start runs the animation on the next draw; no listener is attached, so
        // the view simply stays VISIBLE at its laid-out position afterwards.
        v.setAnimation(anim);
        anim.start();
    }

    protected boolean isPhotoMode(){
        // Photo mode means the camera mode equals the first element of
        // CameraSettings.binaryValues; any other value is treated as video, which decides the list
        // each adapter is attached to.
        return presenter.getFlightStatus().getCameraMode() == CameraSettings.binaryValues[0];
    }

    public void setModesVisible(boolean visible){

        // leftContainer is not set in bindViews, so a subclass must assign it before this is
        // called.
        leftContainer.setVisibility(visible?View.VISIBLE:View.GONE);
        // The control bars and the assistant back view are hidden whether visible is true or
        // false.
        hideControlViews();
        tutorialPhotoBg.setVisibility(visible ? View.VISIBLE : View.GONE);
        tutorialVideoBg.setVisibility(visible ? View.VISIBLE : View.GONE);
        modesPhotoBg.setVisibility(visible ? View.VISIBLE : View.GONE);
        modesVideoBg.setVisibility(!visible ? View.GONE : View.VISIBLE);
        assistantControlBack.setVisibility(View.GONE);
        if(!visible) {
            // By this point the four panel backgrounds are already GONE from the lines above.
            // hidePanels therefore takes its last branch: it clears the tutorial selection and
            // returns true without running a slide animation.
            hidePanels();
            // A tutorial video still on screen is stopped and its container hidden, disabled and
            // stripped of its background, matching the cleanup in hidePanels.
            if (videoContainer.getVisibility() == View.VISIBLE) {
                videoView.stop();
                videoContainer.setEnabled(false);
                videoContainer.setVisibility(View.GONE);
                videoContainer.setBackground(null);
            }
            aeTouchFrame.setVisibility(View.GONE);
            aeLockContainer.setVisibility(View.GONE);
            // Closing the panels re-enables yaw on the slider.
            flySliderView.setYawEnable(true);
        }
    }

    /**
     * Showing resets the screen through the subclass's refreshControls.
     */
    public void onShow(){
        refreshControls();
    }

    protected abstract void refreshControls();

    public void pauseVideo(){
        // videoView is null until bindViews runs, so these calls do nothing before binding.
        // Pausing also hides the container, and resumeVideo restarts playback without showing the
        // container again.
        if (videoView != null) {
            videoView.pause();
            videoContainer.setVisibility(View.GONE);
            videoContainer.setBackground(null);
        }
    }

    public void resumeVideo(){
        if (videoView != null) {
            videoView.start();
        }
    }

    public void setMode(int mode) {

    }

    /**
     * Position of the last tutorial picked from a different tab, -1 when none has been.
     * clearSelection does not reset it. Example: tap 2 and it plays with selectedTutorial 2. Tap 2
     * again and it stops, but selectedTutorial stays 2. A third tap on 2 takes the same-tab
     * branch, finds the container GONE and plays again.
     */
    private int selectedTutorial = -1;

    private CameraTutorialAdapter tutorialAdapter;
    private SceneModeAdapter modeAdapter;

    private CameraTutorialAdapter.OnTutorialClickListener tutorialSelectListener = new CameraTutorialAdapter.OnTutorialClickListener() {
        @Override
        public void onTutorialClick(final List<String> tutorials, int pos) {
            if (selectedTutorial == pos) {
                // Clicking the same tab

                if (videoContainer.getVisibility() == View.VISIBLE) {
                    // Same tab while its video is showing acts as a toggle off: stop, hide,
                    // disable, and clear the highlight in the adapter.
                    videoView.stop();
                    videoContainer.setVisibility(View.GONE);
                    videoContainer.setBackground(null);
                    videoContainer.setEnabled(false);
                    tutorialAdapter.clearSelection();
                } else {
                    // Same tab while hidden replays that tutorial and highlights it again;
                    // selectedTutorial already holds pos.
                    videoContainer.setVisibility(View.VISIBLE);
                    videoContainer.setBackground(context.getResources().getDrawable(R.drawable.bg_camera_tutorial_video));
                    videoContainer.setEnabled(true);
                    videoView.play(activityHost.getContext(), tutorials.get(pos));
                    tutorialAdapter.setSelectedPosition(pos);
                }
            } else {
                // Clicking a different tab

                if (videoContainer.getVisibility() == View.VISIBLE) {
                    // The previous tutorial's playback is stopped before the new one starts in the
                    // same view.
                    videoView.stop();
                }
                videoContainer.setVisibility(View.VISIBLE);
                videoContainer.setBackground(context.getResources().getDrawable(R.drawable.bg_camera_tutorial_video));
                videoContainer.setEnabled(true);
                // Swallow clicks on the video container
                videoContainer.setOnClickListener(new View.OnClickListener() {
                    // setOnClickListener also makes the container clickable, so this empty handler
                    // consumes taps instead of letting them reach the views underneath. A new
                    // listener object is set each time a different tutorial is chosen.
                    @Override
                    public void onClick(View v) {

                    }
                });
                videoView.play(activityHost.getContext(), tutorials.get(pos));
                // Updated only on this branch, which is what lets the next tap on the same
                // position take the toggle branch.
                selectedTutorial = pos;
                tutorialAdapter.setSelectedPosition(pos);
            }
        }
    };

    public void refreshTutorialList() {
        // The whole body runs only when VersionUtils reports the firmware version as at least the
        // given version string; otherwise the lists and detect views are left unchanged. The
        // core.camera HoverController is fully qualified because the simple name HoverController
        // is already taken by the imported presenter type.
        if (VersionUtils.isAtLeastVersion(com.galriro.core.camera.HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.6-1.0.10")) {
            // Each adapter is created once and reused; later calls only update its selection and
            // reattach it.
            if (tutorialAdapter == null) {
                tutorialAdapter = new CameraTutorialAdapter(activityHost.getContext());
                tutorialAdapter.setOnTutorialClickListener(tutorialSelectListener);
            }
            // The tutorial content is chosen by the currently selected filter from the flight
            // status.
            tutorialAdapter.setTutorialType(presenter.getFlightStatus().getSelectedFilter());
            // In photo mode the adapter goes to tutorialPhotoList, otherwise to tutorialVideoList.
            // The modes adapter below follows the same rule.
            if(isPhotoMode()) {
                tutorialPhotoList.setAdapter(tutorialAdapter);
            } else {
                tutorialVideoList.setAdapter(tutorialAdapter);
            }

            if (modeAdapter == null) {
                modeAdapter = new SceneModeAdapter(activityHost.getContext());
                modeAdapter.setOnModeSelectedListener(modeSelectListener);
            }
            // The scene-mode list highlights the selected filter, then scrolls so that its index,
            // as mapped by SceneModeAdapter.toModeIndex, is brought into view.
            modeAdapter.setSelectedMode(presenter.getFlightStatus().getSelectedFilter());
            if(isPhotoMode()) {
                modesPhotoList.setAdapter(modeAdapter);
                modesPhotoList.smoothScrollToPosition(SceneModeAdapter.toModeIndex(presenter.getFlightStatus().getSelectedFilter()));
            } else {
                modesVideoList.setAdapter(modeAdapter);
                modesVideoList.smoothScrollToPosition(SceneModeAdapter.toModeIndex(presenter.getFlightStatus().getSelectedFilter()));
            }
            // Both detect overlays are hidden whenever the lists are refreshed.
            faceDetectView.setVisibility(View.GONE);
            assistantDetectView.setVisibility(View.GONE);
        }
    }

    private TextureVideoView.VideoListener videoStateListener = new TextureVideoView.VideoListener() {
        @Override
        public void onSurfaceAvailable(SurfaceTexture surface) {
            // Whenever the texture surface becomes available, the view is stopped, so playback
            // only begins from a later play call.
            videoView.stop();
        }

        @Override
        public void onPreparing() {

        }

        @Override
        public void onPlaying() {

        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onReleased() {

        }

        @Override
        public void onStopped() {

        }

        @Override
        public void onCompleted() {
            // Playback finishing closes the tutorial video: the container is hidden and loses its
            // background. This relies on tutorialAdapter having been created by
            // refreshTutorialList, as it is when playback came from a tutorial click.
            videoView.setEnabled(false);
            videoContainer.setVisibility(View.GONE);
            videoContainer.setBackground(null);
            tutorialAdapter.clearSelection();
        }

        @Override
        public void onError() {

        }
    };

    public void showCaptureTimer(int countdown) {

    }

    private SceneModeAdapter.OnModeSelectedListener modeSelectListener = new SceneModeAdapter.OnModeSelectedListener() {
        // Registered on modeAdapter in refreshTutorialList; the host performs the actual switch.
        @Override
        public void onModeSelected(int mode) {
            // Reselecting the active mode is ignored, so switchSceneMode runs only on a real change.
            if (presenter.getFlightStatus().getSelectedFilter() == mode) {
                return;
            }
            activityHost.switchSceneMode(mode);
        }
    };

    public void refreshSpinButton() {

    }

    /**
     * Forwards to onCloseClick so subclasses can override the behaviour.
     */
    protected View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCloseClick();
        }
    };

    /**
     * Both paths read the recording state from the presenter's flight status at the time of the
     * click.
     */
    public void onCloseClick() {
        // One button does two jobs: while recording it stops the recording, otherwise it leaves the
        // camera.
        if (presenter.getFlightStatus().isRecording()) {
            // Owner mode is turned off before the recording is stopped. The flag is then set, and
            // the stop is reported to analytics with the current filter.
            com.galriro.core.camera.HoverController.getInstance(BaseApplication.getAppContext()).openOwnerMode(false);
            com.galriro.core.camera.HoverController.getInstance(BaseApplication.getAppContext()).stopRecording();
            isAlreadyShowTipes = true;
            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoRecordStop(presenter.getFlightStatus().getSelectedFilter());
        } else {
            activityHost.exitCamera();
        }
    }

    public void setFacingListeners(View.OnClickListener facingMeListener,View.OnClickListener facingAwayListener){
        facingMeButton.setOnClickListener(facingMeListener);
        facingAwayButton.setOnClickListener(facingAwayListener);
    }

    /**
     * Returns false when it closed a panel and true when none was open. Tutorial panels win: if
     * either tutorial background is visible, the modes panels are left alone even when they are
     * also visible. Both backgrounds of the chosen pair are slid out whichever one was showing.
     * Example: with tutorialPhotoBg visible, it stops the video, hides its container, slides out
     * both tutorial backgrounds and returns false.
     */
    public boolean hidePanels() {
        boolean noPanelOpen = false;
        if(tutorialPhotoBg.getVisibility() == View.VISIBLE || tutorialVideoBg.getVisibility() == View.VISIBLE){
            videoContainer.setEnabled(false);
            videoView.stop();
            videoContainer.setVisibility(View.GONE);
            videoContainer.setBackground(null);
            slideOut(tutorialPhotoBg,500);
            slideOut(tutorialVideoBg,500);

        } else if(modesPhotoBg.getVisibility() == View.VISIBLE || modesVideoBg.getVisibility() == View.VISIBLE){
            slideOut(modesPhotoBg,500);
            slideOut(modesVideoBg,500);
        } else {
            // Only reached when nothing is open; tutorialAdapter is still null if
            // refreshTutorialList never got past its version check.
            if (tutorialAdapter != null) {
                tutorialAdapter.clearSelection();
            }
            noPanelOpen = true;
        }
        return noPanelOpen;
    }
    public void updateFacingButtons(){
        // When isCameraFlip is true, the facing-me button gets its selected drawable and the
        // camera_tip_bg text color, and the facing-away button is shown unselected in white. When
        // false, the two swap.
        if(presenter.getFlightStatus().isCameraFlip()){
            facingMeButton.setImageResource(R.drawable.btn_camera_setting_selfie_selected);
            facingMeText.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));

            facingAwayButton.setImageResource(R.drawable.btn_camera_setting_handfly);
            facingAwayText.setTextColor(context.getResources().getColor(R.color.whole_white));

        } else {
            facingMeButton.setImageResource(R.drawable.btn_camera_setting_selfie);
            facingMeText.setTextColor(context.getResources().getColor(R.color.whole_white));

            facingAwayButton.setImageResource(R.drawable.btn_camera_setting_handfly_selected);
            facingAwayText.setTextColor(context.getResources().getColor(R.color.camera_tip_bg));

        }
    }

    /**
     * Subclasses supply key handling; the boolean result reports whether the key event was
     * handled.
     */
    public abstract boolean onKeyUpEvent(int keyCode, KeyEvent event);

    public abstract boolean onKeyDownEvent(int keyCode, KeyEvent event);


    /**
     * Requires landButton to have been assigned by the subclass.
     */
    public void setLandListener(View.OnClickListener listener){
        landButton.setOnClickListener(listener);
    }

    public abstract void setControlsEnabled(boolean enabled);
}
