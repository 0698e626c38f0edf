/*
 * Shows a preview of one photo or video and lets the user send it to a social platform chosen from
 * a grid of icon buttons. The item comes from one of three sources: a local file path, a Media
 * object, or a pair of remote social-hub URLs. A button click calls shareMedia, which checks the
 * camera link and the network and then picks a route. Social-hub videos are shared as a watch link
 * or downloaded first. Social-hub images are fetched and written to disk first. Local items go
 * through shareByType, where a video may be transcoded before shareWithSdk hands it to
 * ShareHelper. The localPath field is shared state: the fetch and download steps overwrite it so
 * that later steps share the temporary copy. The progressFragment field is shared between the
 * download and upload flows.
 */
package com.galriro.hover.videoeditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.galriro.core.camera.HoverController;
import com.galriro.core.config.Hosts;
import com.galriro.core.db.table.VideoUploadTable;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.util.CountryUtil;
import com.galriro.core.util.Logger;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.DimensionUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.OneKeyShareDialog;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.download2.FileDownloader;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.event.BoolEvents;
import com.galriro.hover.filter.TipPopupHelper;
import com.galriro.hover.newui.scan.ScanActivity;
import com.galriro.hover.videoeditor.adapter.ShareAdapter;
import com.galriro.hover.videoeditor.transcode.VideoCompressManager;
import com.galriro.hover.videoeditor.share.ShareHelper;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.galriro.hover.videoeditor.view.CustomeVideoView;
import com.galriro.hover.view.dialog.ProgressFullScreenDialogFragment;
import com.galriro.hover.view.widget.TipPopupWindow;
import com.zz.combine.music.MediaTrackUtil;
import com.zz.combine.video.export.SurfaceVideoExport;
import com.zz.combine.video2.VideoCompressCompat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own click listener for the done and back buttons; onClick tells them apart by view
 * id.
 */
