/*
 * Exports the source video through synchronous MediaCodec calls, the path the factory picks below
 * API 21. Samples are read into a decoder, decoded frames are rendered through the processor's
 * surface into the encoder's input surface, and encoded output goes to an MPEG-4 muxer. Three
 * threads run the stages: the decoder input thread starts the decoder and then the decoder output
 * thread, while start() starts the encoder and its output thread. End of stream passes from the
 * source to the decoder, from the decoder output thread to the encoder by signalEndOfInputStream,
 * and from the encoder output thread into muxer, processor release and onComplete.
 */
package com.zz.combine.video.export;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.zz.combine.music.ExportCallback;
import com.zz.combine.video.source.FrameSource;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SurfaceVideoExportV19 extends SurfaceVideoExport {

    private static final String TAG = "SurfaceVideoExportV19";

    public SurfaceVideoExportV19(FrameSource source, SurfaceProcessor processor,
                                 String outPath, MediaFormat format,
                                 ExportCallback listener) {
        super(source, processor, outPath, format, listener);
    }

    @Override
    public void start() {

        // Set before any thread starts so the decoder input loop runs; stop() clears it and that
        // loop then ends within one 100 ms wait.
        running = true;

        MediaCodec encoder = null;
        MediaCodec decoder = null;
        MediaMuxer muxer;
        try {

            // The order is forced: the encoder must be configured before createInputSurface and
            // not yet started, and the decoder needs the processor's surface when it is
            // configured.
            encoder = createEncoder(format);
            Surface inputSurface = processor.configureSurface(encoder.createInputSurface(),
                    format.getInteger(MediaFormat.KEY_WIDTH),
                    format.getInteger(MediaFormat.KEY_HEIGHT),
                    frameSync);
            // The decoder type comes from the source format's MIME value, not from the output
            // format.
            decoder = createDecoder(source.getFormat(), inputSurface);

            // Output format 0 is the MPEG-4 container constant.
            muxer = new MediaMuxer(outputPath, 0);
        } catch (IOException e) {

            Log.e(TAG, "run: ", e);
            // The codecs were never started, so release alone is enough. The processor is released
            // only when the encoder exists, which is exactly when configureSurface has already
            // run, since nothing after createEncoder but the decoder and muxer can throw here.
            if (decoder != null) decoder.release();
            if (encoder != null) {
                encoder.release();
                processor.release();
            }
            if (listener != null) listener.onError(e);

            return;
        }

        /**
         * 开始前回退到初始状态
         */
        source.rewind();

        // Built in dependency order: the input thread needs the output thread because it starts it
        // after starting the decoder.
        DecoderOutputThread outputThread = new DecoderOutputThread(decoder, encoder);
        DecoderInputThread inputThread = new DecoderInputThread(decoder, source, outputThread);
        EncoderOutputThread encoderOutputThread = new EncoderOutputThread(encoder, muxer);

        inputThread.start();
        // The encoder is started here, on the calling thread, while the decoder is started by the
        // input thread; the encoder output thread starts only after encoder.start so it never
        // dequeues from an unstarted codec.
        encoder.start();
        encoderOutputThread.start();

        // Reported once the threads are launched, before any frame has been encoded.
        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * The encoder is always H.264, whatever MIME the given format holds; the format must carry
     * width and height, which start() also reads.
     */
    public MediaCodec createEncoder(MediaFormat outFormat) throws IOException {

        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return encoder;
    }

    public MediaCodec createDecoder(MediaFormat inFormat, Surface inputSurface) throws IOException {

        String mime = inFormat.getString(MediaFormat.KEY_MIME);
        MediaCodec decoder = MediaCodec.createDecoderByType(mime);
        // Passing the surface makes the decoder render into it; null crypto and flag 0 configure a
        // plain decoder.
        decoder.configure(inFormat, inputSurface, null, 0);

        return decoder;
    }


    /**
     * Queues an empty end-of-stream input buffer, retrying every 100 ms until it is sent, also
     * after running turns false.
     */
    private void feedEndOfStream(MediaCodec codec) {

        while (true) {
            int inputBufferId = codec.dequeueInputBuffer(100000);
            if (inputBufferId >= 0) {
                codec.queueInputBuffer(inputBufferId, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                break;
            }
        }
    }

    /**
     * 获取帧并送入解码器，同步阻塞
     */
    private class DecoderInputThread extends Thread {

        private MediaCodec decoder;
        private FrameSource source;
        private DecoderOutputThread decoderOutput;

        public DecoderInputThread(MediaCodec codec,
                                  FrameSource source,
                                  DecoderOutputThread decoderOutput) {
            super("v_decoder_in");
            decoder = codec;
            this.source = source;
            this.decoderOutput = decoderOutput;
        }

        @Override
        public void run() {

            // Starting the decoder on this thread before starting the output thread keeps every
            // output dequeue after start.
            decoder.start();

            decoderOutput.start();

            // One BufferInfo is reused for all samples; readSample overwrites offset, size, time
            // and flags each time.
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            bufferInfo.offset = 0;
            while (running) {

                // A 100 ms timeout; when no buffer frees up the loop rechecks running, so stop()
                // is noticed within that wait.
                int inputBufferId = decoder.dequeueInputBuffer(100000);
                if (inputBufferId >= 0) {

                    // Pre-21 buffer access: the id indexes the array of input buffers.
                    ByteBuffer inputBuffer = decoder.getInputBuffers()[inputBufferId];

                    boolean ending = source.readSample(bufferInfo, inputBuffer);

                    // A non-positive size, such as -1 from FileFrameSource once past its last
                    // sample, is not queued.
                    if (bufferInfo.size > 0) {
                        decoder.queueInputBuffer(inputBufferId,
                                bufferInfo.offset, bufferInfo.size,
                                bufferInfo.presentationTimeUs, bufferInfo.flags);
                    }

                    //3.判断结束
                    if (ending || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }

            // Sent after both a normal end and stop(), so the decoder output thread, which leaves
            // its loop only at end of stream, still gets one.
            feedEndOfStream(decoder);
        }
    }

    /**
     * 接收解码数据，同步阻塞
     */
    private class DecoderOutputThread extends Thread {

        private MediaCodec decoder;
        private MediaCodec encoder;
        /**
         * Never set false and hides the exporter's running, so this loop ends only at end of
         * stream.
         */
        private boolean running = true;

        public DecoderOutputThread(MediaCodec decoder, MediaCodec encoder) {
            super("v_decoder_out");
            this.decoder = decoder;
            this.encoder = encoder;
        }

        @Override
        public void run() {

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (running) {
                int outputBufferId = decoder.dequeueOutputBuffer(bufferInfo, 100000);
                ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
                switch (outputBufferId) {

                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;

                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat newFormat = decoder.getOutputFormat();
                        Log.d(TAG, "New format " + newFormat);
                        break;

                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                        outputBuffers = decoder.getOutputBuffers();
                        break;

                    default:

                        // The processor decides per frame; frames it rejects are released without
                        // rendering and never reach the encoder.
                        boolean doRender = processor.processFrame(bufferInfo);
                        if (doRender) {
                            //等待接收到surface帧onframeAvailable后才会处理帧，此处有可能造成死锁
                            try {
                                frameSync.acquire();
                            } catch (InterruptedException e) {
                                Log.e(TAG, "run: ", e);
                            }
                        }
                        // The time is stored after the permit is held and before the frame is
                        // released to the surface.
                        frameSync.setTimestamp(bufferInfo.presentationTimeUs);

                        // true sends the frame to the processor's surface; false drops it.
                        decoder.releaseOutputBuffer(outputBufferId, doRender);

                        break;
                }

                // Checked on every pass; bufferInfo keeps the values of the last filled dequeue.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }

            //通知编码器结束
            encoder.signalEndOfInputStream();
            Log.i(TAG, "run: signal encoder endofstream");

            // The decoder is stopped and released here after its end of stream is out; the input
            // thread's last call was queueing that end of stream.
            decoder.stop();
            decoder.release();
        }
    }

    /**
     * 接收编码结果，同步阻塞
     */
    private class EncoderOutputThread extends Thread {

        private MediaCodec codec;
        private MediaMuxer muxer;
        /**
         * Set true in the constructor and never cleared, so this loop also ends only at end of
         * stream.
         */
        private boolean running;

        public EncoderOutputThread(MediaCodec codec,
                                   MediaMuxer muxer) {
            super("v_encoder_out");

            this.codec = codec;
            this.muxer = muxer;

            running = true;
        }

        @Override
        public void run() {

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // Stays -1 until the encoder reports its output format.
            int trackId = -1;

            // Cached once and refreshed only on INFO_OUTPUT_BUFFERS_CHANGED, since buffer ids
            // index this array.
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();

            while (running) {
                int outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 100000);
                switch (outputBufferId) {

                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;

                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat newFormat = codec.getOutputFormat();
                        // The only track is added and the muxer started here because
                        // writeSampleData needs a started muxer, and the encoder's real output
                        // format is known only at this event.
                        trackId = muxer.addTrack(newFormat);

                        muxer.start();

                        Log.d(TAG, "New format " + newFormat);
                        break;

                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                        outputBuffers = codec.getOutputBuffers();
                        break;

                    default:

                        ByteBuffer outputBuffer = outputBuffers[outputBufferId];

                        // The empty end-of-stream buffer is skipped. Progress example: a sample at
                        // 2,500,000 µs of a 10,000,000 µs source reports 0.25.
                        if (bufferInfo.size > 0) {
                            muxer.writeSampleData(trackId, outputBuffer, bufferInfo);
                            reportProgress(bufferInfo.presentationTimeUs);
                        }
                        codec.releaseOutputBuffer(outputBufferId, false);
                        break;
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }

            // Teardown runs once, after the encoder's end of stream: codec, then muxer, then the
            // processor's surface, and only then onComplete.
            codec.stop();
            codec.release();

            muxer.stop();
            muxer.release();

            //退出时释放surface信号源
            processor.release();

            if (listener != null) {
                listener.onComplete();
            }
        }
    }
}
