/*
 * Final screen of the log flow, whose one button sends the flow back to step one through
 * SendLogController.
 */
package com.galriro.hover.view.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galriro.hover.R;

public class SendLogSuccessFragment extends Fragment {

    private static final String TAG = SendLogSuccessFragment.class.getSimpleName();
    private SendLogController controller;

    public void setController(SendLogController controller) {
        this.controller = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_send_log_success, container, false);
        view.findViewById(R.id.txt_log_success_cancel).setOnClickListener(new View.OnClickListener
                () {
            @Override
            public void onClick(View v) {
                // Uses the controller from setController, which the manager sets each time before
                // showing this screen.
                controller.goToStep(1);
            }
        });
        return view;
    }
}
