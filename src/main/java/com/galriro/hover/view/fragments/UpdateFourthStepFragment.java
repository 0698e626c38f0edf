/*
 * Shows the install step of the firmware update. When the view is created it runs the system-mode
 * and battery checks. If they pass, it either shows the upload hint, when the stored hint time is
 * under five minutes old, or asks the user to confirm and then attaches itself to the
 * FirmwareUpdateManager. The manager then drives the screen through updateProgress,
 * showErrorMessage, showLowMemoryDialog, setStepVisibility and release. Four sibling layouts
 * (loading, failed, aborted, upload hint) are switched on and off to show the current state.
 * setUpdater must be called before the retry or abort buttons or the confirm dialog are used,
 * because those paths use the manager without a null check.
 */
package com.galriro.hover.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galriro.core.camera.HoverController;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.util.Preferences;
import com.galriro.core.BaseApplication;
import com.galriro.hover.MemorySettingActivity;
import com.galriro.hover.R;
import com.galriro.hover.SettingsBaseActivity;
import com.galriro.hover.control.support.FirmwareUpdateManager;

public class UpdateFourthStepFragment extends Fragment implements OnClickListener {

	private static String TAG = UpdateFourthStepFragment.class.getSimpleName();

	private View rootView;
	private ProgressBar progressBar;
	private TextView abortButton;
	private TextView downloadingHint;
	private ImageView uploadHintImage;

	private FirmwareUpdateManager updater;

	private View loadingLayout;
	private View failedLayout;
	private View abortedLayout;
	private View uploadHintLayout;

	/**
	 * Called by UpdateFragment right after construction, so the manager is in place before the
	 * fragment is shown.
	 */
	public void setUpdater(FirmwareUpdateManager updater) {
		this.updater = updater;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.setting_update_firmware_step4,
				container, false);

		loadingLayout = rootView
				.findViewById(R.id.setting_update_firmware_step4_loading_linear);
		failedLayout = rootView
				.findViewById(R.id.setting_update_firmware_step4_failed_linear);
		abortedLayout = rootView
				.findViewById(R.id.setting_update_firmware_step4_process_aborted);
		uploadHintLayout = rootView
				.findViewById(R.id.setting_update_firmware_step4_upload_hint_linear);

		TextView retryBtn = (TextView) rootView
				.findViewById(R.id.setting_update_firmware_step4_retry);
		// Draws the retry label underlined, so it reads as a link.
		retryBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		retryBtn.setOnClickListener(this);

		abortButton = (TextView) rootView
				.findViewById(R.id.setting_update_firmware_abort_button);
		abortButton.setOnClickListener(this);

		progressBar = (ProgressBar) rootView
				.findViewById(R.id.setting_update_firmware_step4_progress);
		downloadingHint = (TextView) rootView
				.findViewById(R.id.setting_update_firmware_step4_downloading_hint);

		uploadHintImage = (ImageView) rootView
				.findViewById(R.id.setting_update_firmware_step4_upload_hint_img);

		// Runs before the view is returned, so its alerts and its choice between the hint and the
		// upload happen as the step first appears; rootView is already assigned, which the alert
		// strings need.
		checkPrerequisites();

		// Loads the animated install hint whichever path the checks take, so it is ready if the
		// hint layout is shown later.
		Glide.with(getActivity()).load(R.mipmap.n5_pic_settings_update_install_02).asGif()
				.into(uploadHintImage);

		// release() is the only shown code that makes this button visible again, and it also
		// replaces the click listener with a go-home action.
		abortButton.setVisibility(View.GONE);

