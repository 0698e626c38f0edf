/*
 * Shows and edits the connection settings of a hover camera over a HoverController link: the
 * camera's name, its WiFi password and its frequency band. A loading dialog stays up until replies
 * have filled in all three values. onConnectionChanged asks the controller for each value not yet
 * received, and onMessage stores the replies and pushes them to the input fields through a
 * Handler. The change button checks the entered name and password, then sends only the values that
 * differ from the stored ones. The frequency band is edited in a separate SettingsBaseActivity
 * screen opened for a result.
 */
package com.galriro.hover.view.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriro.core.camera.HoverController;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.SettingsBaseActivity;

public class ConnectionFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, HoverController.HoverResponseListener {
    private final static String TAG = ConnectionFragment.class.getSimpleName();
    private CheckBox showPasswordBox;
    private EditText cameraNameInput;
    private EditText wifiPasswordInput;
    private EditText confirmPasswordInput;
    private ImageView passwordPurge, passwordConfirmPurge, cameraNamePurge;
    private TextView changeButton;
    private View frequencyBandView;
    private TextView frequencyBandText;
    /**
     * The last password and name received from the camera; each stays null until its reply
     * arrives, and onCreateView copies them into the fields.
     */
    private String password;
    private String hoverName;
    /**
     * Band shown in the UI; it stays at the default 0 until a reply arrives, so the label reads
     * "2.4GHZ" before then.
     */
    private byte frequencyBand;
    /**
     * -1 means no band reply yet; along with the two null checks on password and hoverName, it
     * decides whether the loading dialog is shown or hidden.
     */
    private byte frequencyBandCode = -1;
    private Dialog loadingDialog;
    /**
     * These three flags tell onConnectionChanged which values it still needs to request; they are
     * only ever set to true.
     */
    private boolean nameReceived = false;
    private boolean passwordReceived = false;
    private boolean bandReceived = false;
    /**
     * Set on each accepted press of the change button; ssidChanged also silences the success alert
     * in onMessage's 115 branch.
     */
    private boolean ssidChanged;
    private boolean passwordChanged;
    /**
     * Created without a looper argument, so it is bound to the thread that builds the fragment;
     * onMessage posts view updates to it.
     */
    private Handler handler=new Handler();

