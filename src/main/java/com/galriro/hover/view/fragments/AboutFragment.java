/*
 * Builds the About screen from its layout, filling text views with the app version name and with
 * the serial number and firmware version read from the shared HoverController instance. The
 * terms-of-use text view listens for clicks, and a click opens WebViewActivity on the same address
 * that the view displays.
 */
package com.galriro.hover.view.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galriro.core.util.CommonUtils;
import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;
import com.galriro.hover.R;
import com.galriro.hover.WebViewActivity;

public class AboutFragment extends Fragment implements View.OnClickListener {
    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_fragment, container, false);
        TextView textVersion = (TextView) view.findViewById( R.id.setting_about_version_text);

        //MAC address.
        TextView textMacAddress = (TextView) view.findViewById( R.id.setting_about_MAC_address );
        TextView textFirmwareVersion = (TextView) view.findViewById( R.id.setting_about_firmware_version );
        TextView termsOfUse = (TextView) view.findViewById(R.id.setting_about_conditions);

        // The view looked up under the MAC address id is filled with the controller's serial
        // number.
        textMacAddress.setText(HoverController.getInstance(BaseApplication.getAppContext()).getSerialNumber());

        // The version name is shown with a "v " prefix.
        String versionName = "v " + CommonUtils.getAppVersionName(getActivity());
        textVersion.setText(versionName);
        final String firmwareVersion = HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion();
        textFirmwareVersion.setText(firmwareVersion);

        termsOfUse.setText("https://legal.example/terms-android");
        termsOfUse.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), WebViewActivity.class);
        intent.putExtra("url", "https://legal.example/terms-android");
        startActivity(intent);
    }
}
