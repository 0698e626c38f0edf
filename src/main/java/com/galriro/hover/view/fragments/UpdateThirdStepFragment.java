/*
 * Shows the connection step. It attaches to the manager in onCreate, and the manager switches it
 * between a connect mode (showConnectState) and a next mode (showUpdateState). In next mode the
 * button moves the manager to the fourth step. When FirmwareUpdater.shouldShowDoubleAlert() is
 * true, it first opens CheckPageActivity and waits for a "clear_memory_upgrade" string event on
 * the main thread. In connect mode the button and the image open the system Wi-Fi settings. The
 * event subscription is disposed when it is replaced and in onDestroy.
 */
package com.galriro.hover.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.hover.CheckPageActivity;
import com.galriro.hover.R;
import com.galriro.hover.control.support.FirmwareUpdateManager;
import com.galriro.hover.control.support.FirmwareUpdater;
import com.galriro.hover.event.AppEvents;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class UpdateThirdStepFragment extends Fragment implements
		OnClickListener {

	private TextView actionButton, statusText;
	private ImageView wifiImage;

	private FirmwareUpdateManager updater;

	/**
	 * Starts true, so the button advances until showConnectState switches it off; showUpdateState
	 * switches it back on.
	 */
	private boolean isNextMode = true;
	private CompositeDisposable subscription;
	private Activity activity;

    public void setUpdater(FirmwareUpdateManager updater) {
		this.updater = updater;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Attaching here needs setUpdater to have been called before the fragment is added, as
		// UpdateFragment does.
		updater.attachThirdStep(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_update_firmware_step3,
				container, false);

		actionButton = (TextView) view
				.findViewById(R.id.setting_update_firmware_step3_next);
		wifiImage = (ImageView) view
				.findViewById(R.id.setting_update_firmware_step3_image);
		statusText = (TextView) view
				.findViewById(R.id.setting_update_firmware_step3_text);

		actionButton.setOnClickListener(this);
		wifiImage.setOnClickListener(this);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // Kept for the CheckPageActivity.start call in the click handler.
        this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_update_firmware_step3_next:
			if (isNextMode) {
                if(FirmwareUpdater.shouldShowDoubleAlert()){
                    // Subscribes before opening the check page, so the event it sends back is not
                    // missed.
                    subscribeToUpgradeEvents();
                    CheckPageActivity.start(activity, 9, null);
                } else {
                    // Same detach-then-advance order as the event handler below.
                    updater.detachThirdStep();
                    updater.initFourthStep();
                }
			} else {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
			break;
		case R.id.setting_update_firmware_step3_image:
			if (!isNextMode) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each call disposes the previous composite before creating a new one, so repeated taps leave
	 * one live subscriber. Strings other than "clear_memory_upgrade" are ignored.
	 */
	private void subscribeToUpgradeEvents(){
        Disposable disposable = AppEvents.observeString().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String string) throws Exception {
                switch (string){
                    case "clear_memory_upgrade":
                        updater.detachThirdStep();
                        updater.initFourthStep();
                        break;
                }
            }
        });
        if (subscription != null) {
            subscription.dispose();
        }
        subscription = new CompositeDisposable();
        subscription.add(disposable);
    }

	public void showConnectState() {
		// Enables the image so a tap on it opens Wi-Fi settings. showUpdateState leaves it
		// enabled, but in next mode a tap on the image does nothing.
		wifiImage.setEnabled(true);
		statusText.setText(getString(R.string.setting_update_firmware_connect_hover));
		actionButton.setText(R.string.connect);
		isNextMode = false;
	}

	public void showUpdateState() {
		statusText.setText(R.string.setting_update_firmware_update_hover);
		actionButton.setText(R.string.setting_update_firmware_button_next);
		isNextMode = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaching and disposing here stops a late event from advancing the manager after this
		// screen is gone.
		updater.detachThirdStep();

		if(subscription != null) {
            subscription.dispose();
        }
	}
}
