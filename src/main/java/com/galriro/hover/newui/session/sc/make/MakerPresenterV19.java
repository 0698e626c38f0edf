/*
 * Turns the chosen clips into at most two combine programs and runs them through a music combiner,
 * one after another. startMaking groups the clips by index and then by time, queues the programs
 * and starts the combiner. startNextCombine then downloads each program and chains the next one
 * from that program's download callbacks. As the combiner's CombineFilter, the class also takes
 * the combiner's callbacks: applyFilter and generateLogoVideo block the calling thread until an
 * asynchronous export ends, and onStartCombine routes each task's events back to its program.
 * getTextureRender and the processor from createProcessor share the renderer and outputSurface
 * fields across export runs.
 */
package com.galriro.hover.newui.session.sc.make;

import android.content.Context;
import android.media.MediaCodec;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;

import com.galriro.core.tutorial.FilterType;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.filter.VideoSurfaceRenderer;
import com.galriro.hover.newui.session.sc.SCStorageHelper;
import com.galriro.hover.newui.session.sc.download.CombineItem;
import com.galriro.hover.newui.session.sc.download.SCContract;
import com.galriro.hover.newui.session.sc.download.VideoCombineProgram;
import com.galriro.hover.newui.session.sc.download.VideoDownloadControl;
import com.app.combine.BaseCombiner;
import com.app.combine.SegmentScheduler;
import com.app.combine.SourceFactory;
import com.app.combine.TimedMedia;
import com.zz.combine.music.CombineFilter;
import com.zz.combine.music.ExportCallback;
import com.zz.combine.music.MediaTrackUtil;
import com.zz.combine.music.MusicCombiner;
import com.zz.combine.video.source.ExporterFactory;
import com.zz.combine.video.export.SurfaceProcessor;
import com.zz.combine.video.export.SurfaceVideoExport;
import com.zz.combine.video2.VideoCompressCompat;
import com.zz.combine.util.ResourceUtils2;
import com.zz.combine.video.FrameStream;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class MakerPresenterV19 implements MakerContract.Presenter, CombineFilter {
    private static final String TAG = "MakerPresenterV19";

    /**
     * Raised at the end of startMaking once the combiner is started, and lowered only in
     * onCombineFinished; isCombining reports it.
     */
    private boolean combining = false;

    /**
     * Set by cancel. startNextCombine checks it first, so no further program is started after a
     * cancel.
     */
    private boolean cancelled = false;

    /**
     * Shared between getTextureRender, which creates the renderer once and then reuses it, and the
     * processor's release, which stops it and clears the field so the next export builds a new
     * one.
     */
    private VideoSurfaceRenderer renderer = null;

    private SCContract.Presenter presenter;
    private SCContract.FragmentView fragmentView;
    private SCContract.SCView view;
    /**
     * Wraps the renderer's SurfaceTexture and is handed to the exporter. It is replaced on every
     * getTextureRender call and released either there or in the processor's release.
     */
    private Surface outputSurface;
    /**
     * Programs still waiting to download. buildQueue fills it with at most two entries and
     * startNextCombine drains it.
     */
    private Queue<VideoCombineProgram> downloadQueue;
    private BaseCombiner combiner;

    public MakerPresenterV19(SCContract.Presenter presenter, SCContract.FragmentView fragmentView, SCContract.SCView view) {
        this.presenter = presenter;
        this.fragmentView = fragmentView;
        this.view = view;
    }

    @Override
    public void startMaking(List<VideoClip> clips, List<MediaAlbumInterface> albums) {
        // The combiner is created before buildQueue because every VideoCombineProgram built in
        // buildGroup takes this field as a constructor argument.
        combiner = new MusicCombiner(BaseApplication.getAppContext(), this);
        // This is only the initial capacity; buildQueue adds at most two programs.
        downloadQueue = new ArrayDeque<>(3);
        buildQueue(clips, downloadQueue);
        Log.i(TAG, "startDownloadVideoFragments: testVideoCombineTimePrio end");
        // The view is told the program count before the empty check, so it is also told when the
        // count is zero.
        fragmentView.showFragments(albums, downloadQueue.size());
        // No group could be completed from the clips, so the session ends without starting the
        // combiner.
        if (downloadQueue.size() == 0) {
            Log.w(TAG, "startDownloadVideoFragments: video fragments not enough");
            view.setFinished(true);
            fragmentView.finishFragments();
            return;
        }
        // This loop only logs each program and the path and index of every segment. The cast
        // relies on each segment's media being a CombineItem, which is what buildGroup adds.
        for (VideoCombineProgram program : downloadQueue) {
            Log.d(TAG, "startDownloadVideoFragments: " + program.describe());
            List<TimedMedia> segments = program.getSegments();
            for (int i = 0; i < segments.size(); i++) {
                VideoClip clip = (((CombineItem) segments.get(i).media).getVideoClip());
                Log.v(TAG, "startDownloadVideoFragments: " + clip.getPath() + " , mark = " + clip.getIndex());
                Log.d(TAG, "startDownloadVideoFragments: " + clip.getPath() + " , mark = " + clip.getIndex());
            }
        }
        view.setFinished(false);
        // The combiner is started before startNextCombine begins the first download. combining is
        // raised only after start returns.
        combiner.start();
        combining = true;
        startNextCombine();
    }

    @Override
    public void cancel() {
        // The flag is set before anything is stopped, so a download callback arriving meanwhile
        // does not chain into another program.
        cancelled = true;
        if (combiner != null) combiner.stop();
        // currentControl is the program most recently polled by startNextCombine; it is null until
        // the first poll.
        if (currentControl != null) currentControl.finish();
    }

    @Override
    public boolean isCombining() {
        return combining;
    }

    /**
     * Blocks the calling thread until the exporter reports completion or an error. The result is
     * false only after onError or an interrupt.
     */
    @Override
    public boolean applyFilter(final MusicCombiner combiner, FrameStream frames, String outPath, final BaseCombiner.CombineTask task) {
        // success also serves as the monitor for the wait below. done tells a real completion
        // apart from a spurious wakeup, and it catches a notify that was sent before the wait
        // began.
        final AtomicBoolean success = new AtomicBoolean(true);
        final AtomicBoolean done = new AtomicBoolean(false);
        ExporterFactory.create(frames, createProcessor(FilterType.R1), outPath, MediaTrackUtil.createVideoFormat(frames.getFormat()), new ExportCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(float v) {
                // The exporter's value is scaled by 100 for the task; for example, 0.25 becomes
                // 25.
                task.setProgress(v * 100);
            }

            @Override
            public void onComplete() {
                Log.d(TAG, "onFinished() called");
                // done is set under the same monitor the caller waits on, so the caller cannot
                // read done as false and then miss this notify.
                synchronized (success) {
                    done.set(true);
                    success.notify();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, "onError: ", throwable);
                // The task is failed before the waiting thread is released, so the failure is
                // recorded before applyFilter returns false.
                task.fail(throwable);
                synchronized (success) {
                    success.set(false);
                    done.set(true);
                    success.notify();
                }
            }
        }).start();
        synchronized (success) {
            // The wait loops on done, so a completion that happened before this block is seen at
            // once and spurious wakeups are ignored.
            try {
                while (!done.get()) success.wait();
            } catch (InterruptedException e) {
                Log.e(TAG, "doFilterV2: ", e);
                // An interrupt ends the wait and counts as failure, whatever the exporter reports
                // afterwards.
                success.set(false);
            }
        }
        return success.get();
    }

    /**
     * Nothing is done per step here; progress reaches the program through the listener set in
     * onStartCombine.
     */
    @Override
    public void onCombineStep(BaseCombiner combiner, String currentPath, String lastOutPath, BaseCombiner.CombineTask task) {

    }

    @Override
    public void generateLogoVideo(BaseCombiner combiner, String logoOut) {
        Context context = BaseApplication.getAppContext();
        // The raw logo resource is first copied to a fixed tmp.mp4 under the DCIM camera path and
        // then transcoded to 720P into logoOut. If the copy fails, the combiner is finished at
        // once.
        String tmpPath = MediaPathUtils.getDcimCameraPath() + "tmp.mp4";
        if (!ResourceUtils2.rawToFile(context, R.raw.logo, tmpPath)) {
            combiner.finish();
            return;
        }
        // As in applyFilter, the thread blocks until a callback sets logoDone. An error finishes
        // the combiner but still releases the wait, and any exception, including an interrupt,
        // also finishes the combiner.
        final Object lock = new Object();
        final AtomicBoolean logoDone = new AtomicBoolean(false);
        try {
            VideoCompressCompat.transcodeTo720P(tmpPath, logoOut, new VideoCompressCompat.CompressCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(float v) {

                }

                @Override
                public void onFinished() {
                    synchronized (lock) {
                        logoDone.set(true);
                        lock.notify();
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e(TAG, "onError: ", throwable);
                    combiner.finish();
                    synchronized (lock) {
                        logoDone.set(true);
                        lock.notify();
                    }
                }
            });
            synchronized (lock) {
                while (!logoDone.get()) lock.wait();
            }
        } catch (Exception e) {
            Log.e(TAG, "generateLogoVideo: ", e);
            combiner.finish();
        }
    }

    @Override
    public void onCombineFinished(BaseCombiner combiner) {
        Log.w(TAG, "combineFinished() called");
        // This ends the session begun in startMaking. The view switches to loading while storage
        // is checked asynchronously.
        combining = false;
        view.setLoading(true);
        SCStorageHelper.checkStorageAsync();
    }

    @Override
    public void onStartCombine(BaseCombiner combiner, BaseCombiner.CombineTask task) {
        // Only tasks scheduled by a VideoCombineProgram get a listener. Its events are forwarded
        // so the program learns when download ends, which output paths are finished and how far
        // progress is. Any other scheduler is logged and left without a listener.
        SegmentScheduler scheduler = task.getScheduler();
        if (scheduler instanceof VideoCombineProgram) {
            final VideoCombineProgram program = (VideoCombineProgram) scheduler;
            task.setListener(new BaseCombiner.CombineTask.Listener() {
                @Override
                public void onStart() {
                    program.finishDownload();
                }

                @Override
                public void onVideoFinished(String path) {
                    program.onVideoCombineFinished(path);
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e(TAG, "onError: ", throwable);
                }

                @Override
                public void onProgress(float progress) {
                    program.updateProgress(progress);
                }
            });
        } else {
            Log.e(TAG, "onStartCombineVideo: not VCP");
        }
    }

    @NonNull
    public Surface getTextureRender(Surface outSurface, int width, int height, FilterType filterType, Semaphore semaphore) {
        Log.d(TAG, "getTextureRender() called with: "
                + "outSurface = [" + outSurface + "]"
                + ", width = [" + outSurface.isValid() + "]"
                + ", height = [" + height + "]"
                + ", filterType = [" + filterType + "]"
                + ", semaphore = [" + semaphore + "]"
        );
        // Each call replaces the previous output surface, and the old one is released first.
        if (outputSurface != null && outputSurface.isValid()) outputSurface.release();
        // The renderer is built only when none exists. outSurface, width, height and filterType
        // therefore take effect only on the call that creates it, while the semaphore is set on
        // every call.
        if (renderer == null) {
            renderer = new VideoSurfaceRenderer(view.getContext(), outSurface, width, height);
            renderer.setFilterType(filterType);

        }
        renderer.setFrameSemaphore(semaphore);
        // This is a two-party barrier: this thread is one party, and the renderer, which is handed
        // the barrier, must supply the other before await returns.
        CyclicBarrier renderBarrier = new CyclicBarrier(2);//create CyclicBarrier
        renderer.start(renderBarrier);
        try {
            // A failed or interrupted wait is only logged; the method still goes on to build the
            // Surface.
            renderBarrier.await();
        } catch (InterruptedException | BrokenBarrierException e) {
            Log.e(TAG, "getTextureRender: ", e);
        }
        //the CyclicBarrier ensure that Renderer initilize completed
        outputSurface = new Surface(renderer.getSurfaceTexture());
        // The Surface is kept in outputSurface so that a later call, or the processor's release,
        // can free it.
        return outputSurface;
    }

    private void buildQueue(List<VideoClip> videoFragments, Queue<VideoCombineProgram> downloadControlQueue) {
        Log.d(TAG, "testVideoCombineTimePrio() called with: videoFragments = [" + videoFragments.size() + "], downloadControlQueue = [" + downloadControlQueue.size() + "]");
        // Works on a copy, so the sorting in pickGroup and the removals below leave the caller's
        // list untouched.
        List<VideoClip> remain = new ArrayList<>(videoFragments);
        // Builds at most two programs and stops early when no group can be built from the clips
        // that remain. Each program is removed from the pool before the next pick, so the second
        // program is chosen from the leftovers of the first.
        for (int i = 0; i < 2; i++) {
            VideoCombineProgram group = pickGroup(remain);
            if (group == null) break;
            // The grid slot is read from the view when the group is built and is stored on the
            // program.
            group.setGridIndex(view.getGridItemCount());
            downloadControlQueue.add(group);
            // Only clips that actually became segments are removed. Clips that buildGroup skipped,
            // or never reached, stay in remain for the next pass.
            List<VideoClip> removed = new ArrayList<>(group.getSegments().size());
            for (TimedMedia media : group.getSegments()) {
                removed.add(((CombineItem) media.media).getVideoClip());
            }
            remain.removeAll(removed);
        }
    }

    private VideoCombineProgram pickGroup(List<VideoClip> videoFragments) {
        //先按mark排序
        Collections.sort(videoFragments, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareMark((VideoClip) o1, (VideoClip) o2);
            }

            int compareMark(VideoClip m1, VideoClip m2) {
                return -(m1.getIndex().intValue() - m2.getIndex().intValue());
            }
        });
        // The candidates start as the top four clips by index, or all of them when there are four
        // or fewer. An empty list gives size 0, so the loop never runs and null is returned.
        int size = 4;
        if (videoFragments.size() <= size) {
            size = videoFragments.size();
        }
        List<VideoClip> sublist = new ArrayList<>(size);
        sublist.addAll(videoFragments.subList(0, size));
        VideoCombineProgram program;
        // Each pass tries to build a group from the current candidates. When that fails, the next
        // clip in index order is added and the whole set is tried again. Example with six clips:
        // the passes try clips 0 to 3, then 0 to 4, then 0 to 5, and after that null is returned.
        for (int i = size - 1; i < videoFragments.size() && i >= 0; ) {
            // This is skipped on the first pass, where i is size - 1 and the candidates are
            // already in place.
            if (i >= size) sublist.add(videoFragments.get(i));
            //再按时间排序
            Collections.sort(sublist, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareOrder((VideoClip) o1, (VideoClip) o2);
                }

                int compareOrder(VideoClip m1, VideoClip m2) {
                    int o = (int) (m1.getStartOffset() - m2.getStartOffset());
                    if (o == 0) {
                        o = (int) (m1.getEndOffset() - m2.getEndOffset());
                    }
                    return o;
                }
            });
            program = buildGroup(sublist);
            if (program != null) {
                return program;
            }
            i++;
        }
        return null;
    }

    private VideoCombineProgram buildGroup(List<VideoClip> sublist) {

        // Each attempt uses a fresh program that shares the combiner field and gets a new segment
        // source.
        VideoCombineProgram program = new VideoCombineProgram(view, combiner, SourceFactory.create(), presenter);
        for (int i = 0; i < sublist.size(); i++) {
            VideoClip clip = sublist.get(i);
            CombineItem item;
            // A clip whose CombineItem cannot be built is logged and skipped, and the rest of the
            // clips are still tried.
            try {
                item = new CombineItem(clip);
            } catch (IOException e) {
                Log.e(TAG, "startDownloadVideoFragments: ", e);
                continue;
            }
            program.add(item);
            // The group is complete as soon as the program reports that it has reached its end,
            // and later clips in the sublist are left out. If every clip is added without that
            // happening, null tells pickGroup to widen the candidates.
            if (program.reachedEnd()) {
                return program;
            }
        }
        return null;
    }

    private VideoDownloadControl currentControl;

    /**
     * Programs run one at a time; the next one starts from the download completion callback, or
     * from onError, which skips the failed program.
     */
    private void startNextCombine() {
        if (cancelled) return;
        Log.d(TAG, "startVFCombine() called");
        final VideoCombineProgram program = downloadQueue.poll();
        // Every program has been handed out, so the fragments view is finished.
        if (program == null) {
            fragmentView.finishFragments();
            return;
        }
        // A program is marked final only when nothing is left in the queue after it is polled.
        program.setFinal(downloadQueue.isEmpty());

        // The program is recorded before its download starts, so cancel can reach it.
        currentControl = program;
        program.downloadVF(new VideoDownloadControl.DownloadListener() {
            @Override
            public void onComplete() {
                startNextCombine();
            }

            @Override
            public void onError(VideoDownloadControl vdc, Throwable t) {
                Log.e(TAG, "onError() called with: vdc = [" + vdc + "], t = [" + t.getMessage() + "]");
                // The failed program never reaches the combiner. When it was the last, the combine
                // starts without it, so the combiner still ends.
                if (downloadQueue.isEmpty()) combiner.startCombine();
                startNextCombine();
            }
        });
    }

    /**
     * The processor ties the exporter's surface lifecycle to this presenter's renderer and
     * outputSurface fields.
     */
    private SurfaceProcessor createProcessor(final FilterType filterType) {
        return new SurfaceProcessor() {

            @Override
            public Surface configureSurface(Surface outSurface, int width, int height, SurfaceVideoExport.FrameSync semaphore) {
                return getTextureRender(outSurface, width, height, filterType, semaphore);
            }

            @Override
            public boolean processFrame(MediaCodec.BufferInfo bufferInfo) {
                // Every frame is accepted as it is.
                return true;
            }

            @Override
            public void release() {
                // Clearing both fields makes the next configureSurface build a new renderer and
                // surface instead of reusing stopped ones.
                if (renderer != null) {
                    renderer.stop();
                    renderer = null;
                }
                if (outputSurface != null && outputSurface.isValid()) {
                    outputSurface.release();
                    outputSurface = null;
                }
            }
        };
    }

}
