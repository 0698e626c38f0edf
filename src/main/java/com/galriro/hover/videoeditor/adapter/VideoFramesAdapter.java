/*
 * Shows a strip of thumbnails sampled evenly across one video, loading each frame asynchronously
 * from a memory cache, then a disk cache, and finally the video itself. The constructor fills
 * static state shared by every instance and by ThumbnailTask: the video path, one
 * MediaMetadataRetriever, the frame spacing, both caches and the set of running tasks. Binding
 * tags each ImageView with its position, shows a placeholder and calls loadFrame. loadFrame either
 * applies a memory-cache hit or starts a ThumbnailTask, whose result is applied only if the view's
 * tag still matches. Owners call cancelTasks, flushDiskCache, closeDiskCache and releaseRetriever
 * to stop work and free resources.
 */
package com.galriro.hover.videoeditor.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galriro.core.util.CommonUtils;
import com.jakewharton.disklrucache.DiskLruCache;
import com.galriro.core.util.Logger;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.videoeditor.c.MediaHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

public class VideoFramesAdapter extends RecyclerView.Adapter<VideoFramesAdapter.FrameViewHolder> {

    /**
     * These fields are static, so creating a second adapter replaces the first one's video,
     * retriever, caches and task set.
     */
    private static LruCache<String, Bitmap> memoryCache;
    private static DiskLruCache diskCache;
    private static Context appContext;
    private static String videoPath;
    private static MediaMetadataRetriever retriever;

    private static int thumbWidth = CommonUtils.dipToPx(BaseApplication.getAppContext(), 30f);
    private static int thumbHeight = CommonUtils.dipToPx(BaseApplication.getAppContext(), 70f);
    private static int frameIntervalMs = 0;
    private static Set<ThumbnailTask> runningTasks;

    private int maxFrames = 10;
    private int frameCount = 0;

    private final int itemWidth;

