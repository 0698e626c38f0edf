/*
 * Shows the download step. The manager reports progress through updateProgress and failure through
 * showDownloadFailed, and the user can retry the download or move on to the third step. Only one
 * of two containers is visible at a time: the step layout with its bar and Next button, or the
 * failed layout with its retry control. A progress value above 100 also counts as failure.
 */
package com.galriro.hover.view.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galriro.hover.R;
import com.galriro.hover.control.support.FirmwareUpdateManager;

public class UpdateSecondStepFragment extends Fragment implements OnClickListener {

	private ProgressBar progressBar;
	private View nextButton;
	private TextView downloadingHint;
	private View stepLayout , failedLayout;

	private FirmwareUpdateManager updater;

	/**
	 * Must be called before onCreateView, which uses the manager directly.
	 */
	public void setUpdater(FirmwareUpdateManager updater) {
		this.updater = updater;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_update_firmware_step2,
				container, false);

		stepLayout = view.findViewById(R.id.update_firmware_step2);
		failedLayout = view.findViewById(R.id.step2_failed_container);

		view.findViewById(R.id.setting_update_firmware_step2_download_retry).setOnClickListener(this);

		// A download reported complete but with no ready local file is shown as failed from the
		// start; in every other case the failed container is hidden.
		if (!updater.isLocalFileReady() && updater.isDownloadComplete()) {
			stepLayout.setVisibility(View.GONE);
		} else {
			failedLayout.setVisibility(View.GONE);
		}

		progressBar = (ProgressBar) view
				.findViewById(R.id.setting_update_firmware_step2_progress);
		nextButton = view.findViewById(R.id.setting_update_firmware_step2_next);
		downloadingHint = (TextView) view
				.findViewById(R.id.setting_update_firmware_step2_downloading_hint);
		nextButton.setOnClickListener(this);

		// With the file already present the screen jumps to the completed state and does not
		// attach. Otherwise it starts at 0% and attaches so the manager can send progress.
		if (updater.isLocalFileReady()) {
			updateProgress(100);
		} else {
			downloadingHint
					.setText(getString(R.string.setting_update_firmware_downloading)
							+ "0%");
			updater.attachSecondStep(this);
		}

		return view;
	}

	/**
	 * Covers three ranges. Below 100 (including negatives) it updates the bar and text, for
	 * example 42 gives "…42%". Exactly 100 fills the bar, enables Next and shows the completed
	 * text. Above 100 it switches to the failed layout.
	 */
	public void updateProgress(int progress) {
		if (progress < 100) {
			progressBar.setProgress(progress);
			downloadingHint
					.setText(getString(R.string.setting_update_firmware_downloading)
							+ progress + "%");
		} else if (progress == 100) {
			progressBar.setProgress(100);
			nextButton.setEnabled(true);
			downloadingHint
					.setText(getString(R.string.setting_update_firmware_download_completed));
		}else if(progress >100){
			stepLayout.setVisibility(View.GONE);
			failedLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the text to 0% so a retry starts from zero; the bar value is left as it was.
	 */
	public void showDownloadFailed() {
		downloadingHint
				.setText(getString(R.string.setting_update_firmware_downloading)
						+ "0%");

		stepLayout.setVisibility(View.GONE);
		failedLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		updater.detachSecondStep();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_update_firmware_step2_next:
			// Next advances only once updateProgress(100) has enabled it.
			if (v.isEnabled()) {
				updater.initThirdStep();
			}
			break;
		case R.id.setting_update_firmware_step2_download_retry:
			Log.d("TAG", " setting_update_firmware_step2_download_retry 1");
			// Queues the download again and re-attaches so progress reaches this fragment, then
			// returns to the step layout.
			updater.enqueueDownload();
			updater.attachSecondStep(this);
			stepLayout.setVisibility(View.VISIBLE);
			failedLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
}
