/*
 * Lets the user pick a Wi-Fi frequency band and asks the shared HoverController to switch to it.
 * onCreateView builds the list and preselects the band passed in the activity's intent. List taps
 * update selectedBand, and the change button then either asks for confirmation and sends
 * modifyFrequencyBand, or finishes with nothing changed. The controller answers through onMessage
 * and onConnectionChanged. Those callbacks are wired only while the fragment is resumed, and each
 * sets an activity result before it finishes or shows an alert.
 */
package com.galriro.hover.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galriro.core.camera.HoverController;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.CountryUtil;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;

import java.util.ArrayList;
import java.util.List;

public class SetFrequencyBandFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, HoverController.HoverResponseListener {
    private static final String TAG = SetFrequencyBandFragment.class.getSimpleName();
    private TextView wifiChangeButton;
    private HoverController connectionManager;
    /**
     * initialBand is the band read from the intent. selectedBand starts equal to it and is changed
     * by list taps, and comparing the two decides whether the button sends a change.
     */
    private byte initialBand = 0;
    private byte selectedBand = 0;
    /**
     * Limits the not-connected alert to one showing per fragment instance, however many disconnect
     * callbacks arrive.
     */
    private boolean notConnectedShown = false;

    public SetFrequencyBandFragment() {
        // The same controller instance is used for listener registration and for the band change
        // request.
        connectionManager = HoverController.getInstance(BaseApplication.getAppContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection_frequency_band, container, false);
        ListView listview = (ListView) view.findViewById(R.id.list_view_FrequencyBand);
        List<String> itemList = new ArrayList<String>();
        itemList.add("2.4GHZ");
        // The second row is added only when CountryUtil reports support, so list position 1 exists
        // only in that case.
        if (CountryUtil.supports5G(getActivity())) {
            itemList.add("5GHZ");
        }
        listview.setItemsCanFocus(false);
        listview.setChoiceMode(listview.CHOICE_MODE_SINGLE);
        listview.setAdapter(new FrequencyBandAdapter<String>(getActivity(), R.layout.simple_list_item_single_choice, itemList));
        listview.setOnItemClickListener(this);
        wifiChangeButton = (TextView) view.findViewById(R.id.setting_wifi_change);
        final Activity activity = getActivity();
        // Falls back to 0 when the extra is absent, which checks the first row.
        initialBand = activity.getIntent().getByteExtra("com.zero.zero.hover.view.fragments.frequency band", (byte) 0);
        selectedBand = initialBand;
        // Any nonzero band checks row 1. If the second row is missing, no row is checked, but
        // selectedBand keeps the nonzero value, so pressing the button without a tap finishes with
        // that value unchanged.
        if (selectedBand == 0) {
            listview.setItemChecked(0, true);
        } else {
            if (CountryUtil.supports5G(getActivity())) {
                listview.setItemChecked(1, true);
            }
        }
        wifiChangeButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so controller callbacks reach this fragment only
        // between those two calls.
        connectionManager.setResponseListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        connectionManager.removeResponseListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_wifi_change:
                // Example: the intent band is 1 and the user taps row 0, so selectedBand becomes
                // 0, which differs from 1. The dialog appears, and on confirm
                // modifyFrequencyBand(0, true) is sent. The activity is not finished here;
                // onMessage finishes it when the reply arrives.
                if (selectedBand != initialBand) {
                    new AlertHelper().showConfirmDialog(getActivity(), getString(R.string.setting_connection_wifi_freq_warning), null, null, new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            connectionManager.modifyFrequencyBand(selectedBand, true);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }else{
                    // With no change, the result code is the unchanged band value itself, 0 or 1.
                    getActivity().setResult(initialBand);
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.list_view_FrequencyBand) {
            // Any position other than 0 maps to band 1. The adapter shows at most two rows, so
            // only positions 0 and 1 can arrive.
            if (position == 0) {
                selectedBand = 0;
            } else {
                selectedBand = 1;
            }

        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        if (!connected) {
            // Posted to the UI thread because the body touches the activity and shows a dialog.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Result code 200 is set on every disconnect callback, even after the alert
                    // has already been shown once.
                    getActivity().setResult(200);
                    final Activity activity = getActivity();
                    if (activity.isFinishing()) {
                        Activity parent = getActivity().getParent();
                    }
                    if (!notConnectedShown) {
                        new AlertHelper().showAlert(getActivity(), getString(R.string.alert_not_connected), true);
                        notConnectedShown = true;
                    }
                }
            });
        }
    }

    @Override
    public boolean onMessage(byte[] msg) {
        // Byte 2 holds the command type, byte 3 the result (0 = success).
        if (117 == msg[2]) {
            Log.d(TAG, "TYPE_WIFI_CHANGE_FREQUENCY:" + CommonUtils.bytesToHex(msg));

            // A result byte of 0 picks the success text, and any other value picks the failure
            // text. Both paths then set result 100 and finish.
            int stringId = msg[3] == 0 ? R.string.switch_wifi_band_suc : R.string.switch_wifi_band_fail;
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    getActivity().setResult(100);
                    final Activity activity = getActivity();
                    CommonUtils.showCenteredToast(activity, stringId);
                    activity.finish();
                }
            });
            return true;
        }
        // Only messages whose command byte is 117 are consumed here; all others return false
        // untouched.
        return false;
    }

    private class FrequencyBandAdapter<T> extends ArrayAdapter<T> {
        private List<T> items;

        public FrequencyBandAdapter(Context context, int textViewResourceId, List<T> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        /**
         * Returns 0 for a null list and otherwise at most 2, so any items after the second are
         * never shown.
         */
        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            } else {
                return Math.min(2, items.size());
            }
        }
    }

}
