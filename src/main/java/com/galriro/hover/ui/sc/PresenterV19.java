/*
 * Builds a themed video from the session's clips for preview and export. run() opens the clips
 * into exportItems and sets up the fragment's renderer from the first clip's format. previewTheme
 * and exportTheme both call buildCombinedVideo, which places the clips on the theme's segment
 * schedule, fits the theme source to them and returns a FrameStream. Preview hands that stream,
 * with a cached logo tail, to the fragment. Export feeds it to a MusicCombiner whose filter
 * re-encodes each frame through a VideoSurfaceRenderer surface styled for the theme; all three
 * entry points run on RxJava's io scheduler.
 */
package com.galriro.hover.ui.sc;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;

import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.filter.VideoSurfaceRenderer;
import com.galriro.hover.newui.session.sc.task.SceneSessionPair;
import com.app.combine.BaseCombiner;
import com.app.combine.Media2;
import com.app.combine.SegmentScheduler;
import com.app.combine.TimedMedia;
import com.zz.combine.music.CombineFilter;
import com.zz.combine.music.ExportCallback;
import com.zz.combine.music.MediaTrackUtil;
import com.zz.combine.music.MusicCombiner;
import com.zz.combine.music.VideoOnlyCombiner;
import com.zz.combine.video2.VideoCompressCompat;
import com.zz.combine.video.source.ExporterFactory;
import com.zz.combine.video.export.SurfaceProcessor;
import com.zz.combine.video.export.SurfaceVideoExport;
import com.zz.combine.media.MediaSource;
import com.zz.combine.media.SlowMediaSource;
import com.zz.combine.util.ResourceUtils2;
import com.zz.combine.video.FrameStream;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class PresenterV19 extends BaseCombinePresenter {

    /**
     * Receives the renderer's media format from prepareVideoSources and the preview stream from
     * showPreview.
     */
    private ScVideoFragmentV19 fragment;
    /**
     * Opened tail video, built once by getCachedVideo and reused by later preview and export
     * calls; it stays null when opening fails, so the next call tries again.
     */
    private Media2 cachedVideo;
    /**
     * Input surface wrapping the renderer's SurfaceTexture; createFilterSurface creates it, and
     * the SurfaceProcessor's release frees and clears it.
     */
    private Surface filterSurface;
    /**
     * Draws frames with the theme's filter onto the encoder surface; created and cleared together
     * with filterSurface.
     */
    private VideoSurfaceRenderer filterRender = null;
    /**
     * Combiner of the export in progress, kept so release() can finish it; cleared when the
     * combine task reports its video finished.
     */
    private VideoOnlyCombiner encoder;

    public PresenterV19(ScContract.View2 view,
                        ArrayList<SceneSessionPair> pairs,
                        ArrayList<VideoClip> clips,
                        ScVideoFragmentV19 fragment) {
        super(view, pairs, clips);
        this.fragment = fragment;
    }

    /**
     * Opens the clips off the main thread; the emitted empty string only triggers the map step,
     * and the subscriber ignores the result, so nothing signals when preparation ends.
     */
    @Override
    public void run() {
        Observable.just("")
                .subscribeOn(Schedulers.io())
                .map((o) -> {
                    prepareVideoSources();//初始化片段信息
                    return o;
                }).subscribe(s -> {
        });
    }


    @Override
    public ThemeItem[] getThemeItems() {
        return ThemeTable.themeItems;
    }

    /**
     * The preview stream is built and passed to the fragment on the io thread, not the main
     * thread.
     */
    @Override
    public void previewTheme(ThemeItem themeItem) {
        Observable.just("")
                .subscribeOn(Schedulers.io())
                .subscribe((o) -> {
                    showPreview(themeItem);
                });
    }

    /**
     * Builds the stream with isPreview false, so it has no logo tail entry. The combine starts
     * only when a stream comes back; a null result ends the export with no view callback.
     */
    @Override
    public void exportTheme(ThemeItem themeItem) {
        Observable.just(themeItem)
                .subscribeOn(Schedulers.io())
                .subscribe((t) -> {
                    FrameStream frameStream = buildCombinedVideo(t, false);
                    if(frameStream!=null) {
                        runCombine(frameStream, t);
                    }
                });
    }

    /**
     * Does nothing when no export has started or after onVideoFinished has cleared encoder.
     */
    @Override
    public void release() {
        if (encoder != null) {
            encoder.finish();
        }
    }

    /**
     * Lets the exporter swap its encoder input surface for the filter surface from
     * configureSurface.
     */
    private SurfaceProcessor createFilterCallback(ThemeItem themeItem) {
        return new SurfaceProcessor() {
            @Override
            public Surface configureSurface(Surface surface, int width, int height, SurfaceVideoExport.FrameSync frameSync) {
                return createFilterSurface(surface, width, height, themeItem, frameSync);
            }

            // every frame is rendered through the filter
            @Override
            public boolean processFrame(MediaCodec.BufferInfo bufferInfo) {
                return true;
            }

            @Override
            public void release() {
                // Stops the renderer before releasing the surface it feeds. Both fields are
                // cleared so a later createFilterSurface starts fresh.
                if (filterRender != null) {
                    filterRender.stop();
                    filterRender = null;
                }
                if (filterSurface != null && filterSurface.isValid()) {
                    filterSurface.release();
                    filterSurface = null;
                }
            }
        };
    }

    /**
     * Any earlier valid filter surface is released first. The new renderer writes to the encoder
     * surface with the theme's filter type and the exporter's frame semaphore, and the returned
     * surface wraps its SurfaceTexture.
     */
    @NonNull
    public Surface createFilterSurface(Surface surface, int width, int height,
                                       ThemeItem themeItem, Semaphore syncer) {
        if (filterSurface != null && filterSurface.isValid()) {
            filterSurface.release();
        }

        filterRender = new VideoSurfaceRenderer(view.getContext(), surface, width, height);
        filterRender.setFilterType(themeItem.style);
        filterRender.setFrameSemaphore(syncer);
        // Two parties: this thread and the renderer, which gets the barrier in start(). The
        // texture is read only after both reach it; if the wait is interrupted or the barrier
        // breaks, the error is logged and the texture is read anyway.
        CyclicBarrier synchronizer = new CyclicBarrier(2);
        filterRender.start(synchronizer);
        try {
            synchronizer.await();
        } catch (InterruptedException | BrokenBarrierException e) {
            Log.e("PresenterV19", "getTextureRender: ", e);
        }
        filterSurface = new Surface(filterRender.getSurfaceTexture());
        return filterSurface;
    }

    /**
     * The order is init, then addProgram with a VideoOnlyCombiner over the theme effect and the
     * stream, then startCombine. The combiner is stored in encoder so release() can stop it.
     */
    private void runCombine(FrameStream frameStream, ThemeItem themeItem) {
        MusicCombiner mMusicCombiner = new MusicCombiner(view.getContext(), new CombineFilter() {
            @Override
            public boolean applyFilter(MusicCombiner mcom, FrameStream frameStream, String outputPath, BaseCombiner.CombineTask task) {
                // success is both the result and the monitor the callbacks notify. done is kept
                // separate so the wait loop below ends on completion or on error, and a notify
                // that comes before the wait begins is not lost.
                AtomicBoolean success = new AtomicBoolean(true);
                AtomicBoolean done = new AtomicBoolean(false);
                ExporterFactory.create(frameStream, createFilterCallback(themeItem),
                        outputPath, MediaTrackUtil.createVideoFormat(frameStream.getFormat()),
                        new ExportCallback() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onProgress(float progress) {
                                // Scales the exporter's progress by 100, for example 0.42 becomes
                                // 42.
                                task.setProgress(progress * 100);
                            }

                            @Override
                            public void onComplete() {
                                Log.d("PresenterV19", "onFinished() called");
                                synchronized (success) {
                                    done.set(true);
                                    success.notify();
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                Log.e("PresenterV19", "onError: ", throwable);
                                // The task is failed before the waiting thread wakes, so the
                                // combine sees the failure by the time applyFilter returns false.
                                task.fail(throwable);
                                synchronized (success) {
                                    success.set(false);
                                    done.set(true);
                                    success.notify();
                                }
                            }
                        }).start();
                // Holds the combine thread until onComplete or onError notifies. An interrupt ends
                // the wait early as a failure.
                synchronized (success) {
                    try {
                        while (!done.get()) {
                            success.wait();
                        }
                    } catch (InterruptedException e) {
                        Log.e("PresenterV19", "doFilterV2: ", e);
                        success.set(false);
                    }
                }
                // True only when onComplete ran and the wait was not interrupted.
                return success.get();
            }

            @Override
            public void onCombineStep(BaseCombiner combiner, String inputPath, String outputPath, BaseCombiner.CombineTask task) {
            }

            // Copies the raw logo resource to tmp.mp4 in the camera folder, transcodes it to 720p
            // at outputPath and blocks until the transcode reports back. A failed copy, a
            // transcode error or a thrown exception each call combiner.finish().
            @Override
            public void generateLogoVideo(BaseCombiner combiner, String outputPath) {
                Context context = BaseApplication.getAppContext();
                String tmpPath = MediaPathUtils.getDcimCameraPath()+"tmp.mp4";

                //copy logo.mp4
                if(!ResourceUtils2.rawToFile(context, R.raw.logo,tmpPath)) {
                    combiner.finish();
                    return;
                }

                // Same wait pattern as applyFilter: done is checked in a loop, so a notify that
                // comes early is not lost.
                Object lock = new Object();
                AtomicBoolean done = new AtomicBoolean(false);

                try {
                    VideoCompressCompat.transcodeTo720P(tmpPath, outputPath, new VideoCompressCompat.CompressCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onProgress(float v) {
                        }

                        @Override
                        public void onFinished() {
                            synchronized (lock) {
                                done.set(true);
                                lock.notify();
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Log.e("PresenterV19", "onError: ", throwable);
                            combiner.finish();
                            synchronized (lock) {
                                done.set(true);
                                lock.notify();
                            }
                        }
                    });
                    synchronized (lock) {
                        while (!done.get()) {
                            lock.wait();
                        }
                    }
                } catch (Exception e) {
                    Log.e("PresenterV19", "generateLogoVideo: ", e);
                    combiner.finish();
                }

            }

            @Override
            public void onCombineFinished(BaseCombiner combiner) {
                Log.i("PresenterV19", "combineFinished: quit");
            }

            @Override
            public void onStartCombine(BaseCombiner combiner, BaseCombiner.CombineTask task) {
                // Relays task events to the view. When the video is finished, the file goes to
                // handleExportedFile and encoder is cleared, so release() no longer finishes a
                // completed combine.
                task.setListener(new BaseCombiner.CombineTask.Listener() {
                    @Override
                    public void onStart() {
                        view.onExportStarted();
                    }

                    @Override
                    public void onVideoFinished(String file) {
                        handleExportedFile(file);
                        encoder = null;
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        view.onError(throwable);
                    }

                    @Override
                    public void onProgress(float progress) {
                        view.onProgress(progress);
                    }
                });
            }
        });

        mMusicCombiner.init();
        encoder = new VideoOnlyCombiner(themeItem.effect, frameStream);
        mMusicCombiner.addProgram(encoder);
        mMusicCombiner.startCombine();
    }

    /**
     * Creates one Media2 per clip path. Clips whose Media2 throws are logged and skipped, so
     * exportItems can be shorter than clips. exportItems is replaced even when empty, and an empty
     * list returns before the renderer is touched.
     */
    private void prepareVideoSources() {
        List<Media2> sources = new ArrayList<>();
        for (int i = 0; i < clips.size(); i++) {
            try {
                String url = clips.get(i).getFilePath();
                Media2 media = new Media2(url);
                sources.add(media);
                Log.i("PresenterV19", "loadVideoFragment: " + url);
            } catch (IOException e) {
                Log.e("PresenterV19", "initPlayResource: ", e);
            }
        }
        exportItems = sources;
        if (exportItems.size() == 0) {
            return;
        }
        // Only the first clip's format sets up the renderer. If that clip fails to open,
        // exportItems stays set but the renderer is left uninitialised.
        Media2 firstMedia = exportItems.get(0);
        try {
            firstMedia.open();
        } catch (IOException e) {
            Log.e("PresenterV19", "loadVideoFragment: ", e);
            return;
        }
        MediaFormat mediaFormat = firstMedia.getFormat();
        // Sets the maximum input size to 1920 * 1440 = 2,764,800 on the first clip's format before
        // the renderer sees it.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1920 * 1440);
        fragment.initRenderer(mediaFormat);
    }


    /**
     * 直接播放
     *
     * @param themeItem 风格
     */
    private void showPreview(ThemeItem themeItem) {
        Log.d("PresenterV19", "initPlayResource() called");
        FrameStream stream = buildCombinedVideo(themeItem, true);
        if (stream != null) {
            fragment.setVideoSource(themeItem.effect, stream, themeItem.style);
        }
    }

    /**
     * Returns null when exportItems is null, when the theme source fails to open, when no segments
     * were scheduled, or when the tail video cannot be opened. Clips are opened and added in
     * order; a clip that fails to open is logged and skipped.
     */
    private FrameStream buildCombinedVideo(ThemeItem themeItem, boolean isPreview){
        SegmentScheduler scheduler = new SegmentScheduler(themeItem.effect);
        MediaSource mediaSource = scheduler.getSource();
        TimedMedia[] timedMedia = mediaSource.getTimedMedia();
        // Logging only: 1 is printed as big and any other type as small.
        for (int i = 0; i < timedMedia.length; i++) {
            TimedMedia t = timedMedia[i];
            Log.d("PresenterV19", "initPlayResource: tp " + t.getEndTimeMillis()+" type = "+(t.getType()==1?"big":"small"));
        }
        if (exportItems != null) {
            for (int i = 0; i < exportItems.size(); i++) {
                try {
                    Media2 media = exportItems.get(i);
                    media.open();
                    scheduler.add(media);
                    Log.v("PresenterV19", "initPlayResource: duration = " + media.getDurationMs() + " , p = " + media.getPath());
                    // Once the schedule is full, the remaining clips are neither opened nor added.
                    if (scheduler.reachedEnd()) {
                        break;
                    }
                } catch (IOException e) {
                    Log.e("PresenterV19", "initPlayResource: ", e);
                }
            }
            Log.i("PresenterV19", "initPlayResource: vfm prepared");

            try {
                mediaSource.open(view.getContext());
            } catch (IOException e) {
                Log.e("PresenterV19", "initPlayResource: ", e);
                return null;
            }

            ArrayList<TimedMedia> segments = scheduler.getSegments();
            if (segments.size() == 0) {
                return null;
            }

            for (int i = 0; i < segments.size(); i++) {
                TimedMedia t = segments.get(i);
                Log.d("PresenterV19", "initPlayResource: tp " +
                        t.getEndTimeMillis() + " , vf = " + t.media.getDurationMs()+
                        " type = "+(t.getType()==1?"big":"small"));//真正的结束时间点
            }
            // Tail end time in milliseconds, 10,000 unless one of the branches below changes it.
            long videoLen = 10 * 1000;
            TimedMedia lastSegment = segments.get(segments.size() - 1);
            Media2 constTailVideo = getCachedVideo();
            if (constTailVideo == null) {
                return null;
            }
            TimedMedia tailEntry;
            FrameStream stream = new FrameStream(scheduler.getSegments());
            // Turns clipping off first, so only the mismatch branch below turns it back on.
            mediaSource.setClipRange(false, 0, 0, 0);
            // Taken when the last clip segment ends before the theme's own last entry. Example,
            // not slow: last end 7000 gives startAt 7000; seg1Len 10000 - 7000 = 3000 is capped to
            // 2000; videoLen becomes 9000; the clip range is (true, 7000000, 2000000, 9000000),
            // the millisecond values scaled by 1000.
            if (lastSegment.getEndTimeMillis() != mediaSource.getTimedMedia()[mediaSource.getTimedMedia().length - 1].getEndTimeMillis()) {
                // For a SlowMediaSource the start point is halved. For example, a last end of 7000
                // gives startAt 3500 and seg1Len 2000, so the range end is (3500 + 2000) * 1000 =
                // 5500000, while videoLen is still 9000.
                long startAt = mediaSource instanceof SlowMediaSource ? lastSegment.getEndTimeMillis() / 2 : lastSegment.getEndTimeMillis();
                long seg1Len = videoLen - startAt;
                if (seg1Len > 2000) {
                    seg1Len = 2000;
                }
                videoLen = lastSegment.getEndTimeMillis() + seg1Len;
                // Multiplying by 0.0f makes seg2st 0, so the clip starts at startAt and lasts
                // seg1Len.
                long seg2st = (long) (seg1Len * 0.0f);
                mediaSource.setClipRange(true, (startAt + seg2st) * 1000, (seg1Len - seg2st) * 1000, (startAt + seg1Len) * 1000);
            } else if (mediaSource instanceof SlowMediaSource) {
                // Slow source whose segments already end with the theme. Example: a last end of
                // 8000 gives 8000 + (10000 - 4000) = 14000.
                videoLen = lastSegment.getEndTimeMillis() + (videoLen - lastSegment.getEndTimeMillis() / 2);
            }
            // The tail entry ends at videoLen and plays the cached tail video. Only preview adds
            // it to the stream, yet export still needs the tail to open before it gets a stream.
            tailEntry = new TimedMedia(videoLen, 2);
            tailEntry.media = constTailVideo;
            if(isPreview)
                stream.addFrame(tailEntry);
            // Smooth playback is turned on only for a SlowMediaSource.
            if (mediaSource instanceof SlowMediaSource) {
                stream.setSmooth(true);
            }else {
                stream.setSmooth(false);
            }

            return stream;
        }
        return null;
    }

    private Media2 getCachedVideo() {
        if (cachedVideo != null) {
            return cachedVideo;
        }
        // The tail file sits at BaseCombiner.getOutputPath() and is generated only when absent. An
        // open failure is logged and null is returned without caching.
        String tailPath = BaseCombiner.getOutputPath();
        if(!FileUtils.isExistingFile(tailPath)) {
            generateLogoVideo(tailPath);
        }

        Media2 tailVideo;
        try {
            tailVideo = new Media2(tailPath);
            tailVideo.open();
        } catch (IOException e) {
            Log.e("PresenterV19", "initPlayResource: ", e);
            return null;
        }

        cachedVideo = tailVideo;
        return cachedVideo;
    }

    /**
     * Same copy-and-transcode-then-wait steps as the combine filter's generateLogoVideo. Here the
     * transcode runs whatever the copy result was, and failures are only logged, so getCachedVideo
     * then finds out when it opens the file.
     */
    private void generateLogoVideo(String output) {
        Context context = BaseApplication.getAppContext();
        String tmpPath = MediaPathUtils.getDcimCameraPath()+"tmp.mp4";

        //copy logo.mp4
        ResourceUtils2.rawToFile(context, R.raw.logo,tmpPath);

        Object lock = new Object();
        AtomicBoolean done = new AtomicBoolean(false);

        try {
            VideoCompressCompat.transcodeTo720P(tmpPath, output, new VideoCompressCompat.CompressCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(float v) {
                }

                @Override
                public void onFinished() {
                    synchronized (lock) {
                        done.set(true);
                        lock.notify();
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e("PresenterV19", "onError: ", throwable);
                    synchronized (lock) {
                        done.set(true);
                        lock.notify();
                    }
                }
            });
            synchronized (lock) {
                while (!done.get()) {
                    lock.wait();
                }
            }
        } catch (Exception e) {
            Log.e("PresenterV19", "generateLogoVideo: ", e);
        }
    }
}
