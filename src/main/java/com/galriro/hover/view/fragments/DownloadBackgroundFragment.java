/*
 * Settings screen with a switch for background downloads and a row that starts an app update
 * check. The switch is read from and written to the default shared preferences under
 * "key_download_background", which defaults to true. Tapping the update row shows a spinner dialog
 * and passes this fragment to AppUpdater.checkUpdate; hideLoadingDialog is public, so code outside
 * the fragment can close the dialog. On destroy, the pending check is cancelled and the dialog
 * closed.
 */
package com.galriro.hover.view.fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.galriro.core.util.CommonUtils;
import com.galriro.hover.R;
import com.galriro.hover.update.AppUpdater;

public class DownloadBackgroundFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    private AppUpdater appUpdater;
    private Dialog loadingDialog;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView=inflater.inflate(R.layout.fragment_download_background,null,false);
        Switch downloadBackground= (Switch) mView.findViewById(R.id.setting_download_background_switch);
        // The switch starts from the stored preference; true when nothing has been saved yet.
        downloadBackground.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("key_download_background",true));
        downloadBackground.setOnCheckedChangeListener(this);
        LinearLayout appUpdate=(LinearLayout)mView.findViewById(R.id.setting_app_update_linear);
        appUpdate.setOnClickListener(this);
        ImageView iconNewApp= (ImageView)mView.findViewById(R.id.icon_new_app);
        // The new-version marker is shown only when CommonUtils reports a newer app version.
        iconNewApp.setVisibility(CommonUtils.hasNewAppVersion(getActivity())?View.VISIBLE:View.GONE);
        // The updater is created with the view, and onDestroy cancels its pending check.
        appUpdater=new AppUpdater(getActivity());
        return mView;
    }

    @Override
    public void onClick(View v) {
        // Only the update row registers this listener, so no view id check is needed.
        showLoadingDialog();
        appUpdater.checkUpdate(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        switch (buttonView.getId()) {
            case R.id.setting_download_background_switch:
                // apply() writes the setting in the background without blocking the UI thread.
                editor.putBoolean("key_download_background", isChecked);
                editor.apply();
                break;
        }
    }

    private void showLoadingDialog(){
        // The Dialog object is reused across clicks, but its content view and animation are
        // rebuilt each time.
        if (loadingDialog==null){
            loadingDialog=new Dialog(getActivity(),R.style.LoadingDialog);
        }
        LayoutInflater inflater=LayoutInflater.from(getActivity());
        View view=inflater.inflate(R.layout.memory_setting_downloading_dialog,null);
        View iconView=view.findViewById(R.id.setting_memory_downloading_icon);
        Animation animation= AnimationUtils.loadAnimation(getActivity(),R.anim.anim_memory_downloading_dialog);
        animation.setInterpolator(new LinearInterpolator());
        iconView.setAnimation(animation);
        animation.start();
        loadingDialog.setContentView(view);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_black_70)));
        loadingDialog.show();
    }

    public void hideLoadingDialog(){
        // Safe to call before any click, when no dialog exists yet.
        if (loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending check is cancelled before the dialog is closed.
        appUpdater.cancelUpdateCheck();
        hideLoadingDialog();
    }
}
