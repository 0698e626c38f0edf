/*
 * Inflates a static layout with no listeners or state.
 */
package com.galriro.hover.view.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galriro.hover.R;

public class NeverConnectFragment
extends Fragment {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.setting_update_firmware_never_connect, viewGroup, false);
    }
}
