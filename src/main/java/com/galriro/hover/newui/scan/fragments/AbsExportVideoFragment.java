/*
 * Base fragment for the video export step, which reports progress in a blurred full-screen dialog
 * and handles the finished file. The dialog is shared state: showExportProgress creates it on
 * first use, and the update, error and success paths check it for null before touching it. On
 * success the temporary output becomes a new album record with a file, a thumbnail, an event and a
 * media scan. Analytics are then reported, the share screen opens and the host activity finishes.
 * Subclasses supply only the cancel hook.
 */
package com.galriro.hover.newui.scan.fragments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.base.RxFragment;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaFactory;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.event.MediaEvents;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.newui.scan.editmodule.VCSharedDataWrapper;
import com.galriro.hover.videoeditor.ShareActivity;
import com.galriro.hover.videoeditor.c.MediaHelper;
import com.galriro.hover.view.dialog.ProgressFullScreenDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class AbsExportVideoFragment extends RxFragment {
	/**
	 * Built on the first showExportProgress call and then reused, so later calls re-show the same
	 * dialog instead of stacking new ones.
	 */
	private ProgressFullScreenDialogFragment progressDialog;

	protected void showExportProgress() {
		// Posts to the UI thread, so export callbacks can call this from any thread.
		getActivity().runOnUiThread(() -> {
			if (progressDialog == null) {
				progressDialog =
						ProgressFullScreenDialogFragment.newInstance(getString(R.string.exporting_movie),
								getString(R.string.video_triming_for_waiting), false);
			}
			// The cancel callback is set again on each show; it runs the subclass hook first and
			// then logs the cancel to analytics with the value 1.
			progressDialog.setCancelCallback(di -> {
				onExportCancelled();
				HoverAnalytics.getInstance(BaseApplication.getAppContext())
							  .onShortVideoCanceled(1);
			});
			// The cast requires the fragment's context to be a FragmentActivity.
			progressDialog.showBlurred((FragmentActivity) getContext());
		});
	}

	/**
	 * Unlike its neighbours this does not post to the UI thread, so it must be called on the main
	 * thread for the dismiss and the toast to work.
	 */
	protected void showExportError(Throwable exception) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		Toast.makeText(getContext(), "Export Video Error", Toast.LENGTH_SHORT).show();
	}

	/**
	 * The value goes to the dialog unchanged; BaseMusesFragment reports it on a 0 to 100 scale.
	 */
	protected void updateExportProgress(float progress) {
		getActivity().runOnUiThread(() -> {
			if (progressDialog != null) {
				progressDialog.setProgress(progress);
			}
		});
	}

	/**
	 * tmpPath is the finished export and name is the file name suffix, so name "trip" gives
	 * "VID_<yyyyMMdd_HHmmss>_trip.mp4"; fileMedia supplies the scene and session ids.
	 */
	public void handleExportSuccess(String tmpPath, String name, Media fileMedia) {
		String timePrefix = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
		String fileName;
		if (!TextUtils.isEmpty(fileMedia.getPreviewPath())
				&& new File(fileMedia.getPreviewPath()).exists()) {
			fileName = "VID_" + timePrefix + "_" + name + ".mp4";
		} else {
			fileName = "VID_" + timePrefix + "_" + name + ".mp4";
		}

		Log.d("AbsExportVideoFragment", "exportVideoSuccess: finalName=" + fileName);
		DbAlbumMedia localMedia = new DbAlbumMedia();
		localMedia.setSceneId(fileMedia.getOrder());
		localMedia.setSessionId(fileMedia.getStorageId());
		localMedia.setDownloadTime(System.currentTimeMillis());
		localMedia.setName(fileName);
		localMedia.setStatus(6);
		// The duration is read from tmpPath here, before renameFile below moves the file away.
		localMedia.setDuration(MediaHelper.getDuration(Uri.fromFile(new File(tmpPath))));
		localMedia.setType(2);
		// The order matters: the record is stored, then the file is moved to the record's video
		// path, and only then is the thumbnail cut from it and the event and scan issued.
		MediaManager.addMedia(localMedia);
		FileUtils.renameFile(tmpPath, localMedia.getVideoPath());
		saveThumbnail(localMedia.getVideoPath(), localMedia.getLocalPath(getActivity()));
		MediaEvents.publish(MediaFactory.wrap(localMedia));
		FileUtils.scanFile(localMedia.getVideoPath());
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		reportExportStats();
		// Opens the share screen for the new record and then finishes the host activity, so this
		// must be the last step.
		ShareActivity.launchFromMedia(getActivity(), MediaFactory.wrap(localMedia), true);
		getActivity().finish();
	}

	/**
	 * Grabs the frame at position 100 and writes it as a JPEG at quality 100 to thumbnailFile.
	 * Nothing is written when no frame can be extracted.
	 */
	private void saveThumbnail(String originFile, String thumbnailFile) {
		Bitmap extracted = MediaHelper.extractFrame(Uri.fromFile(new File(originFile)), 100L);
		if (extracted != null) {
			File file = new File(thumbnailFile);
			// Any existing thumbnail file is removed first, so the new image replaces it.
			if (file.isFile() && file.exists()) {
				file.delete();
			}
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(thumbnailFile);
			} catch (FileNotFoundException exception) {
				Log.e("AbsExportVideoFragment", "onInternalDownloadVideoDownloaded: ", exception);
				return;
			}
			extracted.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			try {
				fos.close();
			} catch (IOException exception) {
				Log.e("AbsExportVideoFragment", "onFinished: ", exception);
			} finally {
				// Recycling frees the bitmap's pixels once compress has written them out.
				if ((extracted != null) && (!extracted.isRecycled())) {
					extracted.recycle();
				}
			}
		}
	}

	/**
	 * Reports only when the host activity implements VCSharedDataWrapper. The arguments are:
	 * whether the session's source video file is absent, the theme style, the total duration in
	 * whole seconds (15500 gives 15), the clip count, and whether the theme id is 1000 or more.
	 */
	private void reportExportStats() {
		if (getActivity() instanceof VCSharedDataWrapper) {
			VCSharedDataWrapper dataWrapper = (VCSharedDataWrapper) getActivity();
			HoverAnalytics.getInstance(getActivity())
						  .onCustomVideoEditCompleted(
								  !FileUtils.isExistingFile(dataWrapper.getEditSession().getMedia().getVideoPath()),
								  dataWrapper.getSelectedTheme().style.toString(),
								  dataWrapper.getTotalDuration() / 1000L,
								  dataWrapper.getEditSession().getClips().size(),
								  dataWrapper.getEditSession().getThemeId() >= 1000);
		}
	}

	protected abstract void onExportCancelled();
}
