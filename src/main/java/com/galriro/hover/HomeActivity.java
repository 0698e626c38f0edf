/*
 * Home screen for a connected camera device: it routes taps on its tiles to other screens and lets
 * the take-picture and owner-mode entries through only after a chain of checks. It starts the
 * shared HoverManager and the owner-mode controller in onCreate and releases them in onDestroy,
 * but listens for connection events only between onResume and onPause. onHoverStatusChanged
 * redraws the status banner on the main thread and sends a batch of queries. Their replies return
 * through onHoverMessage, which dispatches on the type byte at index 2. onResume also starts the
 * terms, tutorial and permission flows, whose results arrive in onActivityResult and
 * onRequestPermissionsResult.
 */
package com.galriro.hover;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.galriro.hover.device.HoverManager;
import com.galriro.hover.common.HoverProtocol;
import com.galriro.hover.common.HoverUtils;
import com.galriro.hover.storage.StoragePaths;
import com.galriro.hover.monitor.check.BatteryChecker;
import com.galriro.hover.monitor.check.FeatureChecker;
import com.galriro.hover.owner.OwnerModeController;
import com.galriro.hover.util.ActionTracker;
import com.galriro.hover.util.CrashReporter;
import com.galriro.hover.util.EventLogger;
import com.galriro.hover.util.HoverEventBus;
import com.galriro.hover.util.Logger;
import com.galriro.hover.util.Prefs;
import com.galriro.hover.videoeditor.region.RegionChecker;
import com.galriro.hover.view.BaseActivity;

import java.util.Locale;

public class HomeActivity extends BaseActivity implements View.OnClickListener, HoverManager.ConnectionListener {
	private static final String TAG = HomeActivity.class.getSimpleName();
	/**
	 * Prefs key for the millisecond time the firmware update dialog was last answered; the dialog
	 * is offered again only after a full day has passed since then.
	 */
	private final String updateDialogShowTimeKey = "update_dialog_show_time";

	/**
	 * Starts at 0, so the first back press always counts as "more than 2000 ms ago" and shows the
	 * toast instead of finishing.
	 */
	private long lastBackPressTime;
    private LinearLayout connectedStatusLayout;
    private LinearLayout disconnectStatusLayout;
    private TextView connectStatusText;
    View ownerModeHintContainer;
	HoverManager hoverManager;
    private OwnerModeController ownerModeController;
	private Handler handler;
	private int pendingState = 0;
	/**
	 * Set once the storage permission request has been sent, so repeated resumes of this instance
	 * ask at most once; it is not saved across recreation, so a new instance may ask again.
	 */
	private boolean permissionRequested;
	/**
	 * Shown only while Wi-Fi or USB reports a link; refreshed in onResume and on every status
	 * change.
	 */
	private View updateHintIcon;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
        
        setContentView(R.layout.activity_home);

