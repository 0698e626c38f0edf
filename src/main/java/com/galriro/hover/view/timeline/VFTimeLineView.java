/*
 * Shows a horizontal strip of video thumbnails under a TimeLineSlider and turns the slider thumbs
 * plus the strip's scroll position into a clip start and end in milliseconds. setVideoPath must
 * run first: it reads the duration, places the initial range from the VideoClipInfo and starts
 * extractFrames. extractFrames looks each thumbnail up in FrameCache memory, then on disk, then
 * extracts it with the retriever on an io thread, and hands bitmaps to the adapter on the main
 * thread. One slider width spans at most maxDuration, so longer videos scroll, and the scrolled
 * time shifts the range. Changes go to ClipRangeListener.
 */
package com.galriro.hover.view.timeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.core.util.CommonUtils;
import com.jakewharton.disklrucache.DiskLruCache;
import com.galriro.hover.R;
import com.galriro.hover.newui.model.VideoClipInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import com.galriro.hover.videoeditor.c.MediaHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class VFTimeLineView extends FrameLayout {

    private RecyclerView frameList;
    private TimeLineSlider timeLineSlider;
    /**
     * Video length in milliseconds, as reported by METADATA_KEY_DURATION.
     */
    private long duration;
    /**
     * A new retriever is made by each setVideoPath call. It is released when extraction ends, when
     * parsing the duration fails, or on detach.
     */
    private MediaMetadataRetriever retriever;
    private FrameCache frameCache;
    private String videoPath;
    private FrameStripAdapter frameAdapter;
    //一段视频最大时长为60s
    public final long maxDuration = 60 * 1000;
    //分成10段帧
    public final int frameCount = 10;
    //滑动时的偏移量
    private int scrollOffset = 0;
    /**
     * Milliseconds of video scrolled past the strip's left edge, derived from scrollOffset at
     * maxDuration per timelineWidth pixels.
     */
    private float timeOffset;
    //VideoClipInfo信息的端点时间
    private long startTime;
    /**
     * Together with startTime, this is the selected range in milliseconds from the video's start;
     * getTrimedDuration is their difference.
     */
    private long endTime;
    //timelineWidth为自定义Slider桶状控件的宽度，用于进度指示条的显示
    private int timelineWidth;
    private TextView countText;
    private ImageView deleteButton;
    private View playingIndicator;
    //正在完成的索引
    private int index = 0;
    // The running frame extraction job.
    private Disposable frameDisposable;



    //初始化进度条的左右坐标
    private float leftProgress = 0.0f;
    /**
     * Both progress values are fractions of the slider width. Each time is progress times the
     * window length plus timeOffset.
     */
    private float rightProgress = 1.0f;
    private ClipRangeListener clipRangeListener;
    private DelListener delListener;

    public VFTimeLineView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public VFTimeLineView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VFTimeLineView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_vf_timeline_view, this, true);
        frameList = (RecyclerView)findViewById(R.id.recyclerView);
        timeLineSlider = (TimeLineSlider)findViewById(R.id.timeLineSlider);
        playingIndicator = findViewById(R.id.playing_indicator);
        deleteButton = (ImageView)findViewById(R.id.iv_del);
        countText = (TextView)findViewById(R.id.tv_count);
        // Reports this view's index, as set by setIndex, so the owner knows which clip to remove.
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(delListener != null){
                    delListener.onDelete(view, index);
                }
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        frameList.setLayoutManager(manager);
        // Slider track width in pixels: screen width less 120 dp. Every pixel-to-time conversion
        // here uses it.
        timelineWidth = CommonUtils.getScreenWidth(context) - CommonUtils.dipToPx(context, 120f);
        frameList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onHorizontalScroll(dx);
            }
        });
        frameAdapter = new FrameStripAdapter(context);
        frameList.setAdapter(frameAdapter);
        //初始化视频帧图片缓存
        initFrameCache();
    }

    /**
     * Only videos longer than maxDuration turn scrolling into time. Shorter ones fit in one
     * window, and their scroll is ignored.
     */
    private void onHorizontalScroll(int dx){
        if(duration > maxDuration){
            scrollOffset += dx;
            // Example: with timelineWidth 960, scrolling 240 px gives timeOffset 15000 ms.
            // Progress 0.25 to 0.75 then gives startTime 30000 and endTime 60000.
            timeOffset = scrollOffset * maxDuration *1.0f / (timelineWidth * 1.0f);
            Log.d("VFTimeLineView", "onScrolled: LeftProgress=" + timeLineSlider.getLeftProgress() + "  RightProgress=" + timeLineSlider.getRightProgress());
            startTime = (long) (timeOffset + leftProgress * maxDuration);
            endTime = (long)(timeOffset + rightProgress * maxDuration);

            Log.d("VFTimeLineView", "onScrolled: right_maxScrollWidth= " + (duration - maxDuration) * timelineWidth/maxDuration);
            notifyClipRange();
            Log.d("VFTimeLineView", "onScrolled: startTime=" + startTime + " endTime=" + endTime + " duration=" + duration);
            Log.d("VFTimeLineView", "onScrolled: ========================");
        }
    }

    private void notifyClipRange() {
        // Keeps the range inside the video by pinning the end and sliding the start back by the
        // range width. Example: duration 70000, width 0.5 and endTime 75000 become 40000 to 70000.
        if(endTime > duration){
            endTime = duration;
            startTime = (long) (endTime -(rightProgress - leftProgress) * maxDuration);
        }
        if(clipRangeListener != null){
            clipRangeListener.onRangeChanging(startTime, endTime, timeLineSlider.getRangeCenterX());
        }
    }

    /**
     * Does nothing, and calls no listener, if the file is missing.
     */
    public void setVideoPath(VideoClipInfo videoClipInfo, int index, final ProgressListener listener) {
        // 如果文件存在
        File file = new File(videoClipInfo.getVideoPath());
        if (file.exists()) {
            videoPath = videoClipInfo.getVideoPath();
            this.setIndex(index);
            frameAdapter.setLabel(videoPath);
            if (frameDisposable != null) {
                // Stops frames from the previous path being delivered before the retriever is
                // replaced.
                frameDisposable.dispose();
            }
            //实例化通过文件路径建立的MediaMetadataRetriever
            retriever = new MediaMetadataRetriever();
            try {
                //设置媒体数据源
                retriever.setDataSource(videoPath);
                // A missing duration makes parseLong throw NumberFormatException, a subclass of
                // IllegalArgumentException, so the catch below handles it too.
                duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                //初始化提取帧时的startTime和endTime
                startTime = 0;
                //根据媒介时间长度，设置提取帧时的端点时间
                endTime = duration > maxDuration ? maxDuration : duration;
                Log.d("VFTimeLineView", "setVideoPath: mVideoDuration=" + duration);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                MediaHelper.release(retriever);
                listener.onError(e);
                return;
            }
            //安置指示框随滑框的监听器
            timeLineSlider.setRangeChangeListener(new TimeLineSlider.RangeChangeListener() {
                @Override
                public void onRangeChanged(TimeLineSlider view, float leftProgress, float rightProgress, boolean isLeft) {
                    Log.d("VFTimeLineView", "onRangeChange() called with: leftProgress = [" + leftProgress + "], rightProgress = [" + rightProgress + "], isLeft = [" + isLeft + "]");
                    // Window length: the whole video if it is shorter than maxDuration, otherwise
                    // maxDuration. Example: a 90000 ms video scrolled 30000 ms with progress 0.5
                    // to 1.0 gives 60000 to 90000.
                    long timeRange = duration > maxDuration ? maxDuration : duration;
                    VFTimeLineView.this.leftProgress = leftProgress;
                    VFTimeLineView.this.rightProgress = rightProgress;
                    //根据设置的指示框控件的百分比，来得到实际帧提取的端点位置startTime和endTime
                    startTime = (long) (timeRange * leftProgress + timeOffset);
                    endTime = (long) (timeRange * rightProgress + timeOffset);

                    notifyClipRange();
                }

                @Override
                public void onRightThumbReleased() {
                    if(clipRangeListener != null){
                        // True marks the right thumb. On release, both handlers report the final
                        // range and move the indicator back to the left thumb.
                        clipRangeListener.onRangeChanged(startTime, endTime, true);
                    }
                    hideIndicator();
                    syncIndicatorPosition();
                }

                @Override
                public void onLeftThumbReleased() {
                    if(clipRangeListener != null){
                        clipRangeListener.onRangeChanged(startTime, endTime, false);
                    }
                    hideIndicator();
                    syncIndicatorPosition();
                }
            });


            long timeRange = duration > maxDuration ? maxDuration : duration;
            // The slider spans one window, not the whole video.
            timeLineSlider.setDuration(timeRange);
            //视频的初始端点坐标的时候是由VideoClipInfo的成员startMs和duration来决定的,
            startTime = videoClipInfo.getStartMs();
            // The range from VideoClipInfo replaces the defaults set while reading the duration.
            endTime = videoClipInfo.getStartMs() + videoClipInfo.getDurationMs();

            Log.d("VFTimeLineView", "setVideoPath: mEndTime=" + endTime);
            // The initial range lies past the first window, so the strip is scrolled to bring it
            // into view once its frames are in.
            if (endTime > maxDuration) {
                //如果播放视频帧显示的时间段，并不是从第一个开始的
                //计算滑动偏移量，换算到像素量
                timeOffset = endTime - maxDuration;
                // The strip is scrolled to this offset in extractFrames, once it holds the frames.
                scrollOffset = (int) (timeOffset * timelineWidth * 1.0f / maxDuration);
                //根据实际导入视频的长度情况设置leftProgress、rightProgress
                leftProgress = (startTime - timeOffset) * 1.0f / timeRange;
                // Example with timelineWidth 960: startMs 70000 and durationMs 20000 give endTime
                // 90000, timeOffset 30000, scrollOffset 480 px, leftProgress 0.667 and
                // rightProgress 1.0.
                rightProgress = (endTime - timeOffset) * 1.0f / timeRange;

                long leftTime = (long) (startTime - timeOffset);
                long rightTime = (long) (endTime - timeOffset);
                // leftTime goes negative when the range is longer than the window. For example,
                // startMs 10000 with durationMs 70000 gives timeOffset 20000 and leftTime -10000,
                // so the slider receives 0.
                if (leftTime < 0) {
                    leftTime = 0;
                }
                if (rightTime > timeRange) {
                    rightTime = timeRange;
                }
                timeLineSlider.setRangeByTime(leftTime, rightTime);
            } else {
                // The range fits in the first window, so progress is time over window length. For
                // example, 5000 to 15000 ms of a 30000 ms video gives 0.167 and 0.5.
                leftProgress = startTime * 1.0f / timeRange;
                rightProgress = endTime * 1.0f / timeRange;
                Log.d("VFTimeLineView", "setVideoPath: initTimeRange leftProgress=" + leftProgress +" rightProgress="+rightProgress);
                timeLineSlider.setRangeByTime(startTime, endTime);
            }
            //更新播放动画的位置，取决于进度控件的左端点位置
            syncIndicatorPosition();
            // Thumbnails are 48 dp tall and a tenth of the strip's inner width, so ten of them
            // fill one window.
            final int height = CommonUtils.dipToPx(getContext(), 48f);
            final int width = (CommonUtils.getScreenWidth(getContext()) - frameList.getPaddingStart() - frameList.getPaddingEnd()) / frameCount;
            // Example: duration 125000 gives timeRange 60000, an interval of 6000 and ceil(20.83)
            // = 21 frames. A 30000 ms video gets 10 frames 3000 ms apart.
            final long frameTimeInterval = timeRange / frameCount;
            // This local shadows the field, which is why the field is read through
            // VFTimeLineView.this below.
            int frameCount;
            //如果视频时长不小于60s，则按帧间隔计算视频帧个数
            if (duration >= maxDuration) {
                frameCount = (int) Math.ceil(1.0f * duration / frameTimeInterval);
            } else {
                //否则视频帧个数固定为10帧
                frameCount = VFTimeLineView.this.frameCount;
            }
            ArrayList<Long> framesPointTime = new ArrayList<>();
            Log.d("VFTimeLineView", "setVideoPath: framesCount=" + frameCount + " frameTimeInterval=" + frameTimeInterval + " width=" + width + " height=" + height);

            for (int i = 0; i < frameCount; i++) {
                // getFrameAtTime takes microseconds, so milliseconds are multiplied by 1000.
                // Points past the end are capped at the video's length.
                long timePoint = (i * frameTimeInterval) * 1000;
                if(timePoint>duration * 1000){
                    timePoint = duration * 1000;
                }
                framesPointTime.add(timePoint);
            }
            extractFrames(height, width, framesPointTime, listener);
        }
    }

    public void setIndex(int index) {
        this.index = index;
        countText.setText(String.valueOf(index+1));
    }

    public int getIndex() {
        return index;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getTrimedDuration() {
        return (endTime - startTime);
    }

    public String getVideoPath() {
        return videoPath;
    }

    //更新指示框的位置：指示框移动范围在进度条范围内
    public void updateIndicator(long time) {
        // percent is time as a fraction of the selected length. Negative values are clamped to 0.
        float percent = 1.0f * time / getTrimedDuration();
        if (percent < 0) {
            percent = 0;
        }
        float x = leftProgress * timelineWidth + getRangeWidth() * percent;
        showIndicator();
        playingIndicator.setTranslationX(x);
        // The tolerance ends the sweep slightly early: 0.02 for ranges under 2000 ms, otherwise
        // 0.007. For example, 9930 of 10000 ms reaches 1 and resets the indicator.
        if (percent + (getTrimedDuration() < 2000  ? 0.02f : 0.007f )>= 1) {
            hideIndicator();
            syncIndicatorPosition();
        }
    }

    public void showIndicator() {
        playingIndicator.setVisibility(View.VISIBLE);
    }

    public void hideIndicator() {
        playingIndicator.setVisibility(View.GONE);
    }

    //保持指示框随动，与左端点一致
    public void syncIndicatorPosition() {
        // Places the indicator at the left thumb's pixel position in the parent.
        playingIndicator.setX(leftProgress * timelineWidth);
    }

    //得到进度Rang的总宽度
    private float getRangeWidth() {
        return (rightProgress - leftProgress) * timelineWidth;
    }

    private float getRightSlideDistance(){
        // The 60 dp added is half of the 120 dp removed from the screen width to get
        // timelineWidth.
        return timelineWidth * rightProgress + CommonUtils.dipToPx(getContext(), 60f);
    }

    private float getLeftSlideDistance(){
        return timelineWidth * leftProgress + CommonUtils.dipToPx(getContext(), 60f);
    }

    private void initFrameCache() {
        frameCache = new FrameCache(getContext());
    }

    private void extractFrames(final int height, final int width, ArrayList<Long> pointTimes, final ProgressListener listener) {
        frameDisposable = Observable.fromIterable(pointTimes)
                .map(new Function() {
                    @Override
                    public Object apply(Object timePoint) throws Exception {
                        //内存缓存中查找Bitmap
                        Bitmap cacheBitmap = frameCache.getFrame(videoPath + timePoint);
                        if (cacheBitmap == null) {
                            //如果未查询到此Bitmap
                            cacheBitmap = extractFrameBitmap((Long) timePoint, width, height);
                        }
                        // RxJava 2's map rejects a null result, so a frame that cannot be produced
                        // ends the stream through the error consumer.
                        return cacheBitmap;

                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // doFinally runs once the stream completes, fails or is disposed, so the
                        // retriever is released in each case.
                        if (null != retriever) {
                            //释放media数据源
                            MediaHelper.release(retriever);
                        }
                    }
                })
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap resultBitmap) throws Exception {
                        // onComplete fires once for every frame delivered, before that frame is
                        // added.
                        listener.onComplete();
                        frameAdapter.addFrame(resultBitmap);
                        Log.d("VFTimeLineView", "apply: addBitmap");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        listener.onError(throwable);
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        // onScrolled adds the dx scrolled, so the offset is counted from where
                        // the strip is rather than added twice.
                        int offset = scrollOffset;
                        // Example: a target of 480 with the strip at 0 sets scrollOffset to 0,
                        // then scrollBy(480) makes onScrolled add 480 back. That add only happens
                        // when duration exceeds maxDuration.
                        scrollOffset = frameList.computeHorizontalScrollOffset();
                        //滑动Recycler视图
                        frameList.scrollBy(offset - scrollOffset, 0);
                        // Reports the selected length in milliseconds once all frames are in.
                        listener.onProgress(endTime - startTime);
                    }
                });
    }

    private Bitmap extractFrameBitmap(Long timePoint, int width, int height) throws IOException {
        DiskLruCache.Snapshot snapshot = null;
        Bitmap resultBitmap = null;
        FileInputStream in = null;
        FileDescriptor fileDescriptor = null;
        try {
            String cacheKey = frameCache.hashKey(videoPath + timePoint);
            snapshot = frameCache.openSnapshot(cacheKey);
            if (snapshot == null) {
                // edit returns null while another edit of the same key is open. In that case
                // nothing is extracted, and only a second snapshot lookup is tried.
                DiskLruCache.Editor editor = frameCache.openEditor(cacheKey);
                if (editor != null) {
                    OutputStream outputStream = editor.newOutputStream(0);
                    resultBitmap = getScaledFrameAtTime(timePoint, width, height);
                    //写入Bitmap
                    if (frameCache.writeFrame(resultBitmap, outputStream)) {
                        editor.commit();
                    } else {
                        // Taken when the frame is null or compression fails. resultBitmap still
                        // holds the retriever's frame.
                        editor.abort();
                    }
                    outputStream.flush();
                    outputStream.close();
                }
                // Reopened so the bitmap below is decoded from the stored JPEG.
                snapshot = frameCache.openSnapshot(cacheKey);
            }
            if (snapshot != null) {
                in = (FileInputStream) snapshot.getInputStream(0);
                fileDescriptor = in.getFD();
            }
            if (fileDescriptor != null) {
                // When a snapshot exists, the decoded JPEG replaces the retriever's frame. Either
                // result goes into the memory tier.
                resultBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            }
            if (resultBitmap != null) {
                //bitmap缓存
                frameCache.putFrame(videoPath + timePoint, resultBitmap);
            }
        }finally {
            if(snapshot != null){
                snapshot.close();
            }
            // The stream is closed directly only when no descriptor was obtained from it.
            if(fileDescriptor == null && in != null){
                in.close();
            }
        }
        return resultBitmap;
    }

    @Nullable
    private Bitmap getScaledFrameAtTime(Long timePoint, int width, int height) {
        Log.d("VFTimeLineView", "getScaledBitmapAtTime() called with: timePoint = [" + timePoint + "], frameWidth = [" + width + "], frameHeight = [" + height + "]");
        Bitmap frameBitmap = null;
        Bitmap scaledFrameBitmap = null;
        try {
            // OPTION_CLOSEST_SYNC returns the sync frame nearest the microsecond time, which can
            // differ from the requested moment.
            frameBitmap = retriever.getFrameAtTime(timePoint, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frameBitmap == null) return null;
            // Scaled without filtering. The full-size frame is recycled afterwards.
            scaledFrameBitmap = Bitmap.createScaledBitmap(frameBitmap, width, height, false);
            frameBitmap.recycle();
        } catch (Exception e) {
            //缩放失败时返回原始帧
            scaledFrameBitmap = frameBitmap;
            e.printStackTrace();
        }
        // Null when retrieval returns nothing or throws before a frame exists.
        return scaledFrameBitmap;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels extraction, releases the retriever and closes the disk cache.
        if(frameDisposable != null){
            frameDisposable.dispose();
        }
        if(retriever != null){
            MediaHelper.release(retriever);
        }
        if(frameCache != null){
            frameCache.close();
        }
    }

    public void clearFrames(){
        if(frameAdapter != null){
            frameAdapter.releaseBitmaps();
        }
    }

    public void setOnDelListener(DelListener delListener){
        this.delListener = delListener;
    }

    public void setOnClipRangeListener(ClipRangeListener clipRangeListener){
        this.clipRangeListener = clipRangeListener;
    }

    public interface ClipRangeListener{

        /**
         * Called when a thumb is released, with the final times in milliseconds. isRight is true
         * for the right thumb.
         */
        void onRangeChanged(long startTime, long endTime, boolean isRight);

        /**
         * Called on every slider move and every qualifying scroll, with the slider's range center
         * x.
         */
        void onRangeChanging(long startTime, long endTime, float centerX);
    }

    public interface DelListener {

        /**
         * index is the value last passed to setIndex.
         */
        void onDelete(View delBtn, int index);
    }
}
