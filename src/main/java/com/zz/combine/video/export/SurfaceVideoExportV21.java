/*
 * Exports the source video with MediaCodec callbacks, the path the factory picks on API 21 and up.
 * An encoder thread and a decoder thread each run a looper; each codec is created in a task posted
 * to its thread, and a two-party CyclicBarrier holds both tasks until both codecs exist, then each
 * starts its own. The decoder's input callback reads samples, its output callback renders accepted
 * frames through the processor's surface into the encoder's input surface, and its end of stream
 * triggers the encoder's. The encoder callback writes to the muxer and tears everything down at
 * its end of stream, while volatile flags carry end-of-stream and failure state across the
 * threads.
 */
package com.zz.combine.video.export;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Surface;

import com.zz.combine.music.ExportCallback;
import com.zz.combine.video.source.FrameSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import rqg.fantasy.muses.OSUtil;

/**
 * Callback-mode path.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SurfaceVideoExportV21 extends SurfaceVideoExport {

    private static final String TAG = "SurfaceVideoExportV21";
    /**
     * decodeDone is set on the encoder thread by an encoder error and read on the decoder thread,
     * hence volatile.
     */
    private volatile boolean decodeDone = false, encodeDone = false;
    /**
     * Set by either codec's onError; it stops onComplete and sends the decoder's end of stream to
     * processor release instead of the released encoder.
     */
    private volatile boolean failed = false;
    /**
     * Assigned inside the posted tasks, on the worker threads, not in start().
     */
    private MediaCodec encoder = null, decoder = null;
    private HandlerThread decodeThread, encodeThread;
    private Handler decodeHandler, encodeHandler;
    private MediaMuxer muxer;
    /**
     * -1 until the encoder's onOutputFormatChanged adds the track.
     */
    private int trackIndex = -1;

    public SurfaceVideoExportV21(FrameSource source, SurfaceProcessor processor, String outPath,
                                 MediaFormat format, ExportCallback listener) {
        super(source, processor, outPath, format, listener);
    }

    @Override
    public void start() {

        decodeThread = new DecodeThread();
        decodeThread.start();
        // getLooper blocks until the started thread has prepared its looper, so each Handler can
        // be built right after start().
        decodeHandler = new Handler(decodeThread.getLooper());

        encodeThread = new EncoderThread();
        encodeThread.start();
        encodeHandler = new Handler(encodeThread.getLooper());

        /**
         * 开始前回退到初始状态
         */
        source.rewind();

        // Set before any task is posted; the decoder's input callback reads it to stop feeding
        // samples.
        running = true;

        // Two parties: the encoder task and the decoder task, one on each thread.
        final CyclicBarrier barrier = new CyclicBarrier(2);

        encodeHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The encoder comes first because decoder configuration needs
                    // encoder.createInputSurface, which needs a configured, unstarted encoder.
                    encoder = createEncoder(format, outputPath);
                    // Only posts; the decoder is built on the other thread while this task moves
                    // on to the barrier.
                    createDecoderAsync(barrier);
                } catch (IOException e) {
                    Log.e(TAG, "run: ", e);
                    if (listener != null) listener.onError(e);
                    if (encoder != null) {
                        encoder.release();
                    }
                    if (muxer != null) {
                        muxer.release();
                    }
                    // On this path the decoder task is never posted, so nothing waits at the
                    // barrier; both loopers are told to quit.
                    decodeThread.quitSafely();
                    encodeThread.quitSafely();
                    return;
                }

                encodeDone = false;
                try {
                    // Returns once the decoder task has either built the decoder or failed, since
                    // that task awaits on both paths.
                    barrier.await();
                } catch (InterruptedException | BrokenBarrierException e) {
                    Log.e(TAG, "run: ", e);
                }
                if (decoder == null) {
                    // createDecoder failed; the decode task already reported the error.
                    encoder.release();
                    muxer.release();
                    encodeThread.quitSafely();
                    return;
                }
                // Started only after the decoder is configured, so the input surface is in place
                // before encoding begins.
                encoder.start();

                if (listener != null) {
                    listener.onStart();
                }
            }
        });
    }

    public void createDecoderAsync(final CyclicBarrier barrier) {

        decodeHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    decoder = createDecoder(encoder, source, processor, format);
                } catch (IOException e) {
                    Log.e(TAG, "run: ", e);
                    if (listener != null) listener.onError(e);
                    if (decoder != null) {
                        decoder.release();
                    }
                    // quitSafely lets this running task finish, so the barrier await below still
                    // runs and the encoder task is not left blocked.
                    decodeThread.quitSafely();
                    try {
                        barrier.await();
                    } catch (InterruptedException | BrokenBarrierException e1) {
                        Log.e(TAG, "run: ", e1);
                    }
                    return;
                }

                decodeDone = false;

                try {
                    barrier.await();
                } catch (InterruptedException | BrokenBarrierException e) {
                    Log.e(TAG, "postCreateDecoder: ", e);
                }

                // Started after the barrier, so the encoder task has passed it too and starts its
                // codec on its own thread.
                decoder.start();
            }
        });
    }

    private MediaCodec createDecoder(final MediaCodec encoder,
                                     final FrameSource source, final SurfaceProcessor processor,
                                     MediaFormat outFormat) throws IOException {

        MediaFormat inFormat = source.getFormat();

        String mime = inFormat.getString(MediaFormat.KEY_MIME);
        final MediaCodec decoderCodec;
        // When OSUtil's device check is true, codecs are requested by name instead of by MIME
        // type.
        if (OSUtil.isHuaWeiMate9()) {
            decoderCodec = MediaCodec.createByCodecName("OMX.google.h264.decoder");
        } else {
            decoderCodec = MediaCodec.createDecoderByType(mime);
        }

        // One BufferInfo is shared by all input callbacks; readSample overwrites its fields each
        // time.
        final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // The callback has to be set before configure for the codec to run in asynchronous mode.
        decoderCodec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {

                final ByteBuffer inputBuffer = codec.getInputBuffer(index);
                if (inputBuffer != null) {

                    if (!decodeDone) {

                        boolean ending = source.readSample(bufferInfo, inputBuffer);
                        if (bufferInfo.size > 0) {
                            codec.queueInputBuffer(index,
                                    bufferInfo.offset, bufferInfo.size,
                                    bufferInfo.presentationTimeUs, bufferInfo.flags);
                        }

                        // Example: for the last sample readSample returns true, the sample is
                        // queued above, decodeDone turns true, and the next free input buffer
                        // carries the empty end of stream. After stop(), the current sample is
                        // still queued first.
                        if (ending || !running || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            decodeDone = true;
                        }
                    } else {
                        Log.d(TAG, "onInputBufferAvailable: send eos");
                        codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                final ByteBuffer outputBuffer = codec.getOutputBuffer(index);

                // The processor decides per frame; frames it rejects are released unrendered and
                // never reach the encoder.
                boolean doRender = processor.processFrame(info);
                if (doRender) {
                    //等待接收到surface帧onframeAvailable后才会处理帧，此处有可能造成死锁
                    try {
                        frameSync.acquire();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "onOutputBufferAvailable: ", e);
                    }
                }
                //异步onFrame
                frameSync.setTimestamp(info.presentationTimeUs);

                // true sends the frame to the processor's surface; false drops it.
                codec.releaseOutputBuffer(index, doRender);

                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.i(TAG, "onOutputBufferAvailable: receive eos");
                    // With surface input, signalEndOfInputStream is the encoder's only
                    // end-of-stream path. After an encoder error it is released, so only the
                    // processor is left to release.
                    if (!failed) {
                        encoder.signalEndOfInputStream();
                    } else {
                        processor.release();
                    }

                    // The decoder stops and releases itself from its own callback, then its looper
                    // quits after this callback returns.
                    codec.stop();
                    codec.release();

                    if (decodeThread != null) {
                        decodeThread.quitSafely();
                    }
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                Log.e(TAG, "onError decoder : ", e);
                // Trace: failed turns true, the encoder still gets its end of stream, and at that
                // end clearEncoder tears down without calling onComplete.
                failed = true;
                if (listener != null) listener.onError(new IOException(e));
                encoder.signalEndOfInputStream();
                codec.release();
                if (decodeThread != null) {
                    decodeThread.quitSafely();
                }
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                // Only logged: decoded frames go to a surface, so the decoder's output format is
                // not used.
                Log.d(TAG, "onOutputFormatChanged: " + format);
            }
        });

        Surface inputSurface = processor.configureSurface(encoder.createInputSurface(),
                outFormat.getInteger(MediaFormat.KEY_WIDTH),
                outFormat.getInteger(MediaFormat.KEY_HEIGHT),
                frameSync);
        // The decoder renders into the processor's surface, which feeds the encoder's input
        // surface; flag 0 configures a plain decoder.
        decoderCodec.configure(inFormat, inputSurface, null, 0);

        return decoderCodec;
    }

    private MediaCodec createEncoder(MediaFormat format, String outputPath) throws IOException {

        Log.d(TAG, "newEncoder() called with: outFormat = [" + format + "], outPath = [" + outputPath + "]");

        // Built here, before the encoder, so the failure path in start() can release it when codec
        // creation throws.
        muxer = new MediaMuxer(outputPath, 0);

        final MediaCodec encoderCodec;
        if (OSUtil.isHuaWeiMate9()) {
            encoderCodec = MediaCodec.createByCodecName("OMX.google.h264.encoder");
        } else {
            encoderCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }

        // Set before configure so the encoder runs in asynchronous mode.
        encoderCodec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {

            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                final ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                if (outputBuffer != null) {

                    // The empty end-of-stream buffer is skipped. Progress example: 5,000,000 µs of
                    // a 20,000,000 µs source reports 0.25.
                    if (info.size > 0) {
                        muxer.writeSampleData(trackIndex, outputBuffer, info);
                        reportProgress(info.presentationTimeUs);
                    }

                    encoderCodec.releaseOutputBuffer(index, false);

                    // The encoder's end of stream is the single point where the whole export is
                    // torn down.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        clearEncoder(codec);
                    }
                }
            }

            // Releases codec and muxer, quits the encoder looper, releases the processor's
            // surface, then reports completion.
            private void clearEncoder(@NonNull MediaCodec codec) {
                Log.d(TAG, "clearEncoder: encode eos");
                codec.stop();
                codec.release();

                muxer.stop();
                muxer.release();

                if (encodeThread != null) {
                    encodeThread.quitSafely();
                    Log.i(TAG, "onOutputBufferAvailable: encoder  thread quit");
                }

                if (processor != null) {
                    //释放surface
                    processor.release();
                    Log.i(TAG, "onOutputBufferAvailable: encoder  destroy surface");
                }

                // Skipped after a failure, since onError has already reported it.
                if (listener != null && !failed) {
                    listener.onComplete();
                    Log.i(TAG, "onOutputBufferAvailable: encoder  signal on finished");
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                Log.e(TAG, "onError encoder: ", e);
                // The decoder stops reading the source and runs to its end of stream.
                failed = true;
                decodeDone = true;
                if (listener != null) listener.onError(new IOException(e));
                // Released without stop; the decoder side later releases the processor because
                // failed is set.
                codec.release();
                muxer.release();
                if (encodeThread != null) {
                    encodeThread.quitSafely();
                }
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                Log.d(TAG, "onOutputFormatChanged: " + format);

                // The single track is added and the muxer started here, before any sample is
                // written.
                trackIndex = muxer.addTrack(format);
                muxer.start();
            }
        });

        // Configured as an encoder; start() uses this configured, unstarted codec to create the
        // input surface.
        encoderCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        return encoderCodec;
    }

    /**
     * A looper thread whose name marks the decoder side.
     */
    private class DecodeThread extends HandlerThread {

        public DecodeThread() {
            super("v21_decode");
        }
    }

    /**
     * A looper thread whose name marks the encoder side.
     */
    private class EncoderThread extends HandlerThread {

        public EncoderThread() {
            super("v21_encoder");
        }
    }

}