		// Translucent status and navigation bar flags exist only from API 19, so older devices
		// keep the default bars.
		if (Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		TextView takePictureView = (TextView) findViewById(R.id.take_picture_view);
		TextView albumView = (TextView) findViewById(R.id.album_view);
		View settingView = findViewById(R.id.home_setting);
		View wifiView = findViewById(R.id.home_wifi);
		View instagramView = findViewById(R.id.home_instagram);

		takePictureView.setOnClickListener(this);
		albumView.setOnClickListener(this);
		settingView.setOnClickListener(this);
		wifiView.setOnClickListener(this);
		findViewById(R.id.home_tutorial).setOnClickListener(this);
		findViewById(R.id.start_owner_mode).setOnClickListener(this);
		findViewById(R.id.owner_mode_hint_close).setOnClickListener(this);

		// The social tile is hidden when the default locale is China or its country code is CN;
		// only otherwise does it get a click listener, so a hidden tile never reaches onClick.
		if (Locale.getDefault().equals(Locale.CHINA) || Locale.getDefault().getCountry().equals("CN")) {
			instagramView.setVisibility(View.GONE);
		} else {
			instagramView.setOnClickListener(this);
		}

        connectedStatusLayout = (LinearLayout) findViewById(R.id.status_connected);
        disconnectStatusLayout = (LinearLayout) findViewById(R.id.status_disconnect);
        connectStatusText= (TextView) findViewById(R.id.text_connect_status);
		updateHintIcon = findViewById(R.id.icon_update_hint);
		ownerModeHintContainer = findViewById(R.id.home_owner_mode_hint_container);

		// The shared manager is started here and released in onDestroy; listening is added
		// separately in onResume, so no callbacks arrive while paused.
		hoverManager = HoverManager.getInstance();
		hoverManager.start();
		// Created on the main thread in onCreate, so runnables posted from connection callbacks
		// run on the UI thread and may touch views.
		handler = new Handler();

		ownerModeController = new OwnerModeController(this);
		ownerModeController.start();

		FeatureChecker.init(this);

		// Registration lasts for the whole activity lifetime and is undone in onDestroy.
		HoverEventBus.getInstance().register(this);

		Prefs.put("isInChina", RegionChecker.isInChina(this));
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

		// Undoes onCreate's setup: stops the controller, leaves the event bus and releases the
		// manager started there.
		ownerModeController.stop();

		HoverEventBus.getInstance().unregister(this);

		hoverManager.release();

		EventLogger.getInstance().stop();
    }

    @Override
    protected void onStart() {
    	super.onStart();

    	Log.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
    	super.onStop();
        
    	Log.d(TAG, "onStop");
    }
    
    @Override
    protected void onPause() {
    	super.onPause();

		// Pairs with addListener in onResume, so status and message callbacks stop updating views
		// while the screen is in the background.
		hoverManager.removeListener(this);

		Log.d(TAG, "onPause");
    }

    @Override
    protected void onResume() {
    	super.onResume();

		Log.d(TAG, "onResume");

		// Until the terms flag is set, every resume starts TermsActivity with request code 2, and
		// onActivityResult closes this screen on result 1. The tutorial is shown only once terms
		// are accepted, and the first-launch flag is cleared before it starts, so it appears once.
		if (!Prefs.get("key_terms_and_policy", false)) {
			startActivityForResult(new Intent(this, TermsActivity.class), 2);
		} else {
			if (Prefs.get("key_hover_first_launch", true)) {
				Prefs.put("key_hover_first_launch", false);
				startActivity(new Intent(this, TutorialActivity.class));
			}
		}

		hoverManager.addListener(this);

		// The device key is refreshed on every resume, not only at creation.
		HoverApplication.setDeviceKey(HoverUtils.getDeviceKey());

		// Runtime permissions exist only from API 23. A missing write permission is first recorded
		// app-wide as not granted, then requested with code 111, which onRequestPermissionsResult
		// handles.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!HoverUtils.isStoragePermissionGranted()) {
				Log.d(TAG, "the write permission of external storage is not granted, try request.");
				HoverApplication.setWritePermissionGranted(false);
				if (!permissionRequested) {
					permissionRequested = true;
					requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
				}
			}

