/*
 * Finds the first video or audio track in a MediaExtractor by MIME type and builds fixed H.264
 * encoder formats. The select methods call the find methods. They then select the found track on
 * the extractor and return its format, or null when no track matches. Both format builders set 30
 * fps, a one-second keyframe interval, 20,000,000 bit/s and surface input, and differ only in
 * frame size.
 */
package com.zz.combine.music;

import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.zz.combine.util.DeviceUtils;

/**
 * 媒体格式工具
 */
public class MediaTrackUtil {
	/**
	 * With no video track this returns null and leaves the extractor's track selection untouched.
	 */
	public static MediaFormat selectVideoFormat(MediaExtractor extractor) {
		int trackId = findVideoTrack(extractor);
		MediaFormat result = null;
		if (trackId >= 0){
			extractor.selectTrack(trackId);
			result = extractor.getTrackFormat(trackId);
		}
		return result;
	}
	
	/**
	 * Returns the index of the first track whose MIME contains "video/", or -1. Every format it
	 * inspects is logged.
	 */
	public static int findVideoTrack(MediaExtractor extractor) {
		// Select the first video track we find, ignore the rest.
		int numTracks = extractor.getTrackCount();
		for (int i = 0; i < numTracks; i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			Log.d("MediaFormat", "getVideoTrackId: " + format);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.contains("video/")) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Same as selectVideoFormat, but it selects the first track whose MIME contains "audio/".
	 */
	public static MediaFormat selectAudioFormat(MediaExtractor extractor) {
		int trackId = findAudioTrack(extractor);
		MediaFormat result = null;
		if (trackId >= 0){
			extractor.selectTrack(trackId);
			result = extractor.getTrackFormat(trackId);
		}
		return result;
	}
	
	public static int findAudioTrack(MediaExtractor extractor) {
		// Select the first audio track we find, ignore the rest.
		int numTracks = extractor.getTrackCount();
		for (int i = 0; i < numTracks; i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.contains("audio/")) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Builds an 854x480 AVC format when the DeviceUtils check reports true, and 1280x720
	 * otherwise.
	 */
	public static MediaFormat createVideoFormat(MediaFormat origin) {
		MediaFormat format;
		
		if (DeviceUtils.isHuawei()) {
			format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
					854, 480);
		} else {
			format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
					1280, 720);
		}
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 20000000);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		
		return format;
	}
	
	/**
	 * Uses the same settings as createVideoFormat, but the size is always 854x480.
	 */
	public static MediaFormat createDefaultVideoFormat(MediaFormat origin) {
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
				854, 480);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 20000000);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		
		return format;
	}
}
