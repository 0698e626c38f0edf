/*
 * Lets the user pick videos: it previews an input video, scans a folder for .mp4 files and returns
 * the checked ones to the caller. onCreate reads the extras, builds the views, then scans the
 * camera folder. The scan runs on an IO thread and turns each file into a VideoInfo with duration,
 * cached JPEG thumbnail and 4K flag. Each result is appended on the main thread to the list shared
 * with the grid adapter. Checking a tile swaps the preview, the add tile opens the system picker
 * after storage permission is granted, and Done returns the checked items sorted by their checked
 * number.
 */
package com.galriro.hover.videoeditor;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.galriro.core.base.RxActivity;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.util.Logger;
import com.galriro.hover.R;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.download2.ToastUtils;
import com.galriro.hover.videoeditor.adapter.VideoAdapter;
import com.galriro.hover.videoeditor.bean.VideoInfo;
import com.galriro.hover.videoeditor.view.CustomeVideoView;

import com.galriro.hover.videoeditor.c.MediaHelper;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AddVideosActivity extends RxActivity {

    private RecyclerView recyclerView;
    private CustomeVideoView videoView;
    private ProgressDialog progressDialog;
    private VideoAdapter adapter;
    /**
     * Backs the adapter. The notify calls treat adapter position 0 as not coming from this list,
     * so list index i is adapter position i + 1.
     */
    private ArrayList<VideoInfo> videoInfos = new ArrayList<>();

    private String inputVideoPath;
    /**
     * Stays true when the extra is absent, and decides which result key returnSelected uses.
     */
    private boolean comeFromVideoEditing = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);
         if (getIntent() != null) {
             inputVideoPath = getIntent().getStringExtra("input_video_path");
             comeFromVideoEditing = getIntent().getBooleanExtra("come_from_videoediting",true);
         }

        // initViews must run before loadVideos, because loadVideos notifies the adapter that
        // initViews creates, and the preview needs inputVideoPath read first.
        initViews();
        loadVideos(MediaPathUtils.getDcimCameraPath());
    }

    private void initViews() {
        findViewById(R.id.btn_cancel).setOnClickListener(clickListener);
        findViewById(R.id.btn_done).setOnClickListener(clickListener);

        videoView = (CustomeVideoView) findViewById(R.id.video_play);
        videoView.setTotalDuration(-1);
        videoView.setVideoURI(Uri.fromFile(new File(inputVideoPath)));

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new VideoAdapter(this, videoInfos);
        recyclerView.setAdapter(adapter);
        adapter.setActionListener(new VideoAdapter.OnVideoActionListener() {
            @Override
            public void onVideoChecked(VideoInfo info) {
                String path = info.getLocalPath();
                // The current player is released before the new file is set, so only one video is
                // loaded at a time.
                videoView.releasePlayer();
                videoView.setVideoURI(Uri.fromFile(new File(path)));
            }

            @Override
            public void onAddVideoClicked() {
                openVideoPicker();
            }
        });

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading_videos));
    }

    /**
     * Replaces the grid contents with the playable .mp4 files of a path. A directory expands to
     * its direct entries only, and a single file is tried as itself. Entries appear one by one as
     * each file's metadata and thumbnail are ready.
     */
    private void loadVideos(String path) {
        // The removal is announced before clearing, while size() still gives the old count,
        // starting at position 1 to skip the leading item.
        adapter.notifyItemRangeRemoved(1, videoInfos.size());
        videoInfos.clear();
        Observable.just(path)
                .subscribeOn(Schedulers.io())
                // A directory is expanded into the paths of its entries
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public Observable<String> apply(String path) throws Exception {
                        File file = new File(path);
                        if (file.isFile()) {
                            return Observable.just(path);
                        } else {
                            // File.list() returns null when the path is not a readable directory,
                            // so an empty array turns that case into an empty scan.
                            String[] list = file.list();
                            if (list == null)
                                list = new String[0];
                            // File.list() gives bare names, so each one is prefixed to form a full
                            // path, for example "clip.mp4" becomes dir + "/clip.mp4".
                            String dir = file.getAbsolutePath() + File.separator;
                            for (int i = 0; i < list.length; i++) {
                                list[i] = dir + list[i];
                            }
                            return Observable.fromArray(list);
                        }
                    }
                })
                .filter(new Predicate<String>() {
                    @Override
                    public boolean test(String s) throws Exception {
                        // The match is case-sensitive, so "clip.MP4" is skipped.
                        return s.endsWith(".mp4");
                    }
                })
                .map(new Function<String, File>() {
                    @Override
                    public File apply(String s) throws Exception {
                        return new File(s);
                    }
                })
                .filter(new Predicate<File>() {
                    @Override
                    public boolean test(File file) throws Exception {
                        // Drops names that no longer exist or are directories ending in .mp4.
                        return file.exists() && file.isFile();
                    }
                })
                .map(new Function<File, VideoInfo>() {
                    @Override
                    public VideoInfo apply(File file) throws Exception {
                        return file2VideoInfo(file);
                    }
                })
                .filter(new Predicate<VideoInfo>() {
                    @Override
                    public boolean test(VideoInfo videoInfo) throws Exception {
                        // Drops files that failed in file2VideoInfo and those whose duration is
                        // not positive.
                        return !(videoInfo instanceof NullVideoInfo) && videoInfo.getDuration() > 0;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<VideoInfo>() {
                    @Override
                    public void accept(VideoInfo videoInfo) throws Exception {
                        videoInfos.add(videoInfo);
                        // After the add, size() equals the new index plus one, which is the item's
                        // adapter position.
                        adapter.notifyItemInserted(videoInfos.size());
                        Log.i("AddVideosActivity", "accept: " + videoInfo.toString());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("AddVideosActivity", "accept: ", throwable);
                    }
                });
    }

    /**
     * Runs on the IO thread. It returns a NullVideoInfo when the file can't be opened, no frame
     * can be read or the thumbnail can't be written. A missing duration or height is only logged,
     * and the entry is still returned. The retriever is released on every return path.
     */
    private VideoInfo file2VideoInfo(@NonNull File file) {
        Log.i("AddVideosActivity", "file2VideoInfo: " + file.getAbsolutePath());
        VideoInfo info = new VideoInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
        } catch (Exception e) {
            Log.e("AddVideosActivity", "file2VideoInfo: ", e);
            MediaHelper.release(retriever);
            return new NullVideoInfo();
        }

        try {
            // extractMetadata returns null when the key is absent, and Integer.parseInt(null)
            // throws NumberFormatException, so that case lands in the catch too.
            info.setDuration(Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } catch (NumberFormatException e) {
            Log.i("AddVideosActivity", "file2VideoInfo: " + file.getAbsolutePath());
            Log.e("AddVideosActivity", "file2VideoInfo: ", e);
        }
        info.setLocalPath(file.getAbsolutePath());

        String videoName = file.getName();
        // Strips the four characters of ".mp4", which the scan filter guarantees. For "clip.mp4"
        // the thumbnail is thumbnail dir + "clip.jpg". An existing file at that path is reused
        // without decoding a frame.
        String thumbPath = MediaPathUtils.getThumbnailPath(this) + videoName.substring(0, videoName.length() - 4) + ".jpg";
        if (!new File(thumbPath).exists()) {
            try {
                Bitmap bitmap = retriever.getFrameAtTime();
                if (bitmap == null) {
                    MediaHelper.release(retriever);
                    return new NullVideoInfo();
                }
                FileOutputStream outputStream = new FileOutputStream(thumbPath);
                // JPEG at quality 80. A false result means nothing usable was written, so the
                // entry is rejected.
                boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                outputStream.close();
                if (!result) {
                    MediaHelper.release(retriever);
                    return new NullVideoInfo();
                }
            } catch (FileNotFoundException e) {
                Log.e("AddVideosActivity", "file2VideoInfo: ", e);
                MediaHelper.release(retriever);
                return new NullVideoInfo();
            } catch (IOException e) {
                e.printStackTrace();
                MediaHelper.release(retriever);
                return new NullVideoInfo();
            }
        }

        info.setThumbPath(thumbPath);

        try {
            int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // The flag comes only from frame height. A 1920x1080 video gives 1080, so false, and a
            // 3840x2160 one gives 2160, so true.
            info.setIs4K(height >= 2160);
        } catch (NumberFormatException e) {
            Log.i("AddVideosActivity", "file2VideoInfo: " + file.getAbsolutePath());
            Log.e("AddVideosActivity", "file2VideoInfo: ", e);
        }
        MediaHelper.release(retriever);
        return info;
    }

    /** Marks a file that could not be turned into a usable video entry. */
    public static class NullVideoInfo extends VideoInfo {

    }

    /**
     * Both buttons share this listener: Done returns the selection, Cancel closes without a
     * result.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_done:
                    returnSelected();
                    break;
                case R.id.btn_cancel:
                    finish();
                    break;
            }
        }
    };


    /**
     * Request code for the picker result. The permission request uses 110, handled in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_VIDEO_MULTI_PICKER = 1;

    /**
     * Without read permission it only asks for it. On a grant, onRequestPermissionsResult calls
     * this method again, and that call opens the picker.
     */
    private void openVideoPicker() {
        if (ActivityCompat.checkSelfPermission(AddVideosActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, "Storage read permission is needed to pick files.",
                    110);
        } else {
            Intent intent = new Intent();
            // setTypeAndNormalize lower-cases the MIME type before it is set, and the chooser is
            // limited to openable video content.
            intent.setTypeAndNormalize("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "Select Video"), REQUEST_VIDEO_MULTI_PICKER);
        }
    }

    /**
     * Keeps checked entries only and sorts them ascending by checked number. For example, numbers
     * 3, 1, 2 come back in the order 1, 2, 3. The list goes under "checked_videos" or
     * "multiple_videos" depending on comeFromVideoEditing, and the activity then closes.
     */
    private void returnSelected() {
        ArrayList<VideoInfo> infos = new ArrayList<>();
        for (VideoInfo info : videoInfos) {
            if (info.isChecked()) {
                infos.add(info);
            }
        }
        Collections.sort(infos, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return compareCheckedNum((VideoInfo) o1, (VideoInfo) o2);
            }

            public int compareCheckedNum(VideoInfo video1, VideoInfo video2) {
                return video1.getCheckedNum() - video2.getCheckedNum();
            }

        });
        // Logs how many entries are being returned.
        Logger.log("返回选中数据：" + infos.size());
        if (comeFromVideoEditing) {
            Intent intent = new Intent(this, VideoEditingActivity.class);
            intent.putExtra("checked_videos", infos);
            setResult(RESULT_OK, intent);
        } else {
            Intent intent = new Intent(this, MultipleVideosEditActivity.class);
            intent.putExtra("multiple_videos", infos);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_VIDEO_MULTI_PICKER:
                    // ACTION_GET_CONTENT without multiple selection delivers one item through
                    // getData().
                    Uri videoUri = data.getData();
                    if (videoUri != null) {
                        Logger.log(FileUtils.getPathFromUri(this, videoUri));
                        String path = FileUtils.getPathFromUri(this, videoUri);
                        // The whole parent folder of the picked file is rescanned, not just that
                        // file. For ".../Movies/a.mp4" the scan covers ".../Movies", replacing the
                        // current list.
                        loadVideos(path.substring(0, path.lastIndexOf("/")));
                    } else {
                        // A toast tells the user that no video could be obtained.
                        ToastUtils.showToast("获取不到视频资源");
                    }
                    break;
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 110:
                // grantResults is empty when the request is interrupted, so the length check keeps
                // index 0 valid. A denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openVideoPicker();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void requestPermission(final String permission, String rationale, final int requestCode) {
        // Android returns true here after an earlier denial. The dialog then explains the need, OK
        // asks again and Reject only dismisses it.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Permission needed");
            builder.setMessage(rationale);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(AddVideosActivity.this, new String[]{permission}, requestCode);
                }
            });
            builder.setNegativeButton("Reject", null);
            builder.show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses playback whenever the activity leaves the foreground. The player is kept until
        // onDestroy releases it.
        videoView.pauseVideo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.releasePlayer();
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish path, Done and Cancel alike, closes with the slide_down exit animation and
        // no enter animation.
        overridePendingTransition(0, R.anim.slide_down);
    }
}
