/*
 * Collects a name, an email and a free-text description, and on submit sends them as a support
 * request through Retrofit together with the device serial number, firmware version and app
 * version. The category extra on the host activity's intent is remapped in onCreateView and
 * chooses the request type at submit time. A loading dialog covers the asynchronous call. Both
 * callbacks hide that dialog, show a result alert and clear submitCall, while onStop cancels a
 * call still pending. The clear icons beside the name and email fields are visible only while
 * their field is focused and non-empty, which the focus listener and ClearIconWatcher keep in
 * step.
 */
package com.galriro.hover.view.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.network.request.NetworkRequestBody;
import com.galriro.core.network.request.RequestInfo;
import com.galriro.core.network.response.NoneResponseBody;
import com.galriro.core.network.utils.RetrofitInstance;
import com.galriro.core.BaseApplication;
import com.galriro.core.camera.HoverController;
import com.galriro.hover.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SupportAndFeedbackFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {
    private static final String TAG = SupportAndFeedbackFragment.class.getSimpleName();

    private EditText nameField;
    private EditText emailField;

    private ImageView clearNameIcon;
    private ImageView clearEmailIcon;


    private EditText descriptionField;
    private TextView wordsLeftText;

    private View submitButton;

    /**
     * Request type after remapping. Only 0 and 1 set a type on the builder, and any other value
     * leaves the builder's own default.
     */
    private int category;

    /**
     * The request in flight, or null when none is pending, so that onStop knows whether there is
     * anything to cancel.
     */
    private Call<NoneResponseBody> submitCall;

    /**
     * Built lazily on the first showLoading and reused for every later submit.
     */
    private Dialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_support_and_feedback, container, false);

        nameField = (EditText) root.findViewById(R.id.setting_support_and_feedback_name);
        emailField = (EditText) root.findViewById(R.id.setting_support_and_feedback_email);
        descriptionField = (EditText) root.findViewById(R.id.setting_support_and_feedback_description);
        wordsLeftText = (TextView) root.findViewById(R.id.setting_support_and_feedback_words_left);
        clearNameIcon = (ImageView) root.findViewById(R.id.name_pruge);
        clearEmailIcon = (ImageView) root.findViewById(R.id.email_pruge);


        // Each field gets its own watcher instance, and the watcher picks the icon by the field's
        // id.
        nameField.addTextChangedListener(new ClearIconWatcher(nameField));
        emailField.addTextChangedListener(new ClearIconWatcher(emailField));


        // Focus changes need their own listener because the text watcher fires only on edits, so
        // without it an icon would stay shown after leaving a non-empty field.
        nameField.setOnFocusChangeListener(this);
        emailField.setOnFocusChangeListener(this);
        clearNameIcon.setOnClickListener(this);
        clearEmailIcon.setOnClickListener(this);



        submitButton = root.findViewById(R.id.setting_support_and_feedback_submit);

        // Map the incoming setting category onto the request type
        category = getActivity().getIntent().getIntExtra("com.galriro.hover.setting_category", 1);
        // For example an extra of 11 becomes 0 and 10 becomes 1. A missing extra gives the default
        // 1, and any other value passes through unchanged to the default case in the submit
        // switch.
        if (category == 11) {
            category = 0;
        } else if (category == 10) {
            category = 1;
        }

        // Must run after submitButton and descriptionField are looked up, because bindListeners
        // dereferences both.
        bindListeners();

        return root;
    }

    private void bindListeners() {
        descriptionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows 600 minus the current character count, so 120 typed characters show 480.
                // It counts characters, not words.
                wordsLeftText.setText((600 - s.length()) + "");
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworkRequestBody.Builder builder = new NetworkRequestBody.Builder();
                // Only the description is trimmed. The name and email are sent exactly as typed.
                builder.setContent(descriptionField.getText().toString().trim());
                // Serial number and firmware version are read from the HoverController singleton
                // at click time, not when the view is created.
                builder.setInfo(new RequestInfo(nameField.getText().toString(), emailField.getText().toString(),
                        HoverController.getInstance(BaseApplication.getAppContext()).getSerialNumber(),
                        HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(),
                        CommonUtils.getAppVersionName(getActivity())));

                // Category 0 or 1 sets the matching type. Any other value falls through without
                // calling setType.
                switch (category) {
                    case 0:
                        builder.setType(0);
                        break;
                    case 1:
                        builder.setType(1);
                        break;
                    default:
                        break;
                }

                // Each click replaces submitCall with a new call, which onStop then cancels if it
                // is still pending.
                submitCall = RetrofitInstance.submitSupportAndFeedback(builder.build());

                // Retrofit runs the call off the main thread and delivers these callbacks on the
                // Android main thread.
                submitCall.enqueue(new Callback<NoneResponseBody>() {
                    @Override
                    public void onResponse(Call<NoneResponseBody> call, Response<NoneResponseBody> response) {
                        // Any HTTP reply arrives here, whatever its status code, so the status
                        // decides whether success or failure is reported.
                        hideLoading();

                        if (response.isSuccessful()) {
                            showResultMessage(R.string.setting_support_and_feedback_successfully, true);
                        } else {
                            showResultMessage(R.string.setting_support_and_feedback_failed, false);
                        }

                        // Cleared so that a later onStop does not cancel a call that has already
                        // completed.
                        submitCall = null;
                    }

                    @Override
                    public void onFailure(Call<NoneResponseBody> call, Throwable t) {
                        hideLoading();

                        showResultMessage(R.string.setting_support_and_feedback_failed, false);

                        submitCall = null;
                    }
                });

                // Called after enqueue, but the callbacks are posted to the main thread, so the
                // dialog is shown before any hideLoading can run.
                showLoading();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling routes the call to onFailure, which dismisses the dialog and resets
        // submitCall.
        if (submitCall != null) {
            submitCall.cancel();
        }
    }

    private void showLoading() {
        // The spinner animation is set up and started only once, when the dialog is first built.
        if (loadingDialog == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            loadingDialog = new Dialog(getActivity(), R.style.LoadingDialog);
            View view = inflater.inflate(R.layout.memory_setting_downloading_dialog, null);

            View imageLinear = view.findViewById(R.id.setting_memory_downloading_icon);
            final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_memory_downloading_dialog);
            animation.setInterpolator(new LinearInterpolator());
            imageLinear.setAnimation(animation);
            animation.start();

            loadingDialog.setContentView(view);
        }

        loadingDialog.show();
    }

    private void hideLoading() {
        // Does nothing if the dialog was never built or is already dismissed.
        if (loadingDialog != null &&
                loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void showResultMessage(int resId, boolean succeed) {
        // Skips the alert when the fragment has no activity or the activity is finishing or
        // destroyed, as can happen when a reply arrives after the screen has closed.
        if (getActivity() != null &&
                !getActivity().isDestroyed() &&
                !getActivity().isFinishing()) {
            AlertHelper alertHelper = new AlertHelper();
            alertHelper.showAlert(getActivity(), getString(resId), succeed);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.setting_support_and_feedback_name:
                // The icon is shown only when the field gains focus while holding text, and it is
                // hidden on focus loss.
                if (hasFocus && !TextUtils.isEmpty(nameField.getText())) {
                    clearNameIcon.setVisibility(View.VISIBLE);
                } else {
                    clearNameIcon.setVisibility(View.GONE);
                }
                break;
            case R.id.setting_support_and_feedback_email:
                if (hasFocus && !TextUtils.isEmpty(emailField.getText())) {
                    clearEmailIcon.setVisibility(View.VISIBLE);
                } else {
                    clearEmailIcon.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.name_pruge:
                if (nameField != null) {
                    // setText(null) empties the field, which fires ClearIconWatcher with a length
                    // of 0 and so hides the icon.
                    nameField.setText(null);
                }

                break;

            case R.id.email_pruge:
                if (emailField != null) {
                    emailField.setText(null);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Keeps one field's clear icon in sync with its text. It reads the fragment's icon fields, so
     * those must be bound before any text change occurs.
     */
    private class ClearIconWatcher implements TextWatcher {
        private EditText editText;

        public ClearIconWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The focus check keeps the icon hidden when text changes while the field is not
            // focused.
            switch (editText.getId()) {
                case R.id.setting_support_and_feedback_name:
                    if (s.length() > 0 && editText.isFocused()) {
                        clearNameIcon.setVisibility(View.VISIBLE);
                    } else {
                        clearNameIcon.setVisibility(View.GONE);
                    }
                    break;
                case R.id.setting_support_and_feedback_email:
                    if (s.length() > 0 && editText.isFocused()) {
                        clearEmailIcon.setVisibility(View.VISIBLE);
                    } else {
                        clearEmailIcon.setVisibility(View.GONE);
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
