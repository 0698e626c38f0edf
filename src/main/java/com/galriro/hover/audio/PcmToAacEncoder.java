/*
 * Encodes a raw 16-bit mono PCM file into AAC inside an MP4 container using MediaCodec and
 * MediaMuxer. encode opens the input, configures and starts the encoder, and runs a loop that
 * fills free input buffers from the file and drains output into the muxer until the end-of-stream
 * buffer comes out. The muxer's single track is added, and the muxer started, only when the
 * encoder reports its output format. The finally block releases the encoder, the muxer and the
 * input channel even when encoding fails.
 */
package com.galriro.hover.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class PcmToAacEncoder {
    private static final String TAG = "PCM2M4aHelper";
    private int sampleRate = 44100, bitRate = 32 * 1000;
    private MediaCodec encoder;
    private FileChannel inputChannel;
    private String pcmPath, outputPath;

    private MediaMuxer muxer;

    public PcmToAacEncoder(int sampleRate, int bitRate, String pcmPath, String outputPath) {
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
        this.pcmPath = pcmPath;
        this.outputPath = outputPath;
    }

    private void configureEncoder() throws IOException {
        encoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        // Profile value 2 is AAC LC, and each input buffer holds at most 8192 bytes of PCM.
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, 2);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);

        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    public void encode() throws IOException {
        // The muxer is created before the try, so it exists when finally releases it.
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        try {
            inputChannel = new FileInputStream(pcmPath).getChannel();
            configureEncoder();
            encoder.start();
            runEncodeLoop();
            encoder.stop();
            muxer.stop();
        } finally {
            if (encoder != null) {
                encoder.release();
            }
            muxer.release();
            if (inputChannel != null) {
                inputChannel.close();
            }
        }
    }

    private void runEncodeLoop() throws IOException {
        long timeoutUs = 500;
        ByteBuffer[] inputBuffers, outputBuffers;
        int inputIndex, outputIndex;

        boolean writeEnd = false;
        inputBuffers = encoder.getInputBuffers();
        outputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        double presentationTimeUs = 0;
        int totalBytesRead = 0;
        int trackIndex = 0;
        // The outer loop ends when the last dequeued output carried exactly the end-of-stream
        // flag.
        do {
            inputIndex = 0;
            // Keeps feeding while the codec hands out input buffers within the timeout, and stops
            // feeding for good once end of stream has been queued.
            while (inputIndex != MediaCodec.INFO_TRY_AGAIN_LATER && writeEnd == false) {
                inputIndex = encoder.dequeueInputBuffer(timeoutUs);
                if (inputIndex >= 0) {
                    ByteBuffer buffer = inputBuffers[inputIndex];
                    buffer.clear();

                    int bytesRead = inputChannel.read(buffer);
                    if (bytesRead == -1) { //-1 implies EOS
                        writeEnd = true;
                        encoder.queueInputBuffer(inputIndex, 0, 0, (long) presentationTimeUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        // Each buffer is stamped with the time of the bytes queued before it. The
                        // first buffer gets 0, and after 8192 bytes the next gets 1000000 × 4096 /
                        // 44100 = 92879 us.
                        totalBytesRead += bytesRead;
                        encoder.queueInputBuffer(inputIndex, 0, bytesRead,
                                (long) presentationTimeUs, 0);

                        // 16-bit mono: two bytes per sample
                        presentationTimeUs = 1000000L * (totalBytesRead / 2) / sampleRate;
                    }
                }
            }
            // Drain audio
            outputIndex = 0;
            // Drains every ready output buffer until the codec has none within the timeout.
            while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                outputIndex = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
                if (outputIndex >= 0) {
                    ByteBuffer outBuffer = outputBuffers[outputIndex];
                    outBuffer.position(bufferInfo.offset);
                    outBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    // Non-empty codec config buffers are not written to the muxer
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        if (bufferInfo.size != 0) {
                            encoder.releaseOutputBuffer(outputIndex, false);
                            // continue skips the write; the codec setup data reaches the muxer
                            // through the output format passed to addTrack.
                            continue;
                        }
                    }
                    muxer.writeSampleData(trackIndex, outputBuffers[outputIndex], bufferInfo);
                    encoder.releaseOutputBuffer(outputIndex, false);
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = encoder.getOutputFormat();
                    Log.v(TAG, "Output format changed - " + newFormat);
                    // addTrack and start must come before any writeSampleData, so this event must
                    // arrive before the first data buffer.
                    trackIndex = muxer.addTrack(newFormat);
                    muxer.start();
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.e(TAG, "Output buffers changed during encode!");
                    // The cached array is fetched again, since indexes from later dequeues refer
                    // to the new array.
                    outputBuffers = encoder.getOutputBuffers();
                } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // NO OP
                } else {
                    Log.e(TAG, "Unknown return code from dequeueOutputBuffer - "
                            + outputIndex);
                }
            }
        } while (bufferInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}
