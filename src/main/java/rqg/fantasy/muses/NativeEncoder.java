/*
 * Encodes frames drawn onto a codec input surface into an MP4 file with an asynchronous MediaCodec
 * and a MediaMuxer. startEncoder builds the format and muxer, runs setupEncoder on its own handler
 * thread, and blocks on mChangeLock until setup signals, returning the input surface or null.
 * Encoded output then flows through mCallback: the format change adds and starts the muxer track,
 * non-empty buffers are written, and end of stream releases codec and muxer, reports to native
 * code with mNativeHandler and ends the thread.
 */
package rqg.fantasy.muses;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

class NativeEncoder {
    private final static String TAG = "NativeEncoder";
    private MediaCodec mEncoder = null;
    private MediaMuxer mMuxer = null;
    private HandlerThread mThread = null;
    private Handler mHandler = null;
    private int mVideoTrack;
    private MediaFormat mFormat = null;
    private Surface mInputSurface = null;
    private boolean mFormatChanged = false;
    private final Object mChangeLock = new Object();
    private long mNativeHandler;

    /**
     * onInputBufferAvailable stays empty because frames enter through the input surface, not input
     * buffers.
     */
    MediaCodec.Callback mCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) { }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index,
                                            @NonNull MediaCodec.BufferInfo info) {
            ByteBuffer buffer = codec.getOutputBuffer(index);
            // Empty or null buffers are skipped for the muxer but, like all others, still returned
            // to the codec.
            if (info.size > 0 && buffer != null) {
                mMuxer.writeSampleData(mVideoTrack, buffer, info);
            }
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // Codec and muxer are released before native code hears of the finish, and
                // quitSafely lets queued messages run before the thread ends.
                mEncoder.stop();
                mEncoder.release();
                mMuxer.release();
                MusesNative.onEncodeFinished(mNativeHandler);
                Log.i(TAG, "onOutputBufferAvailable: end of stream");
                mThread.quitSafely();
            }
        }

        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
            Log.e(TAG, "onError: ", e);
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
            Log.d(TAG, "onOutputFormatChanged() called with:  format = [" + format + "]");
            // MediaMuxer requires tracks to be added before start, and start before
            // writeSampleData, so this must precede the first written sample.
            mVideoTrack = mMuxer.addTrack(format);
            mMuxer.start();
        }
    };

    /**
     * return encoder surface.
     */
    private Surface startEncoder(String outputFilePath, String mime,
                                 int width, int height,
                                 int bit_rate, int fps) {
        Log.d(TAG, "startEncoder() called with: outPath = ["
                + outputFilePath + "], mime = [" + mime + "], width = [" + width
                + "], height = [" + height + "], bitrate = ["
                + bit_rate + "], frameRate = [" + fps + "]");

        mFormat = MediaFormat.createVideoFormat(mime, width, height);
        mFormat.setInteger(MediaFormat.KEY_BIT_RATE, bit_rate);
        mFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // COLOR_FormatSurface pairs with createInputSurface in setupEncoder; an I-frame interval
        // of 1 asks for one key frame per second.
        mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        try {
            // suffix with .mp4: must end in .mp4, .3gp, .webm or only mux .opus as .ogg
            mMuxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            Log.e(TAG, "startEncoder: ", e);
            return null;
        }

        mThread = new HandlerThread("native_encoder");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());

        mHandler.post(() -> setupEncoder());

        synchronized (mChangeLock) {
            try {
                // The flag covers a notify that fired before this thread took the lock; without
                // it, wait would block forever.
                if (!mFormatChanged) {
                    mChangeLock.wait();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "startEncoder wait: ", e);
                // Cleanup is posted so it runs on the handler thread after setupEncoder finishes.
                mHandler.post(() -> releaseAfterSetup());
                return null;
            }
        }

        // A null surface means no encoder could be created or configured; the muxer and thread are
        // then freed and null is returned.
        if (mInputSurface == null) {
            releaseAfterSetup();
        }

        return mInputSurface;
    }

    private void releaseAfterSetup() {
        if (mEncoder != null) {
            mEncoder.release();
        }
        mMuxer.release();
        mThread.quitSafely();
    }

    /**
     * With surface input there is no input buffer to flag, so this call makes the codec emit the
     * end-of-stream buffer that triggers cleanup in mCallback.
     */
    private void signalEndOfStream() {
        if (mEncoder != null) {
            mEncoder.signalEndOfInputStream();
        }
    }

    /**
     * Takes the first listed encoder whose capabilities accept the whole format, else the named
     * software H.264 encoder. Whatever the outcome, the flag is set and waiters are woken at the
     * end.
     */
    private void setupEncoder() {
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        String mime = mFormat.getString(MediaFormat.KEY_MIME);
        final MediaCodecInfo[] codecInfos = mediaCodecList.getCodecInfos();
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (!codecInfo.isEncoder()) {
                continue;
            }

            // mime format not support, like audio/mp4a-latm
            try {
                // Throws IllegalArgumentException for codecs lacking this type; the outer catch
                // skips them.
                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);

                Log.i(TAG, "setupEncoder: try check " + (capabilities == null ? null :
                        capabilities.getMimeType()));
                if (capabilities != null && capabilities.isFormatSupported(mFormat)) {
                    String codecName = codecInfo.getName();
                    Log.d(TAG, "setupEncoder: " + codecName);
                    try {
                        mEncoder = MediaCodec.createByCodecName(codecName);
                        break;
                    } catch (Exception e) {
                        Log.e(TAG, "setupEncoder: ", e);
                    }
                }
            } catch (Exception ignored) {

            }
        }

        if (mEncoder == null) {
            try {
                mEncoder = MediaCodec.createByCodecName("OMX.google.h264.encoder");
            } catch (Exception e) {
                Log.e(TAG, "setupEncoder: ", e);
            }
        }

        if (mEncoder != null) {
            try {
                // In async mode the callback must be set before configure, and createInputSurface
                // must come between configure and start.
                mEncoder.setCallback(mCallback);
                mEncoder.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                mInputSurface = mEncoder.createInputSurface();
                mEncoder.start();
            } catch (Exception e) {
                Log.e(TAG, "setupEncoder: ", e);
                // Nulling the surface here is what tells startEncoder that setup failed.
                if (mInputSurface != null) {
                    mInputSurface.release();
                    mInputSurface = null;
                }
                mEncoder.release();
                mEncoder = null;
            }
        }

        synchronized (mChangeLock) {
            mFormatChanged = true;
            mChangeLock.notifyAll();
        }
    }
}
