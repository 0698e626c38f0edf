/*
 * Shares videos, photos and text from the app through system share sheets, the Facebook SDK, and
 * ShareSDK platforms reached directly or through the helper of the same simple name in another
 * package. For WeChat, WeChat Moments and Weibo a video is shared as a web link. shareVideo makes
 * a thumbnail, then either reuses a link stored for the file's MD5 or runs a chain of asynchronous
 * callbacks: request a video id, upload the thumbnail, upload the video, request the share link,
 * then share and store it. Progress of that chain goes to the UploadListener. getInstance must run
 * before any instance method, because it sets the static activity, OSS client and bucket that all
 * of them read.
 */
package com.galriro.hover.videoeditor.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.config.Hosts;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.db.manager.MediaEditDbManager;
import com.galriro.core.db.table.VideoUploadTable;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.DeviceUtils;
import com.galriro.core.util.Logger;
import com.galriro.core.util.Preferences;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.download2.MediaKind;
import com.galriro.hover.download2.MediaUtils;
import com.galriro.hover.download2.ToastUtils;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.galriro.hover.videoeditor.share.upload.OssUploader;
import com.galriro.hover.videoeditor.share.upload.UploadApiClient;
import com.galriro.hover.videoeditor.share.upload.UploadResponse2;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import rqg.fantasy.muses.OSUtil;

public class ShareHelper {

    private static final String TAG = ShareHelper.class.getSimpleName();
    /**
     * Shared by all instances. It is replaced on each getInstance call by a client for the region
     * chosen in initOss.
     */
    private static OSSClient ossClient;
    /**
     * OSS object key for the video upload. It keeps this default until requestShareInfo sets a
     * live/ or test/ key built from the server's video id.
     */
    private static String videoFileName = "HoverCamera.mp4";
    /**
     * OSS object key for the thumbnail upload. It is set together with the video key, under an
     * image/ subfolder.
     */
    private static String thumbFileName = "thumb.jpg";
    /**
     * Activity behind every dialog, string lookup and platform share in the instance methods. It
     * is whatever the latest getInstance call passed.
     */
    private static Activity activity;

    private static String ossBucket;//oss bucket名
    /**
     * Result listener for the WeChat, Moments and Weibo shares. shareToPlatform rebuilds it before
     * each such share, so calling those public methods directly passes null or the listener from
     * the previous share.
     */
    private com.galriro.hover.ShareHelper.ShareListener wechatListener;
    /**
     * Set by shareVideo and called by every step of the upload chain without a null check.
     */
    private UploadListener uploadCallback;
    /**
     * Held so cancelUploading can stop the video upload. The thumbnail uploader is not stored.
     */
    private OssUploader uploadTask;
    /**
     * Latest share-link request, held so cancelUploading can cancel it.
     */
    private Call<UploadResponse2> shareCall;
    /**
     * Overwritten by every getInstance call.
     */
    private static ShareHelper instance = null;

    /**
     * Initialises the wrapper helper's SDK and the Facebook SDK with the given activity. Both run
     * again on each getInstance call.
     */
    private ShareHelper(Activity activity) {
        com.galriro.hover.ShareHelper.initSdk(activity);
        FacebookSdk.sdkInitialize(activity);
    }

    /**
     * Not a cached singleton. Each call stores the activity, builds a fresh instance and rebuilds
     * the OSS client. The activity must be stored first because initOss reads it. Older instances
     * stay usable but now see the new static activity and client.
     */
    public static ShareHelper getInstance(Activity newActivity) {
        activity = newActivity;
        instance = new ShareHelper(newActivity);
        initOss();
        return instance;
    }

