/*
 * A grid cell that acts as a checkable item and overlays download status on a thumbnail. Its
 * checked state is not stored in a field. It is read from and written to the visibility of the
 * selection overlay. Download progress is drawn by sliding a background strip horizontally.
 * `setState` switches which overlays are shown. All child views are looked up in
 * `onFinishInflate`, so every setter needs the view to be inflated from a layout that contains
 * those ids.
 */
package com.galriro.hover.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galriro.hover.R;

public class GridItemBase extends RelativeLayout implements Checkable {

    protected ImageView thumbView;
    protected ImageView selectedView;
    protected ImageView localFlagView;
    protected View progressBgView;
    protected View shadowView;
    protected TextView durationText;
    protected ImageView downloadButton;

    private ImageView eyeIcon;

    protected String url;

    public GridItemBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Until inflation finishes these fields are null, so calling any setter earlier throws a
        // NullPointerException.
        thumbView = (ImageView) findViewById(R.id.image_thumb);
        selectedView = (ImageView) findViewById(R.id.image_selected);
        shadowView = findViewById(R.id.shadow_bg);
        localFlagView = (ImageView) findViewById(R.id.image_local_flag);
        progressBgView = findViewById(R.id.progress_bg_color);
        durationText = (TextView) findViewById(R.id.text_duration);
        downloadButton = (ImageView) findViewById(R.id.video_download);
        eyeIcon = (ImageView) findViewById(R.id.image_video_eye);
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void setChecked(boolean checked) {
        // Visibility is the only record of the checked state, which is why `isChecked` reads it
        // back instead of a boolean field.
        selectedView.setVisibility(checked ? VISIBLE : GONE);
        selectedView.invalidate();
    }

    @Override
    public boolean isChecked() {
        return selectedView.getVisibility() == VISIBLE;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    public void setProgress(int progress) {
        // Maps progress 0..100 to a left offset of width*(progress-100)/100, computed in int
        // arithmetic, so it truncates before the cast. With width 300 and progress 40 the offset
        // is -180, so the strip's right 120 px (40%) show. Progress 100 gives 0 and the strip
        // covers the cell. Values above 100 push it right.
        progressBgView.setX((float) (getWidth() * (progress - 100) / 100));
    }

    public void setLocalFlagVisible(boolean visible) {
        localFlagView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setDuration(String duration) {
        Log.d("", "DownloadService setD:" + duration);
        durationText.setText(duration);
    }

    /**
     * Codes: 0 shows the start icon with shadow and no progress. 1 shows the pause icon with an
     * empty progress strip. 2 and 3 hide all overlays. 5 shows only the eye icon. Any other value,
     * such as 4, leaves the views as they were.
     */
    public void setState(int state) {
        switch (state) {
            case 0:
                downloadButton.setVisibility(View.VISIBLE);
                shadowView.setVisibility(View.VISIBLE);
                progressBgView.setVisibility(View.GONE);
                eyeIcon.setVisibility(View.GONE);
                downloadButton.setImageResource(R.mipmap.ic_download_start);
                break;
            case 1:
                downloadButton.setVisibility(View.VISIBLE);
                shadowView.setVisibility(View.VISIBLE);
                progressBgView.setVisibility(VISIBLE);
                eyeIcon.setVisibility(View.GONE);
                // Same position as `setProgress(0)`, so a new download starts visually empty.
                progressBgView.setX(-getWidth());
                downloadButton.setImageResource(R.mipmap.ic_download_pause);
                break;
            case 2:
            case 3:
                downloadButton.setVisibility(View.GONE);
                shadowView.setVisibility(View.GONE);
                progressBgView.setVisibility(View.GONE);
                eyeIcon.setVisibility(View.GONE);
                break;
            case 5:
                downloadButton.setVisibility(View.GONE);
                shadowView.setVisibility(View.GONE);
                progressBgView.setVisibility(View.GONE);
                eyeIcon.setVisibility(View.VISIBLE);
                break;
        }
    }
}
