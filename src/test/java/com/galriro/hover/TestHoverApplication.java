package com.galriro.hover;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * The application Robolectric makes for the tests in place of HoverApplication: the same, with the
 * manifest's INTERNET permission granted first, as a phone grants it at install (Robolectric grants
 * none by itself).
 */
public class TestHoverApplication extends HoverApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET);
        super.onCreate();
    }
}
