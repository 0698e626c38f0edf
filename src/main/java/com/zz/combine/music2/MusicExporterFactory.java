/*
 * Creates a MusicEffectExporter from a MediaSource, an open extractor or a file path. It chooses
 * MusicEffectExporterV21 from Lollipop onward and MusicEffectExporterV19 below it. Every variant
 * passes the looping, fade and duration settings through unchanged.
 */
package com.zz.combine.music2;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.zz.combine.music.MediaTrackUtil;
import com.zz.combine.media.MediaSource;

import java.io.IOException;

public class MusicExporterFactory {
	
	public static MusicEffectExporter createForTimeline(MediaSource musicTimeline, boolean isLooping, long fadeStartUs, long fadeLengthUs, long durationUs) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return new MusicEffectExporterV21(musicTimeline.getExtractor(), musicTimeline.getFormat(), isLooping, fadeStartUs, fadeLengthUs, durationUs);
		} else {
			return new MusicEffectExporterV19(musicTimeline.getExtractor(), musicTimeline.getFormat(), isLooping, fadeStartUs, fadeLengthUs, durationUs);
		}
	}

	public static MusicEffectExporter createForExtractor(MediaExtractor extractor, MediaFormat inputFormat, boolean isLooping, long fadeStartUs, long fadeLengthUs, long durationUs) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return new MusicEffectExporterV21(extractor, inputFormat, isLooping, fadeStartUs, fadeLengthUs, durationUs);
		} else {
			return new MusicEffectExporterV19(extractor, inputFormat, isLooping, fadeStartUs, fadeLengthUs, durationUs);
		}
	}
	
	/**
	 * Releases the new extractor and rethrows when the path cannot be opened. Otherwise the
	 * extractor is handed to the exporter, which can free it with releaseExtractor.
	 */
	public static MusicEffectExporter createForPath(String musicPath, boolean isLooping, long fadeStartUs, long fadeLengthUs, long durationUs) throws IOException {
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(musicPath);
		} catch (IOException e) {
			extractor.release();
			throw e;
		}
		// This selects the first audio track on the extractor, so the exporter reads that track;
		// the format is null when there is no audio track.
		MediaFormat inputFormat = MediaTrackUtil.selectAudioFormat(extractor);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return new MusicEffectExporterV21(extractor, inputFormat, isLooping, fadeStartUs, fadeLengthUs, durationUs);
		} else {
			return new MusicEffectExporterV19(extractor, inputFormat, isLooping, fadeStartUs, fadeLengthUs, durationUs);
		}
	}
	
}