    /**
     * Bucket and endpoint come from the stored region flag, which counts as outside China when it
     * was never set. The endpoint is passed through Hosts before the client is built with the app
     * context.
     */
    private static void initOss() {
        String endpoint;
        if (Preferences.getBoolean(activity, "isInChina", false)) {
            ossBucket = "zero-video-cn";
            endpoint = "oss-cn-shanghai.aliyuncs.com";
            Logger.log("ALiYun_CN");
        } else {
            ossBucket = "zero-video-us";
            endpoint = "oss-us-east-1.aliyuncs.com";
            Logger.log("ALiYun_Abroad");
        }
        OSSPlainTextAKSKCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider("YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(1000 * 60); // 连接超时
        conf.setSocketTimeout(1000 * 15); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(1); // 失败后最大重试次数

        OSSLog.enableLog();

        /**
         * 初始化OSSClient
         */
        ossClient = new OSSClient(BaseApplication.getAppContext(), Hosts.ossEndpoint(endpoint), credentialProvider, conf);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package. That exception is
     * printed and leaves pi null, so the method returns false.
     */
    public static boolean isAppInstalled(String packageName) {
        PackageManager pm = BaseApplication.getAppContext().getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi != null;
    }

    /**
     * Opens the system chooser for an MP4 file using the URI from FileUtils. From Android N, read
     * and write grants are added to the intent. Analytics and recordShare count the share as
     * successful once the chooser opens, not when a target app finishes.
     */
    public static void shareMoreVideo(Activity activity, final String videoName, final String path) {
        AnalyticsEvents.logVideoShare(true, "More", MediaUtils.isVideoFile(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getString(R.string.tag_hover_camera));
        intent.putExtra(Intent.EXTRA_TEXT, "From HoverCamera");
        Uri data = FileUtils.getFileUri(activity, new File(path));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_STREAM, data);
        activity.startActivity(Intent.createChooser(intent,
                activity.getString(R.string.share_your_video)));
        recordShare(videoName, "More", true);
    }

    /**
     * Plain-text variant of the chooser share. It logs no analytics.
     */
    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getString(R.string.tag_hover_camera));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent,
                activity.getString(R.string.share_your_video)));
    }

    /**
     * The MIME type is taken from the text after the last dot of the path. For example, /x/a.png
     * becomes image/png, and a path with no dot puts the whole path after "image/".
     */
    public static void shareMoreImage(Activity activity, String path, boolean isEdit) {
        AnalyticsEvents.logPhotoShare(true, "More", isEdit);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        String[] splits = path.split("\\.");
        // Only a non-empty path made of dots alone splits into zero pieces, because trailing empty
        // strings are dropped. In that case the method logs and shares nothing.
        if (splits.length == 0) {
            Log.i(TAG, "shareMoreImageBySystem: " + path);
            return;
        }
        intent.setType("image/" + splits[splits.length - 1]);
        intent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getString(R.string.tag_hover_camera));
        intent.putExtra(Intent.EXTRA_TEXT, "From HoverCamera");
        Uri uri;
        // From Android N a content URI is made by inserting the path into the MediaStore images
        // table through the static activity's resolver, not the activity argument. Earlier
        // versions use a file URI. A null insert result opens the chooser without a stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.Media.DATA, path);
            uri = ShareHelper.activity.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            uri = Uri.parse("file://" + path);
        }
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));

        // Analytics records whether a normal edit is stored for this photo, looked up by file name
        // alone.
        boolean isFilter = MediaEditDbManager.hasNormalEdit(new File(path).getName());
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onSharePhoto(isFilter, "More", true);
    }

    /**
     * Without the Facebook app installed it shows an alert and stops. Otherwise the local file
     * goes out as video content with a fixed hashtag through the SDK dialog in automatic mode. The
     * result callbacks only show toasts, while analytics and recordShare log success as soon as
     * the dialog is shown.
     */
    public void shareToFacebook(final String videoName, final String path) {
        if (!isAppInstalled("com.facebook.katana")) {
            AlertHelper alertHelper = new AlertHelper();
            alertHelper.showAlert(activity, activity.getResources().getString(R.string.alert_content), true);
            return;
        }
        Uri uri = Uri.parse("file://" + path);
        ShareVideo shareVideo = new ShareVideo.Builder()
                .setLocalUrl(uri)
                .build();
        ShareHashtag shareHashtag = new ShareHashtag.Builder().setHashtag("Unfold Your Next Journey").build();
        ShareVideoContent content = new ShareVideoContent.Builder()
                .setVideo(shareVideo)
                .setShareHashtag(shareHashtag)
                .build();
        ShareDialog dialog = new ShareDialog(activity);
        dialog.registerCallback(CallbackManager.Factory.create(), new FacebookCallback() {
            @Override
            public void onSuccess(Object o) {
                handleResult((Sharer.Result) o);
            }

            public void handleResult(Sharer.Result result) {
                ToastUtils.showToast("Share Success");
            }

            @Override
            public void onCancel() {
                ToastUtils.showToast("Share Cancel");
            }

            @Override
            public void onError(FacebookException e) {
                ToastUtils.showToast(e.getMessage());
            }
        });
        dialog.show(content, ShareDialog.Mode.AUTOMATIC);
        AnalyticsEvents.logVideoShare(true, com.galriro.hover.ShareHelper.FACEBOOK_NAME, MediaUtils.isVideoFile(path));
        recordShare(videoName, "Facebook", true);
    }


    /**
     * Availability is checked through the wrapper helper, not the package manager. The wrapper
     * then shares the file path with fixed text.
     */
    public void shareToInstagram(String videoName, String path) {
        if (!com.galriro.hover.ShareHelper.isPlatformAvailable(cn.sharesdk.instagram.Instagram.NAME)) {
            AlertHelper alertHelper = new AlertHelper();
            alertHelper.showAlert(activity, activity.getResources().getString(R.string.alert_content), true);
            return;
        }
        AnalyticsEvents.logVideoShare(true, com.galriro.hover.ShareHelper.INSTAGRAM_NAME, MediaUtils.isVideoFile(path));
        com.galriro.hover.ShareHelper.create(activity, cn.sharesdk.instagram.Instagram.NAME)
                .setFilePath(path)
                .setText("Hover")
                .share();
        recordShare(videoName, "Instagram", true);
    }

    /**
     * Sends the file straight to the YouTube upload activity by explicit component, skipping the
     * chooser. It is logged as a success right after the activity starts.
     */
    public void shareToYouTube(final String videoName, final String path) {
        if (!isAppInstalled("com.google.android.youtube")) {
            AlertHelper alertHelper = new AlertHelper();
            alertHelper.showAlert(activity, activity.getResources().getString(R.string.alert_content), true);
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
            shareIntent.setType("video/*");
            shareIntent.setComponent(new ComponentName("com.google.android.youtube",
                    "com.google.android.youtube.UploadIntentHandlingActivity"));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Unfold Your Next Journey");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "From HoverCamera");

            // API 24 and later need a FileProvider content URI under the app's authority plus a
            // read grant, because the platform rejects file URIs in intents for apps targeting
            // those versions.
            if (Build.VERSION.SDK_INT < 24) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
            } else {
                File file = new File(path);
                Uri contentUri = FileProvider.getUriForFile(BaseApplication.getAppContext(), "com.galriro.hover.fileprovider", file);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            }

            activity.startActivity(shareIntent);
            AnalyticsEvents.logVideoShare(true, "YouTube", MediaUtils.isVideoFile(path));
            recordShare(videoName, "YouTube", true);

        }

    }

    /**
     * Delegates directly to the Twitter share, with no install check and no upload step.
     */
    public void shareVideoWithListener(String videoName, String path, ShareListener shareListener) {
        shareToTwitter(videoName, path, shareListener);
    }

    /**
     * 分享视频
     *
     * @param sharePlatform 分享平台
     * @param path          视频路径
     */
    public void shareVideo(String sharePlatform, String path, String videoName, UploadListener callback) {
        //判断是否安装对应平台的应用
        if (Twitter.NAME.equals(sharePlatform)) {
            // Twitter is checked by its package name, and WeChat and Moments through the wrapper
            // helper. Any other platform name, Weibo included, goes on unchecked.
            if (!isAppInstalled("com.twitter.android")) {
                AlertHelper alertHelper = new AlertHelper();
                alertHelper.showAlert(activity, activity.getResources().getString(R.string.alert_content), true);
                return;
            }
        } else if (Wechat.NAME.equals(sharePlatform)) {
            if (!com.galriro.hover.ShareHelper.isPlatformAvailable(Wechat.NAME)) {
                AlertHelper alertHelper = new AlertHelper();
                alertHelper.showAlert(activity, activity.getResources().getString(R.string.alert_content), true);
                return;
            }
        } else if (WechatMoments.NAME.equals(sharePlatform)) {
            if (!com.galriro.hover.ShareHelper.isPlatformAvailable(WechatMoments.NAME)) {
                AlertHelper alertHelper = new AlertHelper();
                alertHelper.showAlert(activity, activity.getResources().getString(R.string.alert_content), true);
                return;
            }
        }
        //赋值上传状态监听器
        uploadCallback = callback;
        //缩略图路径 以视频文件名进行命名
        String fileName = new File(path).getName();
        // The last four characters of the file name are replaced with .jpg, so clip.mp4 becomes
        // clip.jpg in the thumbnail folder. A name shorter than four characters throws
        // StringIndexOutOfBoundsException.
        String thumbPath = MediaPathUtils.getThumbnailPath(activity) + fileName.substring(0, fileName.length() - 4) + ".jpg";
        File thumbFile = new File(thumbPath);
        // A frame is grabbed only when no thumbnail of that name exists yet, so an existing one is
        // reused.
        if (!thumbFile.exists()) {
            //取帧生成缩略图
            MediaHelper.saveFrame(path, thumbPath);
        }

        // A known MD5 means the content was uploaded before. Its stored URL is then fetched by
        // path and shared right away, and the UploadListener receives none of its callbacks on
        // that branch.
        String fileMd5 = CommonUtils.getFileMd5(path);
        Logger.log("查询的MD5值：" + fileMd5);
        if (VideoUploadTable.getInstance(activity).existsByMd5(fileMd5)) {
            //取出已经上传了的链接去分享
            String urlByFilePath = VideoUploadTable.getInstance(activity).getUrlByFilePath(path);
            shareToPlatform(sharePlatform, path, videoName, urlByFilePath, thumbPath);
            Logger.log(TAG, "Database 分享地址: " + urlByFilePath);
        } else {
            //请求视频id
            requestShareInfo(sharePlatform, path, videoName, thumbPath);
        }
    }

    //请求服务器，获得上传所需的视频id
    private void requestShareInfo(final String sharePlatform, final String path, final String videoName, final String thumbPath) {
        // Fires the listener's before-request callback ahead of any network work.
        uploadCallback.onUploadFinish();
        //获取设备id
        String deviceId = DeviceUtils.getDeviceId(activity);
        Logger.log("设备id:" + deviceId);
        String region;//用户地区
        // Uses the same region flag as initOss, so an unset flag gives "us".
        if (Preferences.getBoolean(activity, "isInChina", false)) {
            region = "cn";
        } else {
            region = "us";
        }


        String systemVersion = String.valueOf(Build.VERSION.RELEASE);
        // All spaces are stripped, so a model string "A B 1" is sent as "AB1".
        String phoneModel = Build.MODEL.replaceAll(" ", "");
        Logger.log(String.format("请求信息 %s %s %s %s %s", region, region, "android", systemVersion, phoneModel));

        // The region fills two parameters of the id request. The callback runs asynchronously.
        // Retrofit gives a null body for non-2xx responses, and that case reports an error.
        UploadApiClient.create().getUploadCid(deviceId, region, region, "android", systemVersion, phoneModel).enqueue(new Callback<UploadResponse2>() {

            @Override
            public void onResponse(Call<UploadResponse2> call, Response<UploadResponse2> response) {
                UploadResponse2 body = response.body();
                if (body == null) {
                    uploadCallback.onUploadError();
                    return;
                }
                Logger.log(body.toString());
                // Code 200 sets both object keys from the returned id and starts the thumbnail
                // upload. For example, id 42 gives live/42.mp4 and live/image/42.jpg, with test/
                // instead of live/ in debug mode. Code 403 reports an error and shows a dialog.
                // Any other code ends the chain with no listener call.
                if (body.getCode() == 200) {
                    String videoId = body.getData().getCid();
                    if (CommonUtils.isDebugMode()) {//测试模式
                        setVideoFileName("test/" + videoId + ".mp4");
                        setThumbFileName("test/image/" + videoId + ".jpg");
                    } else {
                        setVideoFileName("live/" + videoId + ".mp4");
                        setThumbFileName("live/image/" + videoId + ".jpg");
                    }
                    uploadThumbnail(sharePlatform, deviceId, videoId, path, videoName, thumbPath);
                } else if (body.getCode() == 403) {
                    uploadCallback.onUploadError();
                    DialogUtils.showErrorDialog(activity, activity.getString(R.string.share_failed_title), activity.getString(R.string.share_failed_desc));
                }
            }

            @Override
            public void onFailure(Call<UploadResponse2> call, Throwable t) {
                t.printStackTrace();
                uploadCallback.onUploadError();
            }
        });
    }

    //上传缩略图的方法
    private void uploadThumbnail(final String sharePlatform, final String deviceId, final String videoId, final String path, final String videoName, final String thumbPath) {
        // The thumbnail is uploaded first: only its success starts the video upload, and its
        // failure ends the chain with an error. Its progress is not reported.
        Logger.log(TAG, "缩略图是否存在：" + new File(thumbPath).exists());
        OssUploader thumbUploader = new OssUploader(ossClient, ossBucket, thumbFileName, thumbPath);
        thumbUploader.upload().setListener(new OssUploader.UploadCallback() {
            @Override
            public void onProgress(float progress) {

            }

            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Logger.log(TAG, "缩略图上传成功");
                uploadVideo(sharePlatform, deviceId, videoId, path, videoName, thumbPath);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                uploadCallback.onUploadError();
            }
        });
    }

    //上传视频的方法
    private void uploadVideo(final String shareType, final String deviceId, final String videoId, final String path, final String videoName, final String thumbPath) {
        Logger.log(TAG, "上传路径：" + videoFileName);
        // The uploader is stored so cancelUploading can stop it. A successful upload moves on to
        // the share-link request, and a failure reports an error.
        uploadTask = new OssUploader(ossClient, ossBucket, videoFileName, videoName).upload().setListener(new OssUploader.UploadCallback() {
            @Override
            public void onProgress(float progress) {
                // Scales upload progress into the listener's percentage with 96 as the top. For
                // example, progress 0.5 gives (int)(0.96 × 0.5 × 100) = 48, which leaves room for
                // the 99 sent after the link step.
                uploadCallback.onUploadProgress((int) (0.96f * progress * 100));
            }

            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Logger.log(TAG, "阿里云上传：onFinish");
                requestShareLink(shareType, deviceId, videoId, path, videoName, thumbPath);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                uploadCallback.onUploadError();
            }
        });
    }

    //请求服务器获得分享链接
    private void requestShareLink(final String sharePlatform, String deviceId, String videoId, final String path, final String videoName, final String thumbPath) {
        // Stored before enqueueing so cancelUploading can cancel this request while it is in
        // flight.
        shareCall = UploadApiClient.create().getReturnVideoUrl(deviceId, videoId);
        shareCall.enqueue(new Callback<UploadResponse2>() {
            @Override
            public void onResponse(Call<UploadResponse2> call, Response<UploadResponse2> response) {
                UploadResponse2 body = response.body();
                if (body == null) {
                    uploadCallback.onUploadError();
                    return;
                }
                // On code 200 the link is shared first and then stored under the file's MD5 and
                // path, so a later shareVideo for the same content finds it and skips uploading.
                // Any other code only shows the server message as a long toast, with no listener
                // call.
                if (body.getCode() == 200) {
                    String url = body.getData().getHref();
                    shareToPlatform(sharePlatform, path, videoName, url, thumbPath);

                    //分享完成后，插入数据库
                    String md5code = CommonUtils.getFileMd5(path);
                    VideoUploadTable.getInstance(activity).insert(md5code, path, url);

                    Logger.log(TAG, "云地址：" + url);
                    uploadCallback.onUploadProgress(99);
                    // Per the listener's contract this callback also marks the normal end of the
                    // flow, so it fires on success too.
                    uploadCallback.onUploadError();
                } else {
                    ToastUtils.showLongToast(body.getMsg());
                }
            }

            @Override
            public void onFailure(Call<UploadResponse2> call, Throwable t) {
                t.printStackTrace();
                Logger.log(TAG, "上传失败");
                // A failure caused by cancelUploading is kept from the listener.
                if (!call.isCanceled())
                    uploadCallback.onUploadError();
            }
        });
    }

    /**
     * Builds a fresh result listener bound to this path and name, then routes by platform name.
     * Only the WeChat, Moments and Weibo names share anything.
     */
    private void shareToPlatform(String sharePlatform, final String path, final String videoName, String url, final String thumbPath) {
        wechatListener = new com.galriro.hover.ShareHelper.ShareListener() {
            @Override
            public void onShareSuccess(String platform) {
                CommonUtils.showCenteredToast(activity, R.string.share_successfully);
                //记录分享事件
                AnalyticsEvents.logVideoShare(true, platform, MediaUtils.isVideoFile(videoName));
                recordShare(path, platform, true);
            }

            @Override
            public void onShareFailed(String platform) {
                CommonUtils.showCenteredToast(activity, R.string.share_failed);
                //记录分享事件
                AnalyticsEvents.logVideoShare(false, platform, MediaUtils.isVideoFile(videoName));
                recordShare(path, platform, false);
            }

            @Override
            public void onShareCancel(String platform) {

            }
        };

        if (Wechat.NAME.equals(sharePlatform)) {
            shareToWechat(url, thumbPath);
        } else if (WechatMoments.NAME.equals(sharePlatform)) {
            shareToWechatMoments(url, thumbPath);
        } else if (SinaWeibo.NAME.equals(sharePlatform)) {
            shareToWeibo(url, thumbPath);
        }
    }

    /**
     * Shares the file as a video through ShareSDK's Twitter platform. Completion calls the
     * listener's onShareStart and error calls onShareError, both through an Rx chain on the
     * main-thread scheduler. Cancel calls onShareCancel directly. A null listener is allowed.
     */
    private void shareToTwitter(final String videoName, final String path, final ShareListener shareListener) {
        Log.d(TAG, "share2Twitter: " + path);
        Twitter.ShareParams sp = new Twitter.ShareParams();
        sp.setShareType(Platform.SHARE_VIDEO);
        sp.setFilePath(path);
        sp.setTitle(activity.getString(R.string.share_video_title));

        Platform platform = ShareSDK.getPlatform(Twitter.NAME);
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                Log.d(TAG, "share2Twitter-onComplete: ");
                // With just(), subscribeOn on the main-thread scheduler makes both the emission
                // and the consumer run on the main thread.
                Observable.just(true).subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (shareListener != null)
                            shareListener.onShareStart();
                        ToastUtils.showLongToastRes(R.string.share_successfully);
                        //记录分享事件
                        AnalyticsEvents.logVideoShare(true, com.galriro.hover.ShareHelper.TWITTER_NAME, MediaUtils.isVideoFile(path));
                        recordShare(videoName, "Twitter", true);
                    }
                });
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.d(TAG, "share2Twitter-onError: ");
                throwable.printStackTrace();
                // observeOn moves the consumer's toast, listener call and analytics onto the main
                // thread.
                Observable.just(true).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (shareListener != null)
                            shareListener.onShareError(throwable);
                        ToastUtils.showLongToastRes(R.string.share_failed);
                        //记录分享事件
                        AnalyticsEvents.logVideoShare(false, com.galriro.hover.ShareHelper.TWITTER_NAME, MediaUtils.isVideoFile(path));
                        recordShare(videoName, "Twitter", false);
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int i) {
                if (shareListener != null)
                    shareListener.onShareCancel();
            }
        });
        platform.share(sp);
    }

    /**
     * Shares the URL as a web page with title, text and the local thumbnail path as image, and
     * reports the result through wechatListener.
     */
    public void shareToWechat(String url, String thumbPath) {
        com.galriro.hover.ShareHelper.create(activity, Wechat.NAME)
                .setUrl(url)
                .setShareType(Platform.SHARE_WEBPAGE)
                .setTitle(activity.getString(R.string.share_video_title))
                .setText(activity.getString(R.string.from_hovercamera))
                .setImagePath(thumbPath)
                .setListener(wechatListener)
                .share();
    }

    /**
     * Same web-page share sent to Moments, with a different title and no text.
     */
    public void shareToWechatMoments(String url, String thumbPath) {
        com.galriro.hover.ShareHelper.create(activity, WechatMoments.NAME)
                .setUrl(url)
                .setShareType(Platform.SHARE_WEBPAGE)
                .setTitle(activity.getString(R.string.see_video_from_hovercamera))
                .setImagePath(thumbPath)
                .setListener(wechatListener)
                .share();
    }

    /**
     * Differs from shareToWechat only in passing thumbPath as an image URL rather than a local
     * image path.
     */
    public void shareToWechatImage(String url, String thumbPath) {
        com.galriro.hover.ShareHelper.create(activity, Wechat.NAME)
                .setUrl(url)
                .setShareType(Platform.SHARE_WEBPAGE)
                .setTitle(activity.getString(R.string.share_video_title))
                .setText(activity.getString(R.string.from_hovercamera))
                .setImageUrl(thumbPath)
                .setListener(wechatListener)
                .share();
    }

    /**
     * Differs from shareToWechatMoments only in passing thumbPath as an image URL.
     */
    public void shareToWechatMomentsImage(String url, String thumbPath) {
        com.galriro.hover.ShareHelper.create(activity, WechatMoments.NAME)
                .setUrl(url)
                .setShareType(Platform.SHARE_WEBPAGE)
                .setTitle(activity.getString(R.string.see_video_from_hovercamera))
                .setImageUrl(thumbPath)
                .setListener(wechatListener)
                .share();
    }


    /**
     * Weibo receives an image share of the thumbnail, with the link carried inside the text rather
     * than as a URL field.
     */
    public void shareToWeibo(String url, String thumbPath) {
        com.galriro.hover.ShareHelper.create(activity, SinaWeibo.NAME)
                .setImagePath(thumbPath)
                .setShareType(Platform.SHARE_IMAGE)
                .setText(activity.getString(R.string.share_video_title) + url + " #HoverCamera# @SampleAccount http://www.share.example")
                .setListener(wechatListener)
                .share();
    }

    /**
     * Facebook link share with a fixed title and preview image. No callback is registered, so its
     * outcome is not observed here.
     */
    public void shareLink(String videoUrl, String imageUrl, boolean isVideo) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(videoUrl))
                .setContentTitle(activity.getString(R.string.see_video_from_hovercamera))
                .setImageUrl(Uri.parse(imageUrl))
                .build();
        ShareDialog dialog = new ShareDialog(activity);
        dialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * Only the stored video upload and share-link request can be stopped. The id request and the
     * thumbnail upload are not held, so a cancel during them does not halt the chain.
     */
    public void cancelUploading() {
        Log.d(TAG, "cancelUploading() called");
        if (uploadTask != null) {
            //阿里云上传应该手动中断
            uploadTask.cancel();
            Logger.log("取消阿里上传");
        }
        if (shareCall != null) {
            shareCall.cancel();
            Logger.log("取消分享链接获取");
        }
    }




    /**
     * A file counts as video when MediaUtils says so or its session state is 3. State 4 is passed
     * as its own flag. Lollipop-or-later devices that support the new editor log through
     * onVideoMediaShared, and all others through onShareMediaType.
     */
    private static void recordShare(String filePath, String platform, boolean isSuccess) {

        int mediaType = MediaKind.getSessionState(new File(filePath).getName());
        boolean isVideo = MediaUtils.isVideoFile(filePath) || mediaType == 3;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !OSUtil.noSupportNewVideoEdit()) {
            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoMediaShared(isVideo, mediaType, mediaType == 4, platform, isSuccess);
        } else {
            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onShareMediaType(isVideo, mediaType,
                    platform, isSuccess);
        }
    }


    /**
     * Package-private setters for the static OSS keys, each returning the value it stored.
     */
    static String setVideoFileName(String videoFileName) {
        ShareHelper.videoFileName = videoFileName;
        return videoFileName;
    }

    static String setThumbFileName(String thumbFileName) {
        ShareHelper.thumbFileName = thumbFileName;
        return thumbFileName;
    }


    /**
     * 分享状态监听器
     */
    public interface ShareListener {
        void onShareStart();

        void onShareError(Throwable throwable);

        void onShareCancel();
    }

    /**
     * 上传流程监听器
     */
    public interface UploadListener {

        //请求上传信息前回调
        void onUploadFinish();

        //上传进度
        void onUploadProgress(int percent);

        //上传流程结束或出错
        void onUploadError();
    }

}
