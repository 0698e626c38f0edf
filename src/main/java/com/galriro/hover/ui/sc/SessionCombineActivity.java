/*
 * Screen where the user picks a theme, previews the combined sessions and exports them as one
 * video. `start` packs the scene/session pairs and clips into the intent. `onCreate` rejects
 * missing or empty lists, then picks the V21 fragment and presenter on Lollipop and later when
 * `OSUtil` allows it, or the V19 pair otherwise. The presenter reaches this screen only through
 * `setPresenter`, which must run before `setupViews` reads it. Picking a theme previews it and the
 * next button exports the selected one. The presenter reports back through the `View2` methods,
 * which drive a full-screen progress dialog, open the share screen, and send analytics tagged with
 * where the screen was opened from.
 */
package com.galriro.hover.ui.sc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.Toast;

import com.galriro.core.analytics.HoverAnalytics;
import com.jakewharton.rxbinding2.view.RxView;
import com.galriro.core.base.RxActivity;
import com.galriro.core.base.RxFragment;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.databinding.ActivitySessionCombineBinding;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.domain.VideoClip;
import com.galriro.hover.event.BoolEvents;
import com.galriro.hover.newui.session.end.SessionEndActivity;
import com.galriro.hover.newui.session.sc.task.SceneSessionPair;
import com.galriro.hover.newui.session.synchro.SessionSynchroActivity;
import com.galriro.hover.videoeditor.ShareActivity;
import com.galriro.hover.view.dialog.ProgressFullScreenDialogFragment;

import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import rqg.fantasy.muses.OSUtil;

public class SessionCombineActivity extends RxActivity implements ScContract.View2 {

    /**
     * Static, so one value serves every instance. `start` sets 1 when opened from
     * `SessionEndActivity` and 2 from `SessionSynchroActivity`, and leaves it unchanged for other
     * callers.
     */
    private static int exportSource = 2;

    private ActivitySessionCombineBinding binding;

    @SuppressWarnings("all")
    private RxFragment currentFragment = null;
    private ThemeAdapter adapter;

    private ScContract.Presenter presenter;

    private ProgressFullScreenDialogFragment progressDialog;

    private ThemeItem selectedItem;

    public static void start(Context context, ArrayList<SceneSessionPair> ids, ArrayList<VideoClip> videoClips) {
        Intent intent = new Intent(context, SessionCombineActivity.class);
        intent.putParcelableArrayListExtra("id_list", ids);
        intent.putParcelableArrayListExtra("video_clip_list", videoClips);
        context.startActivity(intent);

        if(context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity instanceof SessionEndActivity) {
                exportSource = 1;
            } else if (activity instanceof SessionSynchroActivity) {
                exportSource = 2;
            }

            // Slide-up enter animation with no exit animation, applied only when the caller is an
            // Activity.
            activity.overridePendingTransition(R.anim.slide_up, 0);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_session_combine);

        Intent intent = getIntent();
        if (intent == null) {
            finishWithError();
            return;
        }

        ArrayList<SceneSessionPair> sceneSessionPairs = intent.getParcelableArrayListExtra("id_list");
        ArrayList<VideoClip> videoClips = intent.getParcelableArrayListExtra("video_clip_list");
        if (sceneSessionPairs == null || sceneSessionPairs.size() == 0
                || videoClips == null || videoClips.size() == 0) {
            // Returning here keeps the presenter and fragment from being built with nothing to
            // combine.
            finishWithError();
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !OSUtil.noSupportNewVideoEdit()) {
            currentFragment = new ScVideoFragmentV21();
            // The new presenter isn't stored here; `setupViews` reads `this.presenter`, which only
            // `setPresenter` assigns, so the presenter's constructor has to call it.
            new PresenterV21(this, sceneSessionPairs, videoClips, (ScVideoFragmentV21) currentFragment);
        } else {
            currentFragment = new ScVideoFragmentV19();
            new PresenterV19(this, sceneSessionPairs, videoClips, (ScVideoFragmentV19) currentFragment);
        }
        setupViews();

