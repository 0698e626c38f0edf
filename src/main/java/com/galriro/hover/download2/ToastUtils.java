package com.galriro.hover.download2;

import android.widget.Toast;

import com.galriro.core.BaseApplication;

/**
 * Toasts shown through the application context, so that callers without a screen can show them.
 */
public class ToastUtils {

    public static void showToast(String text) {
        Toast.makeText(BaseApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String text) {
        Toast.makeText(BaseApplication.getAppContext(), text, Toast.LENGTH_LONG).show();
    }

    public static void showToastRes(int resId) {
        Toast.makeText(BaseApplication.getAppContext(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToastRes(int resId) {
        Toast.makeText(BaseApplication.getAppContext(), resId, Toast.LENGTH_LONG).show();
    }
}
