/*
 * Base for audio exporters that re-encode a track read from a MediaExtractor; subclasses implement
 * startExport. The constructor fixes the duration, derives the ADTS flag from DeviceUtils checks
 * and probes timestamps, which moves the extractor's read position. Helpers let subclasses report
 * progress, rewrite or force increasing presentation times, and build encoder formats and ADTS
 * headers. getOutputFormat exposes the output format.
 */
package com.zz.combine.music2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.support.annotation.NonNull;
import android.util.Log;

import com.zz.combine.music.ExportCallback;
import com.zz.combine.util.DeviceUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class MusicEffectExporter {

	protected ExportCallback callback;
	protected MediaFormat outputFormat;

	protected long lastPresentationUs;
	protected boolean looping = false;
	protected boolean running = false;
	protected MediaExtractor extractor;
	protected long fadeStartUs;
	protected long fadeLengthUs;
	protected long durationUs;
	protected MediaFormat inputFormat;

	protected long lastOutputUs = -1;
	protected boolean needsAdtsHeader = false;
	protected long lastSampleTimeUs = -1;
	private boolean hasTimestamps = false;
	private long bytesPerSample = 0;
	private long sampleRate = 0;
	private long timestampUs = 0;

	/**
	 * A durationUs of -1 means the track's KEY_DURATION is used instead.
	 */
	public MusicEffectExporter(MediaExtractor extractor, MediaFormat inputFormat, boolean looping, long fadeStartUs, long fadeLengthUs, long durationUs) {
		this.extractor = extractor;
		this.inputFormat = inputFormat;
		this.looping = looping;
		this.fadeStartUs = fadeStartUs;
		this.fadeLengthUs = fadeLengthUs;
		this.durationUs = durationUs;
		// 未指定时长时使用音轨时长
		if (this.durationUs == -1L) {
			this.durationUs = this.inputFormat.getLong(MediaFormat.KEY_DURATION);
		}
		needsAdtsHeader = DeviceUtils.isHuawei() || DeviceUtils.hasAudioEncoderQuirk() || DeviceUtils.hasAudioTimestampQuirk();
		initTimestamps();
	}

	@NonNull
	protected MediaFormat createAudioFormat(MediaFormat inputFormat, String audioFormat) {
		MediaFormat format = MediaFormat.createAudioFormat(audioFormat,
				inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
				inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));

		format.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1024);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 96 * 1024 * 3);
		return format;
	}

	public void setCallback(ExportCallback callback) {
		this.callback = callback;
	}

	protected void notifyProgress(long presentationTimeUs) {
		if (callback != null) {
			// This is float division, so a durationUs of zero yields infinity or NaN rather than
			// an exception.
			callback.onProgress((float) presentationTimeUs / durationUs);
		}
	}

	public void stop() {
		running = false;
	}

	public void releaseExtractor() {
		if (extractor != null) {
			extractor.release();
			extractor = null;
		}
	}

	public MediaFormat getOutputFormat() {
		return outputFormat;
	}

	public abstract void startExport(String outPath);
	
	protected void initTimestamps() {
		hasTimestamps = detectTimestamps();
		if (hasTimestamps) {
			sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			if (inputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
				bytesPerSample = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2;
			else
				bytesPerSample = 2;
		}
	}
	
	/**
	 * Seeks to 0, skips 4 samples, then requires each of the next 10 sample times to be strictly
	 * greater than the previous one. An end-of-stream time of -1 breaks the run. The extractor is
	 * left 14 samples past the start.
	 */
	private boolean detectTimestamps() {
		extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
		
		int i, term = 10;
		long lastSample = -1, current;
		int increases = 0;
		
		// Skip 4 samples
		for (i = 0; i < 4; i++)
			extractor.advance();
		
		for (i = 0; i < term; i++) {
			extractor.advance();
			current = extractor.getSampleTime();
			if (current > lastSample)
				increases++;
			lastSample = current;
		}
		
		return increases == term;
	}
	
	protected void fixTimestamp(MediaCodec.BufferInfo bufferInfo) {
		if (hasTimestamps) {
			// Advances a running clock by the buffer's frame count. For example, 4096 bytes of
			// stereo at 44100 Hz is 1024 frames, and 1024*1000000/44100 truncates to 23219 us.
			timestampUs += ((long) bufferInfo.size) / bytesPerSample * 1000000 / sampleRate;
			bufferInfo.presentationTimeUs = timestampUs;
		}
	}
	
	protected void ensureMonotonic(@NonNull MediaCodec.BufferInfo bufferInfo) {
		// Moves a non-increasing time to 333 us past the last one. lastOutputUs is not updated
		// here, so callers must record it.
		if (lastOutputUs >= bufferInfo.presentationTimeUs) {
			Log.w("BaseMusicEffectExporter", "onOutputBufferAvailable: last = " + lastOutputUs + " presentUs = " + bufferInfo.presentationTimeUs);
			bufferInfo.presentationTimeUs = lastOutputUs + 333L;
		}
	}

	/**
	 * Fills a 7-byte header in which only packetLen varies. It is spread as a 13-bit field over
	 * the low 2 bits of byte 3, all of byte 4 and the top 3 bits of byte 5.
	 */
	protected void writeAdtsHeader(byte[] header, int packetLen) {
		int profile = 2;  //AAC LC
		int freqIdx = 4;  //4: 44.1KHz	3: 48k
		int chanCfg = 2;  //CPE


		// fill in ADTS data
		header[0] = (byte) 0xFF;
		header[1] = (byte) 0xF9;
		header[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
		header[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
		header[4] = (byte) ((packetLen & 0x7FF) >> 3);
		header[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
		header[6] = (byte) 0xFC;
	}
	
	/**
	 * A direct little-endian buffer paired with its own BufferInfo.
	 */
	protected class OutputBuffer {
		public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		public final ByteBuffer buffer;
		
		public OutputBuffer(int maxCapacity) {
			buffer = ByteBuffer.allocateDirect(maxCapacity);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
		}
	}
}
