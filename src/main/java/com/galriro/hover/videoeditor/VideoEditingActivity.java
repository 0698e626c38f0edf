/*
 * Trims one video in a trimmer view and passes the result to the next editing step. onCreate reads
 * the launch extras. setupViews sizes the trim window to at most 60 seconds and wires the buttons
 * for either the single-video flow or the multiple-videos flow. checkPermissions loads the video
 * only once storage access is granted. Confirming the trim leads to the export callbacks, which
 * show the progress dialog, remux the trimmed file when sound is off, and end in openNextScreen,
 * which either returns a result to the caller or starts the next activity.
 */
package com.galriro.hover.videoeditor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.util.Logger;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.databinding.ActivityVideoEditingBinding;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.galriro.hover.videoeditor.callback.CompletionListener;
import com.galriro.hover.videoeditor.callback.ExportListener;
import com.galriro.hover.videoeditor.media.MediaProcessUtils;
import com.galriro.hover.videoeditor.view.trim.NewVideoTrimmerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

/**
 * Receives trimmer callbacks through CompletionListener and ExportListener; setupViews registers
 * this activity as both the trim listener and the prepared listener of the trimmer view.
 */
public class VideoEditingActivity extends AppCompatActivity implements CompletionListener, ExportListener {

    /**
     * Request code for AddVideosActivity; onActivityResult acts only on results that carry this
     * code together with RESULT_OK.
     */
    public final int requestCodeAddVideos = 100;
    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult so
     * other codes fall through to the superclass.
     */
    public final int requestCodePermission = 110;
    private ActivityVideoEditingBinding binding;
    private NewVideoTrimmerView trimmerView;
    private ProgressDialog progressDialog;
    private String inputVideoPath;
    private String outputVideoPath;
    /**
     * Set when the activity is launched to edit one clip of a multi-video edit; it selects the
     * button set in setupViews and makes openNextScreen return a result instead of starting a new
     * screen.
     */
    private boolean fromMultipleVideos;
    /**
     * Trim bounds, first taken from the launch extras and then overwritten by each export; onStart
     * pushes them back into the trimmer only when the end is neither 0 nor -1.
     */
    private int trimStartTime = 0;
    private int trimEndTime = 0;
    private boolean isLastOne;
    /**
     * Last scroll offset reported by the trimmer through onScrollOffset, returned to the caller so
     * it can restore the same strip position later.
     */
    private int scrollOffset = 0;
    /**
     * Sound state from the launch extras, applied once in setupViews; after that the trimmer
     * view's isMuted is what export and openNextScreen read.
     */
    private boolean muted = false;
    private VideoEditingActivity.TrimHandler trimHandler;

    public VideoEditingActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = DataBindingUtil.setContentView(this, R.layout.activity_video_editing);
        // Extras are read before setupViews because setupViews needs inputVideoPath to measure the
        // duration, and needs fromMultipleVideos, muted and isLastOne to choose the buttons.
        if(this.getIntent() != null) {
            this.inputVideoPath = this.getIntent().getStringExtra("input_video_path");
            Logger.log("VideoEditingActivity", "InputVideoPath=" + this.inputVideoPath);
            this.fromMultipleVideos = this.getIntent().getBooleanExtra("is_from_multiple_videos", false);
            this.trimStartTime = this.getIntent().getIntExtra("trim_start_time", 0);
            this.trimEndTime = this.getIntent().getIntExtra("trim_end_time", 0);
            this.scrollOffset = this.getIntent().getIntExtra("trim_scroll_offset", 0);
            this.isLastOne = this.getIntent().getBooleanExtra("is_last_one", false);
            this.muted = this.getIntent().getBooleanExtra("muted", false);
          Log.d("VideoEditingActivity", "onCreate: isMute " + muted);
        }

