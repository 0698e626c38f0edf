/*
 * Overlay of playback controls for a MediaPlayerControl: a title bar, a control bar with a
 * 1000-step seek bar and played/duration labels, a center play/pause button with an optional
 * preview tip, and a back button. A Handler carries out the work: message 1 hides, 2 refreshes
 * progress and reschedules itself each second while visible and playing, 3 and 5 show, 4, 6 and 8
 * hide and also hide the center button, and 7 shows the center button. showWithTimeout shows
 * everything and queues a delayed hide, and touches, keys and seek-bar drags all pass through it.
 * Playback actions go to the player passed to setMediaPlayer.
 */
package com.galriro.hover.videoeditor.view.fullvideoview;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galriro.hover.R;

import java.util.Formatter;
import java.util.Locale;

public class UniversalMediaController extends FrameLayout {
    private final String className = getClass().getSimpleName();

    private MediaPlayerControl mediaPlayer;
    private Context context;

    /**
     * Starts true, so the first hide() takes effect and the first show skips its refresh-and-flag
     * branch.
     */
    private boolean visible = true;
    private boolean isLive = false;
    private boolean isFullscreen = false;
    private int defaultTimeout = 3;

    // all UI elements
    private ProgressBar progressBar;
    private TextView durationText;
    private TextView playedText;
    private TextView titleText;
    private TextView timeText;
    private ImageView centerPlayButton;
    private View previewTip;
    private View controlLayout, titlePart, backButton;

    private boolean backIsFinish = false;
    private OnBackListener onBackListener;
    private boolean preview;


    /**
     * formatter appends into formatBuilder; formatTime clears the builder first, so each result
     * holds one time only.
     */
    StringBuilder formatBuilder;
    Formatter formatter;

