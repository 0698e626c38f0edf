/*
 * Re-encodes an extracted audio track to AAC in an MPEG-4 file, optionally fading it out, using
 * four threads around MediaCodec's synchronous, buffer-array API. One thread feeds extractor
 * samples into the decoder. A second drains decoded PCM, applies the fade and copies it into one
 * of four pooled buffers. A third feeds those buffers to the AAC encoder, and a fourth writes the
 * encoded output to the muxer. The pooled buffers cycle between a free queue and a filled queue,
 * the only data path between the two codecs, and end of stream or a stop winds each pair of
 * threads down.
 */
package com.zz.combine.music2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class MusicEffectExporterV19 extends MusicEffectExporter {
    private static final String TAG = "MusicEffectExporterV19";
    /**
     * Time of the first sample after the seek; every timestamp fed to the decoder is made relative
     * to it, so for example a first sample at 23220 µs gives the sample at 46440 µs a time of
     * 23220.
     */
    private long startSampleTime = 0;

    @SuppressWarnings({"deprecation"})
    public MusicEffectExporterV19(MediaExtractor mediaExtractor, MediaFormat mediaFormat, boolean looping, long fadeStartUs, long fadeLengthUs, long audioDurationUs) {
        super(mediaExtractor, mediaFormat, looping, fadeStartUs, fadeLengthUs, audioDurationUs);
    }

    @Override
    public void startExport(String mOutPath) {
        // Set before any thread exists so every loop below enters on its first check.
        running = true;
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer;
        try {
            decoder = createDecoder(inputFormat);
            encoder = createEncoder(inputFormat);
            muxer = new MediaMuxer(mOutPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            Log.e(TAG, "run: ", e);
            // Codecs already created are released when a later one or the muxer fails, and no
            // thread is started.
            if (decoder != null) decoder.release();
            if (encoder != null) encoder.release();
            if (callback != null) callback.onError(e);
            return;
        }

        // Rewinds to the first sync sample so the export starts from the track's beginning.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
        startSampleTime = extractor.getSampleTime();

        // in holds empty pooled buffers and out holds decoded ones; only four buffers are ever
        // made and each queue holds four, so an offer to either never finds it full.
        BlockingQueue<OutputBuffer> in = new ArrayBlockingQueue<>(4);
        BlockingQueue<OutputBuffer> out = new ArrayBlockingQueue<>(4);

        // DecoderOutThread takes from in and fills out, while EncoderInThread's constructor lists
        // its queues the other way round, so it takes from out and returns to in.
        DecoderOutThread decoderOutThread = new DecoderOutThread(decoder, in, out);
        DecoderInThread decoderInThread = new DecoderInThread(decoder, extractor, decoderOutThread);
        EncoderOutThread encoderOutThread = new EncoderOutThread(encoder, muxer);
        EncoderInThread encoderInThread = new EncoderInThread(encoder, in, out, encoderOutThread);
        for (int i = 0; i < 4; i++) {
            in.offer(new OutputBuffer(294912));
        }

        // Each input thread starts its codec before its output thread, so no output thread
        // dequeues from an unstarted codec; onStart can fire before either codec has started.
        decoderInThread.start();
        encoderInThread.start();
        if (callback != null) callback.onStart();
    }

    /**
     * Builds an AAC encoder from the format createAudioFormat derives from the source; it is only
     * configured here and EncoderInThread starts it.
     */
    public MediaCodec createEncoder(MediaFormat inputFormat) throws IOException {
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaFormat mediaFormat = createAudioFormat(inputFormat, MediaFormat.MIMETYPE_AUDIO_AAC);
        Log.d(TAG, "newEncoder: " + mediaFormat);
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }

    /**
     * Polls every 100 ms for an input slot and queues an empty buffer carrying only the
     * end-of-stream flag; if the export stops first it returns without sending, and the input
     * threads then stop their output threads directly.
     */
    private void signalEndOfStream(MediaCodec codec) {
        Log.d(TAG, "signalEndOfStream: send End Of Stream");
        while (running) {
            int index = codec.dequeueInputBuffer(100000);
            if (index < 0) continue;
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            break;
        }
    }

    /**
     * Chooses a decoder by the source MIME type and configures it with the source format
     * unchanged, with no surface or crypto.
     */
    public MediaCodec createDecoder(MediaFormat mediaFormat) throws IOException {
        Log.d(TAG, "newDecoder() called with: mediaFormat = [" + mediaFormat + "]");
        MediaCodec codec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
        codec.configure(mediaFormat, null, null, 0);
        return codec;

    }

    /**
     * Drains encoded AAC into the muxer. This running field shadows the exporter's flag and is
     * cleared by the input thread once a stopped export leaves it, so the loop ends when the
     * end-of-stream flag arrives or the export stops.
     */
    private class EncoderOutThread extends Thread {
        private MediaCodec codec;
        private MediaMuxer muxer;
        private volatile boolean running;

        public EncoderOutThread(MediaCodec codec, MediaMuxer muxer) {
            super("me_encoder_out");
            this.codec = codec;
            this.muxer = muxer;
            running = true;
        }

        @Override
        public void run() {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Stays -1 until the encoder reports its output format, when the track is added and
            // the muxer started; the muxer needs that format before any sample, and the cleanup
            // below only stops a muxer that got a track.
            int trackIndex = -1;
            while (running) {
                int index = codec.dequeueOutputBuffer(bufferInfo, 100000);
                // The buffer array is fetched on every pass, so a buffers-changed event is picked
                // up before the next index is used.
                ByteBuffer[] outputBuffers = codec.getOutputBuffers();

                switch (index) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                        MediaFormat newFormat = codec.getOutputFormat();
                        outputFormat = newFormat;
                        trackIndex = muxer.addTrack(newFormat);
                        muxer.start();
                        Log.d(TAG, "New format Encoder " + newFormat);
                        break;
                    }
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                        outputBuffers = codec.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        ByteBuffer outputBuffer = outputBuffers[index];
                        // Only non-empty, non-final buffers are written; the end-of-stream buffer
                        // is still released and ends the loop below.
                        if (bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                            // Adjust the ByteBuffer values to match BufferInfo (not needed?)
                            ensureMonotonic(bufferInfo);
                            ((Buffer) outputBuffer).position(bufferInfo.offset);
                            ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);

                            // Samples must be strictly later than the last written one, so after a
                            // write at 46439 µs another sample at 46439 µs is logged and dropped.
                            if (lastPresentationUs < bufferInfo.presentationTimeUs) {
                                lastPresentationUs = bufferInfo.presentationTimeUs;
                                int length = bufferInfo.size;
                                ((Buffer) outputBuffer).position(bufferInfo.offset);
                                ((Buffer) outputBuffer).limit(bufferInfo.offset + length);
                                byte[] chunk = new byte[length + 7]; // 7 is ADTS size
                                writeAdtsHeader(chunk, chunk.length);
                                outputBuffer.get(chunk, 7, length);

                                muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                                Log.i(TAG, chunk.length + " bytes written.");
                            } else {
                                Log.e(TAG, "error sample! its presentationTimeUs should not lower than before.");
                            }
                            // Tracks the latest non-empty sample time, including samples that were
                            // dropped.
                            lastOutputUs = bufferInfo.presentationTimeUs;
                        }
                        codec.releaseOutputBuffer(index, false);
                        // Progress is reported from each released buffer's time, including the
                        // end-of-stream buffer.
                        if (callback != null) notifyProgress(bufferInfo.presentationTimeUs);
                        break;

                }
                // Checked after every pass; bufferInfo keeps its last values when nothing was
                // dequeued, so a seen end of stream is not lost.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "EncoderOutThread: out");
                    break;
                }
            }
            // Codec and muxer are released on this thread after end of stream or a stop, and
            // muxer.stop() finalizes the file before onFinish is reported, which a stop skips.
            codec.stop();
            codec.release();
            if (trackIndex >= 0) muxer.stop();
            muxer.release();
            if (callback != null && MusicEffectExporterV19.this.running) callback.onComplete();
        }
    }

    /**
     * Moves decoded PCM from the filled queue into encoder input slots and returns each pooled
     * buffer to the free queue; it reads the exporter's own running flag, so a stop ends it at its
     * next 100 ms wait.
     */
    private class EncoderInThread extends Thread {
        private MediaCodec codec;

        private BlockingQueue<OutputBuffer> outQueue;
        private BlockingQueue<OutputBuffer> inQueue;
        private EncoderOutThread outputThread;

        public EncoderInThread(MediaCodec codec, BlockingQueue<OutputBuffer> outQueue, BlockingQueue<OutputBuffer> inQueue, EncoderOutThread outputThread) {
            super("me_encoder_in");
            this.codec = codec;
            this.outQueue = outQueue;
            this.inQueue = inQueue;
            this.outputThread = outputThread;
        }

        @Override
        public void run() {
            codec.start();
            outputThread.start();
            while (running) {
                int index = codec.dequeueInputBuffer(100000);
                // An encoder slot is claimed first and held while the decoded buffer is awaited.
                if (index < 0) continue;

                OutputBuffer outputBuffer = null;
                // Polls in 100 ms steps rather than blocking so a stop is noticed; an interrupt is
                // logged and the wait continues.
                while (running && outputBuffer == null) {
                    try {
                        outputBuffer = inQueue.poll(100000, TimeUnit.MICROSECONDS);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "EncoderInThread: ", e);
                    }
                }
                if (!running || outputBuffer == null) break;

                ByteBuffer[] inputBuffers = codec.getInputBuffers();
                ByteBuffer inputBuffer = inputBuffers[index];
                // Copies from position 0 up to the limit the decoder side set, which is the number
                // of bytes it wrote.
                inputBuffer.put(outputBuffer.buffer);

                MediaCodec.BufferInfo info = outputBuffer.bufferInfo;
                // An empty buffer is not queued; if it was the final one, its end-of-stream flag
                // is sent separately below.
                if (info.size > 0) {
                    codec.queueInputBuffer(index, info.offset, info.size, info.presentationTimeUs, info.flags);
                }

                // With four pooled buffers the free queue always has room, so the loop repeats
                // only after an interrupt.
                while (running) {
                    try {
                        outQueue.offer(outputBuffer, 100000, TimeUnit.MICROSECONDS);
                        break;
                    } catch (InterruptedException e) {
                        Log.e(TAG, "EncoderInThread: ", e);
                    }
                }

                // A final buffer with data already passed the flag through queueInputBuffer, so
                // only an empty final buffer needs an explicit end-of-stream buffer.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (info.size <= 0) {
                        signalEndOfStream(codec);
                    }
                    break;
                }
            }
            // After a stop no end of stream may reach the encoder output, so the output thread's
            // own flag is cleared to end its loop.
            if (!running) outputThread.running = false;
        }
    }

    /**
     * Drains decoded PCM, applies the fade and fills pooled buffers for the encoder; its running
     * flag shadows the exporter's and is cleared only by requestStop, so it keeps draining after a
     * stop until the decoder input thread exits.
     */
    private class DecoderOutThread extends Thread {
        private MediaCodec codec;
        private BlockingQueue<OutputBuffer> inQueue;
        private BlockingQueue<OutputBuffer> outQueue;
        private volatile boolean running = true;

        public DecoderOutThread(MediaCodec codec, BlockingQueue<OutputBuffer> inQueue, BlockingQueue<OutputBuffer> outQueue) {
            super("me_decoder_out");
            this.codec = codec;
            this.inQueue = inQueue;
            this.outQueue = outQueue;
        }

        /**
         * Called by DecoderInThread when a stopped export makes it leave its loop; the field is
         * volatile so this thread sees the write.
         */
        void requestStop() {
            running = false;
        }

        @Override
        public void run() {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            while (running) {
                int index = codec.dequeueOutputBuffer(bufferInfo, 100000);
                switch (index) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat newFormat = codec.getOutputFormat();
                        Log.d(TAG, "New format Decoder " + newFormat);
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        // fixTimestamp works on bufferInfo before its values are copied into the
                        // pooled buffer, so the encoder receives the adjusted time.
                        fixTimestamp(bufferInfo);
                        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
                        ByteBuffer outputBuffer = outputBuffers[index];
                        processOutputBuffer(bufferInfo, index, outputBuffer);
                        break;
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "DecoderOutThread: out finished");
                    break;
                }
            }
            // The decoder is stopped and released on this thread, after end of stream or a stop.
            codec.stop();
            codec.release();
        }

        /**
         * Copies one decoded buffer into a free pooled buffer, scaled by the fade gain when
         * looping past fadeStartUs, then releases the decoder slot and queues the pooled buffer
         * with the decoder's offset, size, time and flags.
         */
        public void processOutputBuffer(MediaCodec.BufferInfo bufferInfo, int index, ByteBuffer outputBuffer) {
            OutputBuffer obuffer = null;
            while (running && obuffer == null) {
                try {
                    obuffer = inQueue.poll(100000, TimeUnit.MICROSECONDS);
                } catch (InterruptedException e) {
                    Log.e(TAG, "DecoderOutThread: ", e);
                }
            }
            if (!running || obuffer == null) return;

            ByteBuffer buffer = obuffer.buffer;
            ((Buffer) buffer).clear();
            if (looping) {
                // Once the sample time passes fadeStartUs, every sample gets a gain from a falling
                // logistic curve over t = elapsed / fadeLengthUs, capped at 1. For example, t = 0
                // gives about 0.9975, t = 0.5 gives 0.5025 and t = 1 gives about 0.0075. The 0.005
                // floor keeps the gain from reaching zero.
                long currentTimeUs = bufferInfo.presentationTimeUs - fadeStartUs;
                if (currentTimeUs >= 0) {
                    // 开始淡出
                    float fadeProgress;
                    if (currentTimeUs > fadeLengthUs) {
                        fadeProgress = 1;
                    } else {
                        // With fadeLengthUs of 0, a sample at exactly fadeStartUs gives 0/0, a NaN
                        // gain, and every sample in that chunk becomes 0 after the cast.
                        fadeProgress = (float) currentTimeUs / fadeLengthUs;
                    }
                    float volume = (float) (1 - (1 / (1 + Math.exp(-12 * (fadeProgress - 0.5f)))));
                    volume = 0.005f + 0.995f * volume;
                    while (outputBuffer.hasRemaining()) {
                        // Reads the PCM as 16-bit samples and truncates each scaled value toward
                        // zero; a gain of 0.5025 on a sample of 1000 gives 502.
                        buffer.putShort((short) (volume * outputBuffer.getShort()));
                    }
                } else {
                    // Before fadeStartUs the bytes are copied unchanged.
                    buffer.put(outputBuffer);
                }
            } else {
                buffer.put(outputBuffer);
            }
            // The slot goes back to the decoder only after its bytes are copied, since the codec
            // may refill it at once.
            codec.releaseOutputBuffer(index, false);

            obuffer.bufferInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
            ((Buffer) obuffer.buffer).flip();
            while (running) {
                try {
                    outQueue.offer(obuffer, 100000, TimeUnit.MICROSECONDS);
                    break;
                } catch (InterruptedException e) {
                    Log.e(TAG, "DecoderOutThread: ", e);
                }
            }
        }
    }

    /**
     * Feeds extractor samples to the decoder, with times relative to startSampleTime, until the
     * source ends or durationUs is reached.
     */
    private class DecoderInThread extends Thread {
        private MediaCodec codec;
        private MediaExtractor extractor;
        private DecoderOutThread decoderOutThread;

        public DecoderInThread(MediaCodec codec, MediaExtractor extractor, DecoderOutThread decoderOutThread) {
            super("me_decoder_in");
            this.codec = codec;
            this.extractor = extractor;
            this.decoderOutThread = decoderOutThread;
        }

        @Override
        public void run() {
            codec.start();
            decoderOutThread.start();

            beginDecode:
            while (running) {
                int inIndex = codec.dequeueInputBuffer(100000);
                // Retries every 100 ms until a slot frees or the export stops.
                if (inIndex < 0) continue;

                ByteBuffer[] inputBuffers = codec.getInputBuffers();
                ByteBuffer dstBuf = inputBuffers[inIndex];
                int sampleSize = extractor.readSampleData(dstBuf, 0);
                int flags = extractor.getSampleFlags();
                long timeUs = extractor.getSampleTime() - startSampleTime;
                if (sampleSize > 0) {
                    codec.queueInputBuffer(inIndex, 0, sampleSize, timeUs, flags);
                }
                // Input ends when the extractor has no next sample, the sample carries end of
                // stream, or its time reaches durationUs; with durationUs at 10000000 and samples
                // every 23220 µs, the first sample at or past 10 s is still queued, then input
                // ends.
                if (!extractor.advance() || ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) || timeUs >= durationUs) {
                    // An explicit end-of-stream buffer is sent unless the flag already went out
                    // with a queued non-empty sample.
                    if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 || sampleSize <= 0) {
                        signalEndOfStream(codec);
                    }
                    Log.i(TAG, "run: decoder input signal eos");
                    break beginDecode;
                }
            }
            // A stopped export leaves without sending end of stream, so the output thread is told
            // to stop instead.
            if (!running) decoderOutThread.requestStop();
        }
    }
}
