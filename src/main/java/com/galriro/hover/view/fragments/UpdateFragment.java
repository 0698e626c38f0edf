/*
 * Hosts the firmware update wizard and owns the single FirmwareUpdateManager, created with this
 * fragment as its MediaPanelListener. The manager chooses the step by calling the listener
 * methods. Each step callback creates its child fragment once, gives it the same manager, puts it
 * into the content container and updates the step image and label. On resume the manager is
 * resumed and asked to dispatch its status, which happens after the views exist. On pause its
 * state is saved, and on destroy it is released.
 */
package com.galriro.hover.view.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.core.dialog.AlertHelper;
import com.galriro.hover.R;
import com.galriro.hover.control.support.FirmwareUpdateManager;
import com.galriro.hover.view.fragments.callbacks.MediaPanelListener;

public class UpdateFragment extends Fragment implements MediaPanelListener {

	private static final String TAG = UpdateFragment.class.getSimpleName();

	private View rootView;
	private ImageView stepImage;
	private TextView stepText;
	private FragmentManager fragmentManager;

	private FirmwareUpdateManager updater;

	private NeverConnectFragment neverConnectFragment;
	private UpdateFirstStepFragment firstStepFragment;
	private UpdateSecondStepFragment secondStepFragment;
	private UpdateThirdStepFragment thirdStepFragment;
	private UpdateFourthStepFragment fourthStepFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before any views exist. Step callbacks use stepImage and stepText, so they
		// depend on onCreateView having run first, as it has by the time onResume dispatches.
		updater = new FirmwareUpdateManager(getActivity(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_update_firmware,
				container, false);
		stepImage = (ImageView) rootView
				.findViewById(R.id.setting_update_firmware_current_step);
		stepText = (TextView) rootView
				.findViewById(R.id.setting_update_firmware_current_step_text);
		// Uses the activity's fragment manager rather than a child manager, so step fragments are
		// placed into a container found in the activity's view hierarchy.
		fragmentManager = getActivity().getFragmentManager();

		return rootView;
	}

	/**
	 * commitAllowingStateLoss lets a step change that arrives after the activity saved its state
	 * go through without throwing; such a change can be lost if the activity is later restored.
	 */
	private void showFragment(Fragment fragment) {
		fragmentManager.beginTransaction()
				.replace(R.id.setting_update_firmware_content, fragment)
				.commitAllowingStateLoss();
	}

	@Override
	public void onResume() {
		super.onResume();
		updater.resume();
		updater.dispatchStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
		updater.saveState(getActivity());
	}

	@Override
	public void onNeverConnected() {
		// Step fragments are cached for the life of this fragment, so showing a step again reuses
		// the same instance and any state it holds.
		if (neverConnectFragment == null) {
			neverConnectFragment = new NeverConnectFragment();
		}
		showFragment(neverConnectFragment);
		// The never-connected screen uses the same image and label as the first step.
		stepImage.setImageResource(R.mipmap.n5_pic_settings_firmware_01);
		stepText.setText(R.string.check_for_updates);
	}

	@Override
	public void onFirstStep() {
		if (firstStepFragment == null) {
			firstStepFragment = new UpdateFirstStepFragment();
			firstStepFragment.setUpdater(updater);
		}
		showFragment(firstStepFragment);
		stepImage.setImageResource(R.mipmap.n5_pic_settings_firmware_01);
		stepText.setText(R.string.check_for_updates);
	}

	@Override
	public void onSecondStep() {
		if (secondStepFragment == null) {
			secondStepFragment = new UpdateSecondStepFragment();
			secondStepFragment.setUpdater(updater);
		}
		showFragment(secondStepFragment);
		stepImage.setImageResource(R.mipmap.n5_pic_settings_firmware_02);
		stepText.setText(R.string.download);
	}

	@Override
	public void onThirdStep() {
		if (thirdStepFragment == null) {
			thirdStepFragment = new UpdateThirdStepFragment();
			thirdStepFragment.setUpdater(updater);
		}
		showFragment(thirdStepFragment);
		stepImage.setImageResource(R.mipmap.n5_pic_settings_firmware_03);
		stepText.setText(R.string.connect_hover_camera);
	}

	@Override
	public void onFourthStep() {
		if (fourthStepFragment == null) {
			fourthStepFragment = new UpdateFourthStepFragment();
			fourthStepFragment.setUpdater(updater);
		}
		showFragment(fourthStepFragment);
		stepImage.setImageResource(R.mipmap.n5_pic_settings_firmware_04);
		stepText.setText(R.string.install);
	}

	@Override
	public void onUpdateSuccessful() {
		// Unlike the step fragments, a new success fragment is created on every call.
		showFragment(new UpdateSuccessfulFragment());
	}

	@Override
	public void onShowAlert(String title, int messageRes, boolean closable) {
		// The title is passed through as given; only the message is looked up from resources.
		new AlertHelper().showAlertWithTitle(getActivity(), title,
				rootView.getResources().getString(messageRes), closable);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the manager created in onCreate; the child fragments hold the same instance.
		updater.release();
	}
}
