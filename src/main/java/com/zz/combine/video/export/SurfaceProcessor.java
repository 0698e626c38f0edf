/*
 * Sits between decoder and encoder: takes the encoder's input surface, returns the surface
 * decoders render into, and decides per frame whether to render.
 */
package com.zz.combine.video.export;

import android.media.MediaCodec;
import android.view.Surface;

/**
 * 往解码器surface配置的输出对象
 */
public interface SurfaceProcessor {

    Surface configureSurface(Surface decodeSurface, int encodeWidth, int encodeHeight,
                             SurfaceVideoExport.FrameSync frameSync);

    boolean processFrame(MediaCodec.BufferInfo bufferInfo);


    void release();
}
