/*
 * The final screen of the update. Its single button sends RESULT_OK with the
 * "update.firmware.go.home" extra to whichever activity started the host, then finishes the host.
 */
package com.galriro.hover.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galriro.hover.R;
import com.galriro.hover.SettingsBaseActivity;

public class UpdateSuccessfulFragment extends Fragment{

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_update_firmware_step_success, container, false);
        // The SettingsBaseActivity component only labels the intent. setResult hands it back to
        // the caller when finish() runs, rather than starting that activity.
        view.findViewById(R.id.setting_update_firmware_step_success_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("FirmwareUpdater", "go Home clicked");
                Intent intent = new Intent(getActivity(), SettingsBaseActivity.class);
                intent.putExtra("update.firmware.go.home", true);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });

        return view;
    }
}
