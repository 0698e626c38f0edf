/*
 * Presents a bottom sheet of share targets and routes the chosen one to the matching share flow
 * for photos or edited videos. ShareHelper.showShareDialog stores the paths, the context and the
 * static editor flag, initialises the share SDK and shows OneKeyShareDialog. The dialog reports
 * the tapped button id back through OnShareClickListener, and after a network check dispatchShare
 * picks the platform handler; shareImage skips the dialog and maps an icon resource straight to a
 * button id. Handlers hand photos to a share SDK task kept in static shareTask, open
 * ShareChooserDialog, or call the video editor's share helper, compressing large videos first. The
 * dialog's onActivityResult forwards results to shareTask.
 */
package com.galriro.hover;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.camera.HoverController;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.db.manager.MediaEditDbManager;
import com.galriro.core.db.table.VideoUploadTable;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.Logger;
import com.galriro.core.BaseApplication;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.videoeditor.transcode.VideoCompressManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * DialogFragment that shows the share buttons; setup must run before show so that the theme,
 * context and listener are in place when onCreateDialog builds the view.
 */
public class OneKeyShareDialog extends DialogFragment implements View.OnClickListener {
    private Context context;
    private int theme;

    /**
     * Holds one share session: the media paths, the context and the flags that steer which handler
     * runs. Most handlers read paths.get(0), so paths must be non-empty before any share is
     * dispatched.
     */
    public static class ShareHelper {
        private Context context;
        /**
         * Set only by shareToPlatform and read by OneKeyShareDialog.onActivityResult; it is
         * static, which is how the fragment reaches the last photo share task.
         */
        public static com.galriro.hover.ShareHelper shareTask;
        private List<String> paths;
        /**
         * Static, so the value written by the latest showShareDialog or shareImage call is what
         * every instance and the dialog's onCreateDialog see; true means the paths hold an edited
         * video rather than photos.
         */
        private static boolean fromEditor;
        private PackageInfo packageInfo;
        private Dialog shareDialog;
        /**
         * Images actually handed to the share SDK or the chooser; showSharePicker and
         * shareToPlatform add to it rather than clearing it, except when shareToPlatform assigns
         * paths itself.
         */
        private List<String> selectedPaths = new ArrayList<>();
        public final int singleShareType;
        public final int multiShareType;
        /**
         * Set when the user cancels the compression progress dialog, so the later onDone callback
         * does not continue the share; dispatchShare clears it at the start of each share.
         */
        boolean cancelled;
        private FragmentManager fragmentManager;

        /**
         * The two type values match the literals 1 (first image only) and 4 (up to four images)
         * that the handlers pass to showSharePicker.
         */
        public ShareHelper() {
            singleShareType = 1;
            multiShareType = 4;
            cancelled = false;
        }

        /**
         * Callback from compressVideo with the path of the file to share, either a freshly
         * compressed copy or one that already existed.
         */
        public interface OnPathReadyListener {
            void onPathReady(String path);
        }

        // shares the selected paths through the share SDK and logs Instagram / Facebook shares
        public void shareToPlatform(String shareFrom) {
            // With several photos, every platform except Facebook gets only the first one: three
            // paths sent to Instagram share just the first, while Facebook gets all three because
            // selectedPaths then refers to the same list as paths.
            if (paths.size() > 1 && !shareFrom.equals(com.galriro.hover.ShareHelper.FACEBOOK_NAME)) {
                selectedPaths.add(paths.iterator().next());
            } else {
                selectedPaths = paths;
            }
            // Builds and starts the SDK share with share type 2 and empty text, and keeps the task
            // in static shareTask so the fragment's onActivityResult can forward activity results
            // to it.
            shareTask = com.galriro.hover.ShareHelper.create(context, shareFrom)
                    .setImages(selectedPaths)
                    .setShareType(2)
                    .setText("")
                    .share();

            // Only Instagram and Facebook shares are logged; isMagicEdited comes from looking up
            // the first shared file name in the edit database, and the same flag goes to both
            // analytics calls.
            if (shareFrom.equals(com.galriro.hover.ShareHelper.INSTAGRAM_NAME) || shareFrom.equals(com.galriro.hover.ShareHelper.FACEBOOK_NAME)) {
                String fileName = new File(selectedPaths.get(0)).getName();
                boolean isMagicEdited = MediaEditDbManager.hasNormalEdit(fileName);
                AnalyticsEvents.logPhotoShare(true, shareFrom, isMagicEdited);
                HoverAnalytics.getInstance(BaseApplication.getAppContext()).onSharePhoto(isMagicEdited, shareFrom, true);
            }
            // 统计分享成功
        }

