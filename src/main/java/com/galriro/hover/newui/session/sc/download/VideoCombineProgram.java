/*
 * Runs one combine job. As the base download control scales each clip, the program updates the
 * clip's stored duration, makes a thumbnail from the first clip of the run and reports progress.
 * When scaling finishes it registers with the shared combiner, and only the program marked final
 * starts the combine. Scaling and combining progress are weighted 0.8 and 0.2 and accumulated into
 * one percentage for the view. When the combiner reports a finished file, the program moves it to
 * the SCVideo path, saves the video, lets the presenter link it to sessions and notifies the view;
 * onStart must run first, since it creates that SCVideo.
 */
package com.galriro.hover.newui.session.sc.download;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.app.combine.BaseCombiner;
import com.app.combine.TimedMedia;
import com.galriro.core.tutorial.FilterType;
import com.galriro.filter.render.FilterRenderer;
import com.galriro.core.BaseApplication;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.filter.render.BitmapFilterTask;
import com.galriro.hover.newui.session.sc.SCStorageHelper;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.zz.combine.media.MediaSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VideoCombineProgram extends VideoDownloadControl {
    private static final float SCALE_PROGRESS = 0.8F;
    private static final float COMBINE_PROGRESS = 0.2F;

    private SCContract.SCView view;

    private BaseCombiner combiner;

    private boolean isFinal = false;

    private SCContract.Presenter presenter;

    private boolean clipDownloaded;

    /**
     * Sum of weighted progress deltas; maxProgress of 100 turns it into the percentage sent to the
     * view.
     */
    private float totalProgress;

    /**
     * Last weighted value seen, so each update adds only the change since the previous one.
     */
    private float lastProgress2;

    private float maxProgress;

    private SCVideo scVideo;

    private int gridIndex;


    public VideoCombineProgram(SCContract.SCView view, BaseCombiner combiner, MediaSource source, SCContract.Presenter presenter) {
        super(source);
        this.view = view;
        this.combiner = combiner;
        this.presenter = presenter;
        maxProgress = 100.0F;
    }

    private void updateProgress2(float progress) {
        // Example with inputs from 0 to 100: scaling at 50 gives 40, total 40 (40%); scaling at
        // 100 gives 80, total 80; after finishDownload resets the last value, combining at 100
        // gives 20, total 100 (100%).
        totalProgress = totalProgress + (progress - lastProgress2);
        lastProgress2 = progress;
        view.onProgress(getCurrentIndex(), (totalProgress / maxProgress) * 100.0F);
    }

    @Override
    protected void onProgress(float progress) {
        updateProgress2(progress * SCALE_PROGRESS);
    }

    @Override
    protected void onClipScaled(VideoClip videoClip) {

        Log.d("VideoCombineProgram", "onInternalDownloadVideoDownloaded() called with: path = [" + videoClip + "] " + getCurrentIndex());
        SCStorageHelper.updateClipDuration(videoClip);
        // Only the first scaled clip after onStart produces a thumbnail.
        if (!clipDownloaded){
            saveVideoThumbnail(videoClip.getFilePath(),getCurrentIndex(),view,scVideo);
        }
        clipDownloaded = true;
    }

    /**
     * Takes one frame from the video, runs it through a BitmapFilterTask with FilterType.None and
     * writes the result as a JPEG at quality 100 to the SCVideo's thumb path, replacing any file
     * already there; if the output stream cannot be opened, the callback returns without notifying
     * the view.
     */
    public static void saveVideoThumbnail(String path,int currentIndex,SCContract.SCView view,SCVideo scVideo) {
        File file = new File(path);
        Uri clipUri = Uri.fromFile(file);
        // A null frame means no thumbnail is written and onThumbnailReady is never called.
        Bitmap clipBitmap = MediaHelper.extractFrame(clipUri, 100L);
        if(clipBitmap != null) {
            FilterRenderer filterRenderer = new FilterRenderer(BaseApplication.getAppContext(), FilterType.None);
            BitmapFilterTask task = new BitmapFilterTask(filterRenderer, FilterType.None, clipBitmap, false, 1.0F);
            task.setResultListener(new BitmapFilterTask.OnBitmapResultListener() {
                @Override
                public void onBitmapResult(Bitmap bitmap) {
                    String p = scVideo.getThumbPath();
                    File thumbFile = new File(p);
                    if (thumbFile.isFile() && thumbFile.exists()) {
                        thumbFile.delete();
                    }

                    FileOutputStream outputStream;
                    try {
                        outputStream = new FileOutputStream(p);
                    } catch (FileNotFoundException e) {
                        Log.e("VideoCombineProgram", "onInternalDownloadVideoDownloaded: ", e);
                        return;
                    }

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e("VideoCombineProgram", "onFinished: ", e);
                    }

                    // Reached even when close failed.
                    view.onThumbnailReady(currentIndex, scVideo.getThumbPath());
                }
            });
            task.execute(new Void[0]);
        }

    }

    @Override
    protected void onFinished() {
        Log.i("VideoCombineProgram", "onInternalDownloadFinished() called " + getCurrentIndex());
        List<TimedMedia> segments = getSegments();
        for (TimedMedia timedMedia : segments) {
            // The casts require every segment's media to be a CombineItem.
            Log.v("VideoCombineProgram", "onInternalDownloadFinished: " + " name = " + ((CombineItem)timedMedia.media).getVideoClip().getPath() + " ,path = " + timedMedia.media.getPath() + ", isFinal = " + ((CombineItem) timedMedia.media).isFinal());
        }
        // Every program adds itself to the combiner, but only the one marked final through
        // setFinal calls startCombine.
        combiner.addProgram(this);

        if (isFinal) {
            combiner.startCombine();
        }
    }

    @Override
    protected void onStart() {
        Log.d("VideoCombineProgram", "onInternalDownloadStart() called" + getCurrentIndex());
        view.onCombineStarted(getCurrentIndex());
        clipDownloaded = false;
        // scVideo is recreated on each start and must exist before onClipScaled or
        // onVideoCombineFinished use it.
        scVideo = VideoCombineProgram.createSCVideo(getCurrentIndex());
    }

    public void finishDownload() {
        Log.d("VideoCombineProgram", "onVideoCombineStart() called " + getCurrentIndex());
        // Resetting here makes the first combine update count from zero; without it that delta
        // would be measured from the last scaling value, e.g. 20 - 80 = -60.
        lastProgress2 = 0.0F;
    }

    public void onVideoCombineFinished(String path) {
        Log.d("VideoCombineProgram", "onVideoCombineFinished() called with: videoPath = [" + path + "] " + getCurrentIndex());

        // Order matters: the file must be moved before its duration is read, and the id from
        // save() must be set before storeSessionCombine builds join rows with it.
        FileUtils.renameFile(path, scVideo.getVideoPath());
        scVideo.setDurationMills(MediaHelper.getDuration(Uri.fromFile(new File(scVideo.getVideoPath()))));

        long videoId = scVideo.save();
        scVideo.setId(videoId);


        presenter.storeSessionCombine(scVideo);

        FileUtils.scanFile(scVideo.getVideoPath());

        view.onVideoCombined(getCurrentIndex(),scVideo);
    }

    public void updateProgress(float progress) {
        // Combining carries 20% of the total.
        updateProgress2(progress * COMBINE_PROGRESS);
    }

    public static SCVideo createSCVideo(int currentThumbIndex){
        SCVideo scVideo = new SCVideo();
        // The name is "C_" plus the current time in whole seconds plus the index, e.g. 5000 ms and
        // index 3 give "C_5_3"; the create time comes from a separate currentTimeMillis call.
        scVideo.setFileName("C_" + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + "_" + currentThumbIndex);
        scVideo.setCreateTime(System.currentTimeMillis());
        return scVideo;
    }

    public void setGridIndex(int gridIndex) {
        this.gridIndex = gridIndex;
    }

    public void setFinal(boolean isFinalVideo) {
        // Only a program set final starts the combine in onFinished.
        isFinal = isFinalVideo;
    }
}