		return rootView;
	}

	/**
	 * The checks run in order and the first one that fails shows its alert and returns, so no
	 * upload or hint follows. For example, battery 49 stops here, while 50 passes on to the time
	 * check.
	 */
	public void checkPrerequisites() {
		// system modes 3 and 5 block the upgrade
		if (HoverController
				.getInstance(BaseApplication.getAppContext())
				.getSystemModelCode() == 3) {
			new AlertHelper().showAlert(
					getActivity(),
					rootView.getResources().getString(
							R.string.alert_system_mode_not_ready_usb), true);
			return;
		}
		if (HoverController
				.getInstance(BaseApplication.getAppContext())
				.getSystemModelCode() == 5) {
			new AlertHelper().showAlert(
					getActivity(),
					rootView.getResources().getString(
							R.string.alert_feature_enable_only_flying), true);
			return;
		}
		if (HoverController.getInstance(BaseApplication.getAppContext())
				.getBatteryValue() < 50) {
			new AlertHelper()
					.showAlert(getActivity(),
							rootView.getResources().getString(
									R.string.notice_upgrade_low_battery), true);
			return;
		}
		// Milliseconds since the stored hint time; when no time is stored the default 0 makes this
		// the full epoch time, far above five minutes, so the upload path is taken. For example, a
		// time stored 4 minutes ago gives 240000, below 300000, so the hint is shown.
		long lastUploaded = System.currentTimeMillis()
				- Preferences.getLong(getActivity(),
						"last_firmware_upload_hint_time_new", 0L);
		// the upload hint was shown within the last five minutes
		if (lastUploaded < 5 * 60 * 1000) {
			showUploadHint();
		} else {
			startUpload();
		}
	}

	/**
	 * Puts the screen into its restarting state. The view changes run only while the view exists
	 * (downloadingHint is non-null); the stored change logs are cleared either way.
	 */
	public void release() {
		if (downloadingHint != null) {
			downloadingHint
					.setText(R.string.setting_update_firmware_restarting);
			abortedLayout.setVisibility(View.GONE);
			abortButton.setText(R.string.setting_update_firmware_home);
			abortButton.setVisibility(View.VISIBLE);
			// The go-home listener sends RESULT_OK with the "update.firmware.go.home" extra and
			// finishes the activity, the same result UpdateSuccessfulFragment sends.
			abortButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							SettingsBaseActivity.class);
					intent.putExtra("update.firmware.go.home", true);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			});
		}

		// reset new version logs
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).edit();
		// Storing null for a SharedPreferences key removes it; apply() writes in the background.
		editor.putString("key_new_version_change_logs", null);
		editor.apply();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_update_firmware_step4_retry:
			// Resets the bar and text to 0% (0 of 100 gives 0) before cancelling, but only while
			// the fragment is visible.
			updateProgress(0, 100);
			updater.cancelUploadClean();
			failedLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.setting_update_firmware_abort_button:
			// Cancels, shows the aborted layout, disables the button so it cannot be pressed
			// twice, then sends the manager back to the first step.
			updater.cancelUpload();
			abortedLayout.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			abortButton.setEnabled(false);
			updater.initFirstStep();
			break;
		}
	}

	/**
	 * Calls made while the fragment is not visible are dropped. The percent is computed in float
	 * and truncated: for example, 512 of 2048 gives 0.25, then 25, then "…25%", and 2047 of 2048
	 * gives 99, not 100.
	 */
	public void updateProgress(long uploaded, long total) {
		if (!isVisible()) {
			return;
		}
		float percent = uploaded * 1f / total;
		final int progressPercent = (int) (percent * 100);
		if (progressBar != null) {
			progressBar.setProgress(progressPercent);
		}
		// Below 100 only the text changes. At 100 or more the hint appears only when uploaded
		// exactly equals total.
		if (progressPercent < 100) {
			if (downloadingHint != null) {
				downloadingHint.setText(rootView.getResources().getString(
						R.string.setting_update_firmware_installing)
						+ progressPercent + "%");
			}
		} else if (uploaded == total) {
			showUploadHint();
		}
	}

	/**
	 * Only the loading and hint layouts are touched; the failed and aborted layouts keep their
	 * current visibility.
	 */
	public void showUploadHint() {
		loadingLayout.setVisibility(View.GONE);
		uploadHintLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * In the shown code this runs only after the user confirms the upload dialog.
	 */
	private void registerUpdater() {
		updater.attachFourthStep(this);
	}

	/**
	 * Attaching to the manager waits for confirmation. Cancel does nothing, so the screen stays on
	 * its loading layout and the fragment is never attached.
	 */
	private void startUpload() {
		AlertHelper alertHelper = new AlertHelper();
		alertHelper.setListener(new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirm() {
				registerUpdater();
				if (downloadingHint != null) {
					downloadingHint.setText(rootView.getResources().getString(
							R.string.setting_update_firmware_installing)
							+ "0%");
				}
			}

			@Override
			public void onCancel() {

			}
		});
		alertHelper.showConfirm(
				getActivity(),
				rootView.getResources().getString(
						R.string.setting_update_firmware_updating_hint));
	}

	/**
	 * Skips the alert when the fragment has no activity, for example after it has been detached.
	 */
	public void showErrorMessage(int resId) {
		if (getActivity() != null) {
			new AlertHelper().showAlert(getActivity(), rootView.getResources().getString(resId), true);
		}
	}

	/**
	 * onConfirm shows only the failed layout. onCancel opens MemorySettingActivity and, one second
	 * later, on the current thread's looper, moves the manager back to the third step.
	 */
	public void showLowMemoryDialog() {
		new AlertHelper()
				.showConfirmDialog(getActivity(),
						rootView.getResources().getString(
								R.string.alert_lack_of_memory_clear),
						rootView.getResources().getString(
								R.string.alert_button_later),
						rootView.getResources().getString(
								R.string.alert_button_go_now),
						new ConfirmDialog.ConfirmListener() {
							@Override
							public void onConfirm() {
								setStepVisibility(false, true, false);
							}

							@Override
							public void onCancel() {
								Intent intent = new Intent(getActivity(),
										MemorySettingActivity.class);
								startActivity(intent);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										updater.initThirdStep();
									}
								}, 1000);
							}
						});
	}

	/**
	 * The upload hint is always hidden; each other layout follows its flag. For example, (false,
	 * true, false) leaves only the failed layout visible.
	 */
	public void setStepVisibility(boolean showAborted, boolean showFail,
			boolean showLoading) {
		uploadHintLayout.setVisibility(View.GONE);

		abortedLayout.setVisibility(showAborted ? View.VISIBLE : View.GONE);
		failedLayout.setVisibility(showFail ? View.VISIBLE : View.GONE);
		loadingLayout.setVisibility(showLoading ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Leaving the screen cancels any upload, if a manager was set.
		if (updater != null) {
			updater.cancelUpload();
		}
	}
}
