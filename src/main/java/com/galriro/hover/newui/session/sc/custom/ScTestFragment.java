/*
 * Hosts the short-video test screen. onCreate builds an ScTestPresenter from the scene/session
 * pairs in the arguments, and the presenter registers itself here through setPresenter. The
 * fragment then shows a preparing dialog with progress, a loading propeller and alert dialogs for
 * missing footage or a lost connection, and finally opens SessionCombineActivity. Most view
 * callbacks arrive from background threads, so they post their work to the activity's UI thread.
 * onPause dismisses the dialogs and stops the presenter's work.
 */
package com.galriro.hover.newui.session.sc.custom;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.base.RxFragment;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.newui.session.sc.task.SceneSessionPair;
import com.galriro.hover.ui.sc.SessionCombineActivity;
import com.galriro.hover.view.dialog.ProgressFullScreenDialogFragment;
import com.galriro.hover.view.dialog.PropellerDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class ScTestFragment extends RxFragment implements ScTestContract.View2 {
    /**
     * Assigned by setPresenter, which the ScTestPresenter constructor calls during onCreate; it is
     * null before that.
     */
    private ScTestContract.Presenter presenter;
    /**
     * Created lazily by showPreparing and then reused; dismissDialogs dismisses it but keeps the
     * reference.
     */
    private ProgressFullScreenDialogFragment progressDialog;
    /**
     * Replaced by recreateAlertDialog for each alert, and set to null only by dismissDialogs.
     */
    private ConfirmDialog alertDialog;

    /**
     * The pairs are copied into an ArrayList because Bundle stores parcelable lists only as
     * ArrayList; onCreate reads them back under the same "ss_list" key.
     */
    public static ScTestFragment newInstance(List<SceneSessionPair> pairs) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("ss_list", new ArrayList<>(pairs));
        ScTestFragment fragment = new ScTestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is kept across configuration changes, so onCreate and the presenter
        // creation run once per fragment.
        setRetainInstance(true);

        Bundle args = getArguments();
        ArrayList<SceneSessionPair> pairs = args.getParcelableArrayList("ss_list");

        // The constructor calls setPresenter(this), which stores the presenter in this fragment,
        // so the new object is not assigned here.
        new ScTestPresenter(pairs, this);
    }

    @Override
    public void showProgress(float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    // The fraction is scaled by 100; for example, a progress of 0.25 becomes 25.
                    progressDialog.setProgress(progress * 100);
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Dialogs are dismissed before the fragment pauses, and presenter.stop() then cancels the
        // subscription, the clip download and the clip cutting that are in progress.
        dismissDialogs();
        super.onPause();
        presenter.stop();
    }

    /**
     * The alert is dropped after dismissal, but the progress dialog reference is kept so that
     * showPreparing can show the same instance again.
     */
    public void dismissDialogs() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * When the fragment is detached, getActivity() returns null and the runnable is silently
     * dropped.
     */
    private void runOnUiThread(Runnable runnable) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public void navigateToCombine(List<SceneSessionPair> pairs, List<VideoClip> videoClips) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Copies go into ArrayLists for the activity start, and the preparing and loading
                // dialogs are closed once navigation begins.
                SessionCombineActivity.start(getActivity(), new ArrayList<>(pairs), new ArrayList<>(videoClips));
                if (progressDialog != null)
                    progressDialog.dismiss();
                setLoading(false);
            }
        });
    }

    public void startTest() {
        presenter.startTest();
    }

    @Override
    public void showPreparing() {
        // This method does not post to the UI thread; the presenter calls it from a step that it
        // has already moved to the main thread.
        if (progressDialog == null) {
            progressDialog = ProgressFullScreenDialogFragment.newInstance(getString(R.string.sc_vc_preparing_title), getString(R.string.sc_vc_preparing), false);
            progressDialog.setCancelCallback(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the preparing dialog stops all of the presenter's pending work.
                    presenter.stop();
                }
            });
        }
        progressDialog.showBlurred(getActivity());
    }

    @Override
    public void showNotEnoughFootage() {
        runOnUiThread(() -> {
            // This replaces any open alert and also dismisses the progress dialog before the new
            // message is shown.
            recreateAlertDialog();

            alertDialog.setMessage(getString(R.string.sc_vc_not_enough_record_video));
            alertDialog.setLeftButtonText(getString(R.string.alert_ok));
            alertDialog.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Both callbacks swap in a fresh, unshown dialog, which dismisses this one;
                    // the insufficient-footage analytics event is logged only on confirm.
                    recreateAlertDialog();
                    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onShortVideoInsufficient("Insufficient_Footage");
                }

                @Override
                public void onCancel() {
                    recreateAlertDialog();
                }
            });
            alertDialog.show();
        });
    }

    /**
     * After this call, alertDialog is a new dialog that has not been shown, so callers can
     * configure it and call show().
     */
    private void recreateAlertDialog() {
        dismissDialogs();
        alertDialog = new ConfirmDialog.Builder().create(getActivity());
    }

    @Override
    public void showDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The offline alert offers two buttons; its cancel callback opens the system Wi-Fi
                // settings before clearing the dialog.
                recreateAlertDialog();

                alertDialog.enableTwoButtons();
                alertDialog.setMessage(getString(R.string.sc_vc_not_enough_record_video_offline));
                alertDialog.setRightButtonText(getString(R.string.sc_connect_plane));
                alertDialog.setLeftButtonText(getString(R.string.btn_cancel));
                alertDialog.setListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        recreateAlertDialog();
                    }

                    @Override
                    public void onCancel() {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        recreateAlertDialog();
                    }
                });
                alertDialog.show();
            }
        });

        // This analytics event is logged at once on the calling thread, not inside the posted
        // runnable.
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onShortVideoInsufficient("Disconnect");
    }

    @Override
    public void setLoading(boolean isLoading) {
        // The propeller dialog is found by tag, so repeated calls reuse the same instance instead
        // of stacking dialogs. Hiding when no dialog exists returns early.
        String propellerTag = "PropellerDialogFragment";
        FragmentActivity activity = getActivity();
        DialogFragment oldDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(propellerTag);
        if (oldDialog == null && !isLoading) {
            return;
        }

        PropellerDialogFragment dialog;

        if (oldDialog != null) {
            dialog = (PropellerDialogFragment) oldDialog;
        } else {
            dialog = PropellerDialogFragment.newInstance(getResources().getString(R.string.loading_videos));
        }
        // The cancel callback is set again on every call, so a dialog that is found by tag still
        // stops the presenter when it is cancelled.
        dialog.setCancelCallback(new PropellerDialogFragment.CancelCallback() {
            @Override
            public void onCancelled() {
                presenter.stop();
            }
        });

        // The dialog is shown only if it is not yet added and dismissed only if it is added, so
        // repeating the same state does nothing.
        if (isLoading && !dialog.isAdded()) {
            dialog.showDialog(activity);
        } else if (!isLoading && dialog.isAdded()) {
            dialog.dismiss();
        }
    }

    @Override
    public void setPresenter(ScTestContract.Presenter presenter) {
        this.presenter = presenter;
    }
}
