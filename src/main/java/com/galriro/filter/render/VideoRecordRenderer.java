/*
 * Renders frames that arrive through a SurfaceTexture and feeds the same frames to a video
 * encoder. onInit creates a filter pipeline whose OES texture backs the SurfaceTexture. The
 * frame-available callback raises a flag that renderFrame waits on. Each rendered frame latches
 * the image, applies any pending filter or viewport change, draws it and hands it to
 * updateRecording. updateRecording runs a three-state machine (off, on, paused) driven by the
 * stopped flag that startRecording and stopRecording set. A Handler on the constructing thread
 * moves the finished file to the output directory on a worker thread and reports it through
 * RecordListener.
 */
package com.galriro.filter.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.galriro.core.tutorial.FilterType;
import com.galriro.core.util.CommonUtils;
import com.galriro.filter.FilterFactory;
import com.galriro.filter.c.FilterPipeline;
import com.galriro.filter.util.AssetLoader;

import java.io.File;
import java.nio.IntBuffer;

/**
 * rendered in surfaceTexture
 */

public class VideoRecordRenderer extends BaseVideoRenderer implements SurfaceTexture.OnFrameAvailableListener {

    private SurfaceTexture      surfaceTexture;
    /**
     * Set by the frame callback and cleared by renderFrame under this object's lock. True means a
     * new image is waiting to be latched.
     */
    private boolean             frameAvailablem = false;
    private RecordListener      listener;

    /**
     * Always one of the three RECORDING_ constants; only updateRecording and initSurface change
     * it.
     */
    private int                 recordingStatus = RECORDING_OFF;
    /**
     * Requested state. startRecording and stopRecording flip it, and updateRecording turns the
     * change into encoder calls on the next frame.
     */
    private boolean             stopped = true;

    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_PAUSED = 2;

    // storing build-in alpha filter textures
    private int   oesTexture;
    private int[] textureIds;
    private int[] frameBufferIds;

    /**
     * Passed to the encoder when recording starts. Both stay 1.0 because nothing in this class
     * changes them.
     */
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;

    /**
     * Starts true so the first rendered frame sets the viewport.
     */
    private boolean needsViewport = true;
    private boolean pendingInit   = false;

    private IntBuffer  pixelBuffer;
    private float[]    transformMatrix;
    private String     outputDir   = "";
    /**
     * Path of the last moved file, set in the handler before the move thread starts.
     */
    private String  currentVideoPath;

    /**
     * View size used for the viewport. setViewSize updates it without requesting a new viewport.
     */
    private int width;
    private int height;

    public VideoRecordRenderer(Context context, SurfaceTexture texture, Surface surface, int width, int height, String outputPath) {
        super(context, texture, surface, width, height, outputPath);
        this.outputDir = outputPath;
        transformMatrix = new float[16];
        this.width = width;
        this.height = height;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (!frameAvailablem) {
            frameAvailablem = true;
        }

        // notify wakes renderFrame if it is waiting in wait(16).
        synchronized (this) {
            notify();
        }
    }

