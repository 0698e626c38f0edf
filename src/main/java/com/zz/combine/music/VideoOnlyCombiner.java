/*
 * Presents an already produced FrameStream as a VideoConverter's output. convertToVfm returns this
 * same object and reachedEnd always reports true, so no conversion step runs.
 */
package com.zz.combine.music;

import android.content.Context;

import com.app.combine.SegmentScheduler;
import com.app.combine.VideoConverter;
import com.zz.combine.media.MediaSource;
import com.zz.combine.video.FrameStream;

public class VideoOnlyCombiner extends VideoConverter {
	
	public VideoOnlyCombiner(MediaSource mediaSource, FrameStream videoStream) {
		super(mediaSource);
		
		outputVideo = videoStream;
	}
	
	@Override
	public SegmentScheduler convertToVfm(Context context) {
		return this;
	}
	
	@Override
	public boolean reachedEnd() {
		return true;
	}
}
