/*
 * Serves as a screen of manual test hooks, each button handler trying one piece of the app.
 * onCreate copies sample videos, builds fixed file paths under the external directory and, when an
 * album media item arrives in the intent, loads its image into imageView and prepares a roll
 * reader for it. The handlers then open the video editing screens on those paths, feed sample
 * session ids into a SessionIdPool, fetch a session over the network, fetch one photo by three
 * download routes, straighten the image by its roll and run a beauty filter on it. State is shared
 * between handlers: videoInfos between the two multi-video handlers, sessionStep and sessionIdPool
 * across taps of goSessions, downloadId and downloadManager with the completion receiver, and
 * albumMedia with rollInfo for rotate and beauty.
 */
package com.galriro.hover.videoeditor;

import com.galriro.core.config.Hosts;
import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.protobuf.InvalidProtocolBufferException;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.TaskEntity;
import com.galriro.core.download.DownloadListener;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.download.DownloadTask;
import com.galriro.core.download.TaskRepository;
import com.galriro.core.network.response.HoverSession;
import com.galriro.core.network.rxfunc.RetryWithDelay;
import com.galriro.filter.image.BeautyFilter;
import com.galriro.filter.gpuimage.view.GpuFilterView;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.domain.ImageRollReader;
import com.galriro.hover.domain.OriImage;
import com.galriro.hover.download.PhotoDownloadTask;
import com.galriro.hover.network.DownloadLauncher;
import com.galriro.hover.network.SessionRepository;
import com.galriro.hover.newui.session.end.SessionEndActivity;
import com.galriro.hover.newui.session.end.SessionIdPool;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.download2.ToastUtils;
import com.galriro.hover.videoeditor.bean.VideoInfo;
import com.galriro.hover.videoeditor.transcode.VideoEditor;
import com.galriro.opencv.face.Extractor;

