/*
 * Shows one switch that mirrors the stored boolean under "key_beast_mode" and writes every change
 * of that switch straight back to the same key through Preferences.
 */
package com.galriro.hover.setting.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.galriro.core.util.Preferences;
import com.galriro.hover.R;

public class BeastModeFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    private Boolean beastModeEnabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View beastModeView = inflater.inflate(R.layout.beast_mode, null, false);
        Switch beastModeSwitch = (Switch)beastModeView.findViewById(R.id.beast_mode_switch);
        if (beastModeSwitch != null) {
            beastModeSwitch.setOnCheckedChangeListener(this);
        }
        // The stored value replaces the field's initial true before the switch is set, and it
        // defaults to false when the key is absent.
        beastModeEnabled = Preferences.getBoolean(getActivity(), "key_beast_mode", false);
        // The listener is already attached, so if this changes the switch state, onCheckedChanged
        // runs and writes the same value back.
        beastModeSwitch.setChecked(beastModeEnabled);
        return beastModeView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        beastModeEnabled = isChecked;
        Preferences.setBoolean(getActivity(), "key_beast_mode", beastModeEnabled.booleanValue());
    }
}
