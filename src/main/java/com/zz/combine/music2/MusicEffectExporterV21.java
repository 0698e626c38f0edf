/*
 * Performs the same decode, fade and AAC re-encode into an MPEG-4 file as the synchronous
 * exporter, but through MediaCodec's asynchronous callbacks on two looper threads. Each codec is
 * created on its own handler thread, so its callbacks run there. Decoder callbacks read extractor
 * samples and copy faded PCM into pooled buffers, and encoder callbacks take those buffers and
 * write AAC to the muxer. Four pooled buffers cycle between a free queue and a filled queue, and a
 * wait on either blocks only its own thread. decodeFinished and encodeFinished turn each codec's
 * later input slots into end-of-stream buffers, and the end-of-stream outputs release the codecs,
 * finalize the muxer and quit the threads.
 */
package com.zz.combine.music2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RequiresApi(api = 21)
public class MusicEffectExporterV21 extends MusicEffectExporter {
    private static final String TAG = "MusicEffectExporterV21";

    /**
     * Created in createEncoder on the encode thread and shared by the encoder callbacks and
     * releaseEncoder.
     */
    private MediaMuxer muxer;
    private HandlerThread decodeThread;
    private HandlerThread encodeThread;
    private Handler decodeHandler;
    private Handler encodeHandler;

    /**
     * Volatile because stop and encoder setup or errors set it outside the decode thread; once
     * true, the decoder's next input slot gets an end-of-stream buffer.
     */
    private volatile boolean decodeFinished = false;
    /**
     * Read and set only by the encoder start runnable and feedEncoder, both on the encode thread.
     */
    private boolean encodeFinished = false;
    private long startSampleTime = 0;
    /**
     * -1 until the encoder reports its output format and the track is added.
     */
    private int muxerTrackIndex = -1;

    /**
     * Also marks decoding finished, so the decoder winds down through end of stream and releases
     * itself instead of reading further samples.
     */
    @Override
    public void stop() {
        super.stop();
        decodeFinished = true;
    }

    @SuppressWarnings({"deprecation"})
    public MusicEffectExporterV21(MediaExtractor mediaExtractor, MediaFormat mediaFormat, boolean looping, long fadeStartUs, long fadeLengthUs, long audioDurationUs) {
        super(mediaExtractor, mediaFormat, looping, fadeStartUs, fadeLengthUs, audioDurationUs);
    }

    @Override
    public void startExport(final String mOutPath) {
        Log.d(TAG, "exportEffectedMusic() called with: mOutPath = [" + mOutPath + "]");

        // Both threads are started and their handlers bound before any work is posted; getLooper
        // waits until the thread's looper exists.
        decodeThread = new DecoderHandlerThread();
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());

        encodeThread = new EncoderHandlerThread();
        encodeThread.start();
        encodeHandler = new Handler(encodeThread.getLooper());

        // Rewinds to the first sync sample, and the first sample's time becomes the zero point for
        // decoder input.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
        startSampleTime = extractor.getSampleTime();

        final BlockingQueue<OutputBuffer> freeBuffers = new ArrayBlockingQueue<>(4);
        final BlockingQueue<OutputBuffer> filledBuffers = new ArrayBlockingQueue<>(4);
        for (int i = 0; i < 4; i++) {
            freeBuffers.offer(new OutputBuffer(294912));
        }
        // Flags are reset before either runnable is posted, so the first decoder input callback
        // reads samples.
        running = true;
        decodeFinished = false;
        lastSampleTimeUs = -1;
        // The decoder is created and started on the decode thread, which makes that thread's
        // looper carry its callbacks.
        decodeHandler.post(new Runnable() {

            @Override
            public void run() {
                MediaCodec decoder = null;
                try {
                    decoder = createDecoder(inputFormat, extractor, freeBuffers, filledBuffers);
                } catch (IOException e) {
                    Log.e(TAG, "run: ", e);
                    // Clearing running makes the encoder's next wait give up and release the
                    // encoder and muxer.
                    running = false;
                    if (callback != null) callback.onError(e);
                    if (decoder != null) decoder.release();
                    if (decodeThread != null) decodeThread.quit();
                    return;
                }
                // The decoder runs until its end-of-stream output releases it.
                decoder.start();
            }
        });

