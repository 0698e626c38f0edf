/*
 * Runs a music combine task on a VideoConverter's output. An optional music-effect export writes a
 * temporary m4a. The CombineFilter then writes a filtered video, and AudioExporter muxes that
 * video with audio into a session file. exportMusicEffect blocks until the exporter reports back,
 * then passes its output format to combineMusicAndVideo through combineTask.musicFormat.
 * Cancellation and scheduler state are rechecked between stages, and temporary files are deleted
 * on failure or after success.
 */
package com.zz.combine.music;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.support.annotation.NonNull;
import android.util.Log;

import com.app.combine.AudioExporter;
import com.app.combine.BaseCombiner;
import com.app.combine.ProgressListener;
import com.app.combine.SegmentScheduler;
import com.app.combine.VideoConverter;
import com.zz.combine.music2.MusicEffectExporter;
import com.zz.combine.media.MediaSource;
import com.zz.combine.util.DeviceUtils;
import com.zz.combine.util.ResourceUtils2;
import com.zz.combine.video.FrameStream;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class MusicCombiner extends BaseCombiner {
	public MusicCombiner(Context context, @NonNull CombineFilter filter) {
		super(context, filter);
	}

	@Override
	protected void combineTask(SegmentScheduler scheduler) {
		// Only a VideoConverter supplies the output video used below, so other schedulers are
		// skipped before any task starts, as are finished or cancelled ones.
		if (scheduler.isFinished() || cancelled || !(scheduler instanceof VideoConverter))
			return;
		
		// 其他参数
		FrameStream videoStream = ((VideoConverter) scheduler).getOutputVideo();
		MediaSource mediaSource = scheduler.getSource();
		// The progress range grows by 100 when the music-effect export stage runs, giving 300 with
		// it and 200 without.
		int progressMax = mediaSource.hasMusicEffect() ? 300 : 200;
		CombineTask combineTask = new CombineTask(scheduler, listener, progressMax);
		
		combineStep.onStartCombine(this, combineTask);
		
		combineTask.start();
		combineTask.setProgress(0.f);
		
		// 生成混音合成视频
		Log.d("ScCombinerV2", "ScCombinerV2: start");
		
		// 创建保存目录
		ensureDirectory(cachePath);
		
		String musicEffectPath = cachePath + "tmp_" + "music.m4a";
		
		// Returns early when the export failed or the wait was interrupted. Only the failure path
		// has marked the task failed.
		if (!exportMusicEffect(videoStream, mediaSource, musicEffectPath, combineTask))
			return;
		
		// 处理视频与音乐合成
		combineTask.nextStage();
		AudioExporter exporter = new AudioExporter();
		
		String tmpVideoPath = cachePath + "session_" + System.currentTimeMillis() + ".mp4";
		// The filter writes this file. combineMusicAndVideo later reads it and writes the muxed
		// result to tmpVideoPath.
		String tmpMusicVideoPath = cachePath + "session_" + System.currentTimeMillis() + "_filter.mp4";
		
		if (scheduler.isFinished() || cancelled) {
			return;
		}
		
		// 应用视频滤镜
		if (!((CombineFilter) combineStep).applyFilter(this, videoStream, tmpMusicVideoPath, combineTask)) {
			ResourceUtils2.deleteFile(tmpVideoPath);
			ResourceUtils2.deleteFile(tmpMusicVideoPath);
			return;
		}
		Log.d("ScCombinerV2", "ScCombinerV2: filter");
		
		removeFile(tmpVideoPath);
		
		// 合并视频与声音
		combineTask.nextStage();
		
		if (!scheduler.isFinished() && !cancelled) {
			// On success the filtered intermediate and any exported music file are removed, and
			// tmpVideoPath is passed to finish. Otherwise both session files are deleted.
			if (combineMusicAndVideo(mediaSource, combineTask, musicEffectPath, exporter, tmpVideoPath, tmpMusicVideoPath) && !scheduler.isFinished()) {
				Log.d("ScCombinerV2", "ScCombinerV2: append logo and audio");
				// 保存成功
				Log.i("ScCombinerV2", "ScCombinerV2: session video " + tmpVideoPath);
				removeFile(tmpMusicVideoPath);
				if (mediaSource.hasMusicEffect()) {
					// 合并完成，删除临时音乐文件
					removeFile(musicEffectPath);
				}
				currentScheduler = null;
				combineTask.finish(tmpVideoPath);
			} else {
				ResourceUtils2.deleteFile(tmpVideoPath);
				ResourceUtils2.deleteFile(tmpMusicVideoPath);
			}
		}
	}

	/**
	 * With a music effect, the audio comes from the exported file: track 0 is used and its format
	 * is merged with the exporter's output format. Otherwise the source's own extractor and format
	 * are used. Only an extractor opened here is released here. Returns false only when the
	 * exported file cannot be opened, and fails the task first.
	 */
	private boolean combineMusicAndVideo(MediaSource musicTimeline, CombineTask combineTask, String audioPath, AudioExporter exporter, String tmpVideoPath, String filterPath) {
		Log.d("ScCombinerV2", "combineMusicAndVideo() called with: musicTimeline = [" + musicTimeline + "], " +
				"combineTask = [" + combineTask + "], musicEffectPath = [" + audioPath + "], " +
				"exporter = ["+exporter+"]," +
				" outPath = [" + tmpVideoPath + "], filterPath = [" + filterPath + "]");
		
		MediaExtractor musicExtractor;
		MediaFormat musicFormat;
		if (musicTimeline.hasMusicEffect()) {
			musicExtractor = new MediaExtractor();
			try {
				musicExtractor.setDataSource(audioPath);
				musicExtractor.selectTrack(0);
				musicFormat = musicExtractor.getTrackFormat(0);
				musicFormat = DeviceUtils.applyAudioFormat(musicFormat, combineTask.musicFormat);
			} catch (IOException e) {
				musicExtractor.release();
				combineTask.fail(e);
				return false;
			}
		} else{
			musicExtractor = musicTimeline.getExtractor();
			musicFormat = musicTimeline.getFormat();
		}
		
		Log.d("ScCombinerV2", "combineMusicAndVideo: music format = " + musicFormat);
		
		AudioExporter.export(filterPath, getContext(),
				musicExtractor, musicFormat,
				musicTimeline.getMixOptions(),
				tmpVideoPath, new ProgressListener() {
					@Override
					public void onProgress(float progress) {
						combineTask.setProgress(progress);
					}
				});
		
		if (musicTimeline.hasMusicEffect()) {
			musicExtractor.release();
		}
		return true;
	}
	
	/**
	 * Blocks the calling thread until onComplete or onError runs, with success as the monitor and
	 * done as the wake condition. The while loop also handles a callback that fires before wait is
	 * reached. Without a music effect it returns true at once.
	 */
	private boolean exportMusicEffect(FrameStream videoStream, MediaSource mediaSource, String musicEffectPath, final CombineTask combineTask) {
		final AtomicBoolean success = new AtomicBoolean(true);
		final AtomicBoolean done = new AtomicBoolean(false);
		
		if (mediaSource.hasMusicEffect()) {
			MusicEffectExporter musicExporter = mediaSource.getMusicEffectExporter();
			
			musicExporter.setCallback(new ExportCallback() {
				@Override
				public void onStart() {
					
				}
				
				@Override
				public void onProgress(float progress) {
					// The exporter reports a 0..1 fraction of its duration, which is scaled here
					// to 0..100.
					combineTask.setProgress(progress * 100f);
				}
				
				@Override
				public void onError(Throwable t) {
					combineTask.fail(t);
					success.set(false);
					synchronized (success) {
						done.set(true);
						success.notify();
					}
				}
				
				@Override
				public void onComplete() {
					success.set(true);
					synchronized (success) {
						done.set(true);
						success.notify();
					}
				}
			});
			musicExporter.startExport(musicEffectPath);
			
			// 等待导出回调
			synchronized (success) {
				try {
					
					while (!done.get()) success.wait();
				} catch (InterruptedException e) {
					Log.e("ScCombinerV2", "exportMusicEffect: ", e);
					return false;
				}
			}
			
			// Stored for combineMusicAndVideo, which merges it into the exported file's format.
			combineTask.musicFormat = musicExporter.getOutputFormat();
		}
		
		return success.get();
	}
}