import io.reactivex.Observer;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import jp.co.cyberagent.android.gpuimage.c;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TestActivity extends AppCompatActivity {

    /**
     * These five paths are built in onCreate by appending a fixed file name to
     * FileUtils.getExternalDir(), so they stay null until onCreate has run.
     */
    private String t2Path;
    private String movie4kPath;
    private String moviePath;
    private String combineVideoPath;
    private String outputPath;
    /**
     * Shared by goConcatVideos and goTrimVideosOppo; only goTrimVideosOppo clears it, so repeated
     * taps on goConcatVideos keep appending entries.
     */
    private ArrayList<VideoInfo> videoInfos;
    /**
     * Holds the id returned by the most recent enqueue; the receiver compares broadcasts against
     * it, so each new enqueue replaces the id it will react to.
     */
    private long downloadId;
    /**
     * Set on the first enqueueDownload call and null before that, which is why the receiver checks
     * it for null.
     */
    private DownloadManager downloadManager;
    /**
     * Non-null exactly when registered; registerDownloadReceiver creates it at most once and
     * onDestroy unregisters it.
     */
    private DownloadCompleteReceiver downloadReceiver;
    /**
     * Set only when albumMedia is non-null, so rotate, which reads it only on that branch, never
     * sees it null.
     */
    private ImageRollReader rollInfo;
    private ImageView imageView;
    /**
     * Read from the "intent" extra; when the activity starts without it, rotate and beauty show a
     * toast and do nothing else.
     */
    private DbAlbumMedia albumMedia;
    private SessionIdPool sessionIdPool;
    private TextView sessionsView;
    private TextView scenesView;
    /**
     * Picks the case in goSessions; it grows by one per tap with no upper bound, and values above
     * 14 match no case.
     */
    private int sessionStep = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sample videos are copied first so that the paths built below point at files that
        // exist.
        FileUtils.copyTestVideos(this);
        moviePath = FileUtils.getExternalDir() + "movie.mp4";
        movie4kPath = FileUtils.getExternalDir() + "movie_4k.mp4";
        combineVideoPath = FileUtils.getExternalDir() + "combine_video.mp4";
        t2Path = FileUtils.getExternalDir() + "t2.mp4";
        outputPath = FileUtils.getExternalDir() + "output.mp4";
        videoInfos = new ArrayList<>();
        setContentView(R.layout.activity_test);
        sessionsView = (TextView) findViewById(R.id.tv_sessions);
        scenesView = (TextView) findViewById(R.id.tv_scenes);
        sessionIdPool = new SessionIdPool();
        // The subscriber ignores the permission result, so the rest of onCreate runs without
        // waiting for it.
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.c(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                    }
                });
        imageView = (ImageView) findViewById(R.id.image);
        albumMedia = getIntent().getParcelableExtra("intent");
        if (albumMedia != null) {
            rollInfo = new ImageRollReader((OriImage) albumMedia);
            try {
                // A protobuf parse failure is only logged here; rollInfo stays set, and rotate
                // calls getImageRoll again and lets the exception propagate.
                Log.d("TestActivity", "rollInfo: " + rollInfo.getImageRoll());
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
            // Both listener callbacks return false, so Glide still handles errors and displays the
            // loaded drawable into imageView in its usual way; the listener only adds a log line.
            Glide.with(this)
                    .load(albumMedia.getVideoPath())
                    .crossFade()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target, boolean b, boolean b1) {
                            Log.d("TestActivity", "onResourceReady: width=" + glideDrawable.getMinimumWidth());
                            return false;
                        }
                    })
                    .into(imageView);
        }
    }

    public void goConcatVideos(View view) {
        // The 4K video's info is appended to whatever the list already holds, so a second tap
        // sends two entries to MultipleVideosEditActivity.
        VideoInfo videoInfo1 = FileUtils.getVideoInfo(this, movie4kPath);
        videoInfos.add(videoInfo1);
        Intent intent = new Intent(this, MultipleVideosEditActivity.class);
        intent.putExtra("input_video_path", combineVideoPath);
        intent.putExtra("multiple_videos", videoInfos);
        startActivity(intent);
    }

    public void goTrimVideos(View view) {
        Intent intent = new Intent(this, VideoEditingActivity.class);
        intent.putExtra("input_video_path", moviePath);
        startActivity(intent);
    }

    public void goTrimVideosOppo(View view) {
        // Clearing first means the editor receives exactly one entry, the t2 video, whatever
        // earlier taps added.
        videoInfos.clear();
        VideoInfo videoInfo2 = FileUtils.getVideoInfo(this, t2Path);
        videoInfos.add(videoInfo2);
        Intent intent = new Intent(this, MultipleVideosEditActivity.class);
        intent.putExtra("input_video_path", combineVideoPath);
        intent.putExtra("multiple_videos", videoInfos);
        startActivity(intent);
    }

    public void goConcatVideosOppo(View view) {
        // Opens the single-video editor on the combined video that the multi-video handlers also
        // use as their input path.
        Intent intent = new Intent(this, VideoEditingActivity.class);
        intent.putExtra("input_video_path", combineVideoPath);
        startActivity(intent);
    }

    public void videoEdit(View view) {
        // The start time is logged here and the end time in onEnd, so the gap between the two log
        // lines gives how long the edit took.
        Log.d("TestActivity", "videoEdit startTime: " + System.currentTimeMillis());
        Log.d("TestActivity", "videoEdit: exist=" + new File(moviePath).exists());
        VideoEditor videoEditor = new VideoEditor(moviePath, outputPath);
        // Any Throwable raised while wiring the listener is printed and swallowed, so a failure
        // here never leaves this handler.
        try {
            videoEditor.setEditListener(new VideoEditor.EditListener() {
                @Override
                public void onStart() {
                    // Every UI step is posted through runOnUiThread so it runs on the main thread
                    // whichever thread the editor calls its listener from.
                    TestActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onEnd() {
                    Log.d("TestActivity", "videoEdit endTime: " + System.currentTimeMillis());
                    TestActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showLongToast("编解码完毕");
                        }
                    });
                }

                @Override
                public void onError(Throwable throwable) {
                    // Drop the partially written output
                    if (new File(outputPath).exists()) {
                        new File(outputPath).delete();
                    }
                    TestActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    // Each tap adds the next sample session id to the pool
    public void goSessions(View view) {
        // Cases 9, 11, 12, 13 and 14 repeat the mode and id of cases 2, 3, 6, 1 and 7, so the pool
        // receives duplicate ids; how it treats them is up to SessionIdPool.
        switch (sessionStep) {
            case 0:
                sessionIdPool.addSessionId(ShotMode.FirstStep, 6253197630L);
                break;
            case 1:
                sessionIdPool.addSessionId(ShotMode.GroupSelfie, 2153786566162L);
                break;
            case 2:
                sessionIdPool.addSessionId(ShotMode.BirdsEye, 2158266458954L);
                break;
            case 3:
                sessionIdPool.addSessionId(ShotMode.Running, 2163342928961L);
                break;
            case 4:
                sessionIdPool.addSessionId(ShotMode.Cycling, 2166190337261L);
                break;
            case 5:
                sessionIdPool.addSessionId(ShotMode.Orbit, 2170901608863L);
                break;
            case 6:
                sessionIdPool.addSessionId(ShotMode.Spin360, 2175913814503L);
                break;
            case 7:
                sessionIdPool.addSessionId(ShotMode.Manual, 2145146300282L);
                break;
            case 8:
                sessionIdPool.addSessionId(ShotMode.FirstStep, 2139931019672L);
                break;
            case 9:
                sessionIdPool.addSessionId(ShotMode.BirdsEye, 2158266458954L);
                break;
            case 10:
                sessionIdPool.addSessionId(ShotMode.FirstStep, 2178657735093L);
                break;
            case 11:
                sessionIdPool.addSessionId(ShotMode.Running, 2163342928961L);
                break;
            case 12:
                sessionIdPool.addSessionId(ShotMode.Spin360, 2175913814503L);
                break;
            case 13:
                sessionIdPool.addSessionId(ShotMode.GroupSelfie, 2153786566162L);
                break;
            case 14:
                sessionIdPool.addSessionId(ShotMode.Manual, 2145146300282L);
                // Only after the fifteenth tap are the collected session ids and first-step ids
                // shown, one list per line in sessionsView.
                ArrayList<Long> sessionIds = sessionIdPool.getSessionIds();
                ArrayList<Long> firstStepIds = sessionIdPool.getFirstStepIds();
                sessionsView.setText(sessionIds.toString() + "\n" + firstStepIds.toString());
                break;
        }

        // The counter advances even when no case matched, so taps after the fifteenth add nothing
        // but still refresh the scene list below.
        sessionStep += 1;
        scenesView.setText(sessionIdPool.getSceneTypes().toString());
    }

    public void goEndSessionActivity(View view) {
       // Passes the pool as filled so far; it may be empty or partial depending on how many times
       // goSessions was tapped.
       SessionEndActivity.start(this, sessionIdPool);
    }

    public void testRequest(View view) {
        testRequest();
    }

    public void testRequest() {
        // The fetch runs on an io thread and the observer runs on the main thread, so showSessions
        // and the logs run there.
        SessionRepository.fetchSession(4157637677025L)
                .f(new RetryWithDelay(5, 2))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .b(new Observer<List<HoverSession>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<HoverSession> value) {
                        showSessions(value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d("TestActivity", "onError: " + e.getMessage());
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        Log.d("TestActivity", "onComplete: ");
                    }

                    private void showSessions(List<HoverSession> value) {
                        // A null list is logged as an empty onNext line instead of calling
                        // toString on null.
                        if (value != null) {
                            Log.d("TestActivity", "onNext: " + value.toString());
                        } else {
                            Log.d("TestActivity", "onNext: ");
                        }
                    }
                });
    }

    private void downloadWithProgress(String photoName, boolean isThumbnail) {
        // For photoName "a.jpg" and isThumbnail true, the URL is Hosts.droneUrl() +
        // "v1/resource/download/a.jpg?thumbnail=true"; with false the query part is left off.
        String url = Hosts.droneUrl() + "v1/resource/download/" + photoName + (isThumbnail ? "?thumbnail=true" : "");
        // The file is saved into the DCIM directory under the same name it has on the server.
        DownloadTask task = new DownloadTask(new TaskEntity.Builder()
                .setFileName(photoName)
                .setSaveDir(FileUtils.getDcimDir())
                .setUrl(url)
                .build());
        task.setDownloadListener(new DownloadListener() {
            @Override
            public void onWaiting(DownloadTask task) {

            }

            @Override
            public void onStarted(DownloadTask task) {

            }

            @Override
            public void onProgress(DownloadTask task) {
                // Only progress, completion and status changes are logged; the other listener
                // callbacks are left empty.
                Log.d("TestActivity", "onProgress: " + task.getTaskEntity().getProgress());
            }

            @Override
            public void onCancelled(DownloadTask task) {

            }

            @Override
            public void onPaused(DownloadTask task) {

            }

            @Override
            public void onCompleted(DownloadTask task) {
                Log.d("TestActivity", "onFinish: -time=" + System.currentTimeMillis());
            }

            @Override
            public void onStatusChanged(DownloadTask task, int status) {
                Log.d("TestActivity", "onError: " + status);
            }
        });
        // The task is handed to the DownloadManager2 singleton, which then drives the listener
        // above.
        DownloadManager2.getInstance().addTask(task);
    }

    private void oldDownloadPic(String photoName, boolean isThumbnail) {
        // Builds the same URL as downloadWithProgress but starts the download through
        // DownloadLauncher with the default photo directory.
        String url = Hosts.droneUrl() + "v1/resource/download/" + photoName + (isThumbnail ? "?thumbnail=true" : "");
        DownloadLauncher.startDownload(this, 100001L, System.currentTimeMillis(), url, PhotoDownloadTask.getDefaultDir(), photoName, 1, false);
    }

    public void oldDownloadThumb(View view) {
        Log.d("TestActivity", "Download-thumb: -time=" + System.currentTimeMillis());
        // Each of the four download handlers passes the file name it is about to fetch to
        // removeTask before starting the download.
        TaskRepository.getInstance().removeTask("100APCPP_IMG_0021_9ed5b4e.jpg");
        oldDownloadPic("100APCPP_IMG_0021_9ed5b4e.jpg", true);
    }

    public void oldDownloadPic(View view) {
        Log.d("TestActivity", "Download-source: -time=" + System.currentTimeMillis());
        TaskRepository.getInstance().removeTask("100APCPP_IMG_0021_9ed5b4e.jpg");
        // Requests the full-size image (isThumbnail false) through downloadWithProgress.
        downloadWithProgress("100APCPP_IMG_0021_9ed5b4e.jpg", false);
    }

    public void downloadThumb(View view) {
        Log.d("TestActivity", "Download-thumb: -time=" + System.currentTimeMillis());
        TaskRepository.getInstance().removeTask("100APCPP_IMG_0021_9ed5b4e.jpg");
        downloadWithProgress("100APCPP_IMG_0021_9ed5b4e.jpg", true);
    }

    public void downloadSource(View view) {
        Log.d("TestActivity", "Download-source: -time=" + System.currentTimeMillis());
        TaskRepository.getInstance().removeTask("100APCPP_IMG_0021_9ed5b4e.jpg");
        // Uses the system DownloadManager route, whose completion arrives through
        // DownloadCompleteReceiver.
        enqueueDownload("100APCPP_IMG_0021_9ed5b4e.jpg", false);
    }

    public void enqueueDownload(String photoName, boolean isThumbnail) {
        // Builds the URL the same way as the other two download methods.
        String url = Hosts.droneUrl() + "v1/resource/download/" + photoName + (isThumbnail ? "?thumbnail=true" : "");
        downloadManager = (DownloadManager) BaseApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Wi-Fi only, with a notification shown while running and after completion; the file goes
        // to the DCIM directory under photoName.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(new File(FileUtils.getDcimDir() + photoName)));
        // The returned id overwrites any earlier one, so only the latest enqueued download is
        // matched by the receiver.
        downloadId = downloadManager.enqueue(request);
        // The receiver is registered once and matches the latest downloadId.
        registerDownloadReceiver();
    }

    private void registerDownloadReceiver() {
        // The early return keeps one receiver registered no matter how many downloads are
        // enqueued.
        if (downloadReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadReceiver = new DownloadCompleteReceiver();
        registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, so it is only called once one has been created.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }
    }

    private class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the id extra yields -1, which the check below rejects.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            switch (intent.getAction()) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    // Broadcasts for earlier downloads fail the downloadId match and are ignored.
                    if (downloadId == id && id != -1L && downloadManager != null) {
                        Log.d("TestActivity", "onReceive: " + System.currentTimeMillis());
                        downloadManager.getUriForDownloadedFile(downloadId);
                    }
                    break;
            }
        }
    }

    public void rotate(View view) throws InvalidProtocolBufferException {
        if (albumMedia == null) {
            ToastUtils.showToast("No meida data");
        } else {
            // getImageRoll runs here on the main thread, and its parse exception leaves this
            // handler through the throws clause.
            final String roll = String.valueOf(rollInfo.getImageRoll());
            Log.d("TestActivity", "rotate-start: ");
            // Observable.just emits one item and completes, so the pipeline runs the native call
            // at most once per tap.
            Observable.just(roll)
                    .map(new Function<String, String>() {
                        @Override
                        public String apply(String roll) throws Exception {
                            // The output name is "Rotate_" plus a random number from 0 to 99 plus
                            // the media name; for example 42 and "a.jpg" give "Rotate_42a.jpg" in
                            // the DCIM camera directory.
                            String outputFile = MediaPathUtils.getDcimCameraPath() + "Rotate_" + new Random().nextInt(100) + albumMedia.getName();
                            Log.d("TestActivity", "roll: " + roll);
                            straightenImage(albumMedia.getVideoPath(), roll, outputFile);
                            return outputFile;
                        }
                    })
                    .filter(new Predicate<String>() {
                        @Override
                        public boolean test(String s) throws Exception {
                            Log.d("TestActivity", "outputFile.exists: " + new File(s).exists());
                            return new File(s).exists();
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String path) throws Exception {
                            // Using the current drawable as placeholder keeps the old image
                            // visible until the straightened one has loaded.
                            Glide.with(TestActivity.this).load(path)
                                    .placeholder(imageView.getDrawable())
                                    .centerCrop()
                                    .crossFade()
                                    .into(imageView);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            // Shown on completion, including when the filter dropped the path
                            // because no file was written.
                            ToastUtils.showToast("Success");
                            Log.d("TestActivity", "rotate-end: ");
                        }
                    });
        }
    }

    // Writes a copy of the input image levelled by the given roll to output
    private void straightenImage(String input, String etr, String output) {
        Extractor.nativeImageStraighten(input, etr, output);
    }

    public void beauty(View view) {
        if (albumMedia == null) {
            ToastUtils.showToast("No meida data");
            return;
        }
        String path = albumMedia.getVideoPath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 halves each dimension, so a 4000x3000 image decodes as 2000x1500, a
        // quarter of the pixels.
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeFile(path, options);
        // The view is never added to the layout; it is used only for its process call, which
        // applies the BeautyFilter set on it.
        final GpuFilterView view1 = new GpuFilterView(this);
        c gpuImage = new c();
        gpuImage.a(new BeautyFilter());
        view1.setGpuImage(gpuImage);
        // The filtered bitmap goes into a second ImageView, so the original in imageView stays on
        // screen for comparison.
        Bitmap result = view1.process(bmp);
        ((ImageView) findViewById(R.id.image1)).setImageBitmap(result);
    }
}
