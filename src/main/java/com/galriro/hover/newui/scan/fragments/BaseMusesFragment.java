/*
 * Adds a MusesPlayer for theme preview and a three-stage theme export to the export base. During
 * playback the player's listener calls are forwarded to the abstract playback hooks. exportTheme
 * renders the theme video to outPath, appendMusic then renders the theme's music, and
 * muxAudioTrack merges both into a temporary file that is renamed back over outPath. Progress is
 * reported on one scale: 0 to 90 for the video, 90 to 95 for the music and 95 to 100 for the
 * merge. The exportCancelled flag is checked when the video render ends and when the merge ends,
 * and partial output is deleted there.
 */
package com.galriro.hover.newui.scan.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.galriro.hover.download2.FileUtils;
import com.zz.combine.music2.MusicEffectExporter;
import com.zz.combine.music2.MusicExporterFactory;
import com.zz.combine.video2.AssemblyCallback;
import com.zz.combine.video2.AudioVideoAssembler;
import com.zz.combine.util.DeviceUtils;

import java.io.IOException;

import rqg.fantasy.muses.MusesListener;
import rqg.fantasy.muses.MusesPlayer;
import rqg.fantasy.muses.theme.BaseTheme;

public abstract class BaseMusesFragment extends AbsExportVideoFragment
		implements MusesListener {
	/**
	 * Cleared when an export starts; nothing in this class sets it back to true.
	 */
	protected boolean canPlay = true;
	protected MusesPlayer musesPlayer;
	/**
	 * Reset to false at each export start and read only in the finish callbacks of the render and
	 * merge stages.
	 */
	protected boolean exportCancelled = false;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The player exists only from this point, so exportTheme and playback must not run before
		// onActivityCreated.
		musesPlayer = new MusesPlayer(getActivity().getAssets());
		musesPlayer.setListener(this);
	}

	//Listener
	@Override
	public void onStart(long totalDuration) {
		onPlaybackStart(totalDuration);
	}

	@Override
	public void onProgress(long progressDuration) {
		onPlaybackProgress(progressDuration);
	}

	@Override
	public void onFinished() {
		Log.d("BaseMusesFragment", "onFinished: play");
		onPlaybackFinished();
	}

	protected abstract void onPlaybackStart(long totalDuration);

	protected abstract void onPlaybackProgress(long progressDuration);

	protected abstract void onPlaybackFinished();

	/**
	 * With a null theme, the error callback fires at once and the player is not used. Otherwise,
	 * progress and completion arrive through callback as the three stages run in sequence.
	 */
	public void exportTheme(BaseTheme theme, String outPath,
							ExportCallback callback) {
		exportCancelled = false;
		canPlay = false;

		// A local variable cannot be assigned inside the anonymous listener, so the total from
		// onStart is kept in this holder for later onProgress calls.
		final DurationHolder durationHolder = new DurationHolder();
		if (theme != null) {
			MusesListener listener = new MusesListener() {
				@Override
				public void onStart(long totalDuration) {
					durationHolder.totalDuration = totalDuration;
					callback.onExportStart(totalDuration);
				}

				@Override
				public void onProgress(long progressDuration) {
					// The render fills 0 to 90 percent; 5000 of 10000 gives 45.
					callback.onExportProgress(
							(float) progressDuration / durationHolder.totalDuration
									* 90);
				}

				@Override
				public void onFinished() {
					// On cancel the rendered file is deleted and no completion or error is
					// reported.
					if (exportCancelled) {
						FileUtils.deleteFileIfExists(outPath);
					} else {
						appendMusic(theme, outPath, callback);
					}
				}
			};
			// The default is 1280x720 at 20,000,000 bit/s; when the device check is true, only the
			// size drops to 854x480.
			int width = 1280;
			int height = 720;
			int bitRate = 20_000_000;
			if (DeviceUtils.isHuawei()) {
				width = 854;
				height = 480;
			}
			musesPlayer.exportVideo(getContext(), outPath, bitRate, width, height, theme,
					listener);
		} else {
			callback.onExportError(new RuntimeException("get theme fail"));
		}
	}

	private void appendMusic(BaseTheme theme, String outPath,
							 ExportCallback callback) {
		// The suffix is appended to the whole path, so "/x/out.mp4" becomes "/x/out.mp4tmp.mp4".
		final String tmpPath = outPath + "tmp.mp4";
		String musicPath = MusesPlayer.getMusicFilePath(getContext(), theme);
		// A theme without music completes at 100 percent, leaving the rendered video without a
		// music track.
		if (TextUtils.isEmpty(musicPath)) {
			callback.onExportProgress(100);
			callback.onExportComplete();
		} else {
			// The theme is realized before its logo and duration are read below.
			theme.realizeTheme(getContext());
			long logoDurationUs = theme.getLogo().getUseDurationMills() * 1000L;
			long durationUs = theme.getDurationMills() * 1000L;
			// The logo sound is placed at the end: a 2000 ms logo in a 15000 ms theme gives
			// 2,000,000 µs starting at 13,000,000 µs.
			long logoStartAt = durationUs - logoDurationUs;
			final MusicEffectExporter exporter;
			try {
				exporter = MusicExporterFactory.createForPath(musicPath, true, logoStartAt, logoDurationUs, durationUs);
			} catch (IOException exception) {
				Log.e("BaseMusesFragment", "appendMusic: ", exception);
				callback.onExportError(exception);
				return;
			}
			// The mixed audio goes beside the music file with a ".tmp" suffix, and is deleted
			// after a successful merge.
			final String audioPath = musicPath + ".tmp";
			exporter.setCallback(new com.zz.combine.music.ExportCallback() {
				@Override
				public void onProgress(float progress) {
					// The fraction maps onto 90 to 95, so 0.5 gives 92.5.
					callback.onExportProgress(90 + 5 * progress);
				}

				@Override
				public void onStart() {
				}

				@Override
				public void onComplete() {
					muxAudioTrack(outPath, callback, tmpPath, audioPath);
				}

				@Override
				public void onError(Throwable throwable) {
					callback.onExportError(throwable);
				}
			});
			exporter.startExport(audioPath);
		}
	}

	private void muxAudioTrack(String videoFile, ExportCallback callback, String tmpPath,
							   String audioPath) {
		// Merges the video and the mixed audio into tmpPath, reporting 95 to 100 percent.
		new AudioVideoAssembler(videoFile, audioPath, tmpPath, true,
				new AssemblyCallback() {
					@Override
					public void onStart() {
					}

					@Override
					public void onProgress(float progress) {
						callback.onExportProgress(95 + 5 * progress);
					}

					@Override
					public void onFinished() {
						if (exportCancelled) {
							FileUtils.deleteFileIfExists(tmpPath);
						} else {
							// The rename replaces the rendered video at the original output path,
							// so callers find the finished file where they asked for it.
							FileUtils.renameFile(tmpPath, videoFile);
							FileUtils.deleteFileIfExists(audioPath);
							callback.onExportComplete();
						}
					}

					@Override
					public void onError(Throwable error) {
						callback.onExportError(error);
					}
				}).start2();
	}

	public interface ExportCallback {
		void onExportStart(long totalDuration);

		/**
		 * Receives the combined 0 to 100 value from all three stages.
		 */
		void onExportProgress(float percent);

		/**
		 * video and audio export complete
		 */
		void onExportComplete();

		void onExportError(Throwable err);
	}

	private static final class DurationHolder {
		public long totalDuration;
	}
}
