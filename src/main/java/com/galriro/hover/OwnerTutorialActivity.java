/*
 * Shows the owner-mode tutorial as a pager whose adapter is told whether extraction was done
 * before and whether the device is connected. The adapter's callback either moves the pager to
 * page 1 or finishes with result code 102.
 */
package com.galriro.hover;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.galriro.core.camera.HoverController;
import com.galriro.core.BaseApplication;
import com.galriro.hover.view.adapter.OwnerTutorialAdapter;

public class OwnerTutorialActivity extends Activity implements OwnerTutorialAdapter.OwnerTutorialCallback {
    private ViewPager pager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_tutorial);
        pager = (ViewPager) findViewById(R.id.pager_activity_owner_tutorial);

        Intent intent = getIntent();
        boolean isOwnerExtractorBefore = intent.getBooleanExtra("is_owner_extractor_before", false);

        // Read once here, so the adapter never sees later connection changes while the tutorial is
        // open.
        boolean isconnected = HoverController.getInstance(BaseApplication.getAppContext()).isConnected();
        pager.setAdapter(new OwnerTutorialAdapter(this, isOwnerExtractorBefore, isconnected, this));
    }

    @Override
    public void onNextPressed(boolean enterCameraActivity) {
        if(enterCameraActivity){
            // Page 1 is the pager's second page.
            pager.setCurrentItem(1);
        } else {
            setResult(102);
            finish();
        }
    }
}
