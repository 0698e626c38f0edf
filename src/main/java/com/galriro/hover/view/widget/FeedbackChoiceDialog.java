/*
 * Shows a themed dialog of feedback choices and, on any tap, starts the matching screen, if there
 * is one, then closes itself. onCreate inflates the layout and sends every option's clicks to
 * onClick. onClick picks the target by view id. Two options open SettingsBaseActivity with a
 * category extra of 10 or 14, one opens the intent that MQIntentBuilder builds, and cancel falls
 * to the default branch.
 */
package com.galriro.hover.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.galriro.hover.R;
import com.galriro.hover.SettingsBaseActivity;

public class FeedbackChoiceDialog extends Dialog implements View.OnClickListener {

    public FeedbackChoiceDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_feedback_choice);

        findViewById(R.id.setting_support_and_feedback_report_problem).setOnClickListener(this);
        findViewById(R.id.setting_support_and_feedback_general_feedback).setOnClickListener(this);
        findViewById(R.id.setting_support_and_feedback_send_log).setOnClickListener(this);
        findViewById(R.id.setting_support_and_feedback_cancel).setOnClickListener(this);
    }

    /**
     * Returns a dialog with the ChoiceDialog style that has not been shown yet.
     */
    public static FeedbackChoiceDialog createDialog(Context context) {
        return new FeedbackChoiceDialog(context, R.style.ChoiceDialog);
    }

    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.setting_support_and_feedback_report_problem:
                intent = new Intent(getContext(), SettingsBaseActivity.class);
                // This case and the send-log case open the same activity and differ only in this
                // extra, 10 here and 14 below.
                intent.putExtra("com.galriro.hover.setting_category", 10);
                getContext().startActivity(intent);
                break;
            case R.id.setting_support_and_feedback_general_feedback:
                intent = new MQIntentBuilder(getContext()).build();
                getContext().startActivity(intent);
                break;
            case R.id.setting_support_and_feedback_send_log:
                intent = new Intent(getContext(), SettingsBaseActivity.class);
                intent.putExtra("com.galriro.hover.setting_category", 14);
                getContext().startActivity(intent);
                break;
            default:
                break;
        }
        // Runs for every id, including cancel and the default branch, so any tap closes the
        // dialog.
        dismiss();
    }
}