        // Any event on this bus closes the screen. The subscription is added to `getDisposables`
        // alongside the click subscriptions.
        Disposable subscribe = BoolEvents.asObservable().observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> finish());
        getDisposables().add(subscribe);
    }

    private void finishWithError() {
        Toast.makeText(this, "scene or session empty", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void setupViews() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.video_view_panel, currentFragment).commitAllowingStateLoss();

        Disposable back = RxView.clicks(binding.ivBack).subscribe(
                aVoid -> {
                    // Leaving with the back arrow records the edit as not completed before
                    // finishing.
                    reportExportEnd();
                    finish();
                }
        );
        getDisposables().add(back);

        adapter = new ThemeAdapter(this.presenter.getThemeItems(),
                item -> {
                    // Only the V19 fragment is stopped before a new theme is previewed.
                    if(currentFragment != null && currentFragment instanceof ScVideoFragmentV19)
                        ((ScVideoFragmentV19) currentFragment).stopRendering();
                    presenter.previewTheme(item);
                    // This field only changes on a tap, so the analytics reports skip a theme that
                    // was never tapped, even though export uses the adapter's selection.
                    selectedItem = item;
                });
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.setHasFixedSize(true);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        Disposable next = RxView.clicks(binding.next).subscribe(aVoid -> {
            if(currentFragment != null && currentFragment instanceof ScVideoFragmentV19)
                ((ScVideoFragmentV19) currentFragment).stopRendering();
            presenter.exportTheme(adapter.getSelectedItem());
        });
        getDisposables().add(next);
    }

    @Override
    public void setPresenter(ScContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @SuppressWarnings("unused")
    public ThemeItem getCurrentItem() {
        return adapter.getSelectedItem();
    }

    @Override
    public void onVideoReady(SCVideo video) {
        if(progressDialog != null)
            progressDialog.dismiss();

        // The share screen opens first, then the edit is recorded as completed.
        ShareActivity.launchFromPathWithFlags(this, video.getVideoPath(), true, true, true);
        reportExportStart();
    }

    @Override
    public void onProgress(float progress) {
        // Progress is posted to the UI thread, so the presenter may report it from any thread.
        runOnUiThread(() -> {
                if(progressDialog != null) progressDialog.setProgress(progress);
        });
    }

    @Override
    public void onExportStarted() {
        runOnUiThread(() -> {
            // The dialog is created once and reused across exports; the cancel callback is set
            // again on every start.
            if(progressDialog == null) {
                progressDialog = ProgressFullScreenDialogFragment.newInstance(
                        getString(R.string.exporting_movie),
                        getString(R.string.video_triming_for_waiting),
                        false
                );
            }
            progressDialog.setCancelCallback(ignore -> {
                // Cancelling releases the presenter and logs the cancel with a fixed value of 1.
                presenter.release();
                HoverAnalytics
                        .getInstance(BaseApplication.getAppContext())
                        .onShortVideoCanceled(1);
            });
            progressDialog.showBlurred(this);
        });
    }

    @Override
    public void onError(Throwable err) {
        if(progressDialog != null) progressDialog.dismiss();

        reportExportEnd();

        Toast.makeText(this, "Export Video Error", Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("unused")
    public ScContract.Presenter getPresenter() {
        return presenter;
    }

    @Override
    public void onBackPressed() {
        reportExportEnd();
        super.onBackPressed();
    }

    private void reportExportStart() {
        if(selectedItem != null) {
            // True marks a finished export, while `reportExportEnd` sends false for back presses
            // and errors; both skip when no theme was tapped.
            HoverAnalytics
                    .getInstance(BaseApplication.getAppContext())
                    .onShortVideoEditCompleted(exportSource, true, selectedItem.style.name());
        }
    }

    private void reportExportEnd() {
        if(selectedItem != null) {
            HoverAnalytics
                    .getInstance(BaseApplication.getAppContext())
                    .onShortVideoEditCompleted(exportSource, false, selectedItem.style.name());
        }
    }
}