    private HoverController configManager = HoverController.getInstance(BaseApplication.getAppContext());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_connection_setting,container,false);
        // Called before the views are looked up; it shows the dialog only while some value is
        // still missing.
        showLoadingDialog();
        frequencyBandView=v.findViewById(R.id.setting_connection_frequency_band);
        frequencyBandText= (TextView) v.findViewById(R.id.setting_connection_frequency_band_content);
        showPasswordBox= (CheckBox) v.findViewById(R.id.setting_connection_show_password);
        cameraNameInput= (EditText) v.findViewById(R.id.setting_connection_camera_name);
        wifiPasswordInput= (EditText) v.findViewById(R.id.setting_connection_wifi_password);
        confirmPasswordInput= (EditText) v.findViewById(R.id.setting_connection_confirm_password);
        cameraNamePurge=(ImageView)v.findViewById(R.id.camera_name_pruge);
        passwordPurge=(ImageView)v.findViewById(R.id.password_pruge);
        passwordConfirmPurge=(ImageView)v.findViewById(R.id.password_confirm_pruge);
        changeButton= (TextView) v.findViewById(R.id.setting_connection_change);

        // If replies arrived before the view was created, the fields are filled from them here;
        // otherwise null gives empty fields.
        wifiPasswordInput.setText(password);
        confirmPasswordInput.setText(password);
        cameraNameInput.setText(hoverName);

        wifiPasswordInput.addTextChangedListener(new ConnectionTextWatcher(wifiPasswordInput));
        confirmPasswordInput.addTextChangedListener(new ConnectionTextWatcher(confirmPasswordInput));
        cameraNameInput.addTextChangedListener(new ConnectionTextWatcher(cameraNameInput));
        wifiPasswordInput.setOnFocusChangeListener(this);
        confirmPasswordInput.setOnFocusChangeListener(this);
        cameraNameInput.setOnFocusChangeListener(this);
        showPasswordBox.setOnClickListener(this);
        changeButton.setOnClickListener(this);
        frequencyBandView.setOnClickListener(this);
        cameraNamePurge.setOnClickListener(this);
        passwordPurge.setOnClickListener(this);
        passwordConfirmPurge.setOnClickListener(this);

        // Any band value other than 0 is labelled "5GHZ".
        frequencyBandText.setText(frequencyBand==0?"2.4GHZ":"5GHZ");
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 is the band picker started in onClick; result 100 or 200 closes the host
        // activity, and any other result leaves it open.
        if(10==requestCode&&100==resultCode){
            getActivity().finish();
        }
        if (10 == requestCode && 200 == resultCode) {
            getActivity().finish();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Replies are delivered only between onResume and onPause, so messages that arrive while
        // paused never reach this fragment.
        configManager.setResponseListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        configManager.removeResponseListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_name_pruge:
                cameraNameInput.setText(null);
                break;
            case R.id.setting_connection_show_password:
                // The checkbox switches both password fields between plain text and masked input
                // together.
                if (showPasswordBox.isChecked()) {
                    wifiPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    wifiPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    confirmPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                break;
            case R.id.password_pruge:
                wifiPasswordInput.setText(null);
                break;
            case R.id.password_confirm_pruge:
                confirmPasswordInput.setText(null);
                break;
            case R.id.setting_connection_frequency_band:
                Intent intent = new Intent(getActivity(), SettingsBaseActivity.class);
                // Opens category 9 of the settings screen with the current band; the outcome comes
                // back through onActivityResult.
                intent.putExtra("com.galriro.hover.setting_category", 9);
                intent.putExtra("com.zero.zero.hover.view.fragments.frequency band", frequencyBand);
                startActivityForResult(intent, 10);
                break;
            case R.id.setting_connection_change:
                String newName = cameraNameInput.getText().toString();
                // The name must be 3 to 31 characters: "ab" (2) is rejected with a toast and
                // nothing is sent.
                if (newName.length() < 3 || newName.length() > 31) {
                    Toast.makeText(getActivity(), getString(R.string.setting_connection_ssid_length_invalid), Toast.LENGTH_SHORT).show();
                    break;
                }

                String newPassword = wifiPasswordInput.getText().toString();

                // The password must be 8 to 31 characters and must match the confirmation field.
                if (newPassword.length() < 8 || newPassword.length() > 31) {
                    Toast.makeText(getActivity(), getString(R.string.setting_connection_password_length_invalid), Toast.LENGTH_SHORT).show();
                    break;
                }

                if (!newPassword.equals(confirmPasswordInput.getText().toString())) {
                    Toast.makeText(getActivity(), getString(R.string.setting_connection_password_different), Toast.LENGTH_SHORT).show();
                    break;
                }
                // Both values are compared with the last ones received; if neither changed,
                // nothing is sent and no message appears.
                passwordChanged = !newPassword.equals(password);
                ssidChanged = !newName.equals(hoverName);
                if (passwordChanged) {
                    // finishActivity is true here only when the name is unchanged; when both
                    // change, the password is sent with false and the name with true.
                    setPassword(password, newPassword, !ssidChanged);
                }

                if (ssidChanged) {
                    setHoverName(newName, true);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Never reset, so the not-connected alert appears at most once for each fragment instance.
     */
    private boolean notConnectedShown = false;
    @Override
    public void onConnectionChanged(boolean connected) {
        if (!connected) {

            // The alert is built on the UI thread through runOnUiThread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity();
                    if (getActivity().isFinishing()) {
                        getActivity().getParent();
                    }
                    if (!notConnectedShown)
                    {
                        AlertHelper alertHelper=new AlertHelper();
                        alertHelper.showAlert(getActivity(),getString(R.string.alert_not_connected),true);
                        notConnectedShown=true;
                    }
                }
            });

        }else{
            // request whichever configuration values have not arrived yet: 1 = name, 0 = password, 2 = frequency band
            if (!nameReceived) {
                configManager.getWifiConfiguration((byte) 1);
            }
            if (!passwordReceived) {
                configManager.getWifiConfiguration((byte) 0);
            }
            if (!bandReceived) {
                configManager.getWifiConfiguration((byte) 2);
            }
        }
    }

    /**
     * Builds the success alert on the UI thread through runOnUiThread.
     */
    private void showChangeSuccess() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertHelper alertHelper = new AlertHelper();
                alertHelper.showAlert(getActivity(), getString(R.string.setting_connection_change_successfully), true);
            }
        });
    }

    @Override
    public boolean onMessage(byte[] message) {
        // Messages shorter than 4 bytes are ignored; every message, handled or not, returns true.
        if (message == null || message.length < 4) {
            return true;
        }
        // Byte 2 selects the kind of message, and byte 3 carries its subtype or status.
        switch (message[2]) {
            case -126:
                if (message.length < 6) {
                    break;
                }
                byte optionType = message[3];
                Log.i(TAG, "TYPE_GET_CONFIGURATIONS: " + optionType);
                // The payload runs from index 4 to two bytes before the end: a 10-byte message
                // gives 4 bytes (indices 4 to 7), and a 6-byte message gives an empty payload.
                byte[] data = new byte[message.length - 6];
                System.arraycopy(message, 4, data, 0, data.length);
                switch (optionType) {
                    case 1:
                        // Decoded with the platform default charset.
                        hoverName = new String(data);
                        Log.i(TAG, "hover name " + hoverName);
                        nameReceived = true;
                        // When the view does not exist yet, the value is only stored, and
                        // onCreateView applies it later.
                        if (cameraNameInput!=null){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    cameraNameInput.setText(hoverName);
                                }
                            });
                        }
                        break;
                    case 0:
                        password = new String(data);
                        Log.i(TAG, "password received");
                        passwordReceived = true;
                        if (wifiPasswordInput!=null){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    wifiPasswordInput.setText(password);
                                }
                            });
                        }
                        if (confirmPasswordInput!=null){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    confirmPasswordInput.setText(password);
                                }
                            });
                        }
                        break;
                    case 2:
                        // An empty payload leaves the band marked as not received, so it is
                        // requested again on the next connection.
                        if (data.length < 1) {
                            break;
                        }
                        // Both fields get the same byte; frequencyBandCode also serves as the
                        // received marker.
                        frequencyBandCode = data[0];
                        frequencyBand = frequencyBandCode;
                        Log.i(TAG, "frequency band " + data[0]);
                        bandReceived = true;
                        if (frequencyBandText!=null){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    frequencyBandText.setText(frequencyBand==0?"2.4GHZ":"5GHZ");
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 115:
                // Status 0 shows the success alert only when the name was not also changed, so in
                // that case this branch stays silent.
                if (message[3] == 0 && !ssidChanged) {
                    showChangeSuccess();
                }
                break;
            case 116:
                if (message[3] == 0) {
                    showChangeSuccess();
                }
                break;
            case 120:
                // Only subtype 0x07 raises the power-off alert; other values are ignored.
                if (0x07 == message[3]) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertHelper alertHelper=new AlertHelper();
                            alertHelper.showAlert(getActivity(),getString(R.string.alert_power_off),true);
                        }
                    });
                }
                break;
            default:
                break;
        }
        // Checked after every message, including unrelated ones, so the dialog closes as soon as
        // the last of the three values lands.
        if (password != null && (hoverName != null && frequencyBandCode != -1)) {
            hideLoadingDialog();
        }
        return true;
    }

    /**
     * The name is sent through setWifiName, with finishActivity passed through unchanged.
     */
    private void setHoverName(String name, boolean finishActivity) {
        configManager.setWifiName(name, finishActivity);
    }

    private void setPassword(String oldPassword, String newPassword, boolean finishActivity) {
        // The old password is sent along with the new one.
        configManager.setWifiPassword(oldPassword, newPassword, finishActivity);
    }

    private void showLoadingDialog() {
        // If all three values are already present, no dialog is created and loadingDialog stays
        // null, which hideLoadingDialog allows for.
        if (password == null || (hoverName == null || frequencyBandCode == -1)) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            loadingDialog = new Dialog(getActivity(), R.style.LoadingDialog);
            View view = inflater.inflate(R.layout.memory_setting_downloading_dialog, null);
            View iconView = view.findViewById(R.id.setting_memory_downloading_icon);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_memory_downloading_dialog);
            animation.setInterpolator(new LinearInterpolator());
            iconView.setAnimation(animation);
            animation.start();
            loadingDialog.setContentView(view);

            // Dims the screen behind the spinner with a translucent black background.
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_black_70)));
            loadingDialog.show();
        }
    }

    private void hideLoadingDialog() {
        // Safe to call when the dialog was never created or is already closed.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Closes the dialog before destruction so it does not outlive the fragment.
        hideLoadingDialog();
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // A clear icon is shown only for the focused field, and only when that field has text;
        // losing focus always hides it.
        switch (v.getId()) {
            case R.id.setting_connection_camera_name:
                if (hasFocus&&!TextUtils.isEmpty(cameraNameInput.getText())){
                    cameraNamePurge.setVisibility(View.VISIBLE);
                }else {
                    cameraNamePurge.setVisibility(View.GONE);
                }
                break;
            case R.id.setting_connection_wifi_password:
                if (hasFocus&&!TextUtils.isEmpty(wifiPasswordInput.getText())){
                    passwordPurge.setVisibility(View.VISIBLE);
                }else {
                    passwordPurge.setVisibility(View.GONE);
                }
                break;
            case R.id.setting_connection_confirm_password:
                if (hasFocus&&!TextUtils.isEmpty(confirmPasswordInput.getText())){
                    passwordConfirmPurge.setVisibility(View.VISIBLE);
                }else {
                    passwordConfirmPurge.setVisibility(View.GONE);
                }
                break;
        }
    }
    /**
     * Applies the same rule as onFocusChange when text changes, so the clear icons stay consistent
     * while typing or after a field is cleared.
     */
    private class ConnectionTextWatcher implements TextWatcher{
        private EditText editText;

        public ConnectionTextWatcher(EditText editText){
            this.editText=editText;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The watched field is chosen by the id of the EditText given to the constructor, not
            // by the changed text.
            switch (editText.getId()){
                case R.id.setting_connection_camera_name:
                    if (s.length()>0&&editText.isFocused()){
                        cameraNamePurge.setVisibility(View.VISIBLE);
                    }else {
                        cameraNamePurge.setVisibility(View.GONE);
                    }
                    break;
                case R.id.setting_connection_wifi_password:
                    if (s.length()>0&&editText.isFocused()){
                        passwordPurge.setVisibility(View.VISIBLE);
                    }else {
                        passwordPurge.setVisibility(View.GONE);
                    }
                    break;
                case R.id.setting_connection_confirm_password:
                    if (s.length()>0&&editText.isFocused()){
                        passwordConfirmPurge.setVisibility(View.VISIBLE);
                    }else {
                        passwordConfirmPurge.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
