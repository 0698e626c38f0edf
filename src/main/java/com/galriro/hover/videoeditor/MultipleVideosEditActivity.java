/*
 * Runs the screen where several picked clips are previewed one after another, reordered, trimmed,
 * removed or added, and then joined into one file for the audio step. The input video and the
 * clips passed in the intent form checkedVideoInfos, which feeds the thumbnail adapter and the
 * custom video view. Playback moves from clip to clip through the view's completion callback,
 * tracked by playingIndex. Edit, add and permission results come back through the activity-result
 * callbacks and update the list, the total duration and the player. The next button checks the
 * summed length and either passes a single clip on or concatenates all clips first.
 */
package com.galriro.hover.videoeditor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.util.Logger;
import com.galriro.core.util.Preferences;
import com.galriro.hover.filter.TipPopupHelper;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.videoeditor.adapter.CheckedVideoAdapter;
import com.galriro.hover.videoeditor.bean.VideoInfo;
import com.galriro.hover.videoeditor.d.DragCallback;
import com.galriro.hover.videoeditor.view.CustomeVideoView;
import com.galriro.hover.videoeditor.view.RecyclerItemClickListener;
import com.galriro.hover.view.dialog.ProgressFullScreenDialogFragment;
import com.galriro.hover.view.widget.BasePopupWindow;
import com.galriro.hover.view.widget.TipPopupWindow;
import com.zz.combine.video2.AssemblyCallback;
import com.zz.combine.video2.EditVideoHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class MultipleVideosEditActivity extends AppCompatActivity {

    /**
     * Request code for AddVideosActivity; onActivityResult routes matching OK results to
     * addVideosFromResult.
     */
    public final int addRequestCode = 100;

    /**
     * Request code for the single-clip VideoEditingActivity; its results go to handleEditResult.
     */
    public final int editRequestCode = 300;

    public final int permissionRequestCode = 110;

    private CustomeVideoView videoView;

    private RecyclerView videoRecyclerView;

    private CheckedVideoAdapter videoAdapter;

    /**
     * Gets the same adds, removes and swaps as checkedVideoInfos; a thumbnail click reads the clip
     * path from here by the same index.
     */
    private ArrayList<VideoInfo> videoInfos = new ArrayList<>();

    /**
     * The ordered clip list shown by the adapter and played by the video view; index 0 is where
     * playback restarts.
     */
    private ArrayList<VideoInfo> checkedVideoInfos = new ArrayList<>();

    private ImageView addButton, nextButton;

    private EditVideoHelper combineTask;

    /**
     * Index of the clicked thumbnail, -1 until the first click; handleEditResult removes or
     * replaces the clip at this index.
     */
    private int selectedIndex = -1;

    /**
     * Summed clip duration in whole seconds, truncated; it is multiplied by 1000 before it reaches
     * the video view.
     */
    private int totalDuration = 0;

    /**
     * Index in checkedVideoInfos of the clip loaded into the player.
     */
    private int playingIndex = 0;

    private ProgressFullScreenDialogFragment progressDialog;

    private String inputVideoPath;

    /**
     * Set on every step of a drag and read by onItemMoved, which follows each step.
     */
    private boolean firstItemChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_videos_editing);
        // Reading the extras before initViews matters, because initViews loads
        // checkedVideoInfos.get(0) and needs initVideoList to have put the input video at the
        // head.
        if(getIntent() != null ) {
            inputVideoPath = getIntent().getStringExtra("input_video_path");

            // The "multiple_videos" extra must be present, since initVideoList inserts into this
            // list straight away.
            checkedVideoInfos = (ArrayList<VideoInfo>) getIntent().getSerializableExtra("multiple_videos");
            initVideoList();
        }


        initViews();

        // 申请文件读取权限
        requestStoragePermissions();
    }

    private void initVideoList() {

        Logger.log("预览视频："+ inputVideoPath);
        //将多选的视频加入视频列表
        VideoInfo inputVideo = FileUtils.getVideoInfo(this, inputVideoPath);
        // Missing trim and offset extras default to 0 for the head clip.
        inputVideo.setTrimStartTime(getIntent().getIntExtra("edited_video_trim_starttime",0));
        inputVideo.setTrimEndTime(getIntent().getIntExtra("edited_video_trim_endtime",0));
        inputVideo.setOffset(getIntent().getIntExtra("edited_video_offset_in_rc",0));

        // The input video goes in front of the picked clips, so it is the first clip played and
        // shown.
        checkedVideoInfos.add(0,inputVideo);
        videoInfos.addAll(checkedVideoInfos);

        totalDuration = calculateTotalDuration();
    }

    /**
     * Sums the clips' millisecond durations and truncates once to whole seconds, e.g. 20000 +
     * 15500 ms gives 35500 / 1000 = 35.
     */
    private int calculateTotalDuration() {
        int duration = 0;
        for (VideoInfo info : checkedVideoInfos) {
            duration += info.getDuration();
        }
        return duration/1000;
    }

    private void initViews() {
        // Built once here and reused whenever combineVideos runs a concatenation.
        progressDialog = ProgressFullScreenDialogFragment.newInstance(
                getString(R.string.trimming_video), getString(R.string.video_triming_for_waiting), true);
        videoView = (CustomeVideoView) findViewById(R.id.videoView);
        videoView.setTotalDuration(totalDuration * 1000);
        // Starts the passed-time counter at zero for the first clip.
        videoView.addPassedTime(0);

        videoView.setMultiVideo(true);
        videoView.setVideosList(checkedVideoInfos);
        videoView.setVideoURI(Uri.fromFile(new File(checkedVideoInfos.get(playingIndex).getLocalPath())));
        videoView.setOnPlayCompleteListener(new CustomeVideoView.PlayCompleteListener() {

            // Mirrors the last state reported through onPlayStateChanged; completion starts the
            // next clip only while this is false.
            boolean playing = false;
            @Override
            public void onPlayComplete(MediaPlayer mediaPlayer) {

                // Moves to the next clip; with three clips, completing index 2 makes it 3, which
                // takes the wrap-around branch.
                playingIndex++;
                Logger.log( "播放次序：" + playingIndex);
                //判断播放的视频是否是最后一个
                if (playingIndex < checkedVideoInfos.size()) {
                    // Order matters: the player is released before the next URI is set, and the
                    // passed time grows by the clip just finished (playingIndex - 1), so the view
                    // shows position in the whole sequence.
                    videoView.setPlayingNum(playingIndex);
                    videoView.releasePlayer();
                    videoView.addPassedTime(checkedVideoInfos.get(playingIndex - 1).getDuration());
                    String videoPath = checkedVideoInfos.get(playingIndex).getLocalPath();
                    Log.i("MultipleVideosEditActiv", "onComplete: play "+videoPath);
                    videoView.setVideoURI(Uri.fromFile(new File(videoPath)));
                    if(!playing){
                        videoView.startVideo();
                    }

                } else {
                    // After the last clip, playback rewinds to clip 0 with counters and seek bar
                    // cleared, without starting.
                    videoView.releasePlayer();
                    playingIndex = 0;
                    videoView.setPlayingNum(playingIndex);
                    videoView.resetPassedTime();
                    videoView.resetSeekBar();
                    if (checkedVideoInfos.size() > 0) {
                        videoView.setVideoURI(Uri.fromFile(new File(checkedVideoInfos.get(0).getLocalPath())));
                    }
                }
            }

            @Override
            public void onPlayingNumChanged(int index) {

                // pos 返回值 +1
                playingIndex = index - 1;
            }

            @Override
            public void onPlayStateChanged(boolean isPlaying) {
                playing = isPlaying;
            }
        });

        videoRecyclerView = (RecyclerView) findViewById(R.id.rv_videos);
        videoRecyclerView.setLayoutManager(new LinearLayoutManager(
                this, LinearLayoutManager.HORIZONTAL, false));
        videoAdapter = new CheckedVideoAdapter(this, checkedVideoInfos);
        videoRecyclerView.setAdapter(videoAdapter);

        setupDragAndDrop();

        videoAdapter.setOnItemClickListener(new CheckedVideoAdapter.OnCheckedVideoClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Kept so handleEditResult knows which clip the edit screen's result belongs to.
                selectedIndex = position;

                String localPath = videoInfos.get(selectedIndex).getLocalPath();
                int trimStart, trimEnd;
                VideoInfo videoInfo = checkedVideoInfos.get(selectedIndex);
                // Trim values of -1 on both ends mean the clip has no trim yet, so a default
                // window is computed; otherwise the stored window is sent back to the editor.
                if(videoInfo.getTrimStartTime()==-1 && videoInfo.getTrimEndTime()==-1){
                    trimStart=0;
                    //60s 总时长减去累计时长，获得最大trimEnd
                    trimEnd=60000-(getTotalLength()-checkedVideoInfos.get(selectedIndex).getDuration());
                    Logger.logWithTag("MultipleVideosEditActiv", "setOnItemClick: "+trimEnd);
                    //凑单
                    if(trimEnd<1000){
                        trimEnd = 1000;
                    }
                }else{
                    trimStart =videoInfo.getTrimStartTime();
                    trimEnd = videoInfo.getTrimEndTime();
                }
                Intent intent = new Intent(MultipleVideosEditActivity.this,VideoEditingActivity.class);
                intent.putExtra("input_video_path",localPath);
                intent.putExtra("is_from_multiple_videos",true);
                intent.putExtra("trim_start_time",trimStart);
                intent.putExtra("trim_end_time",trimEnd);
                intent.putExtra("trim_scroll_offset",videoInfo.getOffset());
                // True when this is the only clip in the list.
                intent.putExtra("is_last_one",checkedVideoInfos.size()<2);
                intent.putExtra("muted",videoInfo.isMuted());
                startActivityForResult(intent,editRequestCode);
                overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
            }
        });

        addButton = (ImageView) findViewById(R.id.add);
        nextButton = (ImageView) findViewById(R.id.next);

        addButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });

        // The tip is shown after 1500 ms, giving the horizontal list time to lay out its children
        // before one is used as the anchor.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showEditTip();
            }
        },1500);
    }

    private void requestStoragePermissions() {
        // Asks only if either storage permission is missing; the answer arrives in
        // onRequestPermissionsResult under permissionRequestCode.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == permissionRequestCode) {
            // Only the first entry, read storage, is checked; denial closes the screen through the
            // overridden finish.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish();
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data leave the list untouched.
        if(resultCode != RESULT_OK || data == null)
            return;
        if(requestCode == addRequestCode) {
            addVideosFromResult(data);
        }else if(requestCode == editRequestCode){
            handleEditResult(data);
        }
    }

    private void addVideosFromResult(Intent data) {
        //从AddVided返回后，添加视频
        final ArrayList<VideoInfo> addedVideos = (ArrayList<VideoInfo>) data.getSerializableExtra("multiple_videos");
        // The list change is posted 500 ms later rather than applied at once; added clips go to
        // the end of both lists and the totals are recomputed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkedVideoInfos.addAll(addedVideos);
                videoInfos.addAll(addedVideos);
                videoAdapter.notifyDataSetChanged();
                totalDuration = calculateTotalDuration();

                videoView.setDuration(totalDuration * 1000);
            }
        },500);
    }

    private void handleEditResult(Intent data) {
        String path = data.getStringExtra("edited_video_path");
        // A null or empty path means the edit screen returned nothing to apply.
        if (path == null || TextUtils.isEmpty(path)){
            return;
        }
        // The literal "delete" is the edit screen's signal to drop the selected clip from both
        // lists.
        if (TextUtils.equals("delete",path)){
            checkedVideoInfos.remove(selectedIndex);
            videoInfos.remove(selectedIndex);
            videoAdapter.notifyDataSetChanged();

            // Removing the head clip changes what is at index 0, so after 500 ms the player
            // reloads the new first clip, if any remain.
            if(selectedIndex == 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (checkedVideoInfos.size() > 0) {
                            resetPlayback();
                        }
                    }
                },500);
            }
            totalDuration = calculateTotalDuration();
            videoView.setDuration(totalDuration * 1000);
            return;
        }

        Logger.log("裁剪过的视频的新路径：" + path);
        // A fresh VideoInfo is built from the returned path, and the trim window, offset and mute
        // flag from the result are set on it before it replaces the entry.
        VideoInfo video = FileUtils.getVideoInfo(this, path);
        int trimStartTime = data.getIntExtra("edited_video_trim_starttime",0);
        int trimEndTime = data.getIntExtra("edited_video_trim_endtime",0);
        int offset = data.getIntExtra("edited_video_offset_in_rc",0);
        boolean muted = data.getBooleanExtra("muted",false);

        Log.d("MultipleVideosEditActiv", String.format("onActivityResult: trimStartTime=%s trimEndTime=%s",trimStartTime,trimEndTime));
        video.setTrimStartTime(trimStartTime);
        video.setTrimEndTime(trimEndTime);
        video.setMuted(muted);
        Log.d("MultipleVideosEditActiv", "onActivityResult: offset="+offset);
        video.setOffset(offset);
        checkedVideoInfos.set(selectedIndex, video);

        // The view gets the whole list again and the single changed entry, so its timeline uses
        // the new clip.
        videoView.setVideosList(checkedVideoInfos);
        videoView.setVideoInfo(selectedIndex, video);
        Log.d("MultipleVideosEditActiv", "onActivityResult: "+checkedVideoInfos.get(selectedIndex).getLocalPath());
        videoAdapter.notifyDataSetChanged();

        totalDuration = calculateTotalDuration();
        videoView.setDuration(totalDuration * 1000);
        // After any edit, playback starts over from the first clip with counters and seek bar
        // cleared.
        selectedIndex = 0;
        if(selectedIndex == 0) {
            Logger.log("裁剪过的视频："+checkedVideoInfos.get(0).getLocalPath());
            // 裁剪后切换播放的视频
            videoView.releasePlayer();
            playingIndex = 0;
            videoView.setPlayingNum(playingIndex);
            videoView.resetPassedTime();
            videoView.resetSeekBar();
            if (checkedVideoInfos.size() > 0) {
                Log.i("MultipleVideosEditActiv", "run: mCheckedVideoInfos.size()");
                videoView.setVideoURI(Uri.fromFile(new File(checkedVideoInfos.get(0).getLocalPath())));
            }
        }
    }

    /**
     * Needs a non-empty checkedVideoInfos; it reloads clip 0 but leaves passed time and seek bar
     * as they are.
     */
    private void resetPlayback() {
        playingIndex=0;
        videoView.releasePlayer();
        videoView.setVideoURI(Uri.fromFile(new File(checkedVideoInfos.get(0).getLocalPath())));
    }

    // 合并视频
    private void combineVideos() {
        // Stops here when the summed length falls outside 1000 to 61000 ms; checkVideoLength has
        // already shown the tip.
        if(!checkVideoLength())
            return;
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).saveCheckedVideosCount(checkedVideoInfos.size());
        // A single clip needs no joining and goes to the audio screen as it is.
        if(checkedVideoInfos.size() == 1) {
            openAddAudios(Uri.fromFile(new File(checkedVideoInfos.get(0).getLocalPath())));
        } else {
            ArrayList<String> videoUris = new ArrayList<>();
            for (VideoInfo videoInfo : checkedVideoInfos) {
                videoUris.add(videoInfo.getLocalPath());
            }
            // The output file path is derived from the current date.
            final String videoPath = FileUtils.getVideoFilePath(new Date());
            combineTask = EditVideoHelper.contactVideos2(videoUris, videoPath, new AssemblyCallback() {
                @Override
                public void onStart() {
                    // The callbacks may arrive off the main thread, so each dialog update is
                    // posted with runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.showBlurred(MultipleVideosEditActivity.this);
                        }
                    });
                }

                @Override
                public void onProgress(final float progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Progress comes as a fraction, shown as a percentage: 0.42 becomes
                            // 42.
                            progressDialog.setProgress(progress * 100);
                        }
                    });
                }

                @Override
                public void onFinished() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.animateComplete(new ProgressFullScreenDialogFragment.CompleteListener() {
                                @Override
                                public void onComplete() {
                                    // Once the completion animation ends, temporary .ts files are
                                    // deleted and the joined file is handed to the audio screen;
                                    // the dialog is dismissed 100 ms later if still attached.
                                    FileUtils.cleanTsFiles();
                                    openAddAudios(Uri.fromFile(new File(videoPath)));
                                    if (progressDialog != null && progressDialog.isAdded())
                                    {
                                        new Handler(getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (progressDialog != null && progressDialog.isAdded())
                                                {
                                                    progressDialog.dismiss();
                                                }
                                            }
                                        }, 100);
                                    }
                                }
                            });
                        }
                    });
                }

                @Override
                public void onError(Throwable cause) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the dialog is closed and the user stays on this screen
                            // with the list intact.
                            progressDialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns true only for a total of 1000 to 61000 ms inclusive; 61001 shows the maximum tip and
     * 999 shows the minimum tip.
     */
    private boolean checkVideoLength() {
        boolean lengthValid=false;

        int totalLength = getTotalLength();
        Log.d("MultipleVideosEditActiv", "checkLength: "+totalLength);
        String message=null;
        if(totalLength>61000){
            message = getResources().getString(R.string.video_max_length_tip);
        }else if(totalLength<1000){
            message = getResources().getString(R.string.video_min_length_tip);
        }else{
            lengthValid = true;
        }
        if (message!=null){
            BasePopupWindow popupWindow = new TipPopupWindow(this,message);

            View seekbar = videoView.getSeekBar();
            View tvTimeTotal = videoView.getTvTimeTotal();

            int[] maxSeekbarLocation = new int[2];
            seekbar.getLocationInWindow(maxSeekbarLocation);
            int[] totalTimeLocation = new int[2];
            tvTimeTotal.getLocationInWindow(totalTimeLocation);

            // The tip is placed at the horizontal centre of the total-time label and one seek-bar
            // height above the seek bar's top.
            int xOff = totalTimeLocation[0] + tvTimeTotal.getWidth()/2;
            int yOff = maxSeekbarLocation[1] - seekbar.getHeight();
            popupWindow.showAt(getWindow().getDecorView(),xOff,yOff);
        }
        return lengthValid;
    }

    /**
     * Gives the exact sum in milliseconds, unlike totalDuration, which is truncated seconds.
     */
    private int getTotalLength(){
        int totalLength=0;
        Uri[] uris = new Uri[checkedVideoInfos.size()];
        //计算视频总长度
        for (int i = 0; i < checkedVideoInfos.size(); i++) {
            VideoInfo info = checkedVideoInfos.get(i);
            uris[i] = Uri.fromFile(new File(info.getLocalPath()));
            totalLength+= info.getDuration();
        }

        return totalLength;
    }

    private void setupDragAndDrop() {
        // Attaches a touch listener whose click and raw-touch callbacks do nothing; a long press
        // only logs.
        videoRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
                this, videoRecyclerView, new RecyclerItemClickListener.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
            }

            @Override
            public void onItemLongPress(View childView, int position) {
                Logger.log( "长按啦");
            }

            @Override
            public void onRawTouch(MotionEvent e) {

            }
        }));
        DragCallback callback = new DragCallback();
        callback.setListener(new DragCallback.SwipeMoveListener() {
            @Override
            public void onItemSwiped(int position) {
                if (videoView.isPlaying()) {
                    videoView.pauseVideo();
                }

                // Subtracts the removed clip's truncated seconds, e.g. 35 - 15500 / 1000 = 20.
                totalDuration = totalDuration - checkedVideoInfos.get(position).getDuration()/1000;
                checkedVideoInfos.remove(position);
                videoInfos.remove(position);
                videoAdapter.notifyDataSetChanged();
                // With one clip left, the total is taken from that clip directly rather than from
                // the running subtraction.
                if(checkedVideoInfos.size() == 1)
                    totalDuration = checkedVideoInfos.get(0).getDuration() /1000;
                videoView.setDuration(totalDuration * 1000);
                videoView.setVideosList(checkedVideoInfos);
                // The player is released first; then it either restarts at clip 0 of the new list
                // or, with the list empty, the screen closes.
                videoView.releasePlayer();
                if (checkedVideoInfos.size() > 0) {
                    playingIndex = 0;
                    videoView.setPlayingNum(playingIndex);
                    videoView.resetPassedTime();
                    videoView.resetSeekBar();
                    videoView.setVideoURI(Uri.fromFile(new File(checkedVideoInfos.get(playingIndex).getLocalPath())));

                } else {
                    finish();
                }


            }

            @Override
            public boolean onItemMoving(int fromPosition, int toPosition) {
                if (videoView.isPlaying()) {
                    videoView.pauseVideo();
                }

                // Both lists are swapped by the same step so they keep the same order.
                Collections.swap(checkedVideoInfos, fromPosition, toPosition);
                Collections.swap(videoInfos, fromPosition, toPosition);
                videoAdapter.notifyItemMoved(fromPosition, toPosition);

                videoView.resetPassedTime();
                videoView.resetSeekBar();
                // Records whether this step touched index 0, the clip playback restarts from.
                firstItemChanged = fromPosition == 0 || toPosition == 0;
                return true;
            }

            @Override
            public void onItemMoved(int fromPosition, int toPosition) {
                // Reloads clip 0 only when the step moved something into or out of the head
                // position.
                if(firstItemChanged) {
                    resetPlayback();
                }
            }
        });
        // The helper drives DragCallback, which reports swipes and moves to the listener above.
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(videoRecyclerView);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.add:
                    Intent addIntent = new Intent(MultipleVideosEditActivity.this, AddVideosActivity.class);
                    // The add screen gets the input video's path and is told it was not opened
                    // from the editing screen.
                    addIntent.putExtra("come_from_videoediting", false);
                    addIntent.putExtra("input_video_path", inputVideoPath);
                    startActivityForResult(addIntent,addRequestCode);
                    overridePendingTransition(R.anim.slide_up, 0);
                    break;
                case R.id.next:
                    combineVideos();
                    break;
                default:
                    break;
            }
        }
    };

    private void openAddAudios(Uri videoUri) {
        // A null URI falls back to the input video's file.
        Uri uri = videoUri == null ? Uri.fromFile(new File(inputVideoPath)) : videoUri;
        Intent intent = new Intent(this, AddAudiosActivity.class)
                .putExtra("input_video_path", uri.getPath());
        Intent srcIntent = getIntent();
        if (srcIntent != null) {
            // The launching intent's "input_media" extra is passed on unchanged to the audio
            // screen.
            intent.putExtra("input_media", (Parcelable) srcIntent.getParcelableExtra("input_media"));
        }
        startActivity(intent);
        overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback when the screen leaves the foreground.
        videoView.pauseVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Swiping away the last clip has already released the player.
        if (!checkedVideoInfos.isEmpty()) {
            videoView.releasePlayer();
        }
    }

    /**
     * Every exit, including confirm and permission denial, uses the left-to-right exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.out_left_to_right);
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    private void confirmExit() {
        // Only finishes when the user confirms; cancel keeps the screen and its edits.
        WeakReference<Context> weakReference = new WeakReference<Context>(this);
        DialogUtils.showConfirmDialog(weakReference.get(),
                getString(R.string.confirm_to_abandon_edit),
                getString(R.string.ok), getString(R.string.cancel),
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    private void showEditTip(){
        // Shows the tap-to-edit tip once, anchored on the list's second child, and then stores the
        // flag as false so later visits skip it.
        if(Preferences.getBoolean(this,"tips_click_to_single_edit",true)){
            TipPopupHelper.showTip(this,getString(R.string.videos_click_to_single_edit_tip),videoRecyclerView.getChildAt(1));
        }
        Preferences.setBoolean(this,"tips_click_to_single_edit",false);
    }
}
