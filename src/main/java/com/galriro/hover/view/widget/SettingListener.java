/*
 * Callback contract for setting changes: progress ratios by type, on/off toggles by type, and a
 * reset.
 */
package com.galriro.hover.view.widget;

public interface SettingListener {
    void onProgress(int type, float ratio);
    //设置开关回调
    void onToggle(int type, boolean on);
    //还原设置
    void onReset();
}