    public VideoFramesAdapter(Context context, String path) {
        appContext = context;
        videoPath = path;
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        // The duration metadata is in milliseconds and drives both the frame count and the spacing
        // below.
        long duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        Logger.log("VideoFramesAdapter", "总时长: " + duration);
        // A clip of up to one minute gets maxFrames (10) thumbnails. Longer videos get 10 per
        // minute, e.g. 150000 ms gives round(2.5 × 10) = 25 frames.
        if (duration <= 60000){
            frameCount = maxFrames;
        }else{
            frameCount = Math.round(duration * 1.0f / 60000  * maxFrames);
            Logger.log("VideoFramesAdapter", "总视频帧数: " + frameCount);
        }
        // This is the number of milliseconds between sampled frames: 150000 / 25 = 6000 ms, and a
        // 30000 ms clip with 10 frames gives 3000 ms.
        frameIntervalMs = (int) (duration / frameCount);
        runningTasks = new HashSet<>();

        // get the max available memory (bytes)
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The cache gets one eighth of the heap limit, e.g. 32 MB with a 256 MB heap. sizeOf
        // counts bitmap bytes, so the limit and the entries use the same unit.
        final int cacheSize = maxMemory / 8;

        memoryCache = new LruCache<String, Bitmap>(cacheSize){ // Bytes

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSize(key, bitmap);
            }

            protected int bitmapSize(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };

        try {
            final int MAX_DISK_CACHE_SIZE = 10 * 1024 * 1024; // Bytes
            File diskCacheDir = getDiskCacheDir(context, "thumb");
            if (!diskCacheDir.exists())
                diskCacheDir.mkdirs();
            // The app version code is passed as the cache version, so DiskLruCache discards stored
            // thumbnails when it changes. Each entry holds one value, the JPEG. On IOException
            // diskCache is not reassigned.
            diskCache = DiskLruCache.open(diskCacheDir, getVersionCode(context), 1, MAX_DISK_CACHE_SIZE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Ten cells span the screen width minus 80 dp. Videos with more than ten frames extend
        // past that width and scroll.
        itemWidth = (CommonUtils.getScreenWidth(context) - CommonUtils.dipToPx(context, 80f))/maxFrames;
    }

    @Override
    public VideoFramesAdapter.FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(appContext).inflate(R.layout.item_video_frames, parent, false);
        inflate.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new FrameViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(VideoFramesAdapter.FrameViewHolder holder, int position) {
        // The position tag lets loadFrame and ThumbnailTask detect that a recycled view now shows
        // another frame, so they drop stale bitmaps.
        holder.image.setTag(position);
        holder.image.setImageResource(R.mipmap.bg_album);
        loadFrame(position, holder.image);
    }

    @Override
    public int getItemCount() {
        return frameCount;
    }

    @Override
    public void onViewRecycled(FrameViewHolder holder) {
        super.onViewRecycled(holder);
    }

    static class FrameViewHolder extends RecyclerView.ViewHolder {

        ImageView image;

        private FrameViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
        }
    }

    private void loadFrame(int frameIndex, ImageView image){
        try {
            // Memory keys are the raw path followed by the index, e.g. path + "3". The disk cache
            // uses the MD5 of the same string.
            Bitmap bitmap = getBitmapFromMemory(videoPath + String.valueOf(frameIndex));
            if (bitmap == null) {
                // load in another thread
                ThumbnailTask task = new ThumbnailTask(frameIndex, image);
                runningTasks.add(task);
                // execute() runs tasks on AsyncTask's serial executor, so frames are decoded one
                // after another on a single background thread while sharing the static retriever.
                task.execute();
            } else {
                if (image != null && (int) image.getTag() == frameIndex) {
                    image.setImageBitmap(bitmap);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // get the version code of the current app
    public int getVersionCode(Context context) {
        // The method returns 1 when the package lookup fails.
        int versionCode = 1;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    // get the disk cache path
    public File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath;
        // The cache goes under the external cache directory when external storage is mounted or
        // built in, and under the internal cache directory otherwise.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            // if the external storage is available, we will use this path
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Returns the hex MD5 of the string, used as the disk-cache key. If MD5 is unavailable, the
     * decimal hashCode is used instead.
     */
    public static String md5(String string) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            md5 = toHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            md5 = String.valueOf(string.hashCode());
        }
        return md5;
    }

    private static String toHexString(byte[] keyData) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < keyData.length; i++) {
            // Masking with 0xFF avoids sign extension, and single-digit values get a leading zero.
            // For example, byte 0x0A gives "0a", so every byte adds exactly two characters.
            String hex = Integer.toHexString(keyData[i] & 0xFF);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }

    // the key of the bitmap is unique
    public static Bitmap getBitmapFromMemory(String key) {
        // key: video path followed by the frame index
        return memoryCache.get(key);
    }

    private static void addBitmapToMemory(String key, Bitmap bitmap) {
        // The first bitmap stored under a key is kept, and later ones for the same key are not
        // put.
        if (getBitmapFromMemory(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    // compress the bitmap
    private static boolean compressBitmap(Bitmap bitmap, OutputStream outputStream) {
        // Writes a JPEG at quality 100. A null bitmap counts as a failed write, which makes the
        // caller abort the edit.
        return bitmap != null ? bitmap.compress(
                Bitmap.CompressFormat.JPEG, 100,
                outputStream) : false;
    }

    public void cancelTasks() {
        if (runningTasks != null) {
            for (ThumbnailTask task : runningTasks) {
                // cancel(true) may interrupt a running task, but decodeFrame checks isCancelled
                // only before it starts work.
                task.cancel(true);
            }
        }
    }

    public void flushDiskCache(){
        if (diskCache != null){
            try {
                diskCache.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeDiskCache(){
        if (diskCache != null){
            try {
                diskCache.close();
            } catch (IOException e) {
                Log.e("VideoFramesAdapter", "cloesCache: ", e);
            }
        }
    }

    public void releaseRetriever(){
        if (retriever != null) {
            MediaHelper.release(retriever);
        }
    }

    private static class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

        private int frameIndex;
        /**
         * A weak reference lets a pending task avoid keeping the ImageView alive.
         */
        private WeakReference<ImageView> imageRef;

        public ThumbnailTask(int index, ImageView image) {
            frameIndex = index;
            imageRef = new WeakReference<>(image);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return decodeFrame(params);
        }

        protected Bitmap decodeFrame(Void... params) {
            if (isCancelled()) {
                return null;
            }
            Bitmap videoFrame = null;
            FileInputStream fis = null;
            FileDescriptor fDescriptor = null;
            DiskLruCache.Snapshot snapshot = null;
            DiskLruCache.Editor edit = null;
            try {
                // Hashes the same string used as the memory key, giving the disk-cache key.
                String key = md5(videoPath + frameIndex);
                // first try to get this frame from disk
                snapshot = diskCache != null ? diskCache.get(key) : null;
                // The frame time is given in microseconds: frame 3 with 6000 ms spacing asks for 3
                // × 6000 × 1000 = 18,000,000 µs. OPTION_CLOSEST_SYNC returns the nearest sync
                // frame rather than the exact one.
                if (snapshot == null) {
                    // if we cannot get the frame from disk, we should get it from
                    // the video path

                    Bitmap origBitmap = retriever.getFrameAtTime(
                            (long) frameIndex * frameIntervalMs * 1000,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // Crops and scales the frame to the 30 by 70 dp thumbnail size.
                    // OPTIONS_RECYCLE_INPUT recycles the full-size frame.
                    Bitmap thumbnail = ThumbnailUtils.extractThumbnail(origBitmap,
                            thumbWidth, thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                    // edit() returns null while another editor is open for this key, and in that
                    // case nothing is written.
                    edit = diskCache != null ? diskCache.edit(key) : null;
                    if (edit != null) {
                        OutputStream outputStream = edit.newOutputStream(0);
                        if (compressBitmap(thumbnail, outputStream)) {
                            edit.commit();
                        } else {
                            edit.abort();
                        }
                        outputStream.flush();
                        outputStream.close();
                    }

                    // With a disk cache, re-reads the entry so every frame is decoded from the
                    // stored JPEG. After an abort, snapshot is null and the task returns null.
                    snapshot = diskCache != null ? diskCache.get(key) : null;
                    // Without a disk cache, the fresh thumbnail is returned directly.
                    if (diskCache == null) {
                        videoFrame = thumbnail;
                    }
                }
                if (snapshot != null) {
                    fis = (FileInputStream) snapshot.getInputStream(0);
                    fDescriptor = fis.getFD();
                }
                if (fDescriptor != null) {
                    videoFrame = BitmapFactory.decodeFileDescriptor(fDescriptor);
                }

                if (videoFrame != null) {
                    addBitmapToMemory(videoPath + String.valueOf(frameIndex), videoFrame);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (snapshot != null)
                    snapshot.close();
                // The stream is closed here only when getFD never produced a descriptor.
                if (fDescriptor == null && fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
            return videoFrame;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onFrameLoaded(bitmap);
        }

        /**
         * Runs on the main thread after doInBackground. It sets the bitmap only when the view's
         * tag still equals this task's index, then removes the task from runningTasks.
         */
        protected void onFrameLoaded(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            ImageView image = imageRef.get();
            if (frameIndex == (int) image.getTag()
                    && bitmap != null) {
                image.setImageBitmap(bitmap);
            }
            runningTasks.remove(this);
        }
    }

}
