/*
 * A FrameLayout that previews a local video and lets the user pick the span to cut out of it.
 * setVideoPath loads the file into the ScalableVideoView, a MediaMetadataRetriever that supplies
 * still frames, and a horizontal frame strip, and then waits for the player to prepare, which
 * fills in the duration. Range-slider drags turn into trimStartTime and trimEndTime in
 * milliseconds: normally as fractions of the whole video, but in play model 5 as fractions of a 60
 * s window that is shifted by the strip's scroll (edgeStartTime). While playing, a TrimHandler
 * message loop ticks every 10 ms to move the seek bar and indicator, and pauses at the trim end.
 * confirmTrim checks the length and runs VideoScissor, reporting through ExportListener, and
 * release frees the player, retriever and adapter resources.
 */
package com.galriro.hover.videoeditor.view.trim;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.Logger;
import com.galriro.core.uiview.scalevideoview.ScalableVideoView;
import com.galriro.hover.R;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.videoeditor.adapter.VideoFramesAdapter;
import com.galriro.hover.videoeditor.callback.CompletionListener;
import com.galriro.hover.videoeditor.callback.ExportListener;
import com.galriro.hover.videoeditor.util.TimeUtils;
import com.galriro.hover.videoeditor.view.rangeslider.NewRangeSlider;
import com.galriro.hover.view.widget.BasePopupWindow;
import com.galriro.hover.view.widget.TipPopupWindow;
import com.zz.combine.video2.AssemblyCallback;
import com.zz.combine.video2.VideoScissor;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class NewVideoTrimmerView extends FrameLayout {

    private static final String TAG = NewVideoTrimmerView.class.getSimpleName();
    /**
     * The only message code TrimHandler acts on. Each tick re-posts it while playing, and
     * removeMessages on it is how pause, scroll and toggle stop the progress loop.
     */
    private static final int MESSAGE_POSITION = 2;
    /**
     * Holds the view weakly, so queued progress ticks do not keep a detached view alive.
     */
    private final TrimHandler handler = new TrimHandler(this);
    private ScalableVideoView videoView;
    private RelativeLayout surfaceLayout;
    private NewRangeSlider rangeSlider;
    private SeekBar seekBar;
    private View playingIndicator;
    private View timeTextLayout;
    private ImageView playIcon;
    private TextView sizeText;
    private TextView selectionTimeText;
    private TextView currentTimeText;
    private TextView passedTimeText;
    private TextView totalTimeText;
    private TextView endTimeText;
    private ImageView thumbnailView;
    private RecyclerView frameList;
    private VideoFramesAdapter frameAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Width in px of the slider track, which is the screen minus 80dp. getLeftSlideDistance and
     * getRightSlideDistance add the 40dp left margin back.
     */
    private int sliderWidth;
    /**
     * A tenth of sliderWidth, computed in int before widening, so a track of 1005 px gives 100.0,
     * not 100.5.
     */
    private float frameWidth;
    private Uri videoUri;
    private MediaPlayer mediaPlayer;
    private MediaMetadataRetriever retriever;
    private ExportListener trimListener;
    private CompletionListener preparedListener;

    boolean isRunning = false;
    private long fileSize;
    /**
     * All times below are milliseconds. duration stays 0 until the player is prepared or
     * setDuration is called, and updateProgress does nothing while it is 0.
     */
    private int duration = 0;
    private int trimLength = 0;
    private int trimStartTime = 0;
    private int trimEndTime = 0;
    /**
     * Set when playback reached the trim end, so the next tap seeks back to trimStartTime before
     * playing.
     */
    private boolean needsRestart = false;
    private boolean muted = false;
    /**
     * Running sum of every horizontal dx the frame strip reports, in px. It is used as the scroll
     * position in model 5.
     */
    private int scrollDistance = 0;
    /**
     * Only the value 5 is tested. Any other value maps the slider onto the whole duration.
     */
    private int videoPlayModel = 4;
    /**
     * Slider handles as fractions 0..1 of the track. The slider's indices are divided by 1000 to
     * get them.
     */
    private float leftPercent = 0.0f;
    private float rightPercent = 1f;
    /**
     * Start of the 60 s window in model 5, derived from the strip scroll in onScrolled.
     */
    private int edgeStartTime = 0;

    public NewVideoTrimmerView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public NewVideoTrimmerView(Context context) {
        this(context, null);
    }

    public NewVideoTrimmerView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout, binds the child views and sets up the horizontal frame strip and its
     * scroll listener, then computes the track sizes. Playback, slider and seek listeners are
     * attached later, by setVideoPath.
     */
    private void initView(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_video_trimmer, this, true);
        seekBar = (SeekBar) findViewById(R.id.handlerTop);
        surfaceLayout = (RelativeLayout) findViewById(R.id.layout_surface_view);
        videoView = (ScalableVideoView) findViewById(R.id.videoView);
        playIcon = (ImageView) findViewById(R.id.icon_video_play);
        timeTextLayout = findViewById(R.id.timeText);
        sizeText = (TextView) findViewById(R.id.textSize);
        selectionTimeText = (TextView) findViewById(R.id.textTimeSelection);
        currentTimeText = (TextView) findViewById(R.id.textTime);
        passedTimeText = (TextView) findViewById(R.id.tv_time_pass);
        totalTimeText = (TextView) findViewById(R.id.tv_time_total);
        endTimeText = (TextView) findViewById(R.id.tv_end_time);
        thumbnailView = (ImageView) findViewById(R.id.imgVideo);
        frameList = (RecyclerView) findViewById(R.id.videoFrames);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        frameList.setLayoutManager(layoutManager);
        layoutManager.setAutoMeasureEnabled(false);
        frameList.setHasFixedSize(false);
        frameList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // in play model 5 the slider covers a 60 s window that moves with the frame list
                if (videoPlayModel == 5) {
                    // Scrolling stops the progress loop and resets the seek bar, so the next
                    // play() seeks to the new trimStartTime.
                    handler.removeMessages(MESSAGE_POSITION);
                    seekBar.setProgress(0);
                    thumbnailView.setVisibility(GONE);
                    scrollDistance = scrollDistance + dx;
                    // Scrollable span in px: total strip width minus the visible width (screen
                    // minus the 80dp margins). With 3x density, a 1080 px screen and 30 frames:
                    // 30*84 - 1080 + 240 = 1680.
                    float length = layoutManager.getItemCount() * frameWidth - CommonUtils.getScreenWidth(context) + CommonUtils.dipToPx(context, 80);
                    float percent = scrollDistance * 1.0F / length;
                    Logger.d(TAG, "onScrolledPercent: " + Math.round(scrollDistance * 1.0F / length * 100));
                    // Full scroll puts the window's end at the video's end. For example, duration
                    // 150000 at half scroll gives 0.5 * 90000 = 45000.
                    edgeStartTime = Math.round(percent * (duration - 1000 * 60));
                    int relativeStartTime = Math.round(leftPercent * 1000 * 60);
                    int relativeEndTime = Math.round(rightPercent * 1000 * 60);

                    Logger.d(TAG, "滑动预览帧后，视频的起始播放时间变化: " + edgeStartTime);
                    Logger.d(TAG, "视频的起始播放时间: " + edgeStartTime + relativeStartTime);
                    // A zero dx, such as the one RecyclerView reports after a layout pass, leaves
                    // the trim bounds where they are.
                    if (dx != 0) {
                        // Absolute bounds are the window start plus the handle offsets inside 60
                        // s. With leftPercent 0.25 and edgeStartTime 45000, the start becomes
                        // 45000 + 15000 = 60000. setStartPosition also seeks the preview.
                        setStartPosition(edgeStartTime + relativeStartTime);
                        setEndPosition(edgeStartTime + relativeEndTime);
                    }
                }

                Log.d(TAG, "RecyclerView.onScrolled: distance=" + scrollDistance);
            }
        });
        // Uses the same 80dp as the scroll span above, so the strip and the slider track share one
        // width.
        sliderWidth = CommonUtils.getScreenWidth(context) - CommonUtils.dipToPx(context, 80);
        frameWidth = (sliderWidth / 10);
        rangeSlider = (NewRangeSlider) findViewById(R.id.range_slider);
        playingIndicator = findViewById(R.id.playing_indicator);

        updateLayoutHeight();

    }

    /**
     * Runs from setVideoPath once the data source is set, because the callbacks act on videoView
     * and the trim fields.
     */
    private void setupListeners() {
        setupVideoListeners();
        rangeSlider.setRangeChangeListener(new NewRangeSlider.OnRangeChangeListener() {
            @Override
            public void onRangeChanged(NewRangeSlider rangeSlider, int leftIndex, int rightIndex, boolean leftChanged) {
                Logger.d(TAG, String.format("left==%s,right==%s", leftIndex, rightIndex));
                // The OR keeps isRunning true for the rest of a drag; onRangeChangeFinished clears
                // it, so only a drag that began during playback resumes it.
                isRunning = videoView.isPlaying() || isRunning;

                Logger.d(TAG, "isRunning=: " + isRunning);
                NewVideoTrimmerView.this.onRangeChanged(leftIndex, rightIndex, leftChanged);
            }

            @Override
            public void onRangeChangeFinished() {
                // Resumes only a drag that interrupted playback. It seeks to the new start and
                // moves the indicator there first, so the indicator does not jump.
                if (isRunning) {
                    isRunning = false;
                    videoView.seekTo(trimStartTime);
                    updateIndicatorPosition();
                    play();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                NewVideoTrimmerView.this.onSeekProgress(progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                onSeekStart();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                onSeekStop(seekBar);
            }
        });
    }

    /**
     * Completion rewinds to the selection start. A single confirmed tap on the video toggles
     * playback.
     */
    public void setupVideoListeners() {
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                NewVideoTrimmerView.this.onPlaybackCompleted();
            }
        });

        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                NewVideoTrimmerView.this.togglePlayback();
                return true;
            }
        });
        videoView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, @NonNull MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Consuming every event, including ACTION_DOWN, keeps the rest of the gesture
                // flowing to this listener. Without that, the detector would never see the
                // ACTION_UP it needs to confirm a tap.
                return true;
            }
        });
    }

    private void updateLayoutHeight() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        layoutParams.width = CommonUtils.getScreenWidth(getContext());
        // 16:9
        layoutParams.height = (int) (layoutParams.width / (16F / 9));
        videoView.setLayoutParams(layoutParams);
    }

    private void onSaveClicked() {
        Logger.d(TAG, String.format("onSaveClicked(): mTrimStartTime=%s, mTrimEndTime=%s", trimStartTime, trimEndTime));
        Logger.d(TAG, String.format("onSaveClicked(): mDuration=%s", duration));
        // No cut is needed when both bounds are still 0, or when the selection starts at 0 and
        // reaches the end. The end is compared in tenths of a second, so an end of 30000 on a
        // 30050 ms video counts as full (300 >= 300). The source URI is then reported as is.
        if ((trimStartTime == 0 && trimEndTime == 0) || ((trimStartTime <= 0 && trimEndTime / 100 >= (duration / 100)))) {
            if (trimListener != null) {
                trimListener.onExported(videoUri, trimStartTime, trimEndTime);
            }
            return;
        }

        // Pauses the preview and shows a still frame before the cut starts.
        if (videoView.isPlaying()) {
            videoView.pause();
            playIcon.setVisibility(VISIBLE);
            playingIndicator.setVisibility(VISIBLE);
            showThumbnail();
        }
        // Same inclusive 1000..61000 ms bounds as checkLength, so the popup branch below only runs
        // when onSaveClicked is reached some other way.
        if (trimEndTime - trimStartTime <= 61000 && trimEndTime
                - trimStartTime >= 1000) {
            final String outputPath = FileUtils.getVideoFilePath(new Date());
            Log.d(TAG, "onSaveClicked: start=" + String.valueOf(trimStartTime / 1000f));
            Log.d(TAG, "onSaveClicked: trim duration=" + String.valueOf((trimEndTime - trimStartTime) / 1000f));

            // Start and length go to VideoScissor in whole seconds through integer division. For
            // example, a selection of 2500..14800 passes start 2 and length 12.
            new VideoScissor(videoUri.getPath(), outputPath, trimStartTime / 1000, (trimEndTime - trimStartTime) / 1000, new AssemblyCallback() {
                @Override
                public void onStart() {
                    // Callbacks are posted to the view's handler, so listener calls run on the
                    // thread that owns the view.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (trimListener != null) {
                                Log.d(TAG, "onStart() called inner");
                                trimListener.onExportStarted();
                            }
                        }
                    });
                }

                @Override
                public void onProgress(float progress) {

                }

                @Override
                public void onFinished() {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (trimListener != null) {
                                Logger.d(TAG, "trim: offset=" + frameList.computeHorizontalScrollOffset());
                                Logger.d(TAG, String.format("trim: mStartPosition=%s mEndPosition=%s", trimStartTime, trimEndTime));
                                // The strip offset is reported before the output URI, so a host
                                // can restore the strip later through setRecycleViewPosition.
                                trimListener.onScrollOffset(frameList.computeHorizontalScrollOffset());
                                trimListener.onExported(Uri.fromFile(new File(outputPath)), trimStartTime, trimEndTime);
                            }
                        }
                    });
                }

                @Override
                public void onError(Throwable throwable) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (trimListener != null) {
                                trimListener.onFailed();
                            }
                        }
                    });
                }
            }).cutVideo();
        } else {
            // The tip popup is centred horizontally on totalTimeText and raised one seek-bar
            // height above the seek bar's top.
            String tip;
            if (trimEndTime - trimStartTime > 61000) {
                tip = getResources().getString(R.string.video_max_length_tip);
            } else {
                tip = getResources().getString(R.string.video_min_length_tip);
            }
            BasePopupWindow basePopupWindow = new TipPopupWindow(getContext(), tip);
            View anchor = seekBar;
            View target = totalTimeText;
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            int[] location2 = new int[2];
            target.getLocationInWindow(location2);
            int xOff = location2[0];
            xOff += target.getWidth() / 2;
            basePopupWindow.showAt(this, xOff, location[1] - anchor.getHeight());
        }
    }

    /**
     * Pausing also stops the tick loop. Resuming after the end was reached first rewinds to
     * trimStartTime.
     */
    private void togglePlayback() {
        if (videoView.isPlaying()) {
            playIcon.setVisibility(VISIBLE);
            handler.removeMessages(MESSAGE_POSITION);
            videoView.pause();
        } else {
            if (needsRestart) {
                needsRestart = false;
                videoView.seekTo(trimStartTime);
            }
            play();
        }
    }

    /**
     * A seek-bar progress of 0 means "at selection start": it holds after prepare, after a range
     * change or after a scroll, so playback is moved there first. The first tick is queued for 10
     * ms later.
     */
    public void play() {
        if (seekBar.getProgress() == 0) {
            videoView.seekTo(trimStartTime);
        }
        playIcon.setVisibility(GONE);
        thumbnailView.setVisibility(GONE);
        playingIndicator.setVisibility(VISIBLE);
        updateIndicatorPosition();
        handler.sendEmptyMessageDelayed(MESSAGE_POSITION, 10);
        videoView.start();
    }

    /**
     * Hides the total-time label whatever mode is passed.
     */
    public void setVideoPlayModel(int playModel) {
        this.videoPlayModel = playModel;
        totalTimeText.setVisibility(GONE);
    }

    /**
     * Seeks at once, so the preview shows the new start frame.
     */
    public void setStartPosition(int startPosition) {
        this.trimStartTime = startPosition;
        videoView.seekTo(trimStartTime);
    }

    /**
     * Only stores the value; nothing is seeked or redrawn.
     */
    public void setEndPosition(int endPosition) {
        this.trimEndTime = endPosition;
    }

    /**
     * Restores a saved selection 500 ms later, on the frame strip's queue. The new times are
     * turned into slider thousandths relative to the span currently held in the fields, the end is
     * clamped to the current end, and then the fields are replaced.
     */
    public void setTrimPart(final int trimStartTime, final int trimEndTime) {
        frameList.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "setTrimPart: trimStartTime=" + trimStartTime + "  trimEndTime=" + trimEndTime);
                int end = trimEndTime;
                if(end > NewVideoTrimmerView.this.trimEndTime){
                   end = NewVideoTrimmerView.this.trimEndTime;
                }
                // Under 60 s the current span is the whole video. For example, fields of 0..40000
                // and a request of 10000..30000 give handles 250 and 750.
                if (duration < 1000 * 60) {
                    int leftPosition = (int) (trimStartTime * 1000f / (NewVideoTrimmerView.this.trimEndTime - NewVideoTrimmerView.this.trimStartTime));
                    int rightPosition = (int) (end * 1000f / (NewVideoTrimmerView.this.trimEndTime - NewVideoTrimmerView.this.trimStartTime));

                    rangeSlider.updateRange(leftPosition, rightPosition);
                    leftPercent = leftPosition / 1000f;
                    rightPercent = rightPosition / 1000f;

                    NewVideoTrimmerView.this.trimStartTime = trimStartTime;
                    NewVideoTrimmerView.this.trimEndTime = end;
                    updateTrimLengthText();
                    updateIndicatorPosition();
                } else {
                    Logger.d(TAG, "mEdgeStartTime: " + edgeStartTime);
                    // In the windowed case, positions are measured from the current start. For
                    // example, fields of 60000..120000 and a request of 75000..90000 give 15000
                    // and 30000, which become handles 250 and 500.
                    int leftPositionTime = trimStartTime - NewVideoTrimmerView.this.trimStartTime;
                    int rightPositionTime = end - NewVideoTrimmerView.this.trimStartTime;
                    int leftPosition = (int) (leftPositionTime * 1000f / (NewVideoTrimmerView.this.trimEndTime - NewVideoTrimmerView.this.trimStartTime));
                    int rightPosition = (int) (rightPositionTime * 1000f / (NewVideoTrimmerView.this.trimEndTime - NewVideoTrimmerView.this.trimStartTime));

                    rangeSlider.updateRange(leftPosition, rightPosition);

                    leftPercent = leftPosition / 1000f;
                    rightPercent = rightPosition / 1000f;

                    NewVideoTrimmerView.this.trimStartTime = trimStartTime;
                    NewVideoTrimmerView.this.trimEndTime = end;
                    updateTrimLengthText();
                    updateIndicatorPosition();
                }

            }
        }, 500);
        // Logs the values from before the update, because the runnable has not run yet.
        Logger.d(TAG, "setTrimPart: mStartPosition=" + NewVideoTrimmerView.this.trimStartTime + "  mEndPosition=" + NewVideoTrimmerView.this.trimEndTime);
    }

    /**
     * Returns start ms, end ms and the strip scroll offset in px, in that order. These are the
     * inputs that setTrimPart and setRecycleViewPosition take back.
     */
    public ArrayList<Integer> getPositionAndOffset() {
        ArrayList<Integer> positionAndOffset = new ArrayList<>();
        positionAndOffset.add(trimStartTime);
        positionAndOffset.add(trimEndTime);
        positionAndOffset.add(frameList.computeHorizontalScrollOffset());
        return positionAndOffset;
    }

    /**
     * Posted so the scroll happens after layout. scrollBy fires onScrolled, which in model 5
     * recomputes edgeStartTime and the trim bounds.
     */
    public void setRecycleViewPosition(final int x) {
        frameList.post(new Runnable() {
            @Override
            public void run() {
                frameList.scrollBy(x, 0);
            }
        });

    }

    /**
     * Progress is a percentage of the selection. For example, start 10000, end 30000 and progress
     * 25 seek to 15000. Programmatic changes only hide the thumbnail.
     */
    private void onSeekProgress(int progress, boolean fromUser) {
        thumbnailView.setVisibility(GONE);
        if (fromUser) {
            int duration = (trimEndTime - trimStartTime);
            int ms = duration * progress / 100 + trimStartTime;
            videoView.seekTo(ms);
            passedTimeText.setText(TimeUtils.formatDuration((trimEndTime - trimStartTime) * progress / 100));
            updateTrimLengthText();
        }
    }

    /**
     * The touch start and stop both seek to the same mapped point, so the preview matches the
     * thumb.
     */
    private void onSeekStart() {
        int duration = (trimEndTime - trimStartTime);
        int ms = duration * seekBar.getProgress() / 100 + trimStartTime;
        videoView.seekTo(ms);
    }

    private void onSeekStop(@NonNull SeekBar seekBar) {
        int duration = (trimEndTime - trimStartTime);
        int ms = duration * this.seekBar.getProgress() / 100 + trimStartTime;
        videoView.seekTo(ms);
    }

    /**
     * The player's duration replaces any value given through setDuration before the labels are
     * filled.
     */
    private void onVideoPrepared(@NonNull MediaPlayer media) {
        duration = videoView.getDuration();
        resetForStart();
        updateSelectionText();
        setTimeVideo(0);
        // preparedListener is told only after the duration and labels are set.
        if (preparedListener != null) {
            preparedListener.onCompleted();
        }
    }

    /**
     * The seek bar goes back to 0 so the next play() starts from trimStartTime. trimLength is
     * reset to the whole video.
     */
    private void resetForStart() {
        seekBar.setProgress(0);
        videoView.seekTo(trimStartTime);
        trimLength = duration;
    }

    /**
     * Renders the selection as "start sec - end sec", then refreshes the length label.
     */
    private void updateSelectionText() {
        String sec = getContext().getString(R.string.short_seconds);
        String format = String.format("%s %s - %s %s",
                TimeUtils.formatDuration(trimStartTime), sec,
                TimeUtils.formatDuration(trimEndTime), sec);
        selectionTimeText.setText(format);
        updateTrimLengthText();
    }

    private void setTimeVideo(int position) {
        String sec = getContext().getString(R.string.short_seconds);
        String format = String.format("%s %s",
                TimeUtils.formatDuration(position), sec);
        currentTimeText.setText(format);
        totalTimeText.setText(TimeUtils.formatDuration(duration));
        updateTrimLengthText();
    }

    private void updateTrimLengthText() {
        endTimeText.setText(TimeUtils.formatDuration(trimEndTime - trimStartTime));
    }

    /**
     * Only the dragged handle's fraction changes. The preview seeks to whichever edge moved, so
     * the user sees the frame at that bound.
     */
    private void onRangeChanged(int leftIndex, int rightIndex, boolean leftChanged) {
        thumbnailView.setVisibility(GONE);
        if (leftChanged) {
            leftPercent = leftIndex / 1000f;
        } else {
            rightPercent = rightIndex / 1000f;
        }
        // Windowed mode: an edgeStartTime of 45000 with rightPercent 0.5 gives an end of 75000.
        if (videoPlayModel == 5) {
            trimStartTime = (int) (edgeStartTime + (leftPercent * 1000 * 60));
            trimEndTime = (int) (edgeStartTime + (rightPercent * 1000 * 60));
            if (leftChanged) {
                Logger.d(TAG, "mEdgeStartTime: " + edgeStartTime);
                Logger.d(TAG, "mLeftSliderPercent: " + leftPercent);
                videoView.seekTo(trimStartTime);
            } else {
                videoView.seekTo(trimEndTime);
                Logger.d(TAG, "mEndPosition: " + trimEndTime);
            }
        } else {
            // Whole-video mode: leftPercent 0.1 on a 30000 ms video gives a start of 3000.
            trimStartTime = (int) (leftPercent * duration);
            trimEndTime = (int) (rightPercent * duration);
            if (leftChanged) {
                videoView.seekTo(trimStartTime);
            } else {
                videoView.seekTo(trimEndTime);
            }
        }
        // Resetting progress makes the next play() jump to the new start.
        seekBar.setProgress(0);
        updateTrimLengthText();
        trimLength = trimEndTime - trimStartTime;
    }

    /**
     * Rewinds to the selection start and shows a still frame. needsRestart is left as it was.
     */
    private void onPlaybackCompleted() {
        videoView.seekTo(trimStartTime);
        playIcon.setVisibility(VISIBLE);
        showThumbnail();
    }

    /**
     * Called every 10 ms by TrimHandler. It computes how far through the selection playback is, in
     * percent.
     */
    private void updateProgress() {
        if (duration == 0) return;
        int position = videoView.getCurrentPosition();
        float percent = (float) (position - trimStartTime) * 100 / (trimEndTime - trimStartTime);
        // Stops slightly early: with start 10000 and end 30000, position 29960 gives 99.8 and
        // pauses. This also sets needsRestart for the next tap.
        if (position >= trimEndTime || percent >= 99.8) {
            handler.removeMessages(MESSAGE_POSITION);
            videoView.pause();
            playIcon.setVisibility(View.VISIBLE);
            showThumbnail();
            needsRestart = true;
        } else {
            seekBar.setProgress(Math.round(percent));
            float startX = getLeftSlideDistance();
            float endX = getRightSlideDistance();
            // A position before trimStartTime (a seek can land on an earlier frame) would put the
            // indicator left of the handle, so it is clamped.
            if (percent < 0) {
                percent = 0f;
            }
            // Interpolates between the handle x positions. For example, startX 100, endX 700 and
            // 50% give x = 400, shifted left by half the indicator's width to centre it.
            float p = percent * (endX - startX) / 100;
            playingIndicator.setX(startX + p - playingIndicator.getWidth() / 2);
            passedTimeText.setText(TimeUtils.formatDuration((int) ((float) (trimEndTime - trimStartTime) * percent / 100)));
        }
    }

    private void updateIndicatorPosition() {
        playingIndicator.setX(getLeftSlideDistance() - playingIndicator.getWidth() / 2);
    }

    /**
     * X positions in px from this view's left edge. The track starts 40dp in.
     */
    private float getRightSlideDistance() {
        return sliderWidth * rightPercent
                + CommonUtils.dipToPx(getContext(), 40);
    }

    private float getLeftSlideDistance() {
        return sliderWidth * leftPercent + CommonUtils.dipToPx(getContext(), 40);
    }

    /**
     * Shows the nearest keyframe to the current position. The position is floored at 100 ms and
     * multiplied by 1000 because getFrameAtTime takes microseconds. This needs the retriever from
     * setVideoPath.
     */
    private void showThumbnail() {
        int position = videoView.getCurrentPosition();
        if (position < 100) {
            position = 100;
        }
        Bitmap bitmap = retriever.getFrameAtTime(position * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        thumbnailView.setImageBitmap(bitmap);
        thumbnailView.setVisibility(VISIBLE);
    }

    public void setOnTrimVideoListener(ExportListener listener) {
        trimListener = listener;
    }

    public void setOnVideoPreparedListener(CompletionListener listener) {
        preparedListener = listener;
    }

    /**
     * The retriever is created before showThumbnail needs it. The file size label is computed only
     * while fileSize is still 0. For example, 5242880 bytes is 5120 KB, which is over 1000, so it
     * shows "5 MB".
     */
    public void setVideoPath(String videoPath) {
        videoUri = Uri.fromFile(new File(videoPath));
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(getContext(), videoUri);
        setAdapter(videoPath);
        if (fileSize == 0) {
            File file = new File(videoUri.getPath());
            fileSize = file.length();
            long sizeKb = fileSize / 1024;
            if (sizeKb > 1000) {
                long sizeMb = sizeKb / 1024;
                sizeText.setText(String.format("%s %s", sizeMb, "MB"));
            } else {
                sizeText.setText(String.format("%s %s", sizeKb, "KB"));
            }
        }
        // If setting the data source throws, listeners, thumbnail and preparation are all skipped
        // and the exception is only printed.
        try {
            videoView.setDataSourceUri(getContext(), videoUri);
            videoView.requestFocus();
            setupListeners();
            playIcon.setVisibility(VISIBLE);
            showThumbnail();
            setupPreparedListener();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the prepared MediaPlayer for setVolume, and applies a mute requested before
     * preparation finished.
     */
    private void setupPreparedListener() {
        try {
            videoView.prepareWithListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer = mp;
                    if (muted) {
                        mp.setVolume(0, 0);
                    }
                    onVideoPrepared(mp);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The slider gets at most 60000: 60500 passes through unchanged, while 61000 or more becomes
     * 60000.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        rangeSlider.setDuration(duration < 61000 ? duration : 60000L);
    }

    public int getDuration() {
        return duration;
    }

    /**
     * 保存剪好的视频
     */
    public void confirmTrim() {
        Log.d(TAG, "doneAllAction: 时长=" + (trimEndTime - trimStartTime));
        // checkLength shows the tip and blocks saving when the length is out of range.
        if (checkLength(trimEndTime - trimStartTime)) {
            onSaveClicked();
        }
    }

    /**
     * Accepts lengths from 1000 to 61000 ms inclusive. Otherwise it shows the matching tip above
     * the seek bar and returns false.
     */
    private boolean checkLength(int length) {
        Log.d(TAG, "checkLength: " + length);
        String tip = null;
        if (length > 61000) {
            tip = getResources().getString(R.string.video_max_length_tip);
        } else if (length < 1000) {
            tip = getResources().getString(R.string.video_min_length_tip);
        }
        boolean valid;
        if (tip != null) {
            BasePopupWindow basePopupWindow = new TipPopupWindow(getContext(), tip);
            View anchor = seekBar;
            View target = totalTimeText;
            int[] location = new int[2];
            anchor.getLocationInWindow(location);
            int[] location2 = new int[2];
            target.getLocationInWindow(location2);
            int xOff = location2[0];
            xOff += target.getWidth() / 2;
            basePopupWindow.showAt(this, xOff, location[1] - anchor.getHeight());
            valid = false;
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Besides pausing and stopping the tick loop, it flushes the frame adapter's disk cache,
     * cancels its tasks and shows a still frame.
     */
    public void pause() {
        if (videoView.isPlaying()) {
            videoView.pause();
            playIcon.setVisibility(VISIBLE);
            playingIndicator.setVisibility(VISIBLE);
            handler.removeMessages(MESSAGE_POSITION);
        }
        if (frameAdapter != null) {
            frameAdapter.flushDiskCache();
            frameAdapter.cancelTasks();
        }
        showThumbnail();
    }

    public void mute() {
        setVolume(0);
        muted = true;
    }

    public void unmute() {
        setVolume(100);
        muted = false;
    }

    /**
     * Log scale: volume = 1 - ln(100 - p) / ln(100). So p = 100 gives 1, p = 0 gives 0, and p = 50
     * gives about 1 - 3.912 / 4.605 ≈ 0.15. Before preparation, only the muted flag carries the
     * state.
     */
    private void setVolume(int percent) {
        float volume = (float) (1 - (100 - percent > 0 ? Math.log(100 - percent) : 0.0) / Math.log(100));
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public void release() {

        // Setting videoView to null makes any queued TrimHandler tick return without touching the
        // player.
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (retriever != null) {
            MediaHelper.release(retriever);
        }
        if (frameAdapter != null) {
            frameAdapter.cancelTasks();
            frameAdapter.releaseRetriever();
            frameAdapter.closeDiskCache();
        }
    }

    /**
     * Builds a new frame adapter for each path, so the strip shows that video's frames.
     */
    private void setAdapter(String video) {
        frameAdapter = new VideoFramesAdapter(getContext(), video);
        frameList.setAdapter(frameAdapter);
    }

    /**
     * Drives the progress loop. Each message updates progress and re-posts itself after 10 ms
     * while the video plays, so the loop ends on the first tick after playback stops. Messages
     * with another code, or arriving after the view is gone or released, are dropped.
     */
    private class TrimHandler extends Handler {
        @NonNull
        private final WeakReference<NewVideoTrimmerView> viewRef;

        TrimHandler(NewVideoTrimmerView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            NewVideoTrimmerView view = viewRef.get();
            if (view == null
                    || view.videoView == null
                    || msg.what != MESSAGE_POSITION
                    ) return;

            view.updateProgress();

            if (view.videoView.isPlaying()) {
                handler.sendEmptyMessageDelayed(MESSAGE_POSITION, 10);
            }
        }
    }
}