			// Owner files are prepared on each resume while owner mode is not activated, but only
			// on API 23 and above.
			if (!HoverUtils.isOwnerActivated()) {
				HoverApplication.prepareOwnerFiles();
			}
		}

		updateHintIcon.setVisibility(isHoverConnected() ? View.VISIBLE : View.GONE);

		// While key_owner_mode_added is false and the hint is not yet visible, it scales up from
		// zero size about its bottom-center point (pivot 0.5, 1.0) over 240 ms and is set VISIBLE
		// only when the animation ends. Once the flag is true it is kept INVISIBLE, which still
		// holds its layout space.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_owner_mode_added", false)) {
			if (ownerModeHintContainer.getVisibility() != View.VISIBLE) {
				ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1);
				scale.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						ownerModeHintContainer.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				scale.setDuration(240L);
				ownerModeHintContainer.startAnimation(scale);
			}
		} else {
			ownerModeHintContainer.setVisibility(View.INVISIBLE);
		}
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back needs a double press. A press more than 2000 ms after the last recorded one shows a
		// toast and records the time. A second press within 2000 ms logs, reports the log
		// directory on a background thread and finishes. Example: a press at 10000 ms shows the
		// toast; one at 11500 ms (1500 ≤ 2000) finishes. Returning true keeps the default back
		// handling from running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (System.currentTimeMillis() - lastBackPressTime > 2000) {
				Toast.makeText(this, "    Click again    ", Toast.LENGTH_SHORT).show();

				lastBackPressTime = System.currentTimeMillis();
			} else {
				EventLogger.getInstance().log("USER: Back pressed in HomeActivity");

				new Thread(new Runnable() {
					@Override
					public void run() {
						CrashReporter.report(StoragePaths.getInstance().getLogDir());
					}
				}).start();

				finish();
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * True if either the Wi-Fi or the USB link is up; static, so it depends only on HoverUtils
	 * state and not on the manager's fields.
	 */
	private static boolean isHoverConnected() {
		return HoverUtils.isWifiConnected() || HoverUtils.isUsbConnected();
	}

	/**
	 * Passes the app version first and the firmware version last reported by the manager second.
	 * Callers allow entry only on 0 and pick different messages for positive and negative results.
	 */
	private int compareFirmwareVersion() {
		String hoverVersion = hoverManager.hoverFirmwareVersion;
		String appVersion = HoverUtils.getAppVersion();
		return HoverUtils.compareVersions(appVersion, hoverVersion);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Set to true only at the end of a passing check chain; both the take-picture and
		// owner-mode branches launch their screen only when it is true.
		boolean allow = false;
		switch (v.getId()) {
			case R.id.take_picture_view:
				// The checks run in order, and the first one that fails shows its message and
				// stops the chain: connection, control by another device, self-check, system mode,
				// storage permission, storage readiness, battery, then temperature.
				if (!hoverManager.connected) {
                    showMessageSafely(R.string.connect_to_hover_alert);
                } else if (hoverManager.controlledByOther) {
					showMessageSafely(R.string.connect_controlled_by_another_hover);
                    ActionTracker.track(false, "Another device connect");
                } else if (hoverManager.selfCheckStatus[0] == 2 || hoverManager.isDeviceCheckFailed()) {
                    // When the running value 2 and a failed device check both hold, only the
                    // running message is shown because it is tested first.
                    if (hoverManager.selfCheckStatus[0] == 2) {
						showMessageSafely(R.string.alert_self_check_is_running);
                    } else if (hoverManager.isDeviceCheckFailed()) {
						showMessageSafely(R.string.alert_self_check_failed);
                        ActionTracker.track(false, "Didn't connect to hover camera, Device check failed");
                    }
                } else if (!HoverManager.isFlyingOrStandby(hoverManager.systemMode)) {
                    int messageId = -1;
					// Only modes 3 and 6 get a message; any other mode that is neither flying nor
					// standby blocks entry with just a log line and a tracked event.
					switch (hoverManager.systemMode) {
						case 3: {
							messageId = R.string.alert_system_mode_not_ready_usb;
							break;
						}
						case 6: {
							messageId = R.string.alert_system_error;
							break;
						}
						default: {
							break;
						}
					}
					if (messageId != -1) {
                        showMessageSafely(messageId);
                    }
                    Log.d(TAG, "mode:" + hoverManager.systemMode);
                    ActionTracker.track(false, "System mode not flying or standby");
                } else if (!HoverApplication.isExternalStorageAllowed()) {
					// The dialog's callback asks for storage permission again with code 111, which
					// onRequestPermissionsResult handles.
					showMessageWithCallback(R.string.external_storage_is_forbidden, new Runnable() {
						@TargetApi(23)
						@Override
						public void run() {
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
						}
					});
				} else if (!HoverApplication.isExternalStorageReady()) {
					showMessageSafely(R.string.external_storage_is_not_ready);
				} else if (BatteryChecker.isBatteryLow(hoverManager.batteryLevel)) {
                    showMessageSafely(R.string.battery_low_recharge);
                    ActionTracker.track(false, "Battery value is too low");
                } else if (hoverManager.temperature > 80) {
                    showMessageSafely(R.string.alert_temperature_is_high_enter_later);
                    ActionTracker.track(false, "Temperature value is higher than 80°C");
                } else {
                    // Here a version mismatch in either direction is only tracked; entry is still
                    // allowed, unlike the owner-mode branch.
                    int ret = compareFirmwareVersion();
                    if (ret > 0) {
                        ActionTracker.track(false, "App version ordered ascending to hover firmware");
                    } else if (ret < 0) {
                        ActionTracker.track(false, "App version ordered Descending to hover firmware");
                    }

					allow = true;
                }

				if (allow) {
					ActionTracker.track(true, "Success to enter take picture view");

					EventLogger.getInstance().log("USER: TakePicture clicked, start CameraActivity");

					intent = new Intent(HomeActivity.this, CameraActivity.class);
					// Request code 1 makes onActivityResult read the camera's exit reason when
					// that screen returns.
					startActivityForResult(intent, 1);

					Log.d(TAG, "start CameraActivity");
				} else {
					Log.e(TAG, "checkSkipState failed!");
				}

				break;
			case R.id.album_view:
				Answers.getInstance().logCustom(new CustomEvent("Home_Album_Tap"));

				intent = new Intent(HomeActivity.this, CheckPageActivity.class);
				intent.putExtra("home_check_page_intent", 6);
				startActivity(intent);

				break;
			case R.id.home_setting:
				intent = new Intent(HomeActivity.this, SettingsBaseActivity.class);
				intent.putExtra("com.galriro.hover.setting_category", 0);
				startActivity(intent);

				ActionTracker.track();

				break;
			case R.id.home_wifi:
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));

				Answers.getInstance().logCustom(new CustomEvent("Home_WiFi_Settings_Tap"));

				break;
			case R.id.home_instagram:
				// Opens the profile through the installed app's deep link when its package is
				// present; otherwise the profile web page loads in WebViewActivity.
				if (HoverUtils.isAppInstalled("com.instagram.android")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("instagram://user?username=sampleaccount")));
				} else {
					intent = new Intent();
					intent.setClass(this, WebViewActivity.class);
					intent.putExtra("url", "https://www.instagram.com/sampleaccount/");
					startActivity(intent);
				}

				Answers.getInstance().logCustom(new CustomEvent("Home_Instagram_Tap"));

				break;
			case R.id.home_tutorial:
				startActivity(new Intent(this, TutorialVideoActivity.class));

				Answers.getInstance().logCustom(new CustomEvent("Home_Tutorial_Tap"));

				break;

			case R.id.start_owner_mode:
				// Owner mode checks storage permission, storage readiness and system mode 3 first.
				// Then any version mismatch blocks entry: a positive result offers a dialog that
				// opens settings category 2, and a negative one shows a message.
				if (!HoverApplication.isExternalStorageAllowed()) {
					showMessageWithCallback(R.string.external_storage_is_forbidden, new Runnable() {
						@TargetApi(23)
						@Override
						public void run() {
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
						}
					});
				} else if (!HoverApplication.isExternalStorageReady()) {
					showMessageSafely(R.string.external_storage_is_not_ready);
				} else if (hoverManager.systemMode == 3) {
					showMessageSafely(R.string.alert_system_mode_not_ready_usb_owner);
				} else {
					int ret = compareFirmwareVersion();
					if (ret > 0) {
						showConfirmDialog(R.string.alert_home_firmware_too_old_owner, R.string.cancel, R.string.alert_button_update_now, new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(HomeActivity.this, SettingsBaseActivity.class);
								intent.putExtra("com.galriro.hover.setting_category", 2);
								startActivity(intent);
							}
						});
						ActionTracker.track(false, "App version ordered ascending to hover firmware");
					} else if (ret < 0) {
						showMessageSafely(R.string.alert_home_app_too_old);
						ActionTracker.track(false, "App version ordered Descending to hover firmware");
					} else {
						allow = true;
					}
				}

				if (allow) {
					startActivity(new Intent(this, OwnerFeatureExtractor.class));
				}

				break;

			case R.id.owner_mode_hint_close: {
				// Closing only hides the hint and leaves key_owner_mode_added unchanged, so the
				// next onResume animates it in again.
				ownerModeHintContainer.setVisibility(View.INVISIBLE);
			}
				break;
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(TAG, "onActivityResult");
    	
    	// A missing camera.exit.reason extra defaults to 0, which shows nothing; only reason 1
    	// shows the power-off alert.
    	if (1 == requestCode) {
    		if (data != null) {
    			int messageId = -1;
    			switch (data.getIntExtra("camera.exit.reason", 0)) {
    				case 1:
    					messageId = R.string.alert_power_off;
    					break;
    				default:
    					break;
    			}
    			
    			if (messageId != -1) {
    				showMessageSafely(R.string.alert_power_off);
    			}
    		}
		} else if (2 == requestCode) {
			// Any terms result other than 1 keeps this screen open, and the next onResume checks
			// the terms flag again.
			if (resultCode == 1) {
				finish();
			}
    	} else if (101 == requestCode && 102 == resultCode) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("key_is_first_into_master", false).apply();

			if (!HoverUtils.isOwnerActivated()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissions(new String[]{Manifest.permission.CAMERA}, 112);
				}
			} else {
                startActivity(new Intent(this, OwnerFeatureExtractor.class));
            }
		}
    }

    @Override
	public final void onHoverStatusChanged(final boolean connected) {
        // The callback may come from a non-UI thread, so view work is posted through the
        // main-thread handler. The banner reads hoverManager.connected at run time rather than the
        // argument.
        handler.post(new Runnable() {
            @Override
            public void run() {
                disconnectStatusLayout.setVisibility(View.GONE);
                connectedStatusLayout.setVisibility(View.GONE);
                if(hoverManager.connected){
                    if(hoverManager.controlledByOther){
                        disconnectStatusLayout.setVisibility(View.VISIBLE);
                        connectStatusText.setText(R.string.another_device_connect);
                    }else {
                        connectedStatusLayout.setVisibility(View.VISIBLE);
                    }
                }else {
                    disconnectStatusLayout.setVisibility(View.VISIBLE);
                    connectStatusText.setText(R.string.home_hover_status_disconnect);
                }

				updateHintIcon.setVisibility(isHoverConnected() ? View.VISIBLE : View.GONE);

				if (connected) {
					// The update dialog needs this event's connected flag, more than DAY_IN_MILLIS
					// since the stored time, battery above 50 and FeatureChecker support. With the
					// default of 0 the first connection always passes the time check. Example:
					// answered at time T, a reconnect at T+23h is skipped and one at T+25h shows
					// it.
					if (System.currentTimeMillis() - Prefs.get(updateDialogShowTimeKey, 0L) > DateUtils.DAY_IN_MILLIS) {
						if (hoverManager.batteryLevel > 50 && FeatureChecker.isSupported()) {
							new FirmwareUpdateDialog().show(HomeActivity.this, getString(R.string.alert_home_firmware_new_version_available), null, null, new ConfirmDialog.DialogListener() {
								@Override
								public void onConfirm() {
									Intent intent = new Intent();
									intent.setClass(HomeActivity.this, SettingsBaseActivity.class);
									intent.putExtra("com.galriro.hover.setting_category", 17);
									startActivity(intent);

									// Both buttons store the current time, so either answer holds
									// off the dialog for a day.
									Prefs.put(updateDialogShowTimeKey, System.currentTimeMillis());
                                    ActionTracker.trackUpdateChoice(true);
								}

								@Override
								public void onCancel() {
									Prefs.put(updateDialogShowTimeKey, System.currentTimeMillis());
                                    ActionTracker.trackUpdateChoice(false);
								}
							});
						}
					}
				}
            }
        });
        // Right after posting the UI work, this queues the queries on the callback's own thread on
        // every connect; their replies come back through onHoverMessage.
        if(connected) {
            Log.d(TAG, "The phone support Wifi 5G");
            //query hover status
            hoverManager.requestStatus();
            //query hover version
            hoverManager.requestVersion();
            //query hover wifi status
            hoverManager.send(HoverProtocol.getWifiStatusCommand());
            //query hover configurations
            hoverManager.send(HoverProtocol.getConfigCommand());
            //query hover wifi name&password
            hoverManager.requestWifi();
            hoverManager.sendSetting((byte) 0);
            hoverManager.sendSetting((byte) 1);
            hoverManager.sendQuery((byte) 2);
        }
	}

	@Override
	public final boolean onHoverMessage(byte[] bytes) {
		boolean processed = false;

		// Reads the type from index 2 and a status from index 3, so each message is taken to hold
		// at least four bytes. The method returns true for each type it handles and false
		// otherwise.
		byte type = bytes[2];
		if (123 == type) {
			// For type 123 a non-zero status is only logged; nothing is retried.
			if (bytes[3] != 0) {
				Log.e(TAG, "forbid hover sleep failed");
			}

			processed = true;
		} else if (119 == type) {
			BatteryChecker.update(bytes[3]);

			processed = true;
		} else if (114 == type) {
			Log.d(TAG, "TYPE_TIME_SYNC:" + HoverUtils.bytesToHex(bytes));
			// Type 114 replies longer than 6 bytes are answered with sendSetting 2. Shorter ones
			// carry a status at index 3, where 0 means success and any other value is only logged.
			if (bytes.length > 6) {
				hoverManager.sendSetting((byte) 2);
			} else {
				if (bytes[3] == 0) {
					Log.d(TAG, "TYPE_TIME_SYNC succeed.");
				} else {
					Log.e(TAG, "TYPE_TIME_SYNC failed, sync again:" + HoverUtils.bytesToHex(bytes));
				}
			}

			processed = true;
		} else if (-126 == type) {
            Log.d(TAG, "TYPE_GET_CONFIGURATIONS:" + HoverUtils.bytesToHex(bytes));
            // Bytes 2 and 0 at indexes 3 and 4 mark a device not on 5G. A prompt follows only if
            // the phone is on 5G Wi-Fi, supports it, and the device serial is not already in the
            // stored list.
            if (bytes[3]==0x02 && bytes[4]==0x00) {//not 5G
                Log.d(TAG, "Hover is not Wifi 5G");
                if (HoverUtils.isPhoneWifi5g()) {
                    String devices = Prefs.get("key_alert_5g_devices", null);
                    String serN= hoverManager.serialNumber;
                    boolean contain=false;
                    if (devices!=null && serN!=null && serN.length()>0)
                        contain = devices.contains(serN);
                    Log.d(TAG, "Hover is not Wifi 5G   devices:"+devices+"  serN:"+serN);
                    if (!contain) {
                        if (HoverProtocol.isPhoneSupportWifi5g()) {
                            // Appends the serial after a comma before showing the dialog, so each
                            // serial is prompted once whatever the user chooses.
                            Prefs.put("key_alert_5g_devices", devices + "," + serN);
                            // The reply may arrive off the main thread, so the dialog is built on
                            // the UI thread. Confirming sends a frequency switch, and its outcome
                            // comes back as type 117.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ConfirmDialog dialog = new ConfirmDialog.ConfirmDialogBuilder().create(HomeActivity.this, getString(R.string.auto_switch_to_5g_wifi), getString(R.string.switch_button), getString(R.string.btn_cancel));
                                    dialog.cancelable = true;
                                    dialog.dialogListener = new ConfirmDialog.DialogListener() {
                                        @Override
                                        public void onConfirm() {
                                            hoverManager.switchWifiFrequency((byte) 1);
                                        }

                                        @Override
                                        public void onCancel() {
                                            showMessageSafely(R.string.auto_switch_to_5g_wifi_cancel);
                                        }
                                    };
                                    dialog.show();
                                }
                            });
                        }
                    }
                }
            }
            processed = true;
        }else if (117 == type) {
			Log.d(TAG, "TYPE_WIFI_CHANGE_FREQUENCY:" + HoverUtils.bytesToHex(bytes));
			// Status 0 shows the waiting message; any other value shows the failure message.
			if (bytes[3] == 0x00) {//waiting
				showMessageSafely(R.string.witch_wifi_waiting_alert);
			}else {//error
				showMessageSafely(R.string.auto_switch_to_5g_wifi_fail);
			}
            processed = true;
		} else if (-125 == type) {
			Log.d(TAG, "TYPE_SET_COUNTRY_CODE:" + HoverUtils.bytesToHex(bytes));
            processed = true;
		} else if (122 == type) {
			// Type 122 messages shorter than 9 bytes are ignored but still count as processed.
			// parseCode reads from index 3, and only codes 0x0A, 0x20 and 0x21 show a message.
			if (bytes.length >= 9) {
				int code = HoverUtils.parseCode(bytes, 3);
				if (code == 0x0A) {
					showMessageSafely(R.string.setting_update_firmware_update_successfully);
				} else if (code == 0x20) {
					showMessageSafely(R.string.auto_switch_wifi_alert);
				} else if (code == 0x21) {
					showMessageSafely(R.string.owner_new_file);
				}
			}

			processed = true;
		} else if (type == 0x79) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					disconnectStatusLayout.setVisibility(View.GONE);
					connectedStatusLayout.setVisibility(View.GONE);

					if (hoverManager.connected) {
						if (hoverManager.controlledByOther) {
							disconnectStatusLayout.setVisibility(View.VISIBLE);
							connectStatusText.setText(R.string.another_device_connect);
						} else {
							connectedStatusLayout.setVisibility(View.VISIBLE);
						}
					} else {
						disconnectStatusLayout.setVisibility(View.VISIBLE);
						connectStatusText.setText(R.string.home_hover_status_disconnect);
					}
				}
			});
		}

		return processed;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
		// 0 and -1 are the platform's granted and denied values. An empty result array, as when
		// the request is interrupted, is ignored. Code 111 updates the app-wide write permission
		// flag.
		if (requestCode == 111 && grantResults.length > 0){
			if (grantResults[0] == 0){//depending on the grantResults, Android can check if user grant the permission
				Log.d(TAG,"the write permission of external storage granted");
				HoverApplication.setWritePermissionGranted(true);
			} else if (-1 == grantResults[0]) {
				Log.e(TAG,"the write permission of external storage denied.");
			}
		} else if (requestCode == 100) {
			Logger.log("request phone state");
		} else if (requestCode == 112 && grantResults.length > 0) {
			if (grantResults[0] == 0){
				Log.d(TAG,"the write permission of external storage granted");
				startActivity(new Intent(this, OwnerFeatureExtractor.class));
			} else if (-1 == grantResults[0]) {
				Log.e(TAG,"the write permission of external storage denied.");
				// After a denial, the rationale check is false once the user has chosen not to be
				// asked again; only then is a dialog offered that opens this app's system settings
				// page.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
					showConfirmDialog(R.string.camera_permission_apply_msg, R.string.camera_permission_apply_msg_cancel, R.string.camera_permission_apply_msg_confirm, new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", getPackageName(), null));
							startActivity(intent);
						}
					});
				}
			}
		}

		// Called last, so the base class also receives every result after this activity has
		// handled it.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
