/*
 * Fragment for the older playback path, built around an `ScVideoView`. When the view is configured
 * with a media format, it asks for a wrapped surface. The fragment then starts a
 * `VideoSurfaceRenderer` on the real output surface and returns a Surface backed by the renderer's
 * SurfaceTexture, so decoded frames pass through the filter before display. The activity's
 * presenter is started once the activity exists. The first theme is chosen by default and
 * previewed whenever the view calls `prepare`. Pause, resume and destroy are forwarded to the
 * view.
 */
package com.galriro.hover.ui.sc;

import android.media.MediaFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.galriro.core.base.RxFragment;
import com.galriro.core.tutorial.FilterType;
import com.galriro.hover.R;
import com.galriro.hover.filter.VideoSurfaceRenderer;
import com.zz.combine.media.MediaSource;
import com.zz.combine.video.FrameStream;
import com.zz.combine.video.ScVideoView;

import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

public class ScVideoFragmentV19 extends RxFragment {

    private Surface surface;
    private VideoSurfaceRenderer filter;

    private ScVideoView videoView;

    private ThemeItem selectedTheme;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        videoView = new ScVideoView(inflater.getContext());
        return videoView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((SessionCombineActivity)getActivity()).getPresenter().run();

        // The first theme is the default; an empty theme array would throw
        // `ArrayIndexOutOfBoundsException` here.
        selectedTheme = ((SessionCombineActivity)getActivity()).getPresenter().getThemeItems()[0];

        videoView.setPlayBtnImage(R.drawable.play_button);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        videoView.release();
    }

    public void setVideoSource(MediaSource videoSrc, FrameStream audioSrc, FilterType filterType) {
        videoView.setDataSource(videoSrc, audioSrc);
        // The filter exists only after `wrapSurface` has run, so a filter type passed earlier is
        // not applied.
        if(filter != null)
            filter.setFilterType(filterType);
    }

    public void initRenderer(MediaFormat format) {
        videoView.configure(format, new ScVideoView.SurfaceRenderer() {
            @Override
            public Surface wrapSurface(Surface originSurface, int format, int width, int height) {
                Log.d("ScVideoFragmentV19", "initFilter() called with: surface = [" + originSurface + "], format = [" + format + "], width = [" + width + "], height = [" + height + "]");
                setRendererSurface(originSurface, width, height);
                // Returns the shared field, which `setRendererSurface` fills only when it was
                // null.
                return surface;
            }

            @Override
            public void release() {
                Log.d("ScVideoFragmentV19", "destroyFilter() called");
                releaseRenderer();
            }

            @Override
            public void prepare() {
                // `selectedTheme` is set once in `onActivityCreated` and not changed in this
                // class, so each `prepare` previews the same theme.
                if(selectedTheme != null)
                    ((SessionCombineActivity)getActivity()).getPresenter().previewTheme(selectedTheme);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        videoView.resume();
    }

    private void setRendererSurface(Surface originSurface, int width, int height) {
        Log.d("ScVideoFragmentV19", "setRendererSurface() called with: surface = [" + originSurface.isValid() + "], width = [" + width + "], height = [" + height + "]");
        filter = new VideoSurfaceRenderer(getContext(), originSurface, width, height);
        // Two parties: this thread and the renderer thread started below. `await` blocks until the
        // renderer reaches the barrier; on interruption or a broken barrier it only logs and
        // carries on.
        CyclicBarrier barrier = new CyclicBarrier(2);
        filter.start(barrier);
        // wait until the renderer thread has created its surface texture
        try {
            barrier.await();
        } catch (InterruptedException | BrokenBarrierException e) {
            Log.e("ScVideoFragmentV19", "setRendererSurface: ", e);
        }
        // The wrapped Surface is created only once, until `releaseRenderer` clears it.
        if(surface == null)
            surface = new Surface(filter.getSurfaceTexture());
    }

    void stopRendering() {
        // Guards against calls before `onCreateView` has created the view.
        if(videoView != null)
            videoView.stop();
    }

    /**
     * Both fields are nulled so the next `wrapSurface` builds a fresh renderer and Surface.
     */
    private void releaseRenderer() {
        if(filter != null) {
            filter.stop();
            filter = null;
        }
        if(surface != null) {
            surface.release();
            surface = null;
        }
    }

}
