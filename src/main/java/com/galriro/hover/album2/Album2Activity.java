/*
 * Album screen that shows media in a grid through Album2Adapter, with a long-press selection mode
 * for deleting items. onCreate builds the views and subscribes to the AppEvents streams on the
 * main thread, adding each subscription to getDisposables(). onResume registers as the
 * HoverController response listener and reloads the adapter, and onPause unregisters. Download
 * problems reported by events, by a lost connection or by controller messages stop all downloads
 * and show one tip at a time, guarded by tipShowing. A true Boolean event clears that guard.
 */
package com.galriro.hover.album2;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galriro.core.base.RxActivity;
import com.galriro.core.camera.HoverController;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.db.manager.MediaEditDbManager;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.tutorial.DateFormatUtils;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.CountryUtil;
import com.galriro.core.BaseApplication;
import com.galriro.hover.R;
import com.galriro.hover.event.AppEvents;
import com.galriro.hover.control.support.BatteryIconState;
import com.galriro.hover.domain.Media;
import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.SCVideo;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.download2.MediaKind;
import com.galriro.hover.download2.ToastUtils;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.select.HCMediasSelectActivity;
import com.galriro.hover.view.BottomFloatingButton;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.List;

public class Album2Activity extends RxActivity
    implements View.OnClickListener, HoverController.HoverResponseListener {

  private RecyclerView recyclerView;
  private ImageView closeButton;
  private View selectModeLayout;
  private TextView titleView;

  private Album2Adapter adapter;
  private HoverController controller;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_album2);
    CommonUtils.setStatusBarColor(this, getResources().getColor(R.color.whole_black));
    // The controller is fetched with the application context.
    controller = HoverController.getInstance(BaseApplication.getAppContext());
    initViews();
    bindEvents();
    // 进入相册
    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onEnterAlbum();
  }

  private void initViews() {
    closeButton = (ImageView) findViewById(R.id.iv_activity_album2_close);
    closeButton.setOnClickListener(this);
    titleView = (TextView) findViewById(R.id.txt_activity_album2_title);

    selectModeLayout = findViewById(R.id.layout_activity_album2_select_mode);
    findViewById(R.id.iv_activity_album2_delete).setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.rv_activity_album2_list);
    floatingButton = (BottomFloatingButton) findViewById(R.id.floating_btn);
    floatingButton.setOnClickListener(this);
    adapter = new Album2Adapter(this);
    // The adapter calls back when an item is a 4K video the phone cannot play.
    adapter.setUnsupportedListener(() -> {
      showErrorDialog(getString(R.string.phone_not_support_4k_video));
    });

    // Three columns, where type-0 items fill a whole row and every other item takes one cell.
    final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // view type 0 is a full-width row
        return adapter.getItemViewType(position) == 0 ? 3 : 1;
      }
    });
    recyclerView.setLayoutManager(gridLayoutManager);
    recyclerView.setAdapter(adapter);
    adapter.setLongClickListener(longClickListener);
  }

  /**
   * The adapter is switched first. Entering select mode vibrates for 100 ms and hides the floating
   * button, and leaving it restores the album title and the home icon.
   */
  private void setSelectMode(boolean enable) {
    adapter.setSelectMode(enable);
    selectMode = enable;
    if (enable) {
      CommonUtils.vibrate(this, 100);
      closeButton.setImageResource(R.mipmap.n5_icon_home_close);
      selectModeLayout.setVisibility(View.VISIBLE);
      floatingButton.setVisibility(View.GONE);
    } else {
      closeButton.setImageResource(R.mipmap.n5_icon_home);
      titleView.setText(R.string.album);
      selectModeLayout.setVisibility(View.GONE);
      floatingButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Long events remove a media item by id, Integer events carry the selection count, String events
   * name download problems, and a true Boolean re-enables download tips.
   */
  private void bindEvents() {
    Disposable longDisposable = AppEvents.observeLong()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Long>() {
          @Override
          public void accept(Long mediaId) throws Exception {
            if (adapter != null) {
              adapter.removeMediaById(mediaId);
            }
          }
        });
    getDisposables().add(longDisposable);

    Disposable intDisposable = AppEvents.observeInt()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Integer>() {
          @Override
          public void accept(Integer selectedCount) throws Exception {
            Album2Activity.this.selectedCount = selectedCount;
            // Example: a count of 3 is formatted into the items_selected string and shown as the
            // title.
            selectedText = String.format(getResources().getString(R.string.items_selected), selectedCount);
            titleView.setText(selectedText);
          }
        });
    getDisposables().add(intDisposable);

    Disposable stringDisposable = AppEvents.observeString()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<String>() {
          @Override
          public void accept(String message) throws Exception {
            // Strings not listed here are ignored.
            switch (message) {
              case "showDownloadFail":
                showMessageDialog(R.string.tips_download_failed);
                break;
              case "hover_connect_fail":
                // The first runnable is empty, and the second opens the system Wi-Fi settings.
                showChoiceDialog(Album2Activity.this, R.string.download_failed_to_connect_tips,
                    R.string.connect, R.string.cancel, new Runnable() {
                      @Override
                      public void run() {
                        // Do nothing.
                      }
                    }, new Runnable() {
                      @Override
                      public void run() {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                      }
                    });
                break;
              case "hover_connect_usb":
                showMessageDialog(R.string.download_tips_usb);
                break;
              // Both storage_error and file_not_exist stop every download and redraw the grid so
              // item states refresh.
              case "storage_error":
                showMessageDialog(R.string.download_fail_storage_insufficient);
                DownloadManager2.getInstance().stopAll();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
                break;
              case "file_not_exist":
                showMessageDialog(R.string.download_file_not_exist);
                DownloadManager2.getInstance().stopAll();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
                break;
            }
          }
        });
    getDisposables().add(stringDisposable);

    Disposable boolDisposable = AppEvents.observeBool()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Boolean>() {
          @Override
          public void accept(Boolean aBoolean) throws Exception {
            // A false value is ignored, so only a true event lets the next download tip show.
            if (aBoolean) {
              tipShowing = false;
            }
          }
        });
    getDisposables().add(boolDisposable);
  }

  private boolean selectMode;
  private int selectedCount;
  private String selectedText;

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_activity_album2_close:
        handleClose();
        break;
      case R.id.iv_activity_album2_delete:
        List<Media> selected = adapter.getSelectedMedia();
        // Deletion needs both the event-driven count and the adapter's list to be non-empty;
        // otherwise a toast is shown and nothing is deleted.
        if (selectedCount < 1 || (selected == null || selected.size() < 1)) {
          ToastUtils.showToastRes(R.string.alert_share_min);
          return;
        }
        confirmDelete(selected);
        break;
      case R.id.floating_btn:
        HCMediasSelectActivity.start(this);
        // 剪辑视频
        HoverAnalytics.getInstance(this).onClickCreateMovie(3);
        break;
    }
  }

  /**
   * After confirmation, items of the album type with storage id -1 are only removed from
   * MediaManager by name. SCVideo items delete themselves, and all others have the media and their
   * edit records deleted by name. Each deleted item is reported to analytics.
   */
  private void confirmDelete(final List<Media> medias) {
    showConfirmDialogWithCancel(R.string.album_delete_title, R.string.btn_cancel, R.string.delete, new Runnable() {
      @Override
      public void run() {
        for (Media media : medias) {
          if (media instanceof MediaAlbumInterface && media.getStorageId() == -1) {
            MediaManager.removeMediaByName(media.getName());
          } else if (media instanceof SCVideo) {
            media.delete();
          } else {
            MediaManager.deleteMedia(media.getName());
            MediaEditDbManager.deleteByPath(media.getName());
          }
          reportMediaDeleted(media);
        }
        // Removal from the grid and leaving select mode happen once, after the whole loop.
        adapter.removeSelected();
        setSelectMode(false);
      }
    });
  }

  private void reportMediaDeleted(Media media) {
    HoverAnalytics.getInstance(BaseApplication.getAppContext())
        .onMediaDeleted(3, MediaKind.getMediaType(media));
  }

  private BottomFloatingButton floatingButton;

  /**
   * The tipShowing check lets only the first of several triggers stop downloads and show a dialog,
   * until a true Boolean event resets it. runOnUiThread lets controller callbacks call this from
   * any thread.
   */
  private void showDownloadTip(final int tipRes) {
    if (!tipShowing) {
      tipShowing = true;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          DownloadManager2.getInstance().stopAll();
          showMessageDialog(tipRes);
          adapter.notifyDataSetChanged();
        }
      });
    }
  }

  private boolean tipShowing;

  /**
   * The activity listens to the controller only while resumed, and the grid is reloaded on every
   * resume.
   */
  @Override
  protected void onResume() {
    super.onResume();
    controller.setResponseListener(this);
    adapter.reload();
  }

  @Override
  protected void onPause() {
    super.onPause();
    controller.removeResponseListener(this);
  }

  /**
   * On connect a fixed sequence of setup requests is sent to the controller. On disconnect the
   * download-failed tip appears only if a download is active.
   */
  @Override
  public void onConnectionChanged(boolean isConnected) {
    if (isConnected) {
      controller.hoverCheck();
      controller.forbidSleep(false);
      controller.setCountryCode(CountryUtil.getCountryCodeNumeric(this), false);
      controller.setTimeZone(DateFormatUtils.getTimeZoneId());
      controller.requestApiVersion();
      controller.sendTimestamp((byte) 0);
      controller.sendTimestamp((byte) 1);
      // 获取wifi
      controller.getWifiConfiguration((byte) 2);
      controller.getOwnerModeFeatureFull();
    } else {
      if (DownloadManager2.getInstance().hasActiveTask()) {
        showDownloadTip(R.string.tips_download_failed);
      }
    }
  }

  /**
   * Messages are inspected only while a download is active. Byte 2 gives the type, and returning
   * true marks the message as handled. Type 119 needs at least six bytes, since bytes 3 and 5 are
   * read.
   */
  @Override
  public boolean onMessage(byte[] rawData) {
    if (DownloadManager2.getInstance().hasActiveTask()) {
      final byte type = rawData[2];
      // 接收到消息，电量事件信号
      if (119 == (type)) {
        final byte chargingState = rawData[3];
        // BatteryIconState is updated from byte 3 before the critical check reads it.
        BatteryIconState.updateBattery(chargingState);
        final byte percent = rawData[5];
        // 检查电量
        if (BatteryIconState.isBatteryCritical()) {
          showDownloadTip(R.string.download_tips_low_battery);
        }
        return true;
      } else if (120 == type) {
        // 检查usb状态
        if (3 == (rawData[3])) {
          showDownloadTip(R.string.download_tips_usb);
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public void onBackPressed() {
    handleClose();
  }

  /**
   * The back key and the close button both come here, so select mode is always left before any
   * exit prompt.
   */
  public void handleClose() {
    if (selectMode) {
      setSelectMode(false);
    } else {
      confirmExit();
    }
  }

  /**
   * Leaving asks for confirmation only while a download is active, and confirming stops all
   * downloads before finishing.
   */
  private void confirmExit() {
    if (DownloadManager2.getInstance().hasActiveTask()) {
      showConfirmDialogWithCancel(R.string.album_cancel_when_downloading,
          R.string.update_firmware_no, R.string.update_firmware_yes, new Runnable() {
            @Override
            public void run() {
              HoverAnalytics.getInstance(BaseApplication.getAppContext()).onLeaveAlbum();
              DownloadManager2.getInstance().stopAll();
              finish();
            }
          });
    } else {
      HoverAnalytics.getInstance(BaseApplication.getAppContext()).onLeaveAlbum();
      finish();
    }
  }

  private void showErrorDialog(String message) {
    // The action callback is empty.
    DialogUtils.showMessageDialog(this, message, getString(R.string.session_download_retry),
        new DialogUtils.SimpleCallback() {
          @Override
          public void onAction() {}
        }).show();
  }

  /**
   * A long press enters select mode and replays a click on the pressed view so its click handling
   * runs in select mode. It returns true, consuming the press even when select mode is already on.
   */
  private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      if (!selectMode) {
        setSelectMode(true);
        v.callOnClick();
      }
      return true;
    }
  };

}