    @Override
    protected boolean renderFrame() {
        synchronized (this) {
            // With no new frame, this waits at most 16 ms and then returns false even if it was
            // woken. The caller retries, and the next call draws the frame whose flag is now set.
            if (!frameAvailablem) {
                try {
                    wait(16);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return false;
            }
            // Cleared before drawing, so a frame that arrives during the draw is kept for the next
            // call.
            frameAvailablem = false;
        }
        // The filter is swapped here, on the GL thread, so the new filter is created with the
        // context current.
        if (filterType != appliedFilterType) {
            filterPipeline.setFilter(FilterFactory.create(filterType, context));
            appliedFilterType = filterType;
        }

        if (needsViewport) {
            setupViewport(width, height);
            needsViewport = false;
        }

        // updateTexImage latches the newest frame into oesTexture and must run on the thread that
        // holds the GL context. The transform matrix it returns goes to both the pipeline and the
        // encoder.
        if (surfaceTexture != null) {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
        }

        filterPipeline.setSize(frameWidth, frameHeight);
        filterPipeline.drawFrame(oesTexture, transformMatrix);
        // The timestamp is 0 when inputTexture is null.
        updateRecording(oesTexture, inputTexture != null ? inputTexture.getTimestamp() : 0);

        return true;
    }

    /**
     * Only sets a flag; glViewport runs in the next renderFrame on the GL thread.
     */
    public void requestViewport() {
        if (!needsViewport) {
            needsViewport = true;
        }
    }

    private void setupViewport(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    protected void onInit() {
        // initSurface runs before initialized is set, so the pipeline and the SurfaceTexture exist
        // by the time the flag is true.
        initSurface();
        initialized = true;

    }

    public boolean isRecording() {
        return initialized;
    }

    /**
     * Only changes the request flag; the encoder starts on the next rendered frame.
     */
    public void startRecording() {
        Log.d("VideoTextureSurfaceRend", "start to record video, now is stopped: " + stopped + ". after status is recording(stopped: " + !stopped + ").");
        if (stopped) {
            stopped = false;
        }
    }

    public void stopRecording() {
        Log.d("VideoTextureSurfaceRend", "start to end video recording, now is stopped: " + stopped + ". after status is not recording(stopped: " + !stopped + ").");
        if (!stopped) {
            stopped = true;
        }
    }

    /**
     * Paused counts as active, and any value outside the three constants throws.
     */
    public boolean isRecordingActive() {
        switch (recordingStatus) {
            case RECORDING_OFF:
                return false;

            case RECORDING_ON:
            case RECORDING_PAUSED:
                return true;

            default:
                throw new RuntimeException("error recording status " + recordingStatus);
        }
    }

    private void updateRecording(int textureId, long timeStampNanos) {
        // A stop request or a missing EGL helper takes on or paused to off, after telling the
        // encoder to stop drawing.
        if (stopped || eglHelper == null) {
            switch (recordingStatus) {
                case RECORDING_OFF:
                // do nothing
                break;

                case RECORDING_ON:
                case RECORDING_PAUSED:
                // stop recording
                encoder.stopDrawing();
                recordingStatus = RECORDING_OFF;
                break;

                default:
                throw new RuntimeException("unknown status " + recordingStatus);
            }
        } else {
            // Low storage notifies the listener and returns before the encoder draws, leaving the
            // status unchanged. This repeats on every frame while storage stays low.
            if (CommonUtils.isStorageLow()) {
                // We're at our limit
                if (listener != null) {
                    listener.onStorageError();
                }
                return;
            }

            switch (recordingStatus) {
                case RECORDING_OFF:
                    // start recording
                    eglHelper.setContext(EGL14.eglGetCurrentContext());
                    encoder.setEglHelper(eglHelper);
                    encoder.setTextureId(textureId);
                    encoder.setScale(scaleX, scaleY);
                    recordingStatus = RECORDING_ON;
                    break;

                case RECORDING_ON:
                break;

                case RECORDING_PAUSED:
                // resume recording from drawing
                encoder.setEglContext(EGL14.eglGetCurrentContext());
                encoder.setTextureId(textureId);
                encoder.setScale(scaleX, scaleX);
                recordingStatus = RECORDING_ON;
                break;

                default:
                throw new RuntimeException("unknown status " + recordingStatus);
            }
        }

        // Runs on every path except the low-storage return, including when recording is off.
        encoder.setFilterType(appliedFilterType);
        encoder.drawFrame(transformMatrix, timeStampNanos);
    }

    /**
     * Does nothing if the source is missing or is a directory. Message 0 is sent only after a
     * successful rename, but the listener receives the destination path either way.
     */
    private void moveFile(String sourcePath, String destPath) {
        File source = new File(sourcePath);
        if (!source.exists() || source.isDirectory()) {
            return;
        }

        File destFile = new File(destPath);
        if (source.renameTo(destFile)) {
            Message message = new Message();
            message.what = 0;
            handler.sendMessage(message);
        }
        if (listener != null) {
            listener.onFileSaved(destFile.getAbsolutePath());
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * constructs this renderer, and that thread must have one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            String thumbnailName;
            switch(message.what) {
                case 0:
                    Log.d("VideoTextureSurfaceRend", "insert local preview video to DB " + currentVideoPath);
                    if (currentVideoPath != null && !currentVideoPath.equals("")) {
                        thumbnailName = currentVideoPath.substring(currentVideoPath.lastIndexOf("/") + 1,
                                currentVideoPath.length() - 3);
                        thumbnailName += "jpg";
                    }
                    break;

                // If the encoder is still encoding, case 1 only stops it and returns without
                // moving the file.
                case 1:
                    if (encoder.isEncoding()) {
                        encoder.stopEncoding();
                        break;
                    }

                    thumbnailName = (String) message.getData().get("thumbnail");
                    // The thumbnail value is appended to outputDir with no separator, so outputDir
                    // must end with one. Example: "videos/" plus "a.mp4" gives "videos/a.mp4".
                    final String destPath = outputDir + thumbnailName;
                    currentVideoPath = destPath;
                    // The move and the asset copy run on a separate thread so the file work does
                    // not block this handler's Looper.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            moveFile(recordFilePath, destPath);
                            AssetLoader.copyAsset(context, destPath);
                        }
                    }).start();
                    break;

                default:
                    throw new RuntimeException("msg what is not right " + message.what);
            }
        }
    };

    @Override
    protected void onRelease() {

        encoder = null;

        if (filterPipeline != null) {
            filterPipeline.releaseFilter(true);
            filterPipeline = null;
        }

        if (pixelBuffer != null) {
            pixelBuffer.clear();
            pixelBuffer = null;
        }

        if (surfaceTexture != null) {
            // getSurfaceTexture returns null after this.
            surfaceTexture.release();
            surfaceTexture = null;
        }

        textureIds = null;
        frameBufferIds = null;
    }

    private void initSurface() {
        // Stays identity until the first updateTexImage supplies a real transform.
        Matrix.setIdentityM(transformMatrix, 0);
        // With a paused encoder, the first active frame takes the resume path instead of a fresh
        // start.
        if (encoder.isPaused()) {
            recordingStatus = RECORDING_PAUSED;
        }
        filterPipeline      = new FilterPipeline(FilterFactory.create(FilterType.Normal, context));
        // The pipeline's texture becomes the SurfaceTexture's target, so frames written to it are
        // what the pipeline draws.
        oesTexture      = filterPipeline.getTextureId();
        surfaceTexture  = new SurfaceTexture(oesTexture);
        // Registered last, after oesTexture and the SurfaceTexture are both set.
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    /**
     * Does not set needsViewport; call requestViewport to apply the new size.
     */
    public void setViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRecordListener(RecordListener listener) {
        this.listener = listener;
    }

    public interface RecordListener {

        void onStorageError();

        void onFileSaved(String location);
    }
}