        /**
         * Entry point for the dialog flow. The fields must be set before the dialog is shown,
         * because onCreateDialog reads isFromEditor() to decide whether the YouTube and More
         * buttons appear. Returns this so the caller keeps the helper that owns the session.
         */
        public ShareHelper showShareDialog(List<String> paths, boolean fromEditor, Context context, FragmentManager fm) {
            this.paths = paths;
            this.fromEditor = fromEditor;
            this.context = context;
            fragmentManager = fm;

            // Starts the share SDK for this session; dispatchShare stops it once the chosen
            // handler has returned.
            initShareSdk();

            OneKeyShareDialog dialog = new OneKeyShareDialog();
            dialog.setup(context, new OnShareClickListener() {
                @Override
                public void onShareSelected(final int shareId) {
                    // The network state is read on each tap, not when the dialog opens, so a
                    // change while the sheet is open is taken into account.
                    ConnectivityManager connectivityManager = (ConnectivityManager)ShareHelper.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    // More goes to the system share without any network check. Other targets need
                    // an active network; a null NetworkInfo means no connection and only shows the
                    // offline tip.
                    if (shareId == R.id.dialog_share_more) {
                        // 系统分享
                        dispatchShare(shareId);
                    } else if (info == null){
                        // 未联网
                        DialogUtils.showMessageDialog(ShareHelper.this.context, ShareHelper.this.context.getResources().getString(R.string.tips_of_offline), new DialogUtils.SimpleCallback() {
                            @Override
                            public void onAction() {

                            }
                        });
                    } else {
                        // On mobile data the user must confirm before the share is dispatched, and
                        // the empty cancel branch drops the share. Wi-Fi and other network types
                        // dispatch at once.
                        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            DialogUtils.showConfirmDialog(ShareHelper.this.context, ShareHelper.this.context.getResources().getString(R.string.mobile_network_alert_msg), ShareHelper.this.context.getResources().getString(R.string.btn_confirm), ShareHelper.this.context.getResources().getString(R.string.cancel), new DialogUtils.ConfirmCallback() { // 手机网络提示
                                @Override
                                public void onConfirm() {
                                    dispatchShare(shareId);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        } else {
                            dispatchShare(shareId);
                        }
                    }
                }
            }, R.style.dialog);
            // The class name serves as the fragment tag.
            dialog.show(fm, OneKeyShareDialog.class.getName());

            return this;
        }

        /**
         * @param paths 要分享的图片列表
         * @param iconResId 分享平台的图标id
         */
        public void shareImage(Context context, List<String> paths, int iconResId) {
            // Direct share without the sheet: it always treats paths as photos by clearing the
            // static editor flag, then maps the tapped icon to a button id and runs the same
            // dispatchShare path, skipping the network checks done in showShareDialog.
            this.paths = paths;
            fromEditor = false;
            this.context = context;

            Log.d("OneKeyShareDialog", "shareImage: init share sdk " + System.currentTimeMillis());
            initShareSdk();
            Log.d("OneKeyShareDialog", "shareImage: call share api" + System.currentTimeMillis());
            int shareId = resIdToShareId(iconResId);
            dispatchShare(shareId);
            Log.d("OneKeyShareDialog", "shareImage: finish " + System.currentTimeMillis());
        }

        /**
         * Translates a platform icon resource into the button id that dispatchShare understands.
         * An unknown icon is logged and falls back to the More id, so it opens the system share
         * instead of doing nothing.
         */
        private int resIdToShareId(int iconResId) {
            int tmpId = R.id.dialog_share_more;
            switch (iconResId) {
                case R.mipmap.n4_icon_album_videos_edit_share_facebook: {
                    tmpId = R.id.dialog_share_facebook;
                    break;
                }
                case R.mipmap.n4_icon_album_videos_edit_share_instagram: {
                    tmpId = R.id.dialog_share_instagram;
                    break;
                }
                case R.mipmap.n4_icon_album_videos_edit_share_timeline: {
                    tmpId = R.id.dialog_share_wechat_timeline;
                    break;
                }
                case R.mipmap.n4_icon_album_videos_edit_share_twitter: {
                    tmpId = R.id.dialog_share_twitter;
                    break;
                }
                case R.mipmap.n4_icon_album_videos_edit_share_wechat: {
                    tmpId = R.id.dialog_share_wechat;
                    break;
                }
                case R.mipmap.n4_icon_album_videos_edit_share_weibo: {
                    tmpId = R.id.dialog_share_weibo;
                    break;
                }
                case R.mipmap.n4_icon_album_videos_edit_share_youtube: {
                    tmpId = R.id.dialog_share_youtube;
                    break;
                }
                case R.mipmap.n4_icon_album_videos_edit_share_more: {
                    tmpId = R.id.dialog_share_more;
                    break;
                }
                default: {
                    Log.e("OneKeyShareDialog", "resId2ShareId: not handle share id " + iconResId);
                    break;
                }
            }
            return tmpId;
        }

        /**
         * Central router from a button id to a platform handler. The close id and unknown ids
         * reach the default branch and share nothing, but the SDK is still stopped.
         */
        private void dispatchShare(int shareId) {
            cancelled = false;
            // Resetting cancelled and resuming the compressor undo what a cancelled compression
            // left behind, so a new video share can compress again.
            VideoCompressManager.getInstance().resume();
            switch (shareId) {
                case R.id.dialog_share_facebook: { // facebook
                    shareWithPlatform(com.galriro.hover.ShareHelper.FACEBOOK_NAME);
                    break;
                }
                case R.id.dialog_share_instagram: { // ins
                    shareWithPlatform(com.galriro.hover.ShareHelper.INSTAGRAM_NAME);
                    break;
                }
                case R.id.dialog_share_twitter: { // twitter
                    shareToTwitter();
                    break;
                }
                case R.id.dialog_share_wechat: { // wechat
                    shareWithPlatform(com.galriro.hover.ShareHelper.WECHAT_NAME);
                    break;
                }
                case R.id.dialog_share_wechat_timeline: { // wechat-timeline
                    shareWithPlatform(com.galriro.hover.ShareHelper.WECHAT_MOMENTS_NAME);
                    break;
                }
                case R.id.dialog_share_weibo: { // weibo
                    shareToWeibo();
                    break;
                }
                case R.id.dialog_share_youtube: { // youtube
                    shareToYoutube();
                    break;
                }
                case R.id.dialog_share_more: { // 更多
                    shareToMore();
                    break;
                }
                default: {
                    break;
                }
            }

            // Runs right after the handler returns. Any flow that waits on a confirm dialog must
            // therefore call initShareSdk again and stop the SDK itself, as the confirm callbacks
            // in shareToWeibo, shareToTwitter and shareWithConfirm do.
            com.galriro.hover.ShareHelper.stopSdk(); // 如果之前调用了share sdk，结束的时候stop
        }

        /**
         * Read by onCreateDialog to choose which buttons to show.
         */
        public static boolean isFromEditor() {
            return fromEditor;
        }

        private void initShareSdk() {
            com.galriro.hover.ShareHelper.initSdk(context);
        }

        /**
         * YouTube only takes the edited video; for photo sessions the call does nothing. The first
         * path is passed for both path arguments.
         */
        private void shareToYoutube() {
            if (fromEditor) {
                com.galriro.hover.videoeditor.share.ShareHelper.getInstance((Activity)context).shareToYouTube(paths.get(0), paths.get(0));
            }
        }

        /**
         * Editor sessions share the first path as a video; other sessions share it as an image
         * through the system chooser. The context must be an Activity because of the casts.
         */
        private void shareToMore() {
            if (fromEditor) {
                com.galriro.hover.videoeditor.share.ShareHelper.shareMoreVideo((Activity)context, paths.get(0), paths.get(0));
            } else {
                com.galriro.hover.videoeditor.share.ShareHelper.shareMoreImage((Activity)context, paths.get(0), false);
            }
        }

        /**
         * Videos take the network-checked path. Photos open the chooser with only the first image
         * (type 1), after a confirm dialog when more than one photo was selected.
         */
        private void shareToWeibo() {
            if (fromEditor) {
                shareWithNetworkCheck(com.galriro.hover.ShareHelper.WEIBO_NAME);
            } else {
                if (paths.size() > 1) {
                    new AlertHelper().showConfirmDialog(context, context.getResources().getString(R.string.alert_share_hint), null, null, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // dispatchShare has already stopped the SDK by the time the user
                            // confirms, so it is started again here and stopped after the picker
                            // is shown.
                            initShareSdk();
                            showSharePicker(com.galriro.hover.ShareHelper.WEIBO_NAME, R.string.share_weibo, 1);
                            com.galriro.hover.ShareHelper.stopSdk();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } else {
                    showSharePicker(com.galriro.hover.ShareHelper.WEIBO_NAME, R.string.share_weibo, 1);
                }
            }
        }

        /**
         * Twitter takes at most four photos, so with five or more paths the user must first accept
         * the hint; showSharePicker then trims the list to the first four.
         */
        private void shareToTwitter() {
            if (paths.size() > 4) {
                new AlertHelper().showConfirmDialog(context, context.getResources().getString(R.string.alert_twitter_share_hint), null, null, new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        initShareSdk();
                        shareViaTwitterApp();
                        com.galriro.hover.ShareHelper.stopSdk();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                shareViaTwitterApp();
            }
        }

        /**
         * Checks for the Twitter app by package name and shows an alert when it is missing. Editor
         * sessions share the first path as a video with no listener; photo sessions open the
         * chooser with up to four images.
         */
        public void shareViaTwitterApp() {
            if (isAppInstalled("com.twitter.android")) {
                if (fromEditor) {
                    // 直接分享一个
                    com.galriro.hover.videoeditor.share.ShareHelper.getInstance((Activity)context).shareVideoWithListener(paths.get(0), paths.get(0), null);
                } else {
                    showSharePicker(com.galriro.hover.ShareHelper.TWITTER_NAME, R.string.share_twitter, 4);
                }
            } else {
                new AlertHelper().showAlert(context, context.getResources().getString(R.string.alert_content), true);
            }
        }

        /**
         * Fills selectedPaths according to type and shows ShareChooserDialog for the given
         * platform, with title as a string resource. Type 4 takes up to four images; any other
         * value takes only the first, which throws if paths is empty.
         */
        public void showSharePicker(String platform, int title, int type) {
            if (type == 4) {
                // at most four images
                Iterator<String> iterator = paths.iterator();
                // len is the smaller of the path count and four: for six paths len is 4 and the
                // first four are added, for two paths both are added.
                for (int i = 0, len = paths.size() > 4 ? 4 : paths.size(); i < len && iterator.hasNext(); ++i) {
                    selectedPaths.add(iterator.next());
                }
            } else {
                selectedPaths.add(paths.iterator().next());
            }

            shareDialog = new ShareChooserDialog.Builder(context)
                    .setChannel(platform)
                    .setImagePaths(selectedPaths)
                    .setTitle(context.getString(title))
                    .build();
            // The window attributes are changed after show(), pinning the chooser to the top of
            // the screen at full width and content height.
            shareDialog.show();
            Window window = shareDialog.getWindow();
            WindowManager.LayoutParams wmlp = window.getAttributes();
            wmlp.gravity = Gravity.TOP;
            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wmlp);
        }

        /**
         * getPackageInfo throws NameNotFoundException when the package is absent, which maps to
         * false; the lookup result is also left in the packageInfo field.
         */
        private Boolean isAppInstalled(String packageName) {
            try {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                packageInfo = null;
                e.printStackTrace();
            }
            return packageInfo != null;
        }

        /**
         * Facebook, Instagram, WeChat and WeChat Moments come here. When the share SDK reports the
         * platform unavailable, the same not-installed alert as for Twitter is shown.
         */
        private void shareWithPlatform(String platform) {
            if (com.galriro.hover.ShareHelper.isPlatformAvailable(platform)) {
                shareWithNetworkCheck(platform);
            } else {
                // app 未安装
                new AlertHelper().showAlert(context, context.getResources().getString(R.string.alert_content), true);
            }
        }

        /**
         * Splits by session type: photos go to shareWithConfirm and the share SDK, editor videos
         * go to shareByPlatform. In editor mode, when HoverController reports isConnected(), the
         * tips_of_offline message is shown and nothing is shared.
         */
        private void shareWithNetworkCheck(final String platform) {
            if (fromEditor) {
                if (HoverController.getInstance(context).isConnected()) {
                    DialogUtils.showMessageDialog(context, context.getResources().getString(R.string.tips_of_offline), new DialogUtils.SimpleCallback() {
                        @Override
                        public void onAction() {

                        }
                    });
                } else {
                    shareByPlatform(platform);
                }
            } else {
                shareWithConfirm(platform);
            }
        }

        /**
         * Passed to every video share in shareByPlatform; nothing in this class assigns it.
         */
        private com.galriro.hover.videoeditor.share.ShareHelper.UploadListener shareCallback;

        /**
         * Shares the first path as a video. Facebook and Instagram always get the original file.
         * WeChat, WeChat Moments and Weibo get a compressed copy when the file is large and has no
         * upload record, otherwise the original. Other platform names fall through and share
         * nothing.
         */
        private void shareByPlatform(final String platform) {
            if (com.galriro.hover.ShareHelper.FACEBOOK_NAME.equals(platform)) {
                com.galriro.hover.videoeditor.share.ShareHelper.getInstance((Activity)context).shareToFacebook(paths.get(0), paths.get(0));
            } else if (com.galriro.hover.ShareHelper.INSTAGRAM_NAME.equals(platform)) {
                Logger.log("分享的视频地址：" + paths.get(0));
                com.galriro.hover.videoeditor.share.ShareHelper.getInstance((Activity)context).shareToInstagram(paths.get(0), paths.get(0));
            } else if (((new File(paths.get(0))).length() / 1024 / 1024) > 15 && !VideoUploadTable.getInstance(context).existsByMd5(CommonUtils.getFileMd5(paths.get(0)))) {
                // videos over 15 MB that are not uploaded yet get compressed first
                compressVideo(paths.get(0), new OnPathReadyListener() {
                    @Override
                    public void onPathReady(String targetPath) {
                        // Both the original path and the compressed targetPath are passed on. The
                        // platform check is repeated here because the share happens later, once
                        // compression is done.
                        if (com.galriro.hover.ShareHelper.WECHAT_NAME.equals(platform)) {
                            com.galriro.hover.videoeditor.share.ShareHelper.getInstance((Activity)context).shareVideo(Wechat.NAME, paths.get(0), targetPath, shareCallback);
                        } else if (com.galriro.hover.ShareHelper.WECHAT_MOMENTS_NAME.equals(platform)) {
                            com.galriro.hover.videoeditor.share.ShareHelper.getInstance((Activity)context).shareVideo(WechatMoments.NAME, paths.get(0), targetPath, shareCallback);
                        } else if (com.galriro.hover.ShareHelper.WEIBO_NAME.equals(platform)) {
                            com.galriro.hover.videoeditor.share.ShareHelper.getInstance((Activity)context).shareVideo(SinaWeibo.NAME, paths.get(0), targetPath, shareCallback);
                        }
                    }
                });
            } else if (com.galriro.hover.ShareHelper.WECHAT_NAME.equals(platform)) {
                com.galriro.hover.videoeditor.share.ShareHelper.getInstance((Activity)context).shareVideo(Wechat.NAME, paths.get(0), paths.get(0), shareCallback);
            } else if (com.galriro.hover.ShareHelper.WECHAT_MOMENTS_NAME.equals(platform)) {
                com.galriro.hover.videoeditor.share.ShareHelper.getInstance((Activity)context).shareVideo(WechatMoments.NAME, paths.get(0), paths.get(0), shareCallback);
            } else if (com.galriro.hover.ShareHelper.WEIBO_NAME.equals(platform)) {
                com.galriro.hover.videoeditor.share.ShareHelper.getInstance((Activity)context).shareVideo(SinaWeibo.NAME, paths.get(0), paths.get(0), shareCallback);
            }
        }

        /**
         * Photo share with a guard: for any platform except Facebook, several paths first prompt a
         * hint, since shareToPlatform then sends only the first photo.
         */
        private void shareWithConfirm(final String platform) {
            if (!platform.equals(com.galriro.hover.ShareHelper.FACEBOOK_NAME) && paths.size() > 1) {
                new AlertHelper().showConfirmDialog(context, context.getResources().getString(R.string.alert_share_hint), null, null, new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // As in the other confirm callbacks, the SDK that dispatchShare stopped is
                        // restarted for this late share and stopped again afterwards.
                        initShareSdk();
                        shareToPlatform(platform);
                        com.galriro.hover.ShareHelper.stopSdk();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                shareToPlatform(platform);
            }
        }

        /**
         * Compresses filePath into the temporary video folder under the same file name and calls
         * listener with that path when done. The progress dialog can be cancelled with back but
         * not by touching outside it.
         */
        private void compressVideo(String filePath, final OnPathReadyListener listener) {
            final ProgressDialog progressDialog = new ProgressDialog(context);

            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(context.getString(R.string.video_compressing));
            // Cancelling stops the compressor and sets cancelled, which onDone checks;
            // dispatchShare resumes the compressor for the next share.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    VideoCompressManager.getInstance().cancel();
                    cancelled = true;
                }
            });

            File file = new File(filePath);
            String fileName = file.getName();

            final String targetPath = MediaPathUtils.getVideoTmpPath() + fileName;
            File targetFile = new File(targetPath);
            // An existing file of that name in the temp folder is reused: the listener is called
            // at once and no progress dialog is shown.
            if (targetFile.exists()) {
                listener.onPathReady(targetPath);
            } else {
                progressDialog.show();
                VideoCompressManager.getInstance().compress(Uri.fromFile(file), Uri.fromFile(targetFile), new VideoCompressManager.CompressCallback() {
                    @Override
                    public void onDone() {
                        progressDialog.dismiss();
                        // The dialog is dismissed on every onDone, but the path is forwarded only
                        // if the user has not cancelled.
                        if (!cancelled) {
                            listener.onPathReady(targetPath);
                        }
                    }
                });
            }

        }
    }

