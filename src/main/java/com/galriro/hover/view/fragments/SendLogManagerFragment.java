/*
 * Shows the four screens of the log flow one at a time in a single container and tracks the
 * current step for back handling. It builds one SendLogController from the attached activity and
 * itself, hands that controller to each step fragment before showing it, and forwards start,
 * resume, stop and destroy to it. Every start resets the flow to step one before the controller
 * starts.
 */
package com.galriro.hover.view.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galriro.hover.R;
import com.galriro.hover.view.fragments.callbacks.DialogActionListener;

/**
 * Hosts the steps of the log flow in one container.
 */
public class SendLogManagerFragment extends Fragment implements DialogActionListener {

    private static final String TAG = SendLogManagerFragment.class.getSimpleName();
    private SendLogFirstFragment firstFragment;
    private SendLogSecondFragment secondFragment;
    private SendLogThirdFragment thirdFragment;
    private SendLogSuccessFragment successFragment;
    private FragmentManager fragmentManager;
    private SendLogController controller;
    private Activity activity;
    /**
     * Holds 1 to 4, set by the step methods and read by goBack.
     */
    private int currentStep;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_send_log_manager, container, false);
        // Uses the activity stored in onAttach, which Android calls before onCreateView.
        controller = new SendLogController(activity, this);
        fragmentManager = activity.getFragmentManager();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start, including a return from another screen, shows step one again.
        onFirstStep();
        controller.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onFirstStep() {
        currentStep = 1;
        // Step fragments are created once and reused. The controller is set again each time so the
        // fragment holds it before its view is created.
        if (firstFragment == null) {
            firstFragment = new SendLogFirstFragment();
        }
        firstFragment.setLogSender(controller);
        showFragment(firstFragment);
    }

    @Override
    public void onSecondStep() {
        currentStep = 2;
        if (secondFragment == null) {
            secondFragment = new SendLogSecondFragment();
        }
        secondFragment.setController(controller);
        showFragment(secondFragment);
    }

    @Override
    public void onThirdStep() {
        currentStep = 3;
        if (thirdFragment == null) {
            thirdFragment = new SendLogThirdFragment();
        }
        thirdFragment.setController(controller);
        showFragment(thirdFragment);
    }

    @Override
    public void onLogSent() {
        currentStep = 4;
        if (successFragment == null) {
            successFragment = new SendLogSuccessFragment();
        }
        successFragment.setController(controller);
        showFragment(successFragment);
    }

    private void showFragment(Fragment target) {
        // commitAllowingStateLoss lets a step change go through even after the activity has saved
        // its state, though that change is then not restored.
        fragmentManager.beginTransaction().replace(R.id.container_log_fragment, target)
                .commitAllowingStateLoss();
    }

    /**
     * On step two, back defers to the download screen, which may ask for confirmation first. On
     * step three it cancels any upload and returns to step one. On steps one and four it finishes
     * the activity.
     */
    public void goBack() {
        if (currentStep == 2 && secondFragment != null) {
            secondFragment.handleBack();
        } else if (currentStep == 3 && thirdFragment != null) {
            thirdFragment.cancelUpload();
        } else {
            activity.finish();
        }
    }

    @Override
    public void onStop() {
        controller.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        controller.destroy();
        super.onDestroy();
    }
}
