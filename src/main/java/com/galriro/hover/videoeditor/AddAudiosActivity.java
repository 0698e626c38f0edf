/*
 * Lets the user choose a soundtrack for a video, preview it alongside the video, and export the
 * result. onCreate reads the video path and duration and builds the players and the horizontal
 * track list, which LoadDefaultAudiosTask fills with two fixed entries followed by the default
 * tracks. List taps, the random button and the audio picker all set selectedAudio and start a
 * preview. Next either passes on or copies the silent video, or on a worker thread re-exports the
 * track to a temporary m4a and muxes it with the video; both stages share one progress dialog
 * whose cancel stops the task held in exportTask or encodeTask. A finished mux or copy, or the
 * unchanged silent video, ends in onExportFinished, which records analytics and then either stores
 * the new file and opens ShareActivity with it, or shares the original media.
 */
package com.galriro.hover.videoeditor;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.util.Logger;
import com.galriro.core.util.Preferences;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.MediaFactory;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.download2.ToastUtils;
import com.galriro.hover.event.MediaEvents;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.videoeditor.adapter.AudioAdapter;
import com.galriro.hover.videoeditor.bean.ClipSource;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.galriro.hover.videoeditor.view.CenterLayoutManager;
import com.galriro.hover.videoeditor.view.CustomeVideoView;
import com.galriro.hover.view.dialog.ProgressFullScreenDialogFragment;
import com.zz.combine.music.ExportCallback;
import com.zz.combine.music2.MusicEffectExporter;
import com.zz.combine.music2.MusicExporterFactory;
import com.zz.combine.video2.AssemblyCallback;
import com.zz.combine.video2.AudioVideoAssembler;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class AddAudiosActivity extends AppCompatActivity {
    private static final String TAG = AddAudiosActivity.class.getSimpleName();


    /**
     * Asset descriptors for the default tracks, filled by LoadDefaultAudiosTask on a worker
     * thread; they stay open for previews and are closed only in onDestroy.
     */
    final ArrayList<AssetFileDescriptor> defaultAudioDescriptors = new ArrayList<>();
    private String[] defaultAudioPaths;
    private String inputVideoPath;
    private CustomeVideoView videoView;
    private MediaPlayer mediaPlayer; // 新增媒体播放器对象
    private RecyclerView recyclerView;
    private CenterLayoutManager layoutManager;
    private ArrayList<ClipSource> audioList;
    private AudioAdapter audioAdapter;

    private ImageView randomButton, nextButton;
    /**
     * Length of the input video from MediaHelper.getDuration, read once in onCreate and compared
     * with the track length to work out how often the track must repeat.
     */
    private long inputDuration;
    private ProgressFullScreenDialogFragment progressDialog; // 弹窗
    /**
     * Position in audioList last chosen by pickRandomAudio; it is 2 or higher whenever set there.
     */
    private int selectedIndex = -1;
    /**
     * Held while the audio re-export runs, so the dialog's cancel callback can stop it.
     */
    private MusicEffectExporter exportTask = null;
    /**
     * Held once the mux has started, so cancel can reach it; the assembler callbacks clear it
     * again.
     */
    private AudioVideoAssembler encodeTask = null;
    /**
     * Track chosen for preview and export; null means the video is played and exported without
     * added audio.
     */
    private ClipSource selectedAudio;
    private String currentAudioPath;
    private Random random;
    /**
     * Dispatches the random and next buttons by view id; both are wired in initViews.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.random:
                    pickRandomAudio();
                    break;
                case R.id.next:
                    onNextClicked();
                    break;

            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //恢复保存的状态
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audios);

        // The path of the video to edit comes from the input_video_path extra.
        if (getIntent() != null) {
            inputVideoPath = getIntent().getStringExtra("input_video_path");
            Logger.log(TAG, "InputVideoPath: " + inputVideoPath);
        }
        random = new Random();
        // Computed before initViews so the duration is ready for any later merge.
        inputDuration = MediaHelper.getDuration(Uri.fromFile(new File(inputVideoPath)));
        initViews();

        // Default tracks load after the adapter exists, because onPostExecute appends to audioList
        // and notifies audioAdapter.
        initDefaultAudios();

    }

    private void initViews() {

        randomButton = (ImageView) findViewById(R.id.random);
        nextButton = (ImageView) findViewById(R.id.next);
        randomButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

        // One looping player serves every preview; startAudioPlayback resets and refills it for
        // each chosen track.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setLooping(true); // 设置循环播放

        //视频播放的view
        videoView = (CustomeVideoView) findViewById(R.id.videoView);
        videoView.setTotalDuration(-1);
        videoView.setVideoURI(Uri.fromFile(new File(inputVideoPath)));
        videoView.setOnPlayCompleteListener(new CustomeVideoView.PlayCompleteListener() {
            @Override
            public void onPlayStateChanged(boolean isPlaying) {

            }

            @Override
            public void onPlayComplete(MediaPlayer mp) {
                // Stopping and resetting returns the audio player to idle, so the next preview
                // must set its data source again through startAudioPlayback.
                mediaPlayer.stop();
                mediaPlayer.reset();
            }


            @Override
            public void onPlayingNumChanged(int curPlayingSeq) {
            }
        });
        videoView.setOnVideoViewClickListener(new CustomeVideoView.VideoViewClickListener() {
            @Override
            public void onPaused() {
                mediaPlayer.pause(); // 暂停音频播放
            }

            @Override
            public void onStarted() {
                // Passing false reloads the track without seeking or restarting the video, so the
                // video resumes from where the user tapped.
                togglePlayback(false); // 播放视频和音频
            }
        });

        //音乐的recyclerView
        layoutManager = new CenterLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        audioList = new ArrayList<>();
        // audioList is empty here; LoadDefaultAudiosTask fills it later and picker results are
        // inserted at position 2.
        audioAdapter = new AudioAdapter(this, audioList);

        recyclerView.setAdapter(audioAdapter);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                //视频编辑退出埋点
                HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoEditExit();

            }
        });
        //音频裁剪进度弹窗
        progressDialog = ProgressFullScreenDialogFragment.newInstance(getString(R.string.exporting_movie),
                getString(R.string.video_triming_for_waiting), false);
        // The one dialog instance is reused for every merge, so cancel stops whichever of the two
        // background tasks is currently held, if any.
        progressDialog.setCancelCallback(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (exportTask != null) {
                    exportTask.stop();
                }

                if (encodeTask != null) {
                    encodeTask.cancel();
                }
            }
        });
        // Click handling is attached only after the adapter has been built above.
        setupAdapter();
    }


    private void setupAdapter() {

        AudioAdapter.OnAudioItemClickListener listener = new AudioAdapter.OnAudioItemClickListener() {
            @Override
            public void onItemClick(View v) {
                //点击了recyclerview的某一项执行的操作
                int clickedPosition = (int) v.getTag();
                if (clickedPosition == 0) {
                    //点击了无音乐

                    //重置音频播放器
                    mediaPlayer.reset();

                    //暂停视频播放器
                    videoView.pauseVideo();
                    // selectedAudio = null时，执行播放无声视频
                    selectedAudio = null;

                } else if (clickedPosition == 1) {
                    //点击了声音库
                    openAudioPicker();
                } else {
                    //点击不是第一个Item
                    if (audioList.get(clickedPosition).isSelected()) {
                        selectedAudio = audioList.get(clickedPosition);
                        // 手动选中当前项，或者选中后的回显，把选中音乐赋给selectedAudio，播放音频和视频。
                        togglePlayback(true);
                    } else {
                        // 如果该项没有选中，即暂停播放音频和视频
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            mediaPlayer.reset();
                            videoView.seekTo(100);
                            videoView.pauseVideo();
                        }
                        // selectedAudio = null时，执行播放无声视频
                        selectedAudio = null;

                    }

                }

            }

            @Override
            public void onItemLongClick(View v) {

            }
        };
        audioAdapter.setOnAudioItemClickListener(listener);
    }

    private void initDefaultAudios() {
        // File names in this array are opened from the assets' audios folder and later joined to
        // FileUtils.getMusicDir() for the merge, so its order defines each default track's index.
        defaultAudioPaths = getResources().getStringArray(R.array.default_audio);
        // 加载默认音乐
        LoadDefaultAudiosTask task = new LoadDefaultAudiosTask();
        task.execute();

    }

    /**
     * The flag only matters when a track is selected, where it decides whether the video is also
     * seeked and started; without a track the silent video is restarted, pausing it first if it is
     * playing.
     */
    private void togglePlayback(boolean isSelectedToPlayVideo) {
        if (selectedAudio != null) {
            // 播放音频和视频
            startAudioPlayback(isSelectedToPlayVideo);
        } else {
            // 播放无声视频
            if (videoView.isPlaying()) {
                videoView.pauseVideo();
            }
            videoView.startVideo();
        }
    }

    /**
     * Default tracks carry an asset descriptor and are read by offset and length within the
     * packaged assets; picked files have only a path. Any failure while loading is caught and
     * printed, leaving the player reset and silent.
     */
    private void startAudioPlayback(boolean isSelectedToPlayVideo) {
        try {
            mediaPlayer.reset();
            AssetFileDescriptor afd = selectedAudio.getFileDescriptor();
            String musicPath = selectedAudio.getPath();
            if (afd != null) {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
            } else {
                mediaPlayer.setDataSource(musicPath);
                Logger.log("播放的音乐：" + musicPath);
            }
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            }); // 开始播放
            if (isSelectedToPlayVideo) {
                playVideo();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeks to the same position 100 used elsewhere before starting, so each selection restarts
     * the video from a fixed point.
     */
    private void playVideo() {
        videoView.seekTo(100);
        videoView.startVideo();
    }


    // 导出视频
    private void onNextClicked() {
        // 暂停视频和音频
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (videoView.isPlaying()) {
            videoView.pauseVideo();
        }

        // 检查是否已经选择了音频
        if (selectedAudio != null) {
            // 检查是否是本地音频,再提示版权问题
            if (selectedAudio.getIndex() == -1) {
                boolean isFirstAddLocalAudio = Preferences.getBoolean(this,
                        "is_first_add_local_audio", true);
                if (isFirstAddLocalAudio) {
                    //显示提示弹窗
                    DialogUtils.showConfirmDialog(AddAudiosActivity.this,
                            getString(R.string.audio_copyright_reminder),
                            getString(R.string.btn_confirm), getString(R.string.cancel),
                            new DialogUtils.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    processInBackground(); // 继续处理逻辑
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                    // The flag is cleared as soon as the prompt is shown, whether the user
                    // confirms or cancels, so the reminder appears at most once; a cancel leaves
                    // the screen as it was.
                    Preferences.setBoolean(AddAudiosActivity.this,
                            "is_first_add_local_audio", false);
                } else {
                    processInBackground(); // 不是第一次直接处理逻辑
                }

            } else {
                processInBackground(); // 使用默认音频选项
            }
        } else {
            // -2 is the value this class uses for no added audio, matching onExportFinished.
            AnalyticsEvents.logAddAudio(-2);
            Logger.log(TAG, "doNext: " + inputVideoPath);
            // A video already in one of the camera folders is handed on as is with isSuccess
            // false, so saveToAlbum shares the intent's media without writing a record; any other
            // video is first copied into the camera folder under its own file name.
            if (inputVideoPath.startsWith(MediaPathUtils.getDcimCameraPath())
                    || inputVideoPath.startsWith(MediaPathUtils.getCameraPath())) {
                onExportFinished(false, inputVideoPath);
            } else {
                File inputFile = new File(inputVideoPath);
                String outputFilename = inputFile.getName();
                String outputPath = MediaPathUtils.getCameraPath() + outputFilename;
                copyVideoWithProgress(inputVideoPath, outputPath);
            }
        }
    }

    private void pickRandomAudio() {

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause(); // 暂停音频播放
        }
        if (videoView.isPlaying()) {
            videoView.pauseVideo();
        }
        // Picks only among real tracks: with 7 entries nextInt(5) gives 0 to 4, shifted to
        // positions 2 to 6. The list must hold at least one track beyond the two fixed entries,
        // since nextInt rejects a bound of zero or less.
        selectedIndex = random.nextInt(audioList.size() - 2) + 2;
        Logger.log("随机选中的音乐：" + selectedIndex);

        // Only one entry stays selected: the others are cleared before the chosen one is flagged
        // and the adapter refreshed.
        clearSelection();
        audioList.get(selectedIndex).setSelected(true);
        audioAdapter.notifyDataSetChanged();//为了选中状态更新同步
        recyclerView.smoothScrollToPosition(selectedIndex);

        selectedAudio = audioList.get(selectedIndex);
        togglePlayback(true);
    }


    private void processInBackground() {

        // A plain thread keeps the duration probe and the export start off the main thread; every
        // UI update from there goes through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                prepareAudioForMerge();
            }
        }).start();

    }

    private void prepareAudioForMerge() {

        // Local tracks are merged from their own path, default tracks from the file under
        // FileUtils.getMusicDir() named by defaultAudioPaths at their index.
        int index = selectedAudio.getIndex();
        if (index == -1) {
            currentAudioPath = selectedAudio.getPath();
        } else {
            currentAudioPath = FileUtils.getMusicDir() + defaultAudioPaths[index];
        }

        // The output file name comes from FileUtils.getVideoFilePath for the current time.
        String outputPath = FileUtils.getVideoFilePath(new Date());

        // Get the audio duration
        long audioDuration = MediaHelper.getDuration(Uri.fromFile(new File(currentAudioPath)));

        // Calculate the number of times the audio needs to be joined
        int joinAudioTime = 1;
        // Worked example: a video of 25000 with a track of 10000 gives ceil(2.5) = 3; a track at
        // least as long as the video keeps the value 1.
        if (audioDuration < inputDuration) {
            joinAudioTime = (int) Math.ceil(inputDuration * 1.0 / audioDuration);
        }
        Log.d(TAG, "onBlurComplete() called");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is shown from the UI thread before the export starts, so the progress
                // callbacks have a visible target.
                progressDialog.showBlurred(AddAudiosActivity.this);
            }
        });
        addAudioToVideo(index, currentAudioPath, outputPath, joinAudioTime);

    }

    private void addAudioToVideo(final int index, String audioFile, final String outputPath, final int joinAudioTime) {
        Log.d(TAG, "addAudio() called with: id = [" + inputVideoPath + "], audioPath = [" + audioFile + "], outputPath = [" + outputPath + "], joinAudioTime = [" + joinAudioTime + "]");
        File sourceAudio = new File(audioFile);
        // The re-exported track goes to the temporary video folder as the source file name plus
        // _tmp.m4a, e.g. song.mp3 becomes song.mp3_tmp.m4a; a leftover file of that name is
        // deleted first.
        final String adaptiveAudio = MediaPathUtils.getVideoTmpPath() + sourceAudio.getName() + "_tmp.m4a";
        FileUtils.deleteFileIfExists(adaptiveAudio);
        if (FileUtils.isExistingFile(adaptiveAudio)) {
            // This branch muxes an existing file with no output format and offset 0, scale 1, so
            // the bar covers the full 0 to 100.
            muxVideoWithAudio(index, adaptiveAudio, outputPath, null, 0.f, 1.f);
            return;
        }

        try {
            // First of two stages: the exporter writes adaptiveAudio, and its completion starts
            // the mux with the exporter's output format.
            final MusicEffectExporter exportMusicTask = MusicExporterFactory.createForPath(audioFile, false, 0, 0, -1);
            exportMusicTask.setCallback(new ExportCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(final float progress) {
                    // Audio export fills the first half of the bar: a progress of 0.5 shows 25,
                    // and 1 shows 50.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //音频导出对应进度条
                            progressDialog.setProgress(progress / 2f * 100f);
                        }
                    });

                }

                @Override
                public void onComplete() {
                    Log.d(TAG, "onFinished: ");
                    // The extractor is released and exportTask cleared before the mux starts, so a
                    // later cancel no longer targets the finished exporter; offset 1 and scale 2
                    // map the mux onto the second half.
                    exportMusicTask.releaseExtractor();
                    if (exportTask != null) {
                        exportTask = null;
                    }
                    muxVideoWithAudio(index, adaptiveAudio, outputPath, exportMusicTask.getOutputFormat(), 1f, 2f);
                }

                @Override
                public void onError(Throwable t) {
                    // The failure path releases the extractor too, then closes the dialog and
                    // shows an error through onAudioExportFailed.
                    exportMusicTask.releaseExtractor();
                    if (exportTask != null) {
                        exportTask = null;
                    }
                    Log.e(TAG, "onError: ", t);
                    onAudioExportFailed();
                }
            });
            // Assigned before startExport so a cancel arriving during the export can reach it.
            exportTask = exportMusicTask;
            exportMusicTask.startExport(adaptiveAudio);
        } catch (IOException e) {
            // Creating the exporter can throw IOException before any callback exists, so the
            // reference is cleared and the error reported here.
            exportTask = null;
            Log.e(TAG, "addAudio: ", e);
            onAudioExportFailed();
        }
    }

    /**
     * Called from export callbacks and the worker thread, so both the dismissal and the toast are
     * posted to the UI thread.
     */
    private void onAudioExportFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog has a fragment manager from show() on, before its transaction runs.
                if (progressDialog != null && progressDialog.getFragmentManager() != null) {
                    progressDialog.dismissAllowingStateLoss();
                }
                ToastUtils.showToast("Unknown Error");
            }
        });
    }

    private void muxVideoWithAudio(final int index, String audioPath, final String outputPath, MediaFormat format, final float offset, final float scale) {
        // The assembler joins inputVideoPath with audioPath into outputPath; its callbacks drive
        // the shared progress dialog.
        AudioVideoAssembler assembler = new AudioVideoAssembler(inputVideoPath, audioPath, outputPath, true, new AssemblyCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(final float progress) {
                // 更新进度条
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Maps mux progress onto the bar: after a re-export (offset 1, scale 2) a
                        // progress of 0.5 gives (1.5 / 2) × 100 = 75; without one (offset 0, scale
                        // 1) it gives 50.
                        progressDialog.setProgress(((progress + offset) / scale) * 100);
                    }
                });

            }

            @Override
            public void onFinished() {
                if (encodeTask != null) {
                    encodeTask = null;
                }

                // Records the selected track's index, which is -1 for a local file.
                AnalyticsEvents.logAddAudio(index);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 完成进度条动画并关闭对话框
                        progressDialog.animateComplete(new ProgressFullScreenDialogFragment.CompleteListener() {
                            @Override
                            public void onComplete() {
                                // The share step waits until the completion animation has ended.
                                onExportFinished(true, outputPath);
                            }
                        });
                    }
                });

            }

            @Override
            public void onError(Throwable t) {
                Log.e(TAG, "onError: ", t);
                // On error only the reference is cleared and the error logged.
                if (encodeTask != null) {
                    encodeTask = null;
                }
            }
        });

        // A null format is passed when no re-export took place.
        assembler.setOutputAudioFormat(format);
        assembler.start2();
        // Stored after start2, so cancel can reach the assembler from then on.
        encodeTask = assembler;
    }

    /**
     * Opens the system content picker for any audio type; the result comes back to
     * onActivityResult under request code 100.
     */
    private void openAudioPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // 使用startActivityForResult来启动音频选择器

        startActivityForResult(intent, 100); // 100 是请求码
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for request code 100 from openAudioPicker are handled; anything
        // else, including a cancelled pick, is ignored.
        if (resultCode == RESULT_OK && requestCode == 100) {
            Uri selectedUri;
            selectedUri = data.getData();
            if (selectedUri != null) {
                clearSelection();
                //获取到选择的视频的uri
                //ClipSource 音频数据结构
                String path = FileUtils.getPathFromUri(this, selectedUri);
                Logger.log("获取到选择的视频uri" + path);
                ClipSource audio = FileUtils.getVideoMetadata(path);
                audio.setSelected(true);
                audioList.add(2, audio);
                //通知RecyclerView数据已更改
                audioAdapter.notifyDataSetChanged();
                selectedAudio = audio;
                // Playback starts 600 ms later on the main thread; the explicit start afterwards
                // runs only if the player is not yet playing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startAudioPlayback(true);
                        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                        }
                    }
                }, 600);
            } else {
                ToastUtils.showToast("Unknown Error");
            }
        }
    }

    /**
     * Resets every selected flag without refreshing the view; callers notify the adapter
     * themselves.
     */
    public void clearSelection() {
        for (ClipSource audio : audioList) {
            if (audio.isSelected()) {
                audio.setSelected(false);
            }
        }
    }

    private void onExportFinished(boolean isSuccess, final String path) {
        Log.d(TAG, "outputPath: " + path);

        // Dismissal is posted 100 ms later and checks isAdded again, since the fragment may have
        // been removed in between; allowing state loss lets it run after onSaveInstanceState.
        if (progressDialog != null && progressDialog.isAdded()) {
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 尝试关闭对话框
                    if (progressDialog != null && progressDialog.isAdded()) {
                        progressDialog.dismissAllowingStateLoss();
                    }
                }
            }, 100);
        }

        AnalyticsEvents.logShareActivityLaunch();
        // -2 is reported when no track was selected, otherwise the track's index (-1 for a local
        // file).
        int addMusicIndex = -2;
        if (selectedAudio != null) {
            addMusicIndex = selectedAudio.getIndex();
            Log.d(TAG, "addMusic: " + addMusicIndex);
        }

        //视频编辑输出埋点

        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoEditCompleted(isSuccess, addMusicIndex);
        // The album step and the share launch follow every outcome that reaches here, including
        // the unchanged video passed with isSuccess false.
        saveToAlbum(isSuccess, path);

    }

    private void saveToAlbum(boolean isSuccess, final String path) {
        // The media object for sharing comes from the intent extra input_media.
        final Media media = getIntent()
                .getParcelableExtra("input_media");
        if (!isSuccess) {
            // With isSuccess false the original media from the intent is shared and no record is
            // written.
            ShareActivity.launchFromMedia(this, media, true);
        } else {
            // The filter ends the pipeline when media is null, in which case no share screen
            // opens.
            Observable.just(isSuccess)
                    .filter(new Predicate<Boolean>() {
                        @Override
                        public boolean test(Boolean aBoolean) throws Exception {
                            return aBoolean && media != null;
                        }
                    })
                    .map(new Function<Boolean, Media>() {

                        @Override
                        public Media apply(Boolean ignored) throws Exception {
                            // 保存视频到相册 和 数据库
                            DbAlbumMedia dbAlbumMedia = new DbAlbumMedia();
                            // Runs on the io scheduler: builds the album record, saves a frame to
                            // its local path, stores it, publishes it and scans the file before
                            // returning a wrapped copy.
                            dbAlbumMedia.setDownloadTime(System.currentTimeMillis());
                            dbAlbumMedia.setCreateTime(System.currentTimeMillis());
                            dbAlbumMedia.setSceneId(media.getOrder());
                            dbAlbumMedia.setSessionId(media.getStorageId());
                            dbAlbumMedia.setStatus(6);
                            dbAlbumMedia.setType(media instanceof MediaAlbumInterface ? 2 : 3);
                            dbAlbumMedia.setName(new File(path).getName());
                            // The duration from MediaHelper is multiplied by 1000 before it is
                            // stored.
                            dbAlbumMedia.setDuration(
                                    MediaHelper.getDuration(Uri.fromFile(new File(path))) * 1000L);
                            MediaHelper.saveFrame(path, dbAlbumMedia.getLocalPath(AddAudiosActivity.this));
                            MediaManager.addMedia(dbAlbumMedia);
                            MediaEvents.publish(
                                    MediaFactory.wrap((Object) dbAlbumMedia));

                            FileUtils.scanFile(path);

                            return MediaFactory.wrap((Object) dbAlbumMedia);

                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Media>() {
                        @Override
                        public void accept(Media media) throws Exception {
                            // Back on the main thread, the freshly wrapped record, not the intent
                            // media, is passed to ShareActivity.
                            ShareActivity.launchFromMedia(AddAudiosActivity.this, media, true);
                        }
                    });
        }
    }

    /**
     * Fields are initialised when the task is constructed in initDefaultAudios on the main thread,
     * so the title array is read before the background work starts.
     */
    private class LoadDefaultAudiosTask extends AsyncTask<Void, Void, Void> {

        final String[] audioTitles = getResources().getStringArray(R.array.default_audio_names);
        final ArrayList<ClipSource> loadedAudios = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a background thread and collects the entries in loadedAudios; onPostExecute
            // adds them to audioList and notifies the adapter on the main thread.
            for (String audioPath : defaultAudioPaths) {
                try {
                    // Descriptors that fail to open are skipped with a printed trace, so the list
                    // can be shorter than defaultAudioPaths.
                    AssetFileDescriptor afd = getAssets().openFd("audios/" + audioPath);
                    defaultAudioDescriptors.add(afd);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //新增无音乐项
            ClipSource noMusic = new ClipSource();

            // The same no-music object fills positions 0 and 1; the item click listener tells them
            // apart only by position.
            loadedAudios.add(noMusic);

            //新增声音库项
            loadedAudios.add(noMusic);

            // The merge later reads default tracks from disk under FileUtils.getMusicDir(), not
            // from these descriptors.
            FileUtils.copyDefaultAudios(AddAudiosActivity.this); // 预先拷贝默认音乐

            int i = 0;
            int index = -1;
            // 新增默认的音乐列表： 数据结构封装ClipSource
            while (i < defaultAudioDescriptors.size()) {
                ClipSource audio = new ClipSource();
                audio.setName(audioTitles[i++]);
                index++;
                audio.setIndex(index);
                audio.setFileDescriptor(defaultAudioDescriptors.get(i - 1));
                loadedAudios.add(audio);

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread, so audioList is only changed there and the adapter is
            // refreshed once for all entries.
            audioList.addAll(loadedAudios);
            audioAdapter.notifyDataSetChanged();

        }
    }

    // 复制视频到相机目录
    private void copyVideoWithProgress(final String inputPath, final String outputPath) {
        // A non-cancelable dialog is shown while the copy runs and closed in doFinally, on
        // completion or error alike.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.edit_video_wait_tips));
        progressDialog.setCancelable(false);
        Observable
                .create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> e) throws Exception {
                        // The output path is emitted before copying; the observer ignores it and
                        // acts only on completion.
                        e.onNext(outputPath);
                        FileUtils.copyFile(inputPath, outputPath);
                        e.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable subscription) throws Exception {
                        progressDialog.show();
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        progressDialog.dismiss();
                    }
                }).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String s) {
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onComplete() {
                // A finished copy counts as a success, so the copied file goes through the album
                // save.
                onExportFinished(true, outputPath);
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        // isPlaying can throw IllegalStateException in some player states; the catch lets onStop
        // go on to the reset below.
        try {

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause(); // 暂停音频播放
            }

            if (videoView.isPlaying()) {
                videoView.pauseVideo();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        //切换后台时不选中音乐
        clearSelection();
        // Leaving the screen drops the choice, so Next after returning exports without audio until
        // a track is picked again.
        selectedAudio=null;
        currentAudioPath="";
        audioAdapter.notifyDataSetChanged();//为了选中状态更新同步
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //释放视频播放器
        videoView.releasePlayer();
        //释放音频播放器
        mediaPlayer.release();
        // The players are released first and only then are their fields nulled.
        videoView = null;
        mediaPlayer = null;

        //释放AssetFileDescriptor
        if (defaultAudioDescriptors != null) {
            // Descriptors are closed here, at the end of the screen's life, because previews read
            // from them until then; close failures are only logged.
            for (AssetFileDescriptor afd : defaultAudioDescriptors) {
                try {
                    afd.close();
                } catch (IOException e) {
                    Log.e(TAG, "doInBackground: ", e);
                }
            }
        }

    }

    @Override
    protected void onPause() {
        // Pausing here stops playback as soon as the screen is covered, while the selection is
        // kept until onStop.
        super.onPause();
        //切换后台时暂停音乐
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause(); // 暂停音频播放
        }
        if (videoView.isPlaying()) {
            videoView.pauseVideo();
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including the back button path, uses this slide-out exit animation.
        overridePendingTransition(0, R.anim.out_left_to_right);
    }

    @Override
    public void onBackPressed() {
        // Records the same exit event as the back icon, which calls finish directly and so does
        // not pass through here.
        super.onBackPressed();
        //视频编辑退出埋点
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoEditExit();
    }

}