    /**
     * A Handler built without a Looper binds to the creating thread's Looper, so the controller
     * must be created on a thread that has one, normally the UI thread. All message handling then
     * runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    hide();
                    break;
                case 2: // update sb
                    int pos = updateProgress();
                    if (!isSeeking && visible && mediaPlayer != null && mediaPlayer.isPlaying()) {
                        msg = obtainMessage(2);
                        // Waits until the next whole second of playback; a pos of 2350 gives 650
                        // ms. The loop stops once seeking, hidden or paused, and message 2
                        // restarts it from the next show or from the end of a seek.
                        sendMessageDelayed(msg, (1000 - pos % 1000));
                    }
                    break;
                case 3:
                    show();
                    break;
                case 5:
                    show();
                    break;
                case 4:
                case 6:
                case 8:
                    hide();
                    hideCenterButton();
                    break;
                case 7:
                    showCenterButton(R.id.center_play_btn);
                    break;
            }
        }
    };

    public UniversalMediaController(Context context) {
        super(context);
        inflateView(context);
    }

    public UniversalMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray attrArray = this.context.obtainStyledAttributes(attrs, R.styleable.UniversalMediaController);
        // Index 0 is the first attribute of the UniversalMediaController styleable. The
        // single-argument constructor leaves isLive false.
        this.isLive = attrArray.getBoolean(0, false);
        attrArray.recycle();
        inflateView(context);
    }

    private void inflateView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the layout to this view and returns this view, so
        // the touch listener below is set on the controller itself.
        View view = inflater.inflate(R.layout.uvv_player_controller, this);

        // An OnTouchListener that returns true takes the event before onTouchEvent; see
        // touchListener.
        view.setOnTouchListener(this.touchListener);

        findViews(view);
    }

    private void findViews(View view) {
        titlePart = view.findViewById(R.id.title_part);
        controlLayout = view.findViewById(R.id.control_layout);
        centerPlayButton = (ImageView) view.findViewById(R.id.center_play_btn);

        previewTip = view.findViewById(R.id.tv_preview_tip);
        hidePreviewTip();

        backButton = view.findViewById(R.id.back_btn);
        if (centerPlayButton != null) centerPlayButton.setOnClickListener(centerPlayListener);
        if (backButton != null) backButton.setOnClickListener(backButtonListener);

        progressBar = (ProgressBar) view.findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (progressBar instanceof SeekBar) {
                ((SeekBar) progressBar).setOnSeekBarChangeListener(seekListener);
            }
            // Progress is kept in thousandths of the duration.
            progressBar.setMax(1000);
        }
        durationText = (TextView) view.findViewById(R.id.duration);
        playedText = (TextView) view.findViewById(R.id.has_played);
        titleText = (TextView) view.findViewById(R.id.title);
        timeText = (TextView) view.findViewById(R.id.time);
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.mediaPlayer = player;
        updatePlayButton();
    }

    public void show() {
        showWithTimeout(3 * 1000);
    }

    private void onShowStarted() {
    }

    public void showWithTimeout(int timeout) {
        if (!this.visible) {
            // Refreshes first so the labels are current when the controls appear.
            updateProgress();
            onShowStarted();
            this.visible = true;
        }
        updatePlayButton();
        updateBackVisibility();

        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }

        // The title bar is shown only in fullscreen.
        if (isFullscreen) {
            if (titlePart.getVisibility() != VISIBLE) {
                titlePart.setVisibility(VISIBLE);
            }
        } else {
            if (titlePart.getVisibility() == VISIBLE) {
                titlePart.setVisibility(GONE);
            }
        }

        if (controlLayout.getVisibility() != VISIBLE) {
            controlLayout.setVisibility(VISIBLE);
        }

        if (centerPlayButton.getVisibility() != VISIBLE) {
            centerPlayButton.setVisibility(VISIBLE);
            showPreviewTip();
        }

        // Starts the once-per-second progress loop.
        handler.sendEmptyMessage(2);
        Message hideMessage = handler.obtainMessage(1);
        // A timeout of 0 queues no hide and leaves any hide already queued in place. A nonzero
        // timeout replaces the pending hide.
        if (timeout != 0) {
            handler.removeMessages(1);
            handler.sendMessageDelayed(hideMessage, timeout);
        }
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void hide() {
        if (this.visible) {
            handler.removeMessages(2);
            titlePart.setVisibility(GONE);
            controlLayout.setVisibility(GONE);

            // While paused, the center button stays on screen showing its play icon.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                centerPlayButton.setVisibility(GONE);
                hidePreviewTip();
            }

            visible = false;
        }
    }

    private void showCenterButton(int resId) {
        if (resId == R.id.center_play_btn && centerPlayButton.getVisibility() != VISIBLE) {
            centerPlayButton.setVisibility(VISIBLE);
            showPreviewTip();
        }
    }

    private void hideCenterButton() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying() && centerPlayButton.getVisibility() == VISIBLE) {
                centerPlayButton.setVisibility(GONE);
                hidePreviewTip();
            }
        }
    }

    public void reset() {
        playedText.setText("00:00");
        durationText.setText("00:00");
        progressBar.setProgress(0);
        setVisibility(VISIBLE);
        // postHide goes through message 4, so it runs after this call returns and also hides the
        // center button while playing.
        postHide();
    }

    private String formatTime(int timeMs) {
        // For example, 3725000 ms is 3725 s, which gives hours 1, minutes 2, seconds 5 and the
        // string "1:02:05". 125000 ms gives "02:05". Hours have no upper limit.
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Without this reset the formatter would append to the previous result.
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private int updateProgress() {
        // Nothing is updated during a drag, so the bar keeps the thumb where the user put it.
        if (mediaPlayer == null || isSeeking)
            return 0;

        int time = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();

        if (progressBar != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * time / duration;
                progressBar.setProgress((int) pos);
            }

            int percent = mediaPlayer.getBufferPercentage();
            // The buffer percentage of 0 to 100 is scaled onto the 0 to 1000 bar.
            progressBar.setSecondaryProgress(percent * 10);
        }

        if (durationText != null)
            durationText.setText(formatTime(duration));
        if (playedText != null)
            playedText.setText(formatTime(time));

        return time;
    }

    /**
     * downX and upX measure a horizontal swipe for onSlidingListener. hasSlid is set when a tap
     * hides the controls, so the matching up does not show them again.
     */
    float downX = 0, upX = 0;
    boolean hasSlid = false;

