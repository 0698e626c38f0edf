/*
 * Supplies encoded samples, their format and duration to an exporter; rewind resets reading and
 * release frees resources.
 */
package com.zz.combine.video.source;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * 帧来源的抽象，例如视频文件
 */
public interface FrameSource {

    boolean readSample(MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer);

    void rewind();

    long getDurationUs();

    void release();

    MediaFormat getFormat();
}
