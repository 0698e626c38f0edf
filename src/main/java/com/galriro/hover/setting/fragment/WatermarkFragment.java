/*
 * Keeps two switches, one for photo watermarks and one for video watermarks, in step with boolean
 * keys in the default SharedPreferences; both keys read as false when absent. One listener serves
 * both switches and tells them apart by view id.
 */
package com.galriro.hover.setting.fragment;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.galriro.hover.R;

public class WatermarkFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_watermark, null, false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Switch watermarkPhoto = (Switch) view.findViewById(R.id.setting_switch_watermark_photo);
        // The stored value is set before the listener is attached, so restoring it here never
        // writes it back.
        watermarkPhoto.setChecked(preferences.getBoolean("key_watermark_photo", false));
        watermarkPhoto.setOnCheckedChangeListener(this);
        Switch watermarkVideo = (Switch) view.findViewById(R.id.setting_switch_watermark_video);
        watermarkVideo.setChecked(preferences.getBoolean("key_watermark_video", false));
        watermarkVideo.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The preferences are fetched again on each change instead of being kept from
        // onCreateView.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        // Ids other than the two switches fall through without writing. apply saves in the
        // background without blocking the UI thread.
        switch (buttonView.getId()) {
            case R.id.setting_switch_watermark_photo:
                editor.putBoolean("key_watermark_photo", isChecked);
                editor.apply();
                break;
            case R.id.setting_switch_watermark_video:
                editor.putBoolean("key_watermark_video", isChecked);
                editor.apply();
                break;
        }
    }
}
