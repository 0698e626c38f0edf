package com.galriro.filter.c;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * <h3>VideoEncoderCore</h3> Класс реализует кодек
 */
public class VideoEncoderCore {


    /**
     * lastPresentationTimeUs Последнее значение времени кадра
     */
    private long lastPresentationTimeUs = -1;
    /**
     * bufferInfo Объект буфера
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * codec Экземпляр класса MediaCodec
     */
    private MediaCodec codec;
    /**
     * muxerStarted Флаг, если процесс мультиплексирования стартовал
     */
    private boolean muxerStarted;
    /**
     * inputSurface входная поверхность кодека
     */
    private Surface inputSurface;
    /**
     * muxer мультиплексор видео
     */
    private MediaMuxer muxer;

    /**
     * trackIndex Номер дорожки
     */
    private int trackIndex;

    /**
     * VideoEncoderCore Конструктор класс, инициализирует видео кодек
     *
     * @param width      Ширина кадра
     * @param height     Высота кадра
     * @param bitrate    Битрейт
     * @param outputFile Выходной файл
     */
    public VideoEncoderCore(int width, int height, int bitrate, File outputFile)
            throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // Surface input is required for createInputSurface below.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // 30 fps with a 1-second I-frame interval gives a keyframe about every 30 frames.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // A manufacturer match requests an encoder by name. Every other device gets the default
        // AVC encoder.
        if (isHuawei()) {
            codec = MediaCodec.createByCodecName("OMX.google.h264.encoder");
            Log.d("VideoEncoderCore", "VideoEncoderCore: isHuaWei");
        } else {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Must fall between configure and start, as MediaCodec requires.
        inputSurface = codec.createInputSurface();
        codec.start();

        muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The track is added only once the codec reports its output format, so -1 means no track
        // yet.
        trackIndex = -1;
        muxerStarted = false;
    }

    /**
     * getInputSurface Метод получения входной поверхности кодека
     *
     * @return входная поверхность кодека
     */
    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * release Метод освобождения ресурсов видео записи
     */
    public void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        if (muxer != null) {
            // muxer.stop requires a started muxer, which happens only after an output format
            // change was seen.
            if (muxerStarted) {
                muxer.stop();
                muxerStarted = false;
            }
            muxer.release();
            muxer = null;
        }
    }

    /**
     * drainEncoder Метод передачи закодированных данных из кодека в мультиплексор
     *
     * @param endOfStream Флаг, если запись завершается
     */
    public void drainEncoder(boolean endOfStream) {
        // 10 ms per dequeue.
        final int TIMEOUT_USEC = 10000;

        if (endOfStream) {
            codec.signalEndOfInputStream();
        }
        ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
        while (true) {
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = codec.getOutputFormat();
                Log.d("VideoEncoderCore", "encoder output format changed: " + newFormat);
                // The track is added and the muxer started once, before any sample is written.
                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.w("VideoEncoderCore", "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");

                    }
                    // Keeps times strictly increasing. If the last was 1000000 and 990000 arrives,
                    // it becomes 1010000.
                    if (bufferInfo.presentationTimeUs <= lastPresentationTimeUs) {
                        bufferInfo.presentationTimeUs = lastPresentationTimeUs + 10000L;
                        Log.d("VideoEncoderCore", "drainEncoder: wrong presentationTimeUs");
                    }
                    lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                    // adjust the ByteBuffer values to match BufferInfo
                    ((Buffer) encodedData).position(bufferInfo.offset);
                    ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);

                    muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                }
                // Every dequeued buffer is returned, even an empty one, or the codec runs out of
                // output buffers.
                codec.releaseOutputBuffer(encoderStatus, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.w("VideoEncoderCore", "reached end of stream unexpectedly");
                    }
                    break;      // out of while
                }
            }
        }
    }

    private boolean isHuawei() {
        return Build.MANUFACTURER.toUpperCase().contains("HUAWEI");
    }
}