        encodeHandler.post(new Runnable() {
            @Override
            public void run() {
                MediaCodec encoder = null;
                try {
                    encoder = createEncoder(inputFormat, freeBuffers, filledBuffers, mOutPath);
                } catch (IOException e) {
                    Log.e(TAG, "run: ", e);
                    running = false;
                    // An encoder failure also marks decoding finished, so the decoder ends through
                    // end of stream and releases itself.
                    decodeFinished = true;
                    if (callback != null) callback.onError(e);
                    if (encoder != null) encoder.release();
                    if (muxer != null) muxer.release();
                    if (encodeThread != null) encodeThread.quit();
                    return;
                }
                // Reset before start so the first input callback waits for decoded data.
                encodeFinished = false;
                encoder.start();
                if (callback != null) callback.onStart();
            }
        });
    }

    /**
     * Creates the decoder and sets its callbacks before configure, as asynchronous mode requires.
     */
    private MediaCodec createDecoder(MediaFormat mediaFormat, final MediaExtractor extractor, final BlockingQueue<OutputBuffer> freeBuffers, final BlockingQueue<OutputBuffer> filledBuffers) throws IOException {
        MediaCodec decoder = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
        decoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                ByteBuffer buffer = codec.getInputBuffer(index);
                if (buffer != null) {
                    // Each slot gets the next sample with its time relative to startSampleTime;
                    // reaching the end, an end-of-stream sample or durationUs sets decodeFinished,
                    // and the following slot carries an empty end-of-stream buffer.
                    if (!decodeFinished) {
                        int sampleSize = extractor.readSampleData(buffer, 0);
                        int flags = extractor.getSampleFlags();
                        long timeUs = extractor.getSampleTime() - startSampleTime;
                        if (sampleSize > 0) {
                            codec.queueInputBuffer(index, 0, sampleSize, timeUs, flags);
                        }
                        if (!extractor.advance() || ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) || timeUs >= durationUs) {
                            decodeFinished = true;
                        }
                    } else {
                        // No extractor call here: after an error the caller may have released it.
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                // The final output still goes through drainDecoder so its end-of-stream flag
                // reaches the encoder by the filled queue; only then is the decoder stopped,
                // released and its thread quit after already-due messages.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.i(TAG, "onOutputBufferAvailable: receive eos");
                    drainDecoder(codec, index, info, freeBuffers, filledBuffers);
                    codec.stop();
                    codec.release();
                    if (decodeThread != null) decodeThread.quitSafely();
                } else {
                    fixTimestamp(info);
                    drainDecoder(codec, index, info, freeBuffers, filledBuffers);
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                Log.e(TAG, "onError decoder : ", e);
                // Clearing running makes the encoder side abandon its waits and release itself.
                running = false;
                codec.release();
                if (decodeThread != null) decodeThread.quit();
                if (callback != null) callback.onError(new IOException(e));
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                Log.d(TAG, "onOutputFormatChanged: " + format);
            }
        });
        decoder.configure(mediaFormat, null, null, 0);
        return decoder;

    }

    /**
     * Opens the muxer before building the encoder, so if encoder creation throws the muxer is
     * already set for the caller to release.
     */
    private MediaCodec createEncoder(MediaFormat inFormat, final BlockingQueue<OutputBuffer> freeBuffers, final BlockingQueue<OutputBuffer> filledBuffers, String path) throws IOException {
        Log.d(TAG, "newEncoder: in = " + inFormat);
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaFormat format = createAudioFormat(inFormat, MediaFormat.MIMETYPE_AUDIO_AAC);
        encoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
                // codec and encoder are the same object here.
                feedEncoder(codec, index, filledBuffers, encoder, freeBuffers);
            }

            @Override
            public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo bufferInfo) {
                // The encoder's final output finishes the export: muxer.stop finalizes the file
                // before onComplete fires.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d(TAG, "onOutputBufferAvailable: encode eos");
                    codec.stop();
                    codec.release();
                    muxer.stop();
                    muxer.release();
                    if (encodeThread != null) encodeThread.quitSafely();
                    if (callback != null) callback.onComplete();
                } else {
                    ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                    if (outputBuffer != null) {
                        if (bufferInfo.size > 0) {
                            // Adjust the ByteBuffer values to match BufferInfo (not needed?)
                            ensureMonotonic(bufferInfo);
                            ((Buffer) outputBuffer).position(bufferInfo.offset);
                            ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);

                            // Samples must be strictly later than the last written one; duplicates
                            // and backward steps are logged and dropped.
                            if (lastPresentationUs < bufferInfo.presentationTimeUs) {
                                lastPresentationUs = bufferInfo.presentationTimeUs;
                                int length = bufferInfo.size;
                                ((Buffer) outputBuffer).position(bufferInfo.offset);
                                ((Buffer) outputBuffer).limit(bufferInfo.offset + length);
                                byte[] chunk = new byte[length + 7]; // 7 is ADTS size
                                writeAdtsHeader(chunk, chunk.length);
                                outputBuffer.get(chunk, 7, length);

                                muxer.writeSampleData(muxerTrackIndex, outputBuffer, bufferInfo);
                                Log.i(TAG, chunk.length + " bytes written.");
                            } else {
                                Log.e(TAG, "error sample! its presentationTimeUs should not lower than before.");
                            }
                            lastOutputUs = bufferInfo.presentationTimeUs;
                        }
                        encoder.releaseOutputBuffer(index, false);
                        // Reported for every data buffer, with no callback check here.
                        notifyProgress(bufferInfo.presentationTimeUs);
                    }
                }
            }

            @Override
            public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                Log.e(TAG, "onError encoder: ", e);
                // Also marks decoding finished so the decoder stops reading and ends through end
                // of stream.
                running = false;
                decodeFinished = true;
                releaseEncoder(codec);
                if (callback != null) callback.onError(new IOException(e));
            }

            @Override
            public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                Log.d(TAG, "onOutputFormatChanged: " + format);
                outputFormat = format;
                // The muxer can start only once the encoder's actual output format is known, so
                // the track is added and the muxer started here.
                muxerTrackIndex = muxer.addTrack(format);
                muxer.start();
            }
        });
        Log.d(TAG, "newEncoder: new = " + format);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return encoder;
    }

    /**
     * Fills one encoder input slot from the filled queue, blocking the encode thread in 100 ms
     * polls until a decoded buffer arrives or the export stops, then returns the pooled buffer to
     * the free queue.
     */
    public void feedEncoder(@NonNull MediaCodec codec, int index, BlockingQueue<OutputBuffer> filledBuffers, MediaCodec encoder, BlockingQueue<OutputBuffer> freeBuffers) {
        ByteBuffer inputBuffer = encoder.getInputBuffer(index);
        if (inputBuffer != null) {
            if (!encodeFinished) {
                OutputBuffer outputBuffer = null;
                while (running && outputBuffer == null) {
                    try {
                        outputBuffer = filledBuffers.poll(100000, TimeUnit.MICROSECONDS);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "EncoderInThread: ", e);
                    }
                }
                if (!running || outputBuffer == null) {
                    // The export ended early, so the encoder and muxer are released unfinished.
                    releaseEncoder(encoder);
                    return;
                }
                inputBuffer.put(outputBuffer.buffer);
                MediaCodec.BufferInfo info = outputBuffer.bufferInfo;
                // Queued even with size 0, since the decoder's end-of-stream buffer can be empty
                // and its flag must still reach the encoder.
                encoder.queueInputBuffer(index, info.offset, info.size, info.presentationTimeUs, info.flags);
                // With four pooled buffers the free queue always has room, so the loop repeats
                // only after an interrupt.
                while (running) {
                    try {
                        freeBuffers.offer(outputBuffer, 100000, TimeUnit.MICROSECONDS);
                        break;
                    } catch (InterruptedException e) {
                        Log.e(TAG, "EncoderInThread: ", e);
                    }
                }
                // Once the flag has passed, later slots take the else branch and get empty
                // end-of-stream buffers instead of waiting on the queue.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    encodeFinished = true;
                }
            } else {
                Log.d(TAG, "encodeEffectedMusic: send encode eos");
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }
    }

    /**
     * Runs on the decode thread: takes a free pooled buffer, copies or fades the decoded PCM into
     * it, releases the decoder slot and queues the pooled buffer with the decoder's buffer info.
     */
    public void drainDecoder(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo bufferInfo, BlockingQueue<OutputBuffer> freeBuffers, BlockingQueue<OutputBuffer> filledBuffers) {
        ByteBuffer outputBuffer = codec.getOutputBuffer(index);
        if (outputBuffer != null) {
            OutputBuffer obuffer = null;
            while (running && obuffer == null) {
                try {
                    obuffer = freeBuffers.poll(100000, TimeUnit.MICROSECONDS);
                } catch (InterruptedException e) {
                    Log.e(TAG, "DecoderOutThread: ", e);
                }
            }
            if (!running || obuffer == null) {
                // Returned so the decoder can still reach its end-of-stream output and be released.
                codec.releaseOutputBuffer(index, false);
                return;
            }
            ByteBuffer buffer = obuffer.buffer;
            ((Buffer) buffer).clear();
            if (looping) {
                // Gain = 0.005 + 0.995 * (1 - 1 / (1 + e^(-12 * (t - 0.5)))), with t = elapsed /
                // fadeLengthUs capped at 1. For example, t = 0 gives about 0.9975, t = 0.5 gives
                // 0.5025 and t = 1 gives about 0.0075.
                long currentTimeUs = bufferInfo.presentationTimeUs - fadeStartUs;
                if (currentTimeUs >= 0) {
                    // 开始淡出
                    float fadeProgress;
                    if (currentTimeUs > fadeLengthUs) {
                        fadeProgress = 1;
                    } else {
                        fadeProgress = (float) currentTimeUs / fadeLengthUs;
                    }
                    float volume = (float) (1 - (1 / (1 + Math.exp(-12 * (fadeProgress - 0.5f)))));
                    volume = 0.005f + 0.995f * volume;
                    while (outputBuffer.hasRemaining()) {
                        // Reads 16-bit samples and truncates toward zero; a gain of 0.5025 on 1000
                        // gives 502.
                        buffer.putShort((short) (volume * outputBuffer.getShort()));
                    }
                } else {
                    buffer.put(outputBuffer);
                }
            } else {
                buffer.put(outputBuffer);
            }
            // Released only after the copy, since the decoder may refill the slot at once.
            codec.releaseOutputBuffer(index, false);
            // Flip after this sets the limit to the bytes written, the span feedEncoder copies.
            obuffer.bufferInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
            ((Buffer) obuffer.buffer).flip();
            while (running) {
                try {
                    filledBuffers.offer(obuffer, 100000, TimeUnit.MICROSECONDS);
                    break;
                } catch (InterruptedException e) {
                    Log.e(TAG, "DecoderOutThread: ", e);
                }
            }
        }
    }

    /**
     * Used when the export ends early; quit drops pending encode-thread messages, unlike the
     * quitSafely at end of stream.
     */
    private void releaseEncoder(MediaCodec encoder) {
        encoder.release();
        muxer.release();
        if (encodeThread != null) encodeThread.quit();
    }

    /**
     * Looper thread that carries the decoder's callbacks.
     */
    private class DecoderHandlerThread extends HandlerThread {

        public DecoderHandlerThread() {
            super("music_d");
        }
    }

    /**
     * Looper thread that carries the encoder's callbacks and its blocking waits on the filled
     * queue.
     */
    private class EncoderHandlerThread extends HandlerThread {

        public EncoderHandlerThread() {
            super("music_e");
        }

    }
}
