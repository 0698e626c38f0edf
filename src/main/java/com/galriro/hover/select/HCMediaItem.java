/*
 * A grid cell view that inflates item_hc_media and makes its thumbnail and selection mask a square
 * a quarter of the screen wide. setMedia renders one Media: a duration overlay for videos, a
 * thumbnail loaded with Glide, and a preview mark when the preview file exists. setChecked shows
 * or hides the mask and check icon together, so a parent can mark a cell as selected.
 */
package com.galriro.hover.select;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.OriImage;
import com.galriro.hover.domain.OriVideo;
import com.galriro.hover.videoeditor.c.MediaHelper;

import java.io.File;
import java.util.Locale;

public class HCMediaItem extends FrameLayout {
    private final ImageView thumbnail;
    private final ImageView checkIcon;
    private final View videoLayout;
    private final View maskView;
    private final View previewMark;

    public HCMediaItem(@NonNull Context context) {
        this(context, null);
    }

    public HCMediaItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HCMediaItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View root = LayoutInflater.from(context).inflate(R.layout.item_hc_media,
                this, true);
        thumbnail = (ImageView)root.findViewById(R.id.iv_media);
        checkIcon = (ImageView) root.findViewById(R.id.iv_media_check);
        videoLayout = root.findViewById(R.id.video_layout);
        maskView = root.findViewById(R.id.view_mask);
        previewMark = root.findViewById(R.id.tv_preview_mark);
        setImageRect(context);
    }

    /**
     * Three 4dp gaps separate four columns. For example, if dipToPx(4) returns 12 on a 1080px-wide
     * screen, size is (1080 - 36) / 4 = 261. The 87dp fallback is used only when widthPixels is 0.
     * Because this is integer division, the quotient is already whole before Math.round sees it.
     */
    private void setImageRect(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int size = CommonUtils.dipToPx(context, 87);
            if (width != 0) {
                size = Math.round(((width - 3 * CommonUtils.dipToPx(context, 4)) / 4));
            }
            Log.d("HCMediaItem", "setImageRect: " + size);
            // Thumbnail and mask get the same square size so the mask covers the image exactly.
            thumbnail.getLayoutParams().width = size;
            thumbnail.getLayoutParams().height = size;
            maskView.getLayoutParams().width = size;
            maskView.getLayoutParams().height = size;
        }
    }

    /**
     * Media that is neither OriImage nor OriVideo leaves videoLayout with whatever visibility a
     * previous bind gave it.
     */
    public void setMedia(Media media) {
        if (media instanceof OriImage) {
            videoLayout.setVisibility(GONE);
        } else if (media instanceof OriVideo) {
            videoLayout.setVisibility(VISIBLE);
            OriVideo video = (OriVideo) media;
            TextView durationView = (TextView) videoLayout.findViewById(R.id.tv_duration);
            durationView.setText(formatDuration(video));
        }
        // A non-empty thumbnail path wins. Otherwise the full video path is used when hasFullFile
        // is true, else the preview path.
        String thumb = media.getThumbPath();
        String url;
        if (media.hasFullFile()) {
            url = media.getVideoPath();
        } else {
            url = media.getPreviewPath();
        }
        setImage(TextUtils.isEmpty(thumb) ? url : thumb);
        String previewPath = media.getPreviewPath();
        // The mark depends only on the preview file existing on disk, so it can show even when the
        // full file is also present.
        if(!TextUtils.isEmpty(previewPath)&&new File(previewPath).exists()){
            previewMark.setVisibility(VISIBLE);
        }else {
            previewMark.setVisibility(GONE);
        }
    }

    /**
     * An empty uri skips loading, so a recycled cell keeps the image from its previous bind.
     */
    private void setImage(String uri) {
        if (thumbnail == null) {
            return;
        }

        if (TextUtils.isEmpty(uri)) {
            return;
        }
        Glide.with(thumbnail.getContext()).load(uri).centerCrop().into(thumbnail);
    }

    public void setChecked(boolean check){
        if(check){
            maskView.setVisibility(VISIBLE);
            checkIcon.setVisibility(VISIBLE);
        }else {
            maskView.setVisibility(GONE);
            checkIcon.setVisibility(GONE);
        }
    }

    /**
     * The stored duration is used when it is positive; otherwise the duration is read from the
     * full file or preview file, and 00:00 is returned if that is still not positive. Hours fold
     * into minutes: 3725000 ms gives s = 3725, second 5, minute 2, hour 1, so the result is
     * "62:05", and minutes can exceed two digits.
     */
    private String formatDuration(@NonNull OriVideo video) {
        long duration = video.getDurationMills();
        if (duration <= 0) {
            if (video.hasFullFile()) {
                duration = MediaHelper.getDuration(Uri.fromFile(new File(video.getVideoPath())));
            } else {
                duration = MediaHelper.getDuration(Uri.fromFile(new File(video.getPreviewPath())));

            }
            if (duration <= 0) {
                return String.format(Locale.US, "%02d:%02d", 0,  0);
            }
        }
        long s = duration / 1000;
        long second = s % 60;
        long minute = s / 60 % 60;
        long hour = s / 3600;
        if (hour > 0) {
            return String.format(Locale.US, "%02d:%02d", hour * 60 + minute,  second);
        } else {
            return String.format(Locale.US, "%02d:%02d", minute,  second);
        }
    }
}