    /**
     * Receives the view id of the tapped platform button, which is one of the dialog_share ids
     * other than close.
     */
    public interface OnShareClickListener {
        void onShareSelected(int resId);
    }

    /**
     * Must be called before show(), because onCreateDialog uses this theme for the dialog.
     */
    public void setup(Context context, OnShareClickListener listener, int theme) {
        // The listener stored here is what onClick calls with the chosen id.
        this.context = context;
        this.theme = theme;
        this.listener = listener;
    }

    /**
     * Every button that gets this fragment as its click listener; the close id is included so that
     * tapping it dismisses the sheet through onClick.
     */
    private int[] shareIds = {R.id.dialog_share_facebook, R.id.dialog_share_instagram, R.id.dialog_share_twitter, R.id.dialog_share_youtube,
            R.id.dialog_share_wechat, R.id.dialog_share_wechat_timeline, R.id.dialog_share_weibo, R.id.dialog_share_more, R.id.dialog_share_close};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a dialog without a title bar using the theme from setup, then inflates the share
        // layout and binds the buttons.
        Dialog dialog = new Dialog(getActivity(), theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layoutView = inflater.inflate(R.layout.dialog_share_general, null);

        // Kept as fields so setItemsVisible can toggle them; these are the item containers, not
        // the button ids bound for clicks.
        youtubeItem = (LinearLayout)layoutView.findViewById(R.id.dialog_share_youtube_item);
        moreItem = (LinearLayout)layoutView.findViewById(R.id.dialog_share_more_item);

        bindClickListeners(layoutView);

        dialog.setContentView(layoutView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // YouTube and More are shown only for editor sessions, using the static flag that
        // ShareHelper sets before show.
        setItemsVisible(ShareHelper.isFromEditor());

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wmlp = window.getAttributes();

        // Anchors the sheet to the bottom of the screen at full width and content height.
        wmlp.gravity = Gravity.BOTTOM;
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wmlp);

        return dialog;
    }