        this.setupViews();
        this.checkPermissions();
    }


    private void setupViews() {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(this.getString(R.string.trimming_video));
        this.trimmerView = (NewVideoTrimmerView) this.findViewById(R.id.videoTrimmerView);
        this.trimmerView.setOnTrimVideoListener(this);
        this.trimmerView.setOnVideoPreparedListener(this);
        // The duration is read from the file itself, before the video is loaded into the trimmer,
        // so the ruler and the trim window can be sized up front.
        long mediaDuration = MediaHelper.getDuration(Uri.fromFile(new File(this.inputVideoPath)));
        // Clips shorter than a minute get a window that covers the whole clip: 45000 ms gives a
        // ruler ending at 45 and an end position of 45000. Longer clips keep their full duration
        // in setDuration, but 90000 ms gives a ruler ending at 60 and an initial window over the
        // first 60000 ms.
        if(mediaDuration < 60000L) {
            this.binding.ruler.setEndNum((int)(mediaDuration / 1000L));
            this.trimmerView.setVideoPlayModel(4);
            this.trimmerView.setDuration((int)mediaDuration);
            this.trimmerView.setEndPosition((int)mediaDuration);
        } else {
            this.binding.ruler.setEndNum(60);
            this.trimmerView.setVideoPlayModel(5);
            this.trimmerView.setDuration((int)mediaDuration);
            this.trimmerView.setEndPosition(60000);
        }

        // In the multiple-videos flow the center button finishes this clip and the left button
        // deletes it; in the single flow the left button opens the video picker instead.
        if(this.fromMultipleVideos) {
            this.binding.centerButton.setImageResource(R.mipmap.videos_edit_finish);
            this.binding.centerButton.setOnClickListener(this.nextListener);
            this.binding.editRightButton.setImageResource(R.mipmap.videos_edit_sound);
            this.binding.editRightButton.setOnClickListener(this.soundToggleListener);
            // The icon is swapped along with the mute call so the button matches the trimmer's
            // sound state from the first frame.
            if(this.muted) {
                this.trimmerView.mute();
                this.binding.editRightButton.setImageResource(R.mipmap.videos_edit_nosound);
            }

            // When the caller sets is_last_one the delete button is hidden, so no delete result
            // can come back for this clip.
            if(this.isLastOne) {
                this.binding.editLeftButton.setVisibility(View.INVISIBLE);
            } else {
                this.binding.editLeftButton.setImageResource(R.mipmap.videos_edit_delete);
                this.binding.editLeftButton.setOnClickListener(this.deleteListener);
            }
        } else {
            this.binding.centerButton.setImageResource(R.mipmap.videos_edit_next);
            this.binding.centerButton.setOnClickListener(this.nextListener);
            this.binding.editLeftButton.setImageResource(R.mipmap.videos_edit_add);
            this.binding.editLeftButton.setOnClickListener(this.addVideoListener);
            this.binding.editRightButton.setImageResource(R.mipmap.videos_edit_sound);
            this.binding.editRightButton.setOnClickListener(this.soundToggleListener);
            if(this.muted) {
                this.trimmerView.mute();
                this.binding.editRightButton.setImageResource(R.mipmap.videos_edit_nosound);
            }
        }

        this.binding.ivBack.setOnClickListener(this.closeListener);
        // Created during onCreate on the main thread, so the handler is bound to the main looper.
        this.trimHandler = new TrimHandler(this);
    }

    private void checkPermissions() {
        // Loads at once only if both read and write storage are already granted; otherwise the
        // video is loaded from onRequestPermissionsResult after the prompt.
        if(ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            this.loadVideoPath();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, this.requestCodePermission);
        }

    }

    private void loadVideoPath() {
        if(this.trimmerView != null) {
            this.trimmerView.setVideoPath(this.inputVideoPath);
        }

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == this.requestCodePermission) {
            // Only the first grant result is checked, and it belongs to the read permission, the
            // first entry of the requested array.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.loadVideoPath();
            } else {
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onCompleted() {
    }

    /**
     * NewVideoTrimmerView calls this when the cut starts.
     */
    @Override
    public void onExportStarted() {
        this.progressDialog.show();
    }

    @Override
    public void onFailed() {
        // On a failed export the dialog is hidden and the activity stays on this screen with its
        // current state.
        if(this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * Stores the exported path and its trim range, then moves on through one of two routes. If the
     * trimmer is muted, the file is remuxed into a new date-named path and TrimHandler finishes
     * the hand-off. Otherwise the dialog is closed and openNextScreen runs directly. Dialog and
     * navigation work is posted with runOnUiThread so it runs on the main thread, whichever thread
     * delivers this callback.
     */
    @Override
    public void onExported(Uri outputUri, long startTime, long endTime) {
        this.outputVideoPath = outputUri.getPath();
        this.trimStartTime = (int)startTime;
        this.trimEndTime = (int)endTime;
        Log.d("VideoEditingActivity", String.format("getResult: mTrimStartTime=%s  mTrimEndTime=%s", this.trimStartTime, this.trimEndTime));
        if(this.trimmerView.isMuted()) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    if(!VideoEditingActivity.this.progressDialog.isShowing()) {
                        VideoEditingActivity.this.progressDialog.show();
                    }

                }
            });
            String muxedVideoPath = FileUtils.getVideoFilePath(new Date());
            // The remux call returns before outputVideoPath is replaced and the message is sent,
            // so openNextScreen sees the new path.
            MediaProcessUtils.remuxVideoTrack(this.outputVideoPath, muxedVideoPath);
            this.outputVideoPath = muxedVideoPath;
            // what = 0 is the only code TrimHandler acts on.
            Message msg = new Message();
            msg.what = 0;
            this.trimHandler.sendMessage(msg);
        } else {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    if(VideoEditingActivity.this.progressDialog.isShowing()) {
                        VideoEditingActivity.this.progressDialog.dismiss();
                    }

                    VideoEditingActivity.this.openNextScreen();
                }
            });
        }

    }

    @Override
    public void onScrollOffset(int offset) {
        // Kept so that openNextScreen can return the offset to the caller in the multiple-videos
        // flow.
        this.scrollOffset = offset;
        Log.d("VideoEditingActivity", "keepScrollOffset: mOffset=" + this.scrollOffset);
    }

    private void openNextScreen() {
        // Falls back to the untrimmed input when no export has set outputVideoPath.
        if(TextUtils.isEmpty(this.outputVideoPath)) {
            this.outputVideoPath = this.inputVideoPath;
        }
        Intent intentNextScreen;
        // Only the extras of this intent reach the caller through setResult; its target class
        // plays no part in delivering the result.
        if(this.fromMultipleVideos) {
            intentNextScreen = new Intent(this, MultipleVideosEditActivity.class);
            intentNextScreen.putExtra("edited_video_path", this.outputVideoPath);
            intentNextScreen.putExtra("edited_video_trim_starttime", this.trimStartTime);
            intentNextScreen.putExtra("edited_video_trim_endtime", this.trimEndTime);
            intentNextScreen.putExtra("edited_video_offset_in_rc", this.scrollOffset);
            intentNextScreen.putExtra("muted", this.trimmerView.isMuted());
            this.setResult(RESULT_OK, intentNextScreen);
            this.finish();
        } else {
            // In the single flow the trimmed path and the launch intent's input_media parcelable
            // go to AddAudiosActivity, and this activity stays in the back stack.
            intentNextScreen = new Intent(this, AddAudiosActivity.class);
            intentNextScreen.putExtra("input_video_path", this.outputVideoPath);
            Intent launchIntent = this.getIntent();
            if(launchIntent != null) {
                intentNextScreen.putExtra("input_media", (Parcelable) launchIntent.getParcelableExtra("input_media"));
            }

            this.startActivity(intentNextScreen);
            this.overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
        }

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After AddVideosActivity returns its checked_videos list, the whole edit moves to
        // MultipleVideosEditActivity. It carries the untrimmed input path and the current trim
        // start, end and offset, read from getPositionAndOffset at indices 0, 1 and 2. This
        // activity then finishes.
        if(resultCode == RESULT_OK && requestCode == this.requestCodeAddVideos) {
            ArrayList videos = (ArrayList)data.getSerializableExtra("checked_videos");
            ArrayList<Integer> list = this.trimmerView.getPositionAndOffset();
            Intent intent = new Intent(this, MultipleVideosEditActivity.class);
            intent.putExtra("input_video_path", this.inputVideoPath);
            intent.putExtra("edited_video_trim_starttime", list.get(0));
            intent.putExtra("edited_video_trim_endtime", list.get(1));
            intent.putExtra("edited_video_offset_in_rc", list.get(2));
            intent.putExtra("multiple_videos", videos);
            Intent launchIntent = this.getIntent();
            if(launchIntent != null) {
                intent.putExtra("input_media", (Parcelable) launchIntent.getParcelableExtra("input_media"));
            }

            this.startActivity(intent);
            this.overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
            this.finish();
        }

    }

    /**
     * Every finish, including those from the listeners below, plays the left-to-right exit
     * animation.
     */
    public void finish() {
        super.finish();
        this.overridePendingTransition(0, R.anim.out_left_to_right);
    }

    protected void onStart() {
        super.onStart();
        // Reapplies an earlier trim and scroll position when a clip of a multi-video edit is
        // reopened; with an end of 0 or -1 the window set in setupViews is kept.
        if(this.fromMultipleVideos && this.trimEndTime != 0 && this.trimEndTime != -1) {
            this.trimmerView.setRecycleViewPosition(this.scrollOffset);
            Logger.log("VideoEditingActivity", String.format("onStart(): mTrimStartTime=%s, mTrimEndTime=%s", this.trimStartTime, this.trimEndTime));
            this.trimmerView.setTrimPart(this.trimStartTime, this.trimEndTime);
        }

    }

    protected void onPause() {
        super.onPause();
        this.trimmerView.pause();
    }

    protected void onDestroy() {
        super.onDestroy();
        this.trimmerView.release();
    }

    public void onBackPressed() {
        super.onBackPressed();
        // The exit analytics event is sent only for the system back key, not for the close button.
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoEditExit();
    }

    /**
     * Toggles sound on the trimmer and swaps the icon; the trimmer's state is read again at export
     * to decide on remuxing, and is passed on as the muted extra.
     */
    private View.OnClickListener soundToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            if(VideoEditingActivity.this.trimmerView.isMuted()) {
                VideoEditingActivity.this.trimmerView.unmute();
                VideoEditingActivity.this.binding.editRightButton.setImageResource(R.mipmap.videos_edit_sound);
            } else {
                VideoEditingActivity.this.trimmerView.mute();
                VideoEditingActivity.this.binding.editRightButton.setImageResource(R.mipmap.videos_edit_nosound);
            }

        }
    };
    /**
     * Opens the picker with the current path and waits for its result under requestCodeAddVideos,
     * sliding the picker up from below.
     */
    private View.OnClickListener addVideoListener = new View.OnClickListener() {
        public void onClick(View v) {
            AnalyticsEvents.logAddVideosLaunch();
            Intent intent = new Intent(VideoEditingActivity.this, AddVideosActivity.class);
            intent.putExtra("input_video_path", VideoEditingActivity.this.inputVideoPath);
            VideoEditingActivity.this.startActivityForResult(intent, VideoEditingActivity.this.requestCodeAddVideos);
            VideoEditingActivity.this.overridePendingTransition(R.anim.slide_up, 0);
        }
    };
    private View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View v) {
            AnalyticsEvents.logAddAudiosLaunch();
            VideoEditingActivity.this.trimmerView.confirmTrim();
        }
    };
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            VideoEditingActivity.this.trimmerView.confirmTrim();
        }
    };
    /**
     * Returns the literal path "delete" with no trim values, which is how the caller can tell a
     * removal apart from an edited clip.
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(VideoEditingActivity.this, MultipleVideosEditActivity.class);
            intent.putExtra("edited_video_path", "delete");
            VideoEditingActivity.this.setResult(RESULT_OK, intent);
            VideoEditingActivity.this.finish();
        }
    };
    private View.OnClickListener closeListener = new View.OnClickListener() {
        public void onClick(View v) {
            VideoEditingActivity.this.finish();
        }
    };

    /**
     * Holds the activity through a WeakReference and drops messages once the activity has been
     * collected.
     */
    private class TrimHandler extends Handler {
        private WeakReference<VideoEditingActivity> activityRef;

        public TrimHandler(VideoEditingActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            VideoEditingActivity activity = this.activityRef.get();
            // Only the message sent after remuxing (what = 0) closes the dialog and runs
            // openNextScreen.
            if(activity != null && msg.what == 0) {
                VideoEditingActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        if(VideoEditingActivity.this.progressDialog.isShowing()) {
                            VideoEditingActivity.this.progressDialog.dismiss();
                        }

                      VideoEditingActivity.this.openNextScreen();
                    }
                });
            }
        }
    }
}
