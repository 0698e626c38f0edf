/*
 * Shares images and text to social platforms through one of two paths. Facebook, unless noDialog
 * is set, uses the Facebook ShareDialog; every other platform uses a ShareSDK Platform filled from
 * shareParams. Callers build a helper, chain setters, call share(), and for the dialog path
 * forward onActivityResult. Results from both SDKs reach the single platformCallback, which posts
 * codes 1 (success), 2 (cancel) or 3 (error) to a main-looper handler. That handler either
 * notifies the ShareListener or shows toasts and logs photo-share analytics itself. The static
 * appContext and currentPlatform are shared by every instance.
 */
package com.galriro.hover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.db.manager.MediaEditDbManager;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.BaseApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareHelper {

  /**
   * Bound to the main looper, so toasts and listener calls run on the UI thread whatever thread
   * the SDK reports from.
   */
  private Handler resultHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          if (listener != null) {
            listener.onShareSuccess(platformName);
          } else {
            // Without a listener, an Instagram success shows no toast and logs nothing.
            if (!platformName.equals(INSTAGRAM_NAME)) {
              CommonUtils.showCenteredToast(appContext, R.string.share_successfully);
              AnalyticsEvents.logPhotoShare(true, platformName, false);
              // 统计照片分享
              String filePath = shareParams.getImagePath();
              // Per-photo analytics run only when a single image path was set; the edited flag
              // comes from looking up the file name in MediaEditDbManager.
              if (!TextUtils.isEmpty(filePath)) {
                boolean isEdited;
                String fileName = new File(filePath).getName();
                isEdited = MediaEditDbManager.hasNormalEdit(fileName);
                HoverAnalytics.getInstance(BaseApplication.getAppContext())
                    .onSharePhoto(isEdited, platformName, true);
              }
            }
          }
          break;
        case 2:
          // The cancel toast is shown even when a listener is set, unlike the success toast.
          CommonUtils.showCenteredToast(appContext, R.string.cancel_share);
          if (listener != null) {
            listener.onShareCancel(platformName);
          }
          break;
        case 3:
          // Only ShareSDK errors put the throwable in msg.obj; Facebook errors leave it null and
          // fall through to the per-platform toast.
          if (msg.obj instanceof Throwable
              && msg.obj.toString() != null
              && msg.obj.toString().contains("prevent duplicate publication")) {
            CommonUtils.showCenteredToast(appContext, R.string.prevent_duplicate);
          } else {
            // A platform name matching none of these branches gets no failure toast.
            if (platformName.equals(FACEBOOK_NAME)) {
              CommonUtils.showCenteredToast(appContext, R.string.share_failed);
            } else if (platformName.equals(INSTAGRAM_NAME)) {
              CommonUtils.showCenteredToast(appContext, R.string.shareInstagram_failed);
            } else if (platformName.equals(TWITTER_NAME)) {
              CommonUtils.showCenteredToast(appContext, R.string.shareTwitter_failed);
            } else if (platformName.equals(WECHAT_NAME)) {
              CommonUtils.showCenteredToast(appContext, R.string.shareWechatFriend_failed);
            } else if (platformName.equals(WECHAT_MOMENTS_NAME)) {
              CommonUtils.showCenteredToast(appContext, R.string.shareWechatMonment_failed);
            } else if (platformName.equals(WEIBO_NAME)) {
              CommonUtils.showCenteredToast(appContext, R.string.shareWeibo_failed);
            }

          }

          // Mirrors the success path: a listener replaces the analytics, and Instagram is never
          // logged.
          if (listener != null) {
            listener.onShareFailed(platformName);
          } else {
            if (!platformName.equals(INSTAGRAM_NAME)) {
              AnalyticsEvents.logPhotoShare(false, platformName, false);
              // 统计照片分享
              String filePath = shareParams.getImagePath();
              if (!TextUtils.isEmpty(filePath)) {
                boolean isEdited;
                String fileName = new File(filePath).getName();
                isEdited = MediaEditDbManager.hasNormalEdit(fileName);
                HoverAnalytics.getInstance(BaseApplication.getAppContext())
                    .onSharePhoto(isEdited, platformName, false);
              }
            }
          }
          break;
      }
    }
  };

  /**
   * One object implements both the ShareSDK and Facebook listener interfaces, so either SDK can
   * report into the same handler.
   */
  private ShareCallback platformCallback = new ShareCallback() {
    @Override
    public void onSuccess(Sharer.Result result) {
      handleSuccess((Sharer.Result) result);
    }

    public void handleSuccess(Sharer.Result result) {
      Message msg = resultHandler.obtainMessage();
      msg.what = 1;
      resultHandler.sendMessage(msg);
    }

    @Override
    public void onCancel() {
      Message msg = resultHandler.obtainMessage();
      msg.what = 2;
      resultHandler.sendMessage(msg);
    }

    @Override
    public void onError(FacebookException error) {
      Message msg = resultHandler.obtainMessage();
      msg.what = 3;
      resultHandler.sendMessage(msg);
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
      Message msg = resultHandler.obtainMessage();
      msg.what = 1;
      resultHandler.sendMessage(msg);
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
      Message msg = resultHandler.obtainMessage();
      msg.what = 3;
      msg.obj = throwable;
      resultHandler.sendMessage(msg);
      Log.d("OnError", i+" throwable=="+throwable.getMessage());
    }

    @Override
    public void onCancel(Platform platform, int i) {
      Message msg = resultHandler.obtainMessage();
      msg.what = 2;
      resultHandler.sendMessage(msg);
    }
  };

  /**
   * Static and overwritten by every constructor; initFacebook casts it to Activity, so the
   * Facebook dialog path needs an Activity context.
   */
  private static Context appContext;

  private Platform.ShareParams shareParams = new Platform.ShareParams();

  private String platformName;
  /**
   * When true, Facebook is shared through ShareSDK like the other platforms instead of the native
   * dialog.
   */
  private boolean noDialog = false;
  /**
   * Static and replaced by every constructor and by isPlatformAvailable. share() looks up this
   * helper's own platform and registers its callback again before posting.
   */
  private static Platform currentPlatform;
  private ShareListener listener;

  public ShareHelper(Context context, String platformName, boolean noDialog) {
    this.noDialog = noDialog;
    appContext = context;
    this.platformName = platformName;
    // The dialog path only prepares the Facebook objects; every other path looks up the ShareSDK
    // platform and registers the shared callback on it.
    if (isFacebookNative()) {
      initFacebook();
    } else {
      currentPlatform = ShareSDK.getPlatform(platformName);
      currentPlatform.setPlatformActionListener(platformCallback);
    }
  }

  public interface ShareListener {
    void onShareSuccess(String platformName);
    void onShareFailed(String platformName);
    void onShareCancel(String platformName);
  }

  public static final String WECHAT_NAME = Wechat.NAME;
  public static final String WECHAT_MOMENTS_NAME = WechatMoments.NAME;
  public static final String WEIBO_NAME = SinaWeibo.NAME;
  public static final String FACEBOOK_NAME = Facebook.NAME;
  public static final String TWITTER_NAME = Twitter.NAME;
  public static final String INSTAGRAM_NAME = Instagram.NAME;
  /** The channel whose posts get the tags appended. */
  public static final String CHANNEL_WITH_TAGS = SinaWeibo.NAME;

  public static void initSdk(Context context) {
    ShareSDK.initSDK(context);
  }

  public static ShareHelper create(Context context, String platformName) {
    return new ShareHelper(context, platformName);
  }

  public static void stopSdk() {
    ShareSDK.stopSDK();
  }

  /**
   * Used by create(), which always picks the dialog path for Facebook.
   */
  private ShareHelper (Context context, String platformName) {
    this(context, platformName, false);
  }

  /**
   * Overwrites the static currentPlatform, and returns true only when the platform exists and its
   * client app is valid.
   */
  public static Boolean isPlatformAvailable(String platform) {
    currentPlatform = ShareSDK.getPlatform(platform);
    if (currentPlatform != null && currentPlatform.isClientValid()) {
      return true;
    }
    return false;
  }

  private CallbackManager callbackManager;

  private ShareDialog shareDialog;
  private SharePhotoContent.Builder photoContentBuilder;

  private boolean isFacebookNative() {
    return platformName.equals(FACEBOOK_NAME) && !noDialog;
  }

  private void initFacebook() {
    if (!FacebookSdk.isInitialized()) {
      FacebookSdk.sdkInitialize(appContext);
    }
    callbackManager = CallbackManager.Factory.create();
    // The ClassCastException risk lies here: appContext must be an Activity.
    shareDialog = new ShareDialog((Activity)appContext);
    shareDialog.registerCallback(callbackManager, platformCallback);

    photoContentBuilder = new SharePhotoContent.Builder();
  }

  /**
   * On the Facebook dialog path this setter, setTitle and setText are ignored; only images reach
   * the dialog.
   */
  public ShareHelper setShareType(int shareType) {
    if (!isFacebookNative()) {
      shareParams.setShareType(shareType);
    }
    return this;
  }

  public ShareHelper setTitle(String title) {
    if (!isFacebookNative()) {
      shareParams.setTitle(title);
    }
    return this;
  }

  /**
   * On the dialog path each file becomes a SharePhoto from a file URI. Otherwise each file is
   * first compressed to a temporary copy, and the copies' paths go into an array or, for one file,
   * into the image path. An empty list reaches iterator().next() and throws
   * NoSuchElementException.
   */
  public ShareHelper setImages(List<String> filepaths) {
    if (isFacebookNative()) {
      if (filepaths.size() > 1) {
        List<SharePhoto> photos = new ArrayList<>();
        for (String filepath : filepaths) {
          SharePhoto photo = new SharePhoto.Builder()
              .setImageUrl(Uri.fromFile(new File(filepath)))
              .build();
          photos.add(photo);
        }
        photoContentBuilder.addPhotos(photos);
      } else {
        String filepath = filepaths.iterator().next();
        SharePhoto photo = new SharePhoto.Builder()
            .setImageUrl(Uri.fromFile(new File(filepath)))
            .build();
        photoContentBuilder.addPhoto(photo);
      }
    } else {
      if (filepaths.size() > 1) {
        String[] photoPaths = new String[filepaths.size()];
        int i = 0;
        //转换路径
        for (String filepath : filepaths) {
          photoPaths[i++] = CommonUtils
              .compressImageToTemp(appContext, filepath);
        }
        // Only the single-image branch sets the image path that the result handler reads for
        // analytics.
        shareParams.setImageArray(photoPaths);
      } else {
        String filepath = filepaths.iterator().next();
        shareParams
            .setImagePath(CommonUtils.compressImageToTemp(appContext, filepath));
      }
    }
    return this;
  }

  public ShareHelper share() {
    if (isFacebookNative()) {
      // Shows the accumulated photos in native mode; the result arrives only after
      // onActivityResult is forwarded.
      shareDialog.show(photoContentBuilder.build(), ShareDialog.Mode.NATIVE);
    } else {
      Platform platform = ShareSDK.getPlatform(platformName);
      platform.setPlatformActionListener(platformCallback);
      platform.share(shareParams);
    }
    return this;
  }

  /**
   * The hosting activity must call this from its own onActivityResult, or the Facebook dialog
   * result never reaches platformCallback.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (isFacebookNative()) {
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  public interface ShareCallback extends PlatformActionListener, FacebookCallback<Sharer.Result> { };

  public ShareHelper setText(String text) {
    if (!isFacebookNative()) {
      shareParams.setText(text);
    }
    return this;
  }

  /**
   * This setter and the three below apply on both paths, but only ShareSDK ever reads shareParams.
   */
  public ShareHelper setFilePath(String path) {
    shareParams.setFilePath(path);
    return this;
  }

  public ShareHelper setUrl(String url) {
    shareParams.setUrl(url);
    return this;
  }

  public ShareHelper setImageUrl(String url) {

    shareParams.setImageUrl(url);
    return this;
  }

  /**
   * Sets the path as given, skipping the compression that setImages applies.
   */
  public ShareHelper setImagePath(String imagePath) {

    shareParams.setImagePath(imagePath);
    return this;
  }

  /**
   * With a listener set, success and failure go to it instead of the built-in toasts and
   * analytics; failure toasts are still shown.
   */
  public ShareHelper setListener(ShareListener listener) {
    this.listener = listener;
    return this;
  }

}
