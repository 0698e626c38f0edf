/*
 * Routes app launch: reads the stored terms-and-policy agreement flag and opens the terms screen
 * if it is not set, otherwise the home screen, then finishes itself so Back does not return here.
 */
package com.galriro.hover.newui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.galriro.core.util.Preferences;
import com.galriro.hover.TermsActivity;
import com.galriro.hover.newui.home.HomeActivity;

public class SplashActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A flag that was never stored counts as not agreed.
        boolean agreed =
            Preferences.getBoolean(this, "key_terms_and_policy", false);
        if (!agreed)
        {
            startActivity(new Intent(this, TermsActivity.class));
            finish();
        }
        else
        {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }
}