    private void setItemsVisible(boolean flag) {
        if (flag) {
            moreItem.setVisibility(View.VISIBLE);
            youtubeItem.setVisibility(View.VISIBLE);
        } else {
            moreItem.setVisibility(View.GONE);
            youtubeItem.setVisibility(View.GONE);
        }
    }

    LinearLayout moreItem;
    LinearLayout youtubeItem;
    private void bindClickListeners(View v) {
        for (int id : shareIds) {
            bindClickListener(id, v);
        }
    }

    private void bindClickListener(int id, View layoutView) {
        layoutView.findViewById(id).setOnClickListener(this);
    }

    /**
     * -1 means no platform was chosen; it stays -1 after a close tap, so the listener is not
     * called.
     */
    private int selectedId = -1;
    private OnShareClickListener listener;

    @Override
    public void onClick(View v) {
        // Maps the clicked view to its platform id; close and any other view leave selectedId
        // unchanged.
        switch (v.getId()) {
            case R.id.dialog_share_facebook: { // facebook
                selectedId = R.id.dialog_share_facebook;
                break;
            }
            case R.id.dialog_share_instagram: { // ins
                selectedId = R.id.dialog_share_instagram;
                break;
            }
            case R.id.dialog_share_twitter: { // twitter
                selectedId = R.id.dialog_share_twitter;
                break;
            }
            case R.id.dialog_share_wechat: { // wechat
                selectedId = R.id.dialog_share_wechat;
                break;
            }
            case R.id.dialog_share_wechat_timeline: { // wechat-timeline
                selectedId = R.id.dialog_share_wechat_timeline;
                break;
            }
            case R.id.dialog_share_weibo: { // weibo
                selectedId = R.id.dialog_share_weibo;
                break;
            }
            case R.id.dialog_share_youtube: { // youtube
                selectedId = R.id.dialog_share_youtube;
                break;
            }
            case R.id.dialog_share_more: { // 更多
                selectedId = R.id.dialog_share_more;
                break;
            }
            default: {
                break;
            }
        }

        if (selectedId != -1) {
            listener.onShareSelected(selectedId);
        }

        // The sheet is dismissed after every tap, whether or not a platform was chosen.
        dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards to the static task set by ShareHelper.shareToPlatform, so it relies on a photo
        // share having set shareTask before a result arrives.
        ShareHelper.shareTask.onActivityResult(requestCode, resultCode, data);
    }
}