public class ShareActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout contentLayout;

    private View shareButton;

    private View backButton;

    private TextView doneButton;

    private RecyclerView shareList;

    private View shareInfoTag;

    private View titleBar;
    private ImageView tagDelete;


    public ProgressDialog progressDialog = null;

    /**
     * Holds the transcode job started by compressAndShare, so that cancelling the compression
     * dialog on Lollipop and later can stop it.
     */
    private SurfaceVideoExport compressTask = null;
    boolean skipCompression = false;

    // 判断传递过来的文件类型
    private boolean isVideo = false;
    /**
     * Starts as the file to preview and share; fetchImageThenShare and downloadAndShare replace it
     * with the temporary file they write.
     */
    private String localPath;
    /**
     * When true, onCreate shows a save hint over the preview one second after the screen opens.
     */
    private boolean showSaveHint = false;
    /**
     * Chooses what done and back do: when true they publish a BoolEvents value, otherwise they
     * open the scan screen.
     */
    private boolean backToThemeEditor = false;

    private CustomeVideoView videoView;

    private SimpleDraweeView previewImage;

    // 分享到各个社交平台
    private ShareHelper shareManager;

    /**
     * Gives the dialogs and ShareHelper their activity; onDestroy clears it.
     */
    private WeakReference<ShareActivity> activityRef;

    /**
     * Shared by the download and upload flows, and created only while it is still null.
     */
    private ProgressFullScreenDialogFragment progressFragment;

    /**
     * Set only by a launchFromMedia launch; its video path becomes localPath, and openScanScreen
     * reopens it.
     */
    private Media media;

    /**
     * When true, the item is remote and the social-hub URLs below stand in for localPath in
     * preview and sharing.
     */
    private boolean fromSocialHub = false;
    //分享视频，需要的参数
    private String socialHubMediaUrl = "";
    /**
     * getStringExtra returns null for a missing extra, so these empty defaults can become null in
     * onCreate.
     */
    private String socialHubThumbnailUrl = "";
    private String socialHubId = "";

    /**
     * Same as launchFromPathWithFlags with backToThemeEditor set to false.
     */
    public static void launchFromPath(Context context, String path, boolean isVideo, boolean showHint) {
        launchFromPathWithFlags(context, path, isVideo, showHint, false);
    }

    /**
     * context is cast to Activity to set the slide-in transition, so any non-Activity context
     * throws ClassCastException after the activity has already been started.
     */
    public static void launchFromPathWithFlags(Context context, String path, boolean isVideo, boolean showHint
            , boolean backToThemeEditor) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("shareLocalPath", path);
        intent.putExtra("isVideo", isVideo);
        intent.putExtra("showSaveHint", showHint);
        intent.putExtra("back_to_theme_editor", backToThemeEditor);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
    }

    /**
     * Sends no isVideo extra, because onCreate treats any Media launch as a video.
     */
    public static void launchFromMedia(Context context, Media media, boolean showHint) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("intent_key_media", media);
        intent.putExtra("showSaveHint", showHint);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.in_right_to_left, R.anim.out_right_to_left);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        this.overridePendingTransition(R.anim.slide_up, 0);
        Intent intent = getIntent();
        // The social-hub flag is checked first and overrides everything else; a Media extra
        // overrides the path extras; the path extras are the fallback, and only that fallback
        // reads back_to_theme_editor.
        if (intent != null) {
            fromSocialHub = intent.getBooleanExtra("from_socialhub", false);
            if (fromSocialHub) {
                socialHubMediaUrl = intent.getStringExtra("socialhub_media_url");
                socialHubThumbnailUrl = intent.getStringExtra("socialhub_thumbnail_url");
                isVideo = intent.getBooleanExtra("isVideo", false);
                showSaveHint = intent.getBooleanExtra("showSaveHint", false);
                socialHubId = intent.getStringExtra("socialhub_id");
            } else {
                media = intent.getParcelableExtra("intent_key_media");
                if (media == null) {
                    isVideo = intent.getBooleanExtra("isVideo", false);
                    localPath = intent.getStringExtra("shareLocalPath");
                    showSaveHint = intent.getBooleanExtra("showSaveHint", false);
                    backToThemeEditor = intent.getBooleanExtra("back_to_theme_editor", false);
                } else {
                    isVideo = true;
                    localPath = media.getVideoPath();
                    showSaveHint = intent.getBooleanExtra("showSaveHint", false);
                }
            }
        }
        contentLayout = (LinearLayout) findViewById(R.id.main_content);
        // 初始化视频预览视图
        if (isVideo) {
            videoView = new CustomeVideoView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentLayout.addView(videoView, lp);
            if (!fromSocialHub) {
                generateThumbnail();
            }
            setupVideo();
        } else {
            previewImage = new SimpleDraweeView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentLayout.addView(previewImage, lp);
            previewImage.setAdjustViewBounds(true);
            showPreview();
        }
        activityRef = new WeakReference<>(ShareActivity.this);
        // Must run before any share click, because every share route goes through shareManager.
        shareManager = ShareHelper.getInstance(activityRef.get());

        initViews();
        // The one-second delay gives the preview time to be laid out, since showSaveHint reads its
        // position and size and those are zero before layout.
        if (showSaveHint) {
            Observable.timer(1000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(s -> showSaveHint(getString(R.string.save_media_hint)));
        }
    }

    /**
     * Places the hint centred horizontally on the preview and 24dp above its bottom edge. Example:
     * a view at window y 200 with height 600 and width 1080, at density 3 (24dp is 72px), gives x
     * 540 and y 200 + 600 − 72 = 728.
     */
    private void showSaveHint(String hintText) {
        final TipPopupWindow hintPopup = new TipPopupWindow(this, hintText);

        // The hint ignores touches, so only the 1.5 second timer below closes it.
        hintPopup.setDismissOnTouch(false);
        int[] tmpLoc = new int[2];
        View showView;
        if (isVideo) {
            showView = videoView;
        } else {
            showView = previewImage;
        }

        showView.getLocationInWindow(tmpLoc);
        int centerX = tmpLoc[0] + showView.getWidth()/2;
        int posFromTop = tmpLoc[1];

        int marginBottom = (int) DimensionUtils.dpToPx(getResources(), 24.0F);
        int yPos = posFromTop + showView.getHeight() - marginBottom;
        hintPopup.showAt(this.getWindow().getDecorView(), centerX, yPos);

        Observable.timer(1500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> hintPopup.dismiss());
    }

    /**
     * Remote images load straight from the media URL; local ones load from a file URI built from
     * localPath.
     */
    private void showPreview() {
        if (fromSocialHub) {
            previewImage.setImageURI(Uri.parse(socialHubMediaUrl));
        } else {
            File file = new File(localPath);
            previewImage.setImageURI(Uri.fromFile(file));
        }
    }

    private void initViews() {

        titleBar = findViewById(R.id.titleBar);
        doneButton = (TextView) findViewById(R.id.share_done);
        /*** 分享平台列表 ***/
        shareList = (RecyclerView) findViewById(R.id.recycleView);

        shareInfoTag = findViewById(R.id.share_info_tag);
        shareButton = findViewById(R.id.tv_share);
        tagDelete = (ImageView) findViewById(R.id.tag_delete);
        backButton = findViewById(R.id.miv_back);
        doneButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        backButton.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }

        // Videos use a plain 4-column grid. Images use 8 columns: positions 0 to 3 take 2 each and
        // fill row one; positions 4 and 8 take 1 each, so row two is 1 + 2 + 2 + 2 + 1 = 8; every
        // later position takes 2.
        GridLayoutManager layoutManager;
        if (isVideo) {
            layoutManager = new GridLayoutManager(this, 4);
        } else {
            layoutManager = new GridLayoutManager(this, 8);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (position < 4) {
                        return 2;
                    } else {
                        //重新处理下Span
                        if (position == 4 || position == 8) {
                            return 1;
                        } else {
                            return 2;
                        }
                    }
                }
            });
        }
        shareList.setLayoutManager(layoutManager);

        // Copies the tag string to the clipboard every time the views are built, before any button
        // is pressed.
        FileUtils.copyToClipboard(this, getString(R.string.tag_hover_camera));

        ShareAdapter adapter = new ShareAdapter(ShareActivity.this ,false, isVideo);
        shareList.setAdapter(adapter);

        // Each button's tag holds the platform's icon resource id, and that id is the key that
        // every later switch compares against.
        adapter.setListener(new ShareAdapter.OnShareClickListener() {
            @Override
            public void onShareClick(View view) {
                if (fromSocialHub) {
                    //社交媒体Hub
                    shareMedia((Integer) view.getTag());
                } else {
                    // Local files are checked for existence at click time; if the file is missing,
                    // a tip appears on the preview and nothing is shared.
                    if (!new File(localPath).exists()) {
                        if (isVideo) {
                            TipPopupHelper.showTip(getApplicationContext(), getString(R.string.file_not_exist),
                                    videoView);
                        } else {
                            TipPopupHelper.showTip(getApplicationContext(), getString(R.string.file_not_exist),
                                    previewImage);
                        }

                    } else {
                        int platform = (int) view.getTag();
                        // Re-enables the compression manager, which onDestroy cancels, before a
                        // new share starts.
                        VideoCompressManager.getInstance().resume();
                        skipCompression = false;
                        shareMedia(platform);
                    }
                }
            }
        });
    }

    private void setupVideo() {
        videoView.hideProgressPart();
        // Hides the player's progress part and passes −1 as the total duration, so the view gets
        // no fixed length from this screen.
        videoView.setTotalDuration(-1);
        if (fromSocialHub) {
            videoView.setVideoURI(Uri.parse(socialHubMediaUrl));
            videoView.setImgVideoUri(Uri.parse(socialHubThumbnailUrl));
        } else {
            videoView.setVideoURI(Uri.fromFile(new File(localPath)));
        }
    }

    /**
     * Writes a frame of the local video as a JPEG in the thumbnail folder, unless one already
     * exists there. The name is the video's name with its last four characters swapped for .jpg,
     * so "clip.mp4" becomes "clip.jpg".
     */
    private void generateThumbnail() {
        // 生成缩略图
        File sourceFile = new File(localPath);
        String fileName = sourceFile.getName();
        fileName = fileName.substring(0, fileName.length() - 4) + ".jpg";
        String thumbnailFile = MediaPathUtils.getThumbnailPath(this) + fileName;
        if (!new File(thumbnailFile).exists()) {
            // observeOn moves the saveFrame call onto an IO thread, so frame extraction does not
            // block onCreate.
            Observable.just(thumbnailFile)
                    .observeOn(Schedulers.io())
                    .subscribe(s -> MediaHelper.saveFrame(localPath, s));
        }
    }

    /**
     * 分享媒体到指定的社交平台
     *
     * @param platformBtn 平台按钮
     */
    private void shareMedia(int platformBtn) {
        // Pauses playback before sharing so that video does not keep playing behind the dialogs.
        Log.d("OneKeyShareDialog", "shareMedia: click" + System.currentTimeMillis());
        if (videoView != null && videoView.isPlaying()) {
            videoView.pauseVideo();
        }

        //网络是否可用
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // Sharing goes on only when HoverController reports no connection and the phone has an
        // active network; in every other case the offline error dialog is shown instead.
        if (!HoverController.getInstance(BaseApplication.getAppContext()).isConnected() //小灰熊未连接
                && activeInfo != null) { //网络连接

            //分享
            if (fromSocialHub) {
                if (isVideo) {
                    shareToPlatform(socialHubMediaUrl, socialHubThumbnailUrl, platformBtn);
                } else {
                    fetchImageThenShare(platformBtn);
                }
            } else {
                //普通分享
                shareByType(platformBtn);
            }

        } else { //网络断开
            DialogUtils.showErrorDialog(this, getString(R.string.connection_failed),
                    getString(R.string.tips_of_offline));
        }
    }

    /**
     * Loads the remote image through Fresco's pipeline, with FULL_FETCH allowing a network
     * download. The decoded bitmap is written to a JPEG in the DCIM camera folder, and that file
     * then goes through the normal image share path.
     */
    private void fetchImageThenShare(int platformBtn) {
        //Fresco缓存中找到,下载图片
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(socialHubMediaUrl))
                .setRequestPriority(Priority.HIGH)//优先级
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)//加载图片等级（是从native还是硬盘或网络上读取）
                .build();
        //下载图片
        DataSource<CloseableReference<CloseableImage>> dataSource =
                imagePipeline.fetchDecodedImage(imageRequest, this);
        //回调
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
                                 @Override
                                 protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                                     if (bitmap != null) {
                                         // The file name comes from the social-hub id, so the same
                                         // item always writes to the same path and replaces the
                                         // earlier copy.
                                         localPath = MediaPathUtils.getDcimCameraPath() + socialHubId + "_tmp.jpg";
                                         FileOutputStream fos = null;
                                         try {
                                             fos = new FileOutputStream(localPath);
                                         } catch (FileNotFoundException e) {
                                             Log.e("ShareActivity", "onNewResultImpl: ", e);
                                         }
                                         if (fos != null) {
                                             bitmap.compress(Bitmap.CompressFormat.JPEG, 99, fos);
                                             try {
                                                 fos.close();
                                             } catch (IOException e) {
                                                 Log.e("ShareActivity", "onNewResultImpl: ", e);
                                             }
                                         }
                                         runOnUiThread(() -> {
                                             shareByType(platformBtn);
                                         });
                                     }
                                 }

                                 // A failed fetch is only logged; the user gets no dialog and
                                 // nothing is shared.
                                 @Override
                                 protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                                     //下载失败
                                     Log.w("ShareActivity", "onFailureImpl: ", dataSource.getFailureCause());
                                 }
                             }, CallerThreadExecutor.getInstance()
        );
    }

    /**
     * Reached from both the local path and the fetched image, so isVideo decides between the video
     * and image flows.
     */
    private void shareByType(int platformBtn) {
        if (isVideo) {
            shareVideo(platformBtn);
        } else {
            shareImage(platformBtn);
        }
    }

    /**
     * Passes a one-item list holding localPath, which may be the temporary JPEG written by
     * fetchImageThenShare.
     */
    private void shareImage(int platformBtn) {
        ArrayList<String> keyList = new ArrayList<>();
        Log.d("ShareActivity", "shareImage: " + localPath);
        keyList.add(localPath);

        OneKeyShareDialog.ShareHelper shareHelper = new OneKeyShareDialog.ShareHelper();
        shareHelper.shareImage(this, keyList, platformBtn);
    }

    /**
     * Only the WeChat, Moments, Weibo and Twitter buttons may trigger transcoding; every other
     * platform gets the original file.
     */
    private void shareVideo(int platformBtn) {
        //原有视频分享流程
        if (platformBtn == R.mipmap.n4_icon_album_videos_edit_share_wechat
                || platformBtn == R.mipmap.n4_icon_album_videos_edit_share_timeline
                || platformBtn == R.mipmap.n4_icon_album_videos_edit_share_weibo
                || platformBtn == R.mipmap.n4_icon_album_videos_edit_share_twitter) {
            // 是否需要压缩文件后分享
            File source = new File(localPath);
            // Integer division rounds down, so a file of 15.9 MB counts as 15 and is shared as it
            // is, while one of 16 MB counts as 16 and is compressed unless another rule skips it.
            long sizeInMB = source.length() / 1024 / 1024;

            Log.d("ShareActivity", "shareVideo: " + localPath);
            //通过MD5获取文件是否需要转换
            String md5 = CommonUtils.getFileMd5(localPath);
            // A file whose MD5 is already recorded in VideoUploadTable is shared without
            // compression, whatever its size or resolution.
            boolean isHasInDb = VideoUploadTable.getInstance(this).existsByMd5(md5);
            Logger.log("ShareActivity", "数据库是否存在: " + isHasInDb);
            boolean largeResolution = MediaHelper.isHighResolution(Uri.fromFile(source));
            Log.d("ShareActivity", "shareVideo-largeResolution: " + largeResolution);
            if ((sizeInMB <= 15 && !largeResolution  /*分辨率*/) || isHasInDb) {
                //直接分享两者地址一致
                shareWithSdk(localPath, localPath, platformBtn);
            } else { // 修改文件名
                // Builds the compressed file's name. A leading edit_ plus digits is replaced by
                // edit_ plus the current Unix time in seconds, and .mp4 is then added to the end
                // of the whole name; the file goes in the temporary video folder.
                String fileName = source.getName();
                Pattern pattern = Pattern.compile("^edit_[0-9]+");
                Matcher matcher = pattern.matcher(fileName);
                String replaceStr = "edit_" + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                String newName = matcher.replaceFirst(replaceStr);
                newName = newName + ".mp4";
                Log.d("ShareActivity", "shareVideo-newName: " + newName);
                // 压缩视频文件   fileName = "edit_" + timestamp + ".mp4"
                String targetFile = MediaPathUtils.getVideoTmpPath() + newName;
                // This dialog is shown only when the transcoder reports onStart. On Lollipop and
                // later, cancelling it stops compressTask; on older versions it deletes the output
                // file instead.
                final ProgressDialog progressDialog = new ProgressDialog(activityRef.get());
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getString(R.string.video_compressing));
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            if (compressTask != null) {
                                compressTask.stop();  //取消
                            }
                        } else {
                            File outPutFile = new File(targetFile);
                            if (outPutFile.exists()) {
                                outPutFile.delete();
                            }
                        }
                    }
                });

                File compressedFile = new File(targetFile);
                // If a compressed file already sits at the target path, it is shared straight away
                // and no new transcode runs.
                if (compressedFile.exists()) {
                    //已经压缩过了
                    Log.d("ShareActivity", "shareVideo: 分享已存在的压缩文件");
                    shareWithSdk(localPath, targetFile, platformBtn);
                } else {
                    Log.d("ShareActivity", "shareVideo: 开始压缩");
                    compressAndShare(platformBtn, targetFile, progressDialog);
                }
            }
        } else {
            //原有视频分享流程
            shareWithSdk(localPath, localPath, platformBtn);
        }
    }

    /**
     * Starts an asynchronous transcode of localPath into targetFile and shares the result when it
     * is done. The callbacks post their dialog work with runOnUiThread, so they can arrive on any
     * thread. onProgress is empty, so the dialog shows only a message and no progress.
     */
    private void compressAndShare(int platformBtn, String targetFile, ProgressDialog progressDialog) {
        VideoCompressCompat.CompressCallback compressCallback =
                new VideoCompressCompat.CompressCallback() {
                    @Override
                    public void onProgress(float per) {

                    }

                    @Override
                    public void onStart() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.show();
                            }
                        });
                    }

                    @Override
                    public void onFinished() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                shareWithSdk(localPath, targetFile, platformBtn);
                            }
                        });

                    }

                    @Override
                    public void onError(Throwable ex) {
                        //删除压缩目标文件，保证下次重新操作
                        FileUtils.deleteFileIfExists(targetFile);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                };

        //检测文件是否有声音
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            // If the source cannot be opened, a tip is shown on the video preview. No transcode
            // starts, no dialog appears, and compressTask keeps its previous value. The extractor
            // is released on every path.
            mediaExtractor.setDataSource(localPath);
            //Format 判断是否有音频
            if (MediaTrackUtil.selectAudioFormat(mediaExtractor) == null) {
                compressTask = VideoCompressCompat.transcodeTo720PAlt(localPath, targetFile, compressCallback);
            } else {
                compressTask = VideoCompressCompat.transcodeAndRestoreAudio(localPath, targetFile, compressCallback);
            }
        } catch (IOException e) {
            e.printStackTrace();
            TipPopupHelper.showTip(getApplicationContext(), getString(R.string.file_not_exist),
                    videoView);
        } finally {
            mediaExtractor.release();
        }

    }

    /**
     * 下载视频后分享
     *
     * @param url         视频地址
     * @param thumbnail   缩略图地址
     * @param platformBtn 平台按钮
     */
    private void downloadAndShare(String url, String thumbnail, int platformBtn) {
        String tmpFile = MediaPathUtils.getDcimCameraPath() + (socialHubId == null ? "socialhub" : socialHubId) + ".mp4";
        if (FileUtils.isExistingFile(tmpFile)) {
            localPath = tmpFile;
            shareVideo(platformBtn);
        } else {
            //下载
            FileDownloader downloader = new FileDownloader(url, tmpFile, new FileDownloader.DownloadListener() {

                @Override
                public void onStart() {
                    if (progressFragment == null) {
                        progressFragment = ProgressFullScreenDialogFragment.newInstance(
                                getString(R.string.downloading), "", false);
                        // Cancelling the download dialog calls shareManager.cancelUploading.
                        progressFragment.setCancelCallback(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                shareManager.cancelUploading();
                            }
                        });
                        progressFragment.showBlurred(ShareActivity.this);
                    }
                }

                @Override
                public void onProgress(float progress) {
                    float progress2 = progress > 99 ? 99 : progress;
                    runOnUiThread(() -> progressFragment.setProgress(progress2 * 100));
                }

                @Override
                public void onFinish() {
                    if (progressFragment != null) {
                        progressFragment.dismiss();
                    }
                    //下载完毕，调用分享
                    Log.i("ShareActivity", "onSuccess: " + tmpFile);
                    // localPath is set before shareVideo is posted, because shareVideo reads
                    // localPath to find the file.
                    localPath = tmpFile;
                    runOnUiThread(() -> shareVideo(platformBtn));
                }

                @Override
                public void onError(Throwable e) {
                    // A download error only logs and dismisses the dialog; nothing is shared and
                    // the partial file is left as it is.
                    Log.e("ShareActivity", "onError: ", e);
                    runOnUiThread(() -> {
                        if (progressFragment != null) {
                            progressFragment.dismiss();
                        }
                    });
                }
            });
            downloader.start();
        }
    }


    /**
     * 根据不同的选择平台，获取相应的平台信息，并且分享到指定位置
     *
     * @param path      媒体地址
     * @param thumbnail 缩略图地址
     * @param platform  平台按钮
     */
    private void shareToPlatform(String path, String thumbnail, @IdRes int platform) {
        //分享链接.
        String type = (CountryUtil.isNetworkInChina(ShareActivity.this)) ? "zh-CN" : "en-US";
        final String url = Hosts.shareHostUrl() + "/watch?video_url=" + path
                + "&poster_url=" + thumbnail + "&lang=" + type;
        switch (platform) {
            case R.mipmap.n4_icon_album_videos_edit_share_wechat:
                shareManager.shareToWechatImage(url, thumbnail);
                break;
            case R.mipmap.n4_icon_album_videos_edit_share_timeline:
                shareManager.shareToWechatMomentsImage(url, thumbnail);
                break;
            case R.mipmap.n4_icon_album_videos_edit_share_weibo:
                shareManager.shareToWeibo(url, thumbnail);
                break;
            case R.mipmap.n4_icon_album_videos_edit_share_twitter:
                downloadAndShare(path, thumbnail, platform);
                break;
            case R.mipmap.n4_icon_album_videos_edit_share_youtube:
                downloadAndShare(path, thumbnail, platform);
                break;
            case R.mipmap.n4_icon_album_videos_edit_share_facebook:
                shareManager.shareLink(url, thumbnail, true);
                break;
            case R.mipmap.n4_icon_album_videos_edit_share_instagram:
                downloadAndShare(path, thumbnail, platform);
                break;
            case R.mipmap.n4_icon_album_videos_edit_share_more:
                ShareHelper.shareText(this, url);
                break;
        }
    }

    /**
     * 根据不同的选择平台，获取相应的平台信息，并且分享到指定位置
     *
     * @param sourcePath 原文件路径
     * @param sharePath  要分享的文件路径（压缩后的副本，或原文件）
     * @param platform   平台按钮
     */
    private void shareWithSdk(String sourcePath, String sharePath, @IdRes int platform) {
        switch (platform) {
            case R.mipmap.n4_icon_album_videos_edit_share_wechat:
                shareManager.shareVideo(Wechat.NAME, sourcePath, sharePath, progressListener);
                break;
            case R.mipmap.n4_icon_album_videos_edit_share_timeline:
                shareManager.shareVideo(WechatMoments.NAME, sourcePath, sharePath, progressListener);
                break;
            case R.mipmap.n4_icon_album_videos_edit_share_weibo:
                shareManager.shareVideo(SinaWeibo.NAME, sourcePath, sharePath, progressListener);
                break;
            case R.mipmap.n4_icon_album_videos_edit_share_twitter:
                //Twitter 无法获取进度
                final ProgressDialog uploadDialog = new ProgressDialog(activityRef.get());
                uploadDialog.setCancelable(true);
                uploadDialog.setCanceledOnTouchOutside(false);
                uploadDialog.setMessage(getString(R.string.uploading_movie));
                uploadDialog.show();
                shareManager.shareVideoWithListener(sourcePath, sharePath, new ShareHelper.ShareListener() {
                    @Override
                    public void onShareStart() {
                        uploadDialog.dismiss();
                    }

                    @Override
                    public void onShareCancel() {
                        uploadDialog.dismiss();
                    }

                    @Override
                    public void onShareError(Throwable error) {
                        uploadDialog.dismiss();
                    }
                });
                break;
            case R.mipmap.n4_icon_album_videos_edit_share_youtube:
                shareManager.shareToYouTube(sourcePath, sharePath);
                break;
            case R.mipmap.n4_icon_album_videos_edit_share_facebook:
                shareManager.shareToFacebook(sourcePath, sharePath);
                break;
            case R.mipmap.n4_icon_album_videos_edit_share_instagram:
                shareManager.shareToInstagram(sourcePath, sharePath);
                break;
            case R.mipmap.n4_icon_album_videos_edit_share_more:
                ShareHelper.shareMoreVideo(activityRef.get(), sourcePath, sharePath);
                break;
        }
    }

    /**
     * Drives the full-screen upload dialog for the platforms that report progress. onUploadFinish
     * creates and shows the dialog, and its cancel button calls cancelUploading.
     */
    private ShareHelper.UploadListener progressListener = new ShareHelper.UploadListener() {
        @Override
        public void onUploadFinish() {
            if (progressFragment == null) {
                progressFragment = ProgressFullScreenDialogFragment.newInstance(
                        getString(R.string.uploading_movie), getString(R.string.video_uploading_for_waiting), false);
                progressFragment.setCancelCallback(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        shareManager.cancelUploading();
                    }
                });
                progressFragment.showBlurred(ShareActivity.this);
            }
        }

        @Override
        public void onUploadProgress(final int progress) {
            // Capped at 99, so a reported 100 still shows as 99.
            final int progressFix = progress > 99 ? 99 : progress;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressFragment.setProgress(progressFix);
                }
            });
        }

        @Override
        public void onUploadError() {
            progressFragment.dismiss();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pauseVideo();
        }
    }

    /**
     * Releases the player, clears the weak reference and cancels the compression manager, so a
     * share started later begins with resume in the click handler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.releasePlayer();
        }
        activityRef.clear();
        VideoCompressManager.getInstance().cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isVisible starts true, becomes false here and true again in onRestart.
        isVisible = false;
    }

    /**
     * Every finish starts an IO-thread job that clears the temp directory, and swaps in the
     * slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        Observable.just(true)
                .observeOn(Schedulers.io())
                .subscribe(s -> FileUtils.clearTempDir());
        this.overridePendingTransition(0, R.anim.out_left_to_right);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        isVisible = true;
    }

    /**
     * The back button is set to GONE in initViews, so in practice done is the button users press.
     * Both branches delete the temporary video folder on an IO thread after finishing; done does
     * this whether or not it came from the theme editor.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.miv_back: {
                if (backToThemeEditor) {
                    BoolEvents.publish(true);
                    // On Lollipop and later this goes through onBackPressed, which also calls
                    // openScanScreen; that call does something only for Media launches.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        onBackPressed();
                    } else {
                        finish();
                    }
                    Observable.just("")
                            .observeOn(Schedulers.io())
                            .subscribe(s -> FileUtils.deleteRecursively(MediaPathUtils.getVideoTmpPath()));
                } else {
                    openScanScreen();
                    finish();
                }
            }
            break;
            case R.id.share_done: {
                if (!backToThemeEditor) {
                    openScanScreen();
                } else { // 从编辑页面进来
                    BoolEvents.publish(true);
                }
                finish();
                Observable.just("")
                        .observeOn(Schedulers.io())
                        .subscribe(s -> FileUtils.deleteRecursively(MediaPathUtils.getVideoTmpPath()));
            }
            break;
            default:
                break;
        }
    }

    /**
     * Opens the scan screen first, which happens only for Media launches, and then runs the normal
     * back handling, which finishes this activity.
     */
    @Override
    public void onBackPressed() {
        openScanScreen();
        super.onBackPressed();
    }

    /**
     * Reopens the scan screen with a one-item list holding the launching Media and 0L as its first
     * argument; path and social-hub launches skip it.
     */
    private void openScanScreen() {
        if (media != null) {
            ArrayList<Media> medias = new ArrayList<Media>();
            medias.add(media);
            ScanActivity.startForMedias(ShareActivity.this, 0L, medias);
        }
    }

    private boolean isVisible = true;
}
