// Stand-in for ShareSDK's Platform: one share platform, reached through its app on the phone; without the app a share is refused.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shares by starting an ACTION_SEND or ACTION_SEND_MULTIPLE intent aimed at the platform's app
 * package, then reports onComplete at once, with an empty result and without waiting for that app;
 * when the package is not installed, onError gets an IllegalStateException and nothing is started.
 */
public abstract class Platform {
    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;
    public static final int SHARE_VIDEO = 6;
    public static final int ACTION_SHARE = 9;

    private final Context context;
    private PlatformActionListener listener;

    protected Platform(Context context) {
        this.context = context;
    }

    public abstract String getName();

    /** The package of the platform's app. */
    protected abstract String getClientPackage();

    public boolean isClientValid() {
        try {
            context.getPackageManager().getPackageInfo(getClientPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Hands the text (title, text and link) and the files to the platform's app, then reports the
     * share complete; without the app it reports the error the SDK gives for a missing client.
     */
    public void share(ShareParams params) {
        if (!isClientValid()) {
            if (listener != null) {
                listener.onError(this, ACTION_SHARE, new IllegalStateException(getName() + " client is not installed"));
            }
            return;
        }
        ArrayList<Uri> streams = new ArrayList<>();
        String[] files = params.imageArray != null ? params.imageArray
                : new String[]{params.filePath != null ? params.filePath : params.imagePath};
        for (String file : files) {
            if (file != null) {
                streams.add(Uri.fromFile(new File(file)));
            }
        }
        Intent intent = new Intent(streams.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                .setPackage(getClientPackage())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ArrayList<String> text = new ArrayList<>();
        for (String part : new String[]{params.title, params.text, params.url}) {
            if (!TextUtils.isEmpty(part)) {
                text.add(part);
            }
        }
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", text));
        if (streams.isEmpty()) {
            intent.setType("text/plain");
        } else {
            intent.setType(params.shareType == SHARE_IMAGE ? "image/*" : params.shareType == SHARE_VIDEO ? "video/*" : "*/*");
            if (streams.size() > 1) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
            }
        }
        context.startActivity(intent);
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    /** What one share carries. */
    public static class ShareParams {
        private int shareType;
        private String title;
        private String text;
        private String url;
        private String imagePath;
        /**
         * Stored but never read by share, so an image given only by URL is not sent; ShareSDK uses
         * it for the shared image.
         */
        private String imageUrl;
        private String[] imageArray;
        private String filePath;

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setImageArray(String[] imageArray) {
            this.imageArray = imageArray;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
    }
}
