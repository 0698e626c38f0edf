/*
 * Shows media items from RetrofitInstance.getMediaItems in paged tabs driven by
 * MemorySettingAdapter. The response's sessions are mapped to a media list and handed to the
 * adapter on the main thread. While the screen is resumed it listens to HoverController. A lost
 * connection, or a message carrying the power-off code, shows a confirm dialog whose confirm
 * button closes the screen. It also watches the app's string event bus for storage errors, and
 * clearItems resets the adapter's list to null.
 */
package com.galriro.hover;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.flyco.tablayout.SlidingTabLayout;
import com.galriro.core.base.RxActivity;
import com.galriro.core.camera.HoverController;
import com.galriro.core.dialog.AlertHelper;
import com.galriro.core.dialog.ConfirmDialog;
import com.galriro.core.network.response.HoverSession;
import com.galriro.core.network.utils.RetrofitInstance;
import com.galriro.core.util.Logger;
import com.galriro.core.BaseApplication;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.newui.mapper.SessionMediaMapper;
import com.galriro.hover.view.adapter.MemorySettingAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MemorySettingActivity extends RxActivity implements HoverController.HoverResponseListener {
    private static final String TAG = MemorySettingActivity.class.getSimpleName();

    protected MemorySettingAdapter adapter;
    protected ViewPager            viewPager;

    private SlidingTabLayout tabLayout;

    private ImageView               backButton;
    private HoverController hoverManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        viewPager = (ViewPager) findViewById(R.id.container);
        // The page margin is in pixels, so adjacent pages sit 100 px apart while swiping.
        viewPager.setPageMargin(100);
        createAdapter();
        viewPager.setAdapter(adapter);

        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        tabLayout.setViewPager(viewPager);

        //表示将此页面之前和之后的页面也给保存起来，即不滑到此页面，关键看缓存能力，默认移动一页
        viewPager.setOffscreenPageLimit(2);

        // Runs after setAdapter, so adapter exists when the callback arrives. A null response or
        // body is ignored, and failures are only logged, which leaves the pages without media.
        RetrofitInstance.getMediaItems().enqueue(new Callback<List<HoverSession>>() {

            @Override
            public void onResponse(Call<List<HoverSession>> call, Response<List<HoverSession>> response) {
                if (response != null && response.body() != null) {
                    // convertSessions returns an Rx stream. observeOn moves the adapter update to
                    // the main thread, since views may only change there.
                    SessionMediaMapper.convertSessions(response.body())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(list -> {
                                Logger.log(TAG, "数据数量: " + list.size());
                                adapter.setMediaList(list);
                            });
                }
            }

            @Override
            public void onFailure(Call<List<HoverSession>> call, Throwable t) {
                Log.d(TAG, "onFailure: " + t.getMessage());
            }
        });

        backButton = (ImageView) findViewById(R.id.setting_memory_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        observeStorageErrors();
    }

    private void observeStorageErrors() {
        // Only storage_error is acted on; other strings on the shared bus fall through the switch.
        // The subscription is handed to getDisposables so the base RxActivity holds it.
        Disposable disposable = AppEvents.observeString()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String msg) throws Exception {
                        switch (msg) {
                            case "storage_error":
                                // Reports insufficient storage through the message dialog.
                                showMessageDialog(R.string.download_fail_storage_insufficient);
                                break;
                        }
                    }
                });
        getDisposables().add(disposable);
    }

    protected void createAdapter() {
        this.adapter = new MemorySettingAdapter(getSupportFragmentManager());
    }


    @Override
    public void onBackPressed() {
        // Back is passed on only when the current page's fragment allows it; a false canGoBack
        // swallows the press. getFragment must return a fragment for the current index here.
        if (adapter.getFragment(viewPager.getCurrentItem()).canGoBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        getParent();
        if (connected == false) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final MemorySettingActivity activity = MemorySettingActivity.this;
                    if (!isFinishing()) {
                        new AlertHelper().showConfirmDialog(activity, getString(R.string.connect_to_hover_alert), null, null, new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                finish();
                            }

                            @Override
                            public void onCancel() {
                                finish();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean onMessage(byte[] message) {
        if (message[2] == 0x78) {
            // 7: 关机
            if (7 == message[3]) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final MemorySettingActivity activity = MemorySettingActivity.this;

                        if (!isFinishing()) {
                            new AlertHelper().showConfirmDialog(activity, getString(R.string.alert_power_off), null, null, new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    finish();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        }
                    }
                });
            }
            return true;
        }
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The listener is set in onResume and removed in onPause, so callbacks reach this screen
        // only while it is in the foreground. onPause relies on hoverManager assigned here.
        hoverManager = HoverController.getInstance(BaseApplication.getAppContext());
        hoverManager.setResponseListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        hoverManager.removeResponseListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void clearItems() {
        adapter.setMediaList(null);
    }

}
