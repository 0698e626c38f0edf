/*
 * Base pager adapter that inflates one media page per position and tracks the page the pager marks
 * as primary. It exposes that page's video and photo views to callers. Each page is inflated from
 * the same layout, checked against the host activity's download state, and then handed to the
 * subclass's bindItem before it is attached. The host context must be an OldScanActivity, because
 * the download check casts to it. setPlaybackState stores the index, type and auto-play flag for
 * subclasses to read while binding.
 */
package com.galriro.hover.newui.scan;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;
import com.galriro.hover.videoeditor.view.fullvideoview.UniversalVideoView;

import uk.co.senab.photoview.PhotoView;

public abstract class BaseSessionPagerAdapter extends PagerAdapter {
    public static final String TAG = BaseSessionPagerAdapter.class.getSimpleName();
    private Context context;


    public BaseSessionPagerAdapter(Context context) {
        this.context = context;
        // Height for a 16:9 frame at full screen width. For example, a 1080-pixel width gives 1080
        // / 1.777777778 = 607.5, which truncates to 607.
        mediaHeight = (int) (CommonUtils.getScreenWidth(context) / 1.777777778f);
    }

    /**
     * 当前页面index
     */
    protected int currentIndex = -1;

    protected boolean autoPlay = false;

    /**
     * 当前页面类型
     */
    protected int currentType = 0;

    protected View currentView;

    /**
     * 视频画面高度
     */
    protected int mediaHeight;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The inflated root is both the page view and the key object returned to the pager, which
        // is why isViewFromObject compares the two directly.
        View root = View.inflate(context, R.layout.adapter_media_scan, null);
        // Runs before bindItem. When the host activity's current position is -1, it shows the
        // loading dialog for this position first.
        checkDownloadState(position);
        bindItem(root, position);
        container.addView(root);

        return root;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // getVideoView and getPhotoView search only inside this view, so they return null until
        // the pager has chosen a primary page.
        currentView = (View) object;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged destroy and re-instantiate all
        // pages, which rebinds each one.
        return PagerAdapter.POSITION_NONE;
    }


    public UniversalVideoView getVideoView() {
        if (null != currentView) {
            return (UniversalVideoView) currentView.findViewById(R.id.videoView);
        }

        return null;
    }

    public PhotoView getPhotoView() {
        if (null != currentView) {
            return (PhotoView) currentView.findViewById(R.id.image);
        }

        return null;
    }

    public View getCurrentView() {
        return currentView;
    }


    public void setPlaybackState(int currentIndex, int currentType, boolean autoPlay) {
        this.currentIndex = currentIndex;
        this.currentType = currentType;
        this.autoPlay = autoPlay;
    }

    protected void checkDownloadState(int position) {
        if (((OldScanActivity) context).getCurrentPosition() == -1) {
            ((OldScanActivity) context).showLoadingDialogNow(position);
        }
    }

    /**
     * Fills the freshly inflated page for the given position. The page is added to the container
     * only after this returns.
     */
    protected abstract void bindItem(View view, int position);
}