    private OnTouchListener touchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Tapping visible controls hides them and consumes the down, so onTouchEvent skips
            // that event. The up still reaches onTouchEvent, where hasSlid stops the controls from
            // reappearing.
            if (event.getAction() == MotionEvent.ACTION_DOWN && visible) {
                hide();
                hasSlid = true;
                return true;
            }
            return false;
        }
    };

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (this.onSlidingListener != null) {
                    downX = event.getX();
                }
                // A down on hidden controls shows them with no timeout, so they stay up while the
                // finger is down. The up then shows them again with a 3 s timeout.
                showWithTimeout(0);
                hasSlid = false;
                break;
            case MotionEvent.ACTION_UP:
                if (this.onSlidingListener != null) {
                    upX = event.getX();
                    // Swipes longer than 50 px report their direction. A down at 100 and an up at
                    // 180 give 80, so onSlide(true) is called; true means the finger moved right.
                    if (Math.abs(upX - downX) > 50) {
                        this.onSlidingListener.onSlide(upX - downX > 0);
                    }
                    downX = 0;
                    upX = 0;
                }

                if (!hasSlid) {
                    hasSlid = false;
                    showWithTimeout(3 * 1000);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                hide();
                break;
            default:
                break;
        }
        // Always consumes the touch, so views underneath do not receive it.
        return true;
    }

    public boolean onTrackballEvent(MotionEvent ev) {
        showWithTimeout(3 * 1000);
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;

        int keyCode = event.getKeyCode();
        // Acts only on the first down, not on repeats or the up, yet these keys still count as
        // handled.
        final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                togglePlayback();
                showWithTimeout(3 * 1000);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                updatePlayButton();
                showWithTimeout(3 * 1000);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                updatePlayButton();
                showWithTimeout(3 * 1000);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                || keyCode == KeyEvent.KEYCODE_CAMERA) {
            // Volume and camera keys pass through without showing the controls.
            result = super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_MENU) {
            // Back and menu hide the controls and are reported as handled.
            if (uniqueDown) {
                hide();
            }
        } else {
            // Any other key shows the controls and is then dispatched normally.
            showWithTimeout(3 * 1000);
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    private OnClickListener togglePlaybackListener = new OnClickListener() {
        public void onClick(View view) {
            if (mediaPlayer != null) {
                togglePlayback();
                showWithTimeout(3 * 1000);
            }
        }
    };

    public void updatePlayButton() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            centerPlayButton.setImageResource(R.mipmap.video_pause);
        } else {
            centerPlayButton.setImageResource(R.mipmap.video_play);
        }
    }

    OnClickListener fullscreenListener = new OnClickListener() {
        public void onClick(View v) {
            // Flips fullscreen, lets the onFullscreenChanged hook react, and tells the player.
            isFullscreen = !isFullscreen;
            onFullscreenChanged();
            updateBackVisibility();
            if (mediaPlayer != null) {
                mediaPlayer.setFullscreen(isFullscreen);
            }
        }
    };

    /**
     * Empty hook, called after every fullscreen change.
     */
    void onFullscreenChanged() {
    }

    /**
     * Sets fullscreen from outside without telling the player, unlike fullscreenListener.
     */
    void setFullscreenState(boolean isFullscreenParam) {
        isFullscreen = isFullscreenParam;
        onFullscreenChanged();
        updateBackVisibility();
    }

    void updateBackVisibility() {
        // The button is INVISIBLE outside fullscreen, so it keeps its space, and VISIBLE in
        // fullscreen.
        backButton.setVisibility(isFullscreen ? View.VISIBLE : View.INVISIBLE);
    }

    private OnClickListener backButtonListener = new OnClickListener() {
        public void onClick(View v) {
            // With backIsFinish set, back goes to onBackListener. Otherwise it only leaves
            // fullscreen and does nothing when not in fullscreen.
            if (backIsFinish) {
                if (onBackListener != null)
                    onBackListener.onBack();
            } else {
                if (isFullscreen) {
                    isFullscreen = false;
                    onFullscreenChanged();
                    updateBackVisibility();
                    mediaPlayer.setFullscreen(false);
                }
            }
        }
    };

    private OnClickListener centerPlayListener = new OnClickListener() {
        public void onClick(View v) {
            if (mediaPlayer != null) {
                // The button is visible while paused and hidden while playing, and
                // updatePlayButton keeps its icon in step.
                if (mediaPlayer.isPlaying()) {
                    if (centerPlayButton.getVisibility() == GONE) {
                        centerPlayButton.setVisibility(VISIBLE);
                        showPreviewTip();
                    }
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.start();
                    if (centerPlayButton.getVisibility() != GONE) {
                        centerPlayButton.setVisibility(GONE);
                        hidePreviewTip();
                    }
                }
            }
            updatePlayButton();
        }
    };

    public void setEnabled(boolean enabled) {
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
        backButton.setEnabled(true);
    }

    private void togglePlayback() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }

        updatePlayButton();
    }

    private boolean isSeeking;

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        int pendingPosition = 0;
        boolean userChanged = false;

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (mediaPlayer == null) return;

            // A timeout of 3600000 ms keeps the controls up for an hour, long enough to cover the
            // drag. The refresh loop stops so it cannot move the thumb.
            showWithTimeout(3600000);
            isSeeking = true;
            handler.removeMessages(2);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (mediaPlayer == null || !fromUser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Maps the thumb position to milliseconds: duration 120000 and progress 250 give
            // 30000. The long product stays in range for long videos.
            pendingPosition = (int) ((long) mediaPlayer.getDuration() * progress / 1000L);
            userChanged = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mediaPlayer == null) return;

            if (userChanged) {
                // The seek happens once, on release, rather than on every progress change.
                mediaPlayer.seekTo(pendingPosition);
                if (playedText != null) {
                    playedText.setText(formatTime(pendingPosition));
                }
            }
            // Cleared before updateProgress, which returns early while seeking.
            isSeeking = false;
            updateProgress();
            updatePlayButton();
            showWithTimeout(3 * 1000);
            visible = true;
            // Restarts the progress loop that stopped when the drag began.
            handler.sendEmptyMessage(2);
        }
    };

    public void postShow() {
        // The post methods queue messages to the handler, so the work runs later on the handler's
        // thread. Handler messages can be sent from any thread.
        handler.sendEmptyMessage(3);
    }

    public void postHide() {
        handler.sendEmptyMessage(4);
    }

    public void postShowAgain() {
        handler.sendEmptyMessage(5);
    }

    public void postShowCenterButton() {
        handler.sendEmptyMessage(7);
    }

    /**
     * The player the controller drives. Times are in milliseconds, and getBufferPercentage is read
     * as 0 to 100.
     */
    public static abstract interface MediaPlayerControl {
        public abstract void start();

        public abstract void seekTo(int msec);

        public abstract void pause();

        public abstract boolean isPlaying();

        public abstract int getBufferPercentage();

        public abstract int getCurrentPosition();

        public abstract int getDuration();

        void setFullscreen(boolean fullscreen);
    }

    public interface OnSlidingListener {
        /**
         * backward is true when the finger moved right.
         */
        void onSlide(boolean backward);
    }

    private OnSlidingListener onSlidingListener;

    public void showPreviewTip() {
        // The tip appears only when preview is on, while hiding always applies.
        if (preview) previewTip.setVisibility(VISIBLE);
    }

    public void hidePreviewTip() {
        previewTip.setVisibility(GONE);
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
        // Turning preview on shows the tip at once, even when the center button is hidden.
        showPreviewTip();
    }

    public void setBackIsFinish(boolean backIsFinish) {
        this.backIsFinish = backIsFinish;
    }

    public void setOnBackListener(OnBackListener backListener) {
        this.onBackListener = backListener;
    }

    public void setOnSlidingListener(OnSlidingListener onSlidingListener) {
        this.onSlidingListener = onSlidingListener;
    }

    public interface OnBackListener {
        void onBack();
    }
}
