/*
 * Shows a trial-version notice with three actions: close it, open settings at category 2, or enter
 * a preview camera. The preview path finishes the activity registered in HoverApplication, starts
 * CompatibleCameraActivity, closes this page and logs both the tap and the entry to analytics.
 */
package com.galriro.hover;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.hover.compatibleView.CompatibleCameraActivity;

public class CheckTrialActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_check_page_trial);

        findViewById(R.id.iv_check_trial_close).setOnClickListener(this);
        findViewById(R.id.tv_check_trial_update).setOnClickListener(this);
        findViewById(R.id.tv_check_trial_enter_preview).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_check_trial_close:
                finish();
                break;
            case R.id.tv_check_trial_update:
                Intent intentUpdate = new Intent(this, SettingsBaseActivity.class);
                intentUpdate.putExtra("com.galriro.hover.setting_category", 2);
                startActivity(intentUpdate);
                finish();
                break;
            case R.id.tv_check_trial_enter_preview:
                HoverAnalytics.getInstance(this).onTapTrialVersion();
                if (((HoverApplication) getApplicationContext()).getCurrentActivity() != null) {
                    ((HoverApplication) getApplicationContext()).getCurrentActivity().finish();
                }
                Intent intent = new Intent(this, CompatibleCameraActivity.class);
                // -1 is passed as the camera mode here and to the analytics call below.
                // CheckPageActivity passes a ShotMode's value in the same places.
                intent.putExtra("key_camera_mode", -1);
                startActivity(intent);
                finish();
                HoverAnalytics.getInstance(this).onEnterSceneTutorialShown(false, -1);
                break;
        }
    }
}
