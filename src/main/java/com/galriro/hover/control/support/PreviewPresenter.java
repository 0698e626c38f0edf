/*
 * Drives the drone camera preview screen. It connects the preview TextureView to a stream decoder
 * and a local video recorder, reacts to binary packets from the shared drone controller, and
 * queues photo and video downloads from the drone. Packets arrive in onMessage and onDataReceived,
 * keyed by the byte at index 2; most handlers update the two CameraSettings copies and post
 * numbered messages to PresenterHandler, which does the follow-up work such as reopening the
 * preview after a mode switch. Packets this class does not fully consume go to the per-filter mode
 * controller created by ModeFactory. Call order is constructor, setUp, selectFilter, then
 * resume/pause and finally release; resume, pause, disconnect and release all use the mode
 * controller, so selectFilter must have run first.
 */
package com.galriro.hover.control.support;

import com.galriro.core.config.Hosts;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.camera.DroneStatus;
import com.galriro.core.camera.HoverController;
import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.db.entity.DbRecordAudioDao;
import com.galriro.core.db.entity.MediaRecord;
import com.galriro.core.db.entity.TaskEntity;
import com.galriro.core.download.DownloadListenerAdapter;
import com.galriro.core.download.DownloadManager2;
import com.galriro.core.download.DownloadTask;
import com.galriro.core.tutorial.CameraSettings;
import com.galriro.core.tutorial.FilterType;
import com.galriro.core.tutorial.FlagHolder;
import com.galriro.core.tutorial.MediaPathUtils;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.LogWriter;
import com.galriro.core.util.VersionUtils;
import com.galriro.filter.record.VideoRecorder;
import com.galriro.filter.snapshot.SnapshotListener;
import com.galriro.core.BaseApplication;
import com.galriro.hover.OwnerFeatureExtractor;
import com.galriro.hover.PayloadParser;
import com.galriro.hover.R;
import com.galriro.hover.audio.CombineThread;
import com.galriro.hover.control.BaseHoverPresenter;
import com.galriro.hover.download.PhotoDownloadTask;
import com.galriro.hover.download2.DialogUtils;
import com.galriro.hover.download2.FileUtils;
import com.galriro.hover.filter.render.FilterMediaManager;
import com.galriro.hover.filter.view.ExpandTextureView;
import com.galriro.hover.media.MediaManager;
import com.galriro.hover.media.MediaRecords;
import com.galriro.hover.network.DownloadLauncher;
import com.galriro.hover.network.DownloadService;
import com.galriro.hover.network.SessionRepository;
import com.galriro.hover.newui.session.end.SessionIdPool;
import com.galriro.hover.view.HoverActivityHost;
import com.galriro.hover.view.HoverMainView;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Implements both listener interfaces of the core controller, so it receives raw response packets
 * through onMessage and link events and time-sync or session data through onConnected,
 * onDisconnected and onDataReceived. It also implements the app-level controller interface that
 * the host view and the mode presenters call back into.
 */
public class PreviewPresenter implements HoverController.HoverResponseListener, HoverController.HoverStatusListener, com.galriro.hover.control.HoverController {
  private static final String logTag = PreviewPresenter.class.getSimpleName();
  private HoverActivityHost view;
  private VideoRecorder videoRecorder;
  private VideoStreamReceiver streamReceiver;
  private Surface previewSurface;
  /**
   * Set to 2 while a camera-mode switch is in flight and to 1 by finishModeSwitch once it is
   * confirmed; it starts at 0. It is volatile so a write from the packet path is visible to the
   * handler thread that reads it in case 1.
   */
  private volatile int previewStatus = 0;
  /**
   * Set when byte 26 of a camera-status packet equals the current track mode. onSessionChanged
   * then resets tracking on the device if the app is still following.
   */
  private boolean cameraStatusChanged;
  /**
   * One parser is reused for every flying-status packet, so its getters reflect only the most
   * recent packet it parsed.
   */
  private StatusParser flyingStatus = new StatusParser();
  private boolean pendingOwnerMode;
  private CameraSettings settings;
  /**
   * Copy of settings made in setUp and refreshed from device status packets. When a confirmation
   * packet arrives (flash mode, track mode, orbit), values are copied from here into settings, so
   * settings changes only after the device accepts them.
   */
  private CameraSettings deviceSettings;
  private HoverController cameraManager;
  private BaseHoverPresenter modeController;
  private Context context;
  private boolean storageInfoUpdated = false;
  private boolean switchingScene;
  private int targetScene;
  private boolean ownerModeSelected;
  /**
   * The first completed mode switch only sets this flag. Later switches blur the preview in
   * handler case 1 and unblur it in finishModeSwitch.
   */
  private boolean firstSwitchDone = false;
  private boolean sensorWarningShown = false;
  private Matrix previewTransform = new Matrix();
  /**
   * Row-major 3x3 matrix values for previewTransform. Index 0 is the x scale and index 2 the x
   * translation; only these two are rewritten for mirroring and for the flip animation.
   */
  private float[] matrixValues;
  private ExpandTextureView previewTextureView;
  private String videoFileName;
  /**
   * Only a download whose taken time is later than this value replaces the shown photo. setUp
   * seeds it with the current time, so media taken before then never replaces it through the
   * download observer.
   */
  private long latestPhotoTime;
  private long latestVideoTime;
  private Handler uiHandler;
  private Bitmap snapshot;
  private SnapshotListener snapshotListener;
  private boolean captureEnabled = false;
  private AudioRecordPresenter audioRecorder;
  private CombineThread audioCombiner;
  private boolean ownerModeActive = false;
  private List<String> sessionIds = new ArrayList<>();
  /**
   * Holds at most three recent flying-status results, where true means usable ground and false
   * means no texture. checkTextureHistory counts the false entries.
   */
  private List<Boolean> flyStatusHistory;
  /**
   * Lets the "add owner first" dialog appear once per run of session replies that lack the full
   * owner feature; it is re-armed when a reply finds the feature present or another filter
   * selected.
   */
  private boolean ownerPromptEnabled = true;
  private boolean ownerFeatureEnabled;// 人脸录入版本判断是否支持智能飞行
  private int wifiSignalMode;
  /**
   * Resource id of the last alert shown through showWarning, showNotice or the overheating path,
   * or -1. checkTemperature uses it to hide the overheating notice only while that notice is the
   * one shown.
   */
  private int lastAlertResId = -1;
  private boolean alertsEnabled = true;
  private boolean landingRequested;
  private String previewVideoPath;
  /**
   * Set by onDisconnected. While true, onConnected reopens the camera and continues the session,
   * session replies skip onSessionChanged, and the next successful preview-control reply restarts
   * the stream receiver and clears it.
   */
  private volatile boolean previewRestartNeeded = false;
  /**
   * Pending download tasks. downloadTaskStart hands them to DownloadManager2 one at a time, and
   * each finished task (or its metadata fetch) starts the next one.
   */
  private BlockingQueue<DownloadTask> downloadQueue = new LinkedBlockingQueue<>();
  private boolean downloading = false;
  private long downloadStartTime;
  private DownloadService downloadService;
  /**
   * Progress listener registered on the bound DownloadService. Both branches require mime 1: a
   * thumbnail result shows the thumbnail and loads it as the large photo, while a non-thumbnail
   * result only loads the large photo; each branch keeps its own newest-time guard.
   */
  private DownloadService.DownloadObserver downloadObserver = new DownloadService.DownloadObserver() {
    @Override
    public void onTaskFinished(String filePath, long mediaId, long takenTime, boolean thumbnail, int mime) {
      if (filePath != null && mediaId >= 0) {
        Log.e(logTag, "mObserver:  path  ===   " + filePath);
        if (takenTime > latestPhotoTime && mime == 1 && thumbnail) {
          latestPhotoTime = takenTime;
          view.showThumbnail(filePath);
          view.loadLargePhoto(filePath);
        }
        if (takenTime > latestVideoTime && mime == 1 && !thumbnail) {
          latestVideoTime = takenTime;
          view.loadLargePhoto(filePath);
        }
      }
    }

    @Override
    public void onProgress(float percent) {
      view.setDownloadProgress(percent);
    }
  };
  private ServiceConnection downloadConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder is cast to DownloadService.DownloadBinder, so the bound service must return
      // that type from onBind.
      DownloadService.DownloadBinder downloadBinder = (DownloadService.DownloadBinder) iBinder;
      downloadService = downloadBinder.getService();
      // If the service reports itself stopped, onCreate is called directly to re-initialise it
      // before the listener is attached.
      if (downloadService.isStopped()) downloadService.onCreate();
      downloadService.setProgressListener(downloadObserver);
      serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };
  /**
   * True only between onServiceConnected and a disconnect or unbind. release checks it before
   * clearing the service's progress listener.
   */
  private boolean serviceBound = false;
  /**
   * Holds the return value of bindService, so unbindDownloadService only unbinds after a bind call
   * that succeeded.
   */
  private boolean bindRequested = false;
  private SessionIdPool sessionIdPool;
  /**
   * Wall-clock start of the local preview recording in milliseconds, or -1 before the first start.
   * It is paired with audioStartTime to compute the audio/video offset stored on the audio record.
   */
  private long videoStartTime = -1L;
  private long audioStartTime = -1L;
  private long audioEndTime = -1L;
  private int currentVideoSceneId;
  private int downloadSceneId;
  private long downloadSessionId;

  /**
   * Builds the presenter around its host view; the view, settings and handler are not ready until
   * setUp runs.
   */
  public PreviewPresenter(HoverActivityHost hostView) {
    this.view = hostView;
    this.context = this.view.getContext();
    cameraManager = HoverController.getInstance(BaseApplication.getAppContext());
    AlertManager.initAlerts();
    flyStatusHistory = new ArrayList<>();
    matrixValues = new float[9];
    // The loop zeroes every entry and then sets the y scale (4) and the perspective term (8) to 1.
    // The x scale and x translation are written before each setValues call in updateTransform and
    // handler case 7, so they need no preset.
    for (int i = 0; i < matrixValues.length; i++) matrixValues[i] = 0;
    matrixValues[4] = 1f;
    matrixValues[8] = 1f;
    flags[1] = true;
    flags[2] = true;
    flags[3] = true;
    flags[4] = true;
  }

  @Override
  public void setUp() {
    previewTextureView = this.view.getPreviewView();
    previewTextureView.setSurfaceTextureListener(new PreviewSurfaceListener());
    uiHandler = new PresenterHandler();
    // Seeds the newest-photo time with the current time, so only media taken after setUp can
    // replace the displayed thumbnail through the observer.
    latestPhotoTime = System.currentTimeMillis();
    settings = new CameraSettings(PreferenceManager.getDefaultSharedPreferences(context));
    // deviceSettings starts as a copy of the saved preferences and is then overwritten field by
    // field by device status packets.
    deviceSettings = new CameraSettings(settings);
    // Registers for connection and data events; release removes the listener again.
    cameraManager.setStatusListener(this);
    sessionIdPool = new SessionIdPool();
  }

  @Override
  public void release() {
    // release assumes selectFilter has already created the mode controller.
    modeController.release();
    cameraManager.endSession(settings.getSessionId(), settings.getSelectedFilter());
    // Clears the progress listener before unbinding so the service stops calling into this
    // presenter.
    if (serviceBound) downloadService.setProgressListener(null);
    unbindDownloadService();
    cameraManager.setStatusListener(null);
    HoverAnalytics.getInstance(BaseApplication.getAppContext()).onLeavePreview(settings.getSelectedFilter());
    // Dropping the handler stops the camera-mode reply path, which null-checks it, from posting
    // more work.
    uiHandler = null;

    if (audioRecorder != null) audioRecorder.release();
  }

  @Override
  public void resume() {
    modeController.onResume();
    BatteryIconState.clearIconDirty();
    WifiSignal.resetReported();
    cameraManager.setResponseListener(this);
    // Opens the camera now if the link is up and its TCP channel is free; otherwise handler
    // message 8 retries the same check every 500 ms until it passes.
    if (cameraManager.isConnected() && !cameraManager.isTcpOccupied()) openCamera();
    else uiHandler.sendEmptyMessageDelayed(8, 500);
  }

  /**
   * Shows the loading state and asks the drone for its flying and camera status. The replies (ids
   * 9 and -65 in onMessage) drive the rest: the camera-status reply starts a session and either
   * opens the preview or switches mode.
   */
  private void openCamera() {
    view.setLoadingVisible(true, false);
    cameraManager.queryFlyingStatus();
    cameraManager.queryCameraStatus();
    // Owner-mode flying checks in the flying-status handler are used only when the firmware
    // reports at least the given version.
    ownerFeatureEnabled = VersionUtils.isAtLeastVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.8-1.0.18");
  }

  @Override
  public void pause() {
    modeController.onPause();
    pausePreview();
    cameraManager.removeResponseListener(this);
    // Persists the app-side settings so setUp can restore them next time.
    settings.saveToPreferences(PreferenceManager.getDefaultSharedPreferences(context));
    // The local preview recording is removed on every pause.
    deletePreviewVideo();
  }

  @Override
  public void connect() {

  }

  @Override
  public void disconnect() {
    modeController.onDisconnect();
  }

  /**
   * Deletes the local preview recording at previewVideoPath when it exists as a regular file. The
   * analytics call runs only when the delete succeeds.
   */
  private void deletePreviewVideo() {
    if (previewVideoPath != null && !previewVideoPath.equals("")) {
      File previewVideoFile = new File(previewVideoPath);
      if (previewVideoFile.isFile() && previewVideoFile.exists()) {
        //删除本地预览视频
        boolean deleted = previewVideoFile.delete();
        if (deleted)
          HoverAnalytics.getInstance(context).onSavePreviewVideoResult(false);
      }
    }
  }

  /**
   * Replaces the mode controller for the chosen filter and starts it, then sets the camera mode it
   * needs. Filter -1 also binds the download service, filter 7 takes the mode from the manual
   * setting, and filter 129 asks the device for owner-mode status, whose reply arrives as id -52.
   * Unknown filters leave the camera mode unchanged.
   */
  @Override
  public void selectFilter(int filter, boolean ownerMode) {
    ownerModeSelected = ownerMode;
    settings.setSelectedFilter(filter);
    modeController = ModeFactory.create(this, view, filter);
    modeController.start();
    switch (filter) {
      case -1:
        bindDownloadService();
        settings.setCameraMode(CameraSettings.binaryValues[0]);
        break;
      case 1:
      case 2:
        settings.setCameraMode(CameraSettings.binaryValues[0]);
        break;
      case 3:
      case 4:
      case 5:
      case 6:
        settings.setCameraMode(CameraSettings.binaryValues[1]);
        break;
      case 7://手动模式（专业）模式
        settings.setCameraMode(settings.getManualMode());
        break;
      case 129:
        settings.setCameraMode(CameraSettings.binaryValues[1]);
        cameraManager.getOwnerModeStatus();
        break;
      default:
        break;
    }
  }

  /**
   * Resets the decoder and then asks the drone to start streaming. streamReceiver must exist;
   * handler cases 1 and 2 check this before calling.
   */
  public void resumePreview() {
    streamReceiver.resetDecoder();
    cameraManager.startPreview();
    settings.setPreviewActive(true);
  }

  public void pausePreview() {
    cameraManager.stopPreview();
    settings.setPreviewActive(false);
  }

  @Override
  public BaseHoverPresenter getPresenter() {
    return modeController;
  }

  /**
   * Starts a scene change. Message 9 ends the current session and stores targetScene as the
   * selected filter. The next successful session reply (id -48) sees switchingScene, posts message
   * 10 to reopen the camera, and clears the flag.
   */
  @Override
  public void switchScene(int sceneId) {
    switchingScene = true;
    targetScene = sceneId;
    uiHandler.sendEmptyMessage(9);
    settings.setAutoPathActive(false);
    settings.setTrackLost(false);
    settings.setHdrEnabled(false);
    settings.setDistanceLimitState(7);
    // Any overlay drawn for owner mode is cleared before the scene changes.
    if (ownerModeSelected && modeController instanceof VideoMode)
      ((VideoMode) modeController).clearOverlay();
    // For filters 1 and 2 with a DroneMessageHandler controller, vision control and manual control
    // are switched off before leaving the scene.
    if ((settings.getSelectedFilter() == 1 || settings.getSelectedFilter() == 2) && modeController instanceof DroneMessageHandler) {
      cameraManager.controlAutoVision(false, 0, 0, 0, 0, 0);
      cameraManager.convertManualControl(false);
    }
  }

  @Override
  public SessionIdPool getSessionIdPool() {
    return this.sessionIdPool;
  }

  /**
   * When flipped, x scale -1 with translation equal to the width mirrors the preview horizontally:
   * x' = w - x, so with a width of 1080 the left edge maps to 1080. When not flipped, the matrix
   * is applied as it stands, which is identity unless the flip animation has changed it.
   */
  private void updateTransform() {
    if (settings.isCameraFlip()) {
      matrixValues[0] = -1;
      matrixValues[2] = previewTextureView.getWidth();
      previewTransform.setValues(matrixValues);
    }
    previewTextureView.setTransform(previewTransform);
  }

  /**
   * Acts only while a switch is in flight (status 2). The first switch only marks firstSwitchDone;
   * later ones also remove the blur that handler case 1 added. Status then becomes 1, which allows
   * the next switchCameraMode call.
   */
  @Override
  public void finishModeSwitch() {
    if (2 == previewStatus) {
      if (firstSwitchDone) {
        view.setPreviewBlurred(false);
      } else {
        firstSwitchDone = true;
      }
      previewStatus = 1;
    }
  }

  /**
   * Returns false while another switch is in flight, so overlapping switch requests are refused.
   * Otherwise it pauses the preview and sends the switch command; the device's reply (id -78)
   * posts message 1, which reopens the preview. Mode 0 is photo and mode 1 is video; any other
   * mode sets status 2 but sends no command.
   */
  @Override
  public boolean switchCameraMode(int mode) {
    boolean allowed;
    if (previewStatus != 2) {// 未开始切换模式
      previewStatus = 2;
      pausePreview();
      // Owner mode is closed on the device if it is still active although the current filter did
      // not ask for it.
      if (!ownerModeSelected && ownerModeActive) setOwnerModeOpen(false);
      allowed = true;
      if (mode == 0) cameraManager.switchPhotoMode();
      else if (mode == 1) {
        int filter = settings.getSelectedFilter();
        // Only filters 6 and 7 use the user's video resolution; every other filter sends the fixed
        // value 6.
        int resolution = (filter == 6 || filter == 7) ? settings.getVideoResolution() : 6;
        cameraManager.switchVideoMode((byte) resolution);
      }
    } else {
      allowed = false;
      Log.e(logTag, "Not ready to switch mode");
    }
    return allowed;
  }

  @Override
  public void onConnectionChanged(boolean isConnected) {
    // On link loss the loading view is shown; on reconnect, storage, system model and WiFi
    // configuration are queried again, and their replies are handled in onMessage.
    if (!isConnected) {
      view.setLoadingVisible(true, true);
    } else {
      cameraManager.updateStorageInfo();
      cameraManager.getSystemModel();
      cameraManager.getWifiConfiguration((byte) 2);
    }
  }

  @Override
  public boolean isLandingRequested() {
    return landingRequested;
  }

  @Override
  public HoverController getDroneLink() {
    return cameraManager;
  }

  /**
   * Dispatches a response packet by its id at index 2; for most ids, byte 3 is a result code where
   * 0 means success. It returns true for every id handled here and, in the final branch, whatever
   * the mode controller returns for the packet.
   */
  @Override
  public boolean onMessage(byte[] bytes) {
    boolean handled = true;
    byte messageId = bytes[2];
    if (119 == messageId) {
      // Byte 3 is the power level and byte 5 the temperature. The four checks share the alert
      // slots in AlertManager.
      int powerLevel = bytes[3];
      checkTemperature(bytes[5]);
      checkBatteryLanding(powerLevel);
      checkBatteryLevel(powerLevel);
      checkWifiSignal();
    } else if (-126 == messageId) {
      if (2 == bytes[3]) {
        wifiSignalMode = bytes[4];
      }
    } else if (124 == messageId) {
      view.setCountdown(0);
      // The int at offset 4 becomes the vibration length in milliseconds; the pattern {0,
      // exposure} starts at once, runs that long, and does not repeat (-1).
      int exposure = CommonUtils.getIntAt(bytes, 4);
      ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0, exposure}, -1);
    } else if (-78 == messageId) {
      Log.d(logTag, "TYPE_SWITCH_CAMERA_MODE:" + CommonUtils.bytesToHex(bytes));
      // On success the device's reported mode in byte 4 becomes the app's camera mode. Message 1
      // is posted whether or not it succeeded, so a pending switch still reopens the preview.
      if (bytes[3] == 0) {
        settings.setCameraMode(bytes[4]);
        LogWriter logWriter = LogWriter.getInstance(BaseApplication.getAppContext());
        logWriter.writeLog("CE: Switch to Camera Mode:" + bytes[4]);
      } else {
        Log.e(logTag, "TYPE_SWITCH_CAMERA_MODE failed msg[4]:" + bytes[4]);
        LogWriter logWriter = LogWriter.getInstance(BaseApplication.getAppContext());
        logWriter.writeLog("APP: TYPE_SWITCH_CAMERA_MODE failed msg[4]:" + bytes[4]);
      }
      if (uiHandler != null) {
        Message msg = uiHandler.obtainMessage();
        msg.what = 1;
        msg.sendToTarget();
      }
    } else if (-73 == messageId) {
      Log.d(logTag, "TYPE_PREVIEW_RESOLUTION:" + CommonUtils.bytesToHex(bytes));
    } else if (-80 == messageId) {
      Log.d(logTag, "TYPE_PREVIEW_CONTROL:" + CommonUtils.bytesToHex(bytes) + "  restartCamera:" + previewRestartNeeded);
      // After a reconnect, the first successful preview-control reply restarts the stream receiver
      // once and clears the restart flag.
      if (bytes[3] == 0) {
        if (previewRestartNeeded && streamReceiver != null) {
          streamReceiver.restart();
          previewRestartNeeded = false;
        }
      }
    } else if (1 == messageId) {
      if (bytes[3] == 0) {
        Log.d(logTag, "TYPE_FLY_MANUAL_CONTROL:" + CommonUtils.bytesToHex(bytes));
      } else {
        Log.e(logTag, "TYPE_FLY_MANUAL_CONTROL:" + CommonUtils.bytesToHex(bytes));
      }
    } else if (4 == messageId) {
      Log.d(logTag, "TYPE_LAND:" + CommonUtils.bytesToHex(bytes));
      // A successful landing reply marks landing as requested, stops the locked pano flight first,
      // and toggles the landing flag.
      if (bytes[3] == 0) {
        landingRequested = true;
        if (settings.isLocked()) {
          cameraManager.setPanoFly(false, 20000);
        }
        settings.setLanding(!settings.isLanding());
        updateFlyState();
      }
    } else if (-65 == messageId) {
      String etLog = CommonUtils.bytesToHex(bytes);
      Log.d(logTag, "TYPE_QUERY_CAMERA_STATUS:" + etLog);
      LogWriter logWriter = LogWriter.getInstance(BaseApplication.getAppContext());
      logWriter.writeLog("CE: TYPE_QUERY_CAMERA_STATUS:" + etLog);
      // Status values are copied into both settings copies only when the device reports itself
      // operational. A session is started and the mode controller gets the packet even when
      // parsing fails.
      DroneStatus status = DroneStatus.parse(bytes);
      if (status != null) {
        if (bytes[26] == settings.getTrackMode()) {
          cameraStatusChanged = true;
        }
        if (status.isOperational()) {
          status.writeTo(settings);
          status.writeTo(deviceSettings);
        }
        cameraManager.startNewSession(settings.getSelectedFilter());
        // && binds tighter than ||, so this reads: the device mode equals the app mode AND (it is
        // photo OR it is video with byte 14 equal to the app's resolution). Example: app mode 1
        // with resolution 6 and device bytes 4=1, 14=4 fails the test and posts 3, which runs a
        // full mode switch; a match posts 2, which only restarts the preview.
        if (bytes[4] == settings.getCameraMode() && (bytes[4] == 0 || bytes[4] == 1 && bytes[14] == settings.getVideoResolution()))
          uiHandler.sendEmptyMessage(2);
        else uiHandler.sendEmptyMessage(3);
        // Owner mode selected through filter 129 is opened on the device once the camera status is
        // known.
        if (ownerModeSelected && !ownerModeActive) setOwnerModeOpen(true);
      }
      modeController.handlePacket(bytes);
    } else if (9 == messageId) {
      String etLog = CommonUtils.bytesToHex(bytes);
      Log.d(logTag, "TYPE_FLYING_STATUS:" + etLog);
      LogWriter logWriter = LogWriter.getInstance(BaseApplication.getAppContext());
      logWriter.writeLog("CE: TYPE_FLYING_STATUS:" + etLog);
      // Parsed values go into both settings copies. A packet that fails to parse is only logged,
      // and all fly-status alerts stay as they were.
      if (flyingStatus.parse(bytes)) {
        flyingStatus.applyToSettings(settings);
        flyingStatus.applyToSettings(deviceSettings);
        updateFlyState();

        if (ownerFeatureEnabled) {
          // The oldest entry is removed before one may be added, so the history holds at most
          // three entries. Example: [true, false, true] followed by byte 4 = 3 becomes [false,
          // true, false], which counts two false entries and shows the no-texture warning.
          if (flyStatusHistory.size() == 3) flyStatusHistory.remove(0);

          // Checks run in priority order: a jammed motor shows the sensor alert once per
          // presenter, then a general error, then a motor error; only when none applies does byte
          // 4 classify the ground.
          if (flyingStatus.isMotorJammed() && !sensorWarningShown) {
            view.showAlert(R.string.check_sensor);
            sensorWarningShown = true;
          } else if (flyingStatus.hasError()) {
            showWarning(R.string.please_check_propellers);
          } else if (flyingStatus.anyMotorError()) {
            showWarning(R.string.please_check_motor_stalled);
          } else {
            if (bytes[4] == 0 || bytes[4] == 2) {
              flyStatusHistory.add(true);
              showWarning(R.string.stop_fly_when_dark);
            } else if (bytes[4] == 3) {
              flyStatusHistory.add(false);
              checkTextureHistory();
            } else if (bytes[4] == 1) {
              flyStatusHistory.add(true);
              // A usable reading still rechecks the history while any no-texture entry remains, so
              // the warning clears only once fewer than two are left.
              if (flyStatusHistory.contains(false)) checkTextureHistory();
              else hideStopFlyAlerts();
            } else {
              hideFlyStatusAlert();
            }
          }
          // The calibration notice is checked after every parsed packet on this firmware path,
          // whatever the ground classification was.
          if (flyingStatus.isMotorNotLoaded())
            showNotice(R.string.calibrate_sensor_preview);
        } else if (bytes[4] == 0 || bytes[4] == 2) {
          showWarning(R.string.stop_fly_when_dark);
        } else if (bytes[4] == 3) {
          showWarning(R.string.stop_fly_when_no_texture);
        } else {
          hideFlyStatusAlert();
        }
      } else {
        Log.e(logTag, "TYPE_FLYING_STATUS error format");
      }
    } else if (122 == messageId) {
      String etLog = CommonUtils.bytesToHex(bytes);
      Log.d(logTag, "TYPE_MESSAGE_COME:" + etLog);
      LogWriter logWriter = LogWriter.getInstance(BaseApplication.getAppContext());
      logWriter.writeLog("CE: TYPE_MESSAGE_COME:" + etLog);
      handleIsoMessage(bytes);
    } else if (120 == messageId) {
      Log.d(logTag, "TYPE_SYSTEM_MODEL:" + CommonUtils.bytesToHex(bytes));
      // Model code 5 turns the alerts flag off; any other code resets the calibration notice,
      // clears the landing request and turns it back on.
      if (5 == bytes[3]) {
        alertsEnabled = false;
      } else {
        resetCalibrateAlert();
        landingRequested = false;
        alertsEnabled = true;
      }
      if (3 == bytes[3]) {
        view.showExitAlert(2);
      } else if (3 == cameraManager.getSystemModelCode() && HoverController.isActiveMode(bytes[3])) {
        Log.d(logTag, "resume preview because usb disconnect:" + bytes[3] + "  original:" + cameraManager.getSystemModelCode());
        view.dismissAlert();
        uiHandler.sendEmptyMessage(3);
      }
      if (cameraManager.getSystemModelCode() == 5)
        modeController.handlePacket(bytes);
    } else if (-63 == messageId) {
      storageInfoUpdated = true;
      // A total or free size of zero or less is treated as missing or full storage.
      if (cameraManager.getStorageTotal() <= 0 || cameraManager.getStorageFree() <= 0) {
        view.showMemorySettingsAlert(R.string.alert_lack_of_memory_clear);
      }
    } else if (-53 == messageId) {
      //主人模式切换
      if (bytes[3] == 0)
        Log.d(logTag, "TYPE_OWNER_MODE_SWITCH: open or close ownerMode success");
      else Log.d(logTag, "TYPE_OWNER_MODE_SWITCH: open or close ownerMode failed");
    } else if (-52 == messageId) {
      LogWriter logWriter = LogWriter.getInstance(BaseApplication.getAppContext());
      logWriter.writeLog("CE:TYPE_GET_OWNER_MODE" + CommonUtils.bytesToHex(bytes));
      Log.d(logTag, "TYPE_GET_OWNER_MODE:" + CommonUtils.bytesToHex(bytes));
      // Active is reset on every owner-mode reply and set again only by result 3, so any other
      // result leaves owner mode inactive.
      ownerModeActive = false;//每次都默认没有连接，连接成功时再设为true
      if (bytes[3] == 0)
        view.runOnUiThread(() -> view.setFindOwnerState(2));
      else if (1 == bytes[3] && (!VersionUtils.isGreaterVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.8-1.0.18") || VersionUtils.isGreaterVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.8-1.0.18") && !settings.isFollowing())) {
        pendingOwnerMode = true;
        view.runOnUiThread(() -> view.setFindOwnerState(3));
      } else if (2 == bytes[3] && (!VersionUtils.isGreaterVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.8-1.0.18") || VersionUtils.isGreaterVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.8-1.0.18") && !settings.isFollowing())) {
        view.runOnUiThread(() -> view.setFindOwnerState(4));
        if (pendingOwnerMode)
          HoverAnalytics.getInstance(BaseApplication.getAppContext()).onOwnerNotFound();
      } else if (3 == bytes[3]) {//连接成功
        ownerModeActive = true;
        pendingOwnerMode = false;
        // Message 11 starts the local preview recording as soon as a stream receiver exists.
        uiHandler.sendEmptyMessage(11);
        view.runOnUiThread(() -> view.setFindOwnerState(2));
      } else if (4 == bytes[3] && (!VersionUtils.isGreaterVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.8-1.0.18") || VersionUtils.isGreaterVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.8-1.0.18") && !settings.isFollowing()))
        view.runOnUiThread(() -> view.setFindOwnerState(4));
      if (cameraManager.isFeatureFull() && settings.getSelectedFilter() == 129)
        modeController.handlePacket(bytes);
    } else if (-66 == messageId) {
      // Tracking packets are ignored unless the preview is running and the packet has at least 9
      // bytes. Analytics, start-of-tracking calls and the forwarded packet fire only when the
      // follow state flips to true; the payload is passed on every time.
      if (settings.isPreviewActive() && bytes.length >= 9) {
        String toHex = CommonUtils.bytesToHex(bytes, 0, 7);
        LogWriter logWriter = LogWriter.getInstance(BaseApplication.getAppContext());
        logWriter.writeLog("CE: TYPE_TRACKING_REQUEST:" + toHex);
        Log.d(logTag, "TYPE_TRACKING_REQUEST:" + toHex);
        PayloadParser payloadParser = new PayloadParser(bytes);
        boolean following = payloadParser.isValid();
        if (following != settings.isFollowing()) {
          settings.setFollowing(following);
          if (following) {
            HoverAnalytics.getInstance(BaseApplication.getAppContext()).onFollowUpSucceed(settings.getSelectedFilter());
            modeController.onFollowStarted();
            modeController.startTracking(settings.getTrackMode());
            AnalyticsEvents.logTrackingStart(settings.getTrackMode(), settings);
            if (settings.getCameraMode() == CameraSettings.binaryValues[1]) {
              modeController.handlePacket(bytes);
            }
          }
        }
        modeController.handlePayload(payloadParser, following);
      }
    } else if (-67 == messageId) {
      String toHex = CommonUtils.bytesToHex(bytes);
      Log.e(logTag, "handleMessage :  msgStr   ===    " + toHex);
      // Result 1 carries a countdown value in byte 4. Result 2 means the capture finished: newer
      // firmware describes the file in the packet, and older firmware leaves the packet to the
      // mode controller.
      if (bytes[3] == 1) {
        view.setCountdown((int) bytes[4]);
      } else if (bytes[3] == 2) {
        if (VersionUtils.isAtLeastVersion(HoverController.getInstance(BaseApplication.getAppContext()).getFirmwareVersion(), "1-1.6-1.0.10")) {
          settings.setEnabled(true);

          // With L = bytes[1], the name is the L-14 bytes from offset 4, the scene id byte is at
          // L-10, the session long starts at L-9, and the group id is read from L-1 up to L+3.
          // Example L = 30: name bytes 4..19, scene at 20, session from 21, group from 29 up to
          // 33.
          byte[] nameByte = new byte[bytes[1] - 14];
          System.arraycopy(bytes, 4, nameByte, 0, bytes[1] - 14);
          String name = new String(nameByte);
          Log.d(logTag, " Start download image name: " + name);

          byte[] sceneIbyte = {bytes[bytes[1] + 5 - 15]};
          int sceneId = CommonUtils.bytesToInt(sceneIbyte);
          long sessionId = CommonUtils.getLong(bytes, bytes[1] + 5 - 14);
          int groupId = CommonUtils.bytesToInt(bytes, bytes[1] + 5 - 6, bytes[1] + 5 - 2);
          Log.e(logTag, "handleMessage capture:  sceneId  =  " + sceneId + " \n sessionId  ==  " + sessionId + "\n   groupId  ===  " + groupId);

          startImageDownload(name, sceneId, sessionId, groupId);
          cameraManager.updateStorageInfo();
          AnalyticsEvents.logPhotoShutter(settings);
          // The view calls happen on the UI thread through runOnUiThread, which re-enables the
          // controls after the capture.
          view.runOnUiThread(() -> {
            view.setControlsEnabled(true);
            view.updatePanelVisibility(true, true);
          });
        } else {
          modeController.handlePacket(bytes);
        }
      }
    } else if (-76 == messageId) {
      // Sub-code 0 with byte 4 equal to 0 toggles the recording flag and starts or ends the local
      // preview recording to match. Settings are enabled only when a recording is starting.
      if (bytes[3] == 0) {
        if (bytes[4] == 0) {
          if (!settings.isRecording()) {
            settings.setEnabled(true);
          }
          settings.setRecording(!settings.isRecording());
          modeController.refreshRecordingUi();
          if (settings.isRecording()) {
            startVideoRecording();
          } else {
            endVideoRecording();
          }
        }
      } else if (bytes[3] == 1) {
        // 停止录制的回调
        byte[] nameByte = new byte[bytes[1] - 14];
        System.arraycopy(bytes, 4, nameByte, 0, bytes[1] - 14);
        String name = new String(nameByte);
        Log.d(logTag, "Video thumbnail name:" + name);
        cameraManager.updateStorageInfo();
        Message msg = new Message();
        Bundle bundle = new Bundle();
        // The device's file name has its last four characters replaced with ".pre": for example
        // "v/123.mp4" becomes "v/123.pre". This name is sent to the recorder's handler and becomes
        // the video file name that the audio record and combiner use.
        String thumbnail_video_name = name.substring(0, name.length() - 4) + ".pre";
        bundle.putString("thumbnail", thumbnail_video_name);
        msg.setData(bundle);
        msg.what = 1;
        Handler previewHandler = getPreviewHandler();
        if (previewHandler != null) previewHandler.sendMessage(msg);
        setVideoFileName(thumbnail_video_name);

        byte[] sceneIbyte = {bytes[bytes[1] + 5 - 15]};
        int sceneId = CommonUtils.bytesToInt(sceneIbyte);
        long sessionId = CommonUtils.getLong(bytes, bytes[1] + 5 - 14);
        int groupId = CommonUtils.bytesToInt(bytes, bytes[1] + 5 - 6, bytes[1] + 5 - 2);
        Log.e(logTag, "handleMessage  video:  sceneId  =  " + sceneId + " \n sessionId  ==  " + sessionId + "\n   groupId  ===  " + groupId);
        // The video download uses the device name for the URL; the ".pre" name is stored as the
        // media's preName.
        startVideoDownload(name, thumbnail_video_name, sceneId, sessionId, groupId);
        // If the app still thought it was recording, the flag is cleared and the local recording
        // stopped to match the device.
        if (settings.isRecording()) {
          settings.setRecording(false);
          modeController.refreshRecordingUi();
          if (isVideoRecording()) {
            endVideoRecording();
          }
        }
        AnalyticsEvents.logRecordFinish((long) currentVideoSceneId, settings);
        // When the static tips flag is set, the camera screen is closed after this video and the
        // flag is cleared.
        if (HoverMainView.isAlreadyShowTipes) {
          view.exitCamera();
          HoverMainView.isAlreadyShowTipes = false;
        }
      } else if (bytes[3] == 2) {
        // 开始录制的回调
        if (ownerModeSelected) {
          settings.setEnabled(true);
        }
        // Bytes 4 and 5 are stored in currentVideoSceneId and shown formatted as the recording
        // time.
        byte[] second = {bytes[4], bytes[5]};
        currentVideoSceneId = CommonUtils.bytesToInt(second);
        settings.setRecording(true);
        modeController.refreshRecordingUi();
        modeController.showRecordTime(CommonUtils.formatDurationLogged(currentVideoSceneId));
      } else if (bytes[3] == 3) {
        settings.setRecording(false);
        modeController.refreshRecordingUi();
        if (isVideoRecording()) endVideoRecording();
      } else if (bytes[3] == 6) {
        // 获取到视频录制的开始时间跟结束时间
        Log.d(logTag, "onNotify: real end video record");
        // Sub-code 6 carries the device's real recording start at offset 4 and end at offset 12.
        long recordStartTime = CommonUtils.getLong(bytes, 4);
        long recordEndTime = CommonUtils.getLong(bytes, 12);

        // The audio row is looked up by videoFileName, which sub-code 1 sets, so this only matches
        // after that reply has arrived. Only the first match is updated. Example: audio started at
        // 1200 ms and video at 1000 ms gives an offset of 200.
        List<MediaRecord> recordAudioList = BaseApplication.getAppComponent().getRecordAudioDao().queryBuilder().where(DbRecordAudioDao.Properties.videoNameProperty.eq(videoFileName)).build().forCurrentThread().list();
        if (recordAudioList.size() > 0) {
          recordAudioList.get(0).setVideoStartTime(recordStartTime);
          recordAudioList.get(0).setVideoEndTime(recordEndTime);
          recordAudioList.get(0).setAudioEndTime(audioEndTime);
          recordAudioList.get(0).setAvTimeOffset(audioStartTime - videoStartTime);
          BaseApplication.getAppComponent().getRecordAudioDao().update(recordAudioList.get(0));
        }
        Log.d(logTag, "onNotify: videoStartTime=" + recordStartTime + " videoEndTime=" + recordEndTime);
        Log.d(logTag, "onNotify: audioStartTime=" + audioStartTime + " audioEndTime=" + audioEndTime);
      }
    } else if (-60 == messageId) {
      Log.d(logTag, " TYPE_DETECT_START:" + CommonUtils.bytesToHex(bytes));
      if (bytes[3] == 0) {
        // On success the track mode the app asked for (held in deviceSettings) becomes current; on
        // failure tracking is set to 0.
        settings.setTrackMode(deviceSettings.getTrackMode());
      } else {
        settings.setTrackMode(0);
        Log.e(logTag, " start detect face/body mode failed");
      }
    } else if (-62 == messageId) {
      if (bytes[3] == 0) {
        // Orbit state is copied from deviceSettings only when it differs, and analytics record
        // only the start of an orbit.
        if (settings.isOrbiting() != deviceSettings.isOrbiting()) {
          settings.setOrbiting(deviceSettings.isOrbiting());
          if (settings.isOrbiting())
            AnalyticsEvents.logOrbitStart(settings);
        }
        modeController.handlePacket(bytes);
        Log.e(logTag, "TYPE_TRACKING_OBJECT Success");
      } else {
        Log.e(logTag, "TYPE_TRACKING_OBJECT Failed");
      }
    } else if (-61 == messageId) {
      if (bytes[3] == 0) Log.d(logTag, "TYPE_TRACKING_RESET Success");
      else Log.e(logTag, "TYPE_TRACKING_RESET Failed");
      // Tracking-reset replies reach the mode controller only in the second binary camera mode.
      if (settings.getCameraMode() == CameraSettings.binaryValues[1])
        modeController.handlePacket(bytes);
    } else if (-48 == messageId) {
      String toHex = CommonUtils.bytesToHex(bytes);
      Log.d(logTag, "TYPE_SET_SESSION :  msgStr   ===    " + toHex);
      // Result 0 means a new session id, read as a long from offset 6. onSessionChanged runs only
      // when no reconnect restart is pending, and a scene change in progress finishes through
      // message 10.
      if (bytes[3] == 0) {
        Log.d(logTag, "TYPE_SET_SESSION  Success");
        long sessionId = CommonUtils.getLong(bytes, 6);
        Log.d(logTag, "TYPE_SET_SESSION: sessionId  =  " + sessionId);
        settings.setSessionId(sessionId);
        if (!previewRestartNeeded) onSessionChanged();
        if (switchingScene) {
          uiHandler.sendEmptyMessage(10);
          switchingScene = false;
        }
        // Session id 0 is never recorded, and an id already in sessionIds is not added to the pool
        // a second time.
        if (sessionId != 0 && isNewSession(String.valueOf(sessionId))) {
          sessionIdPool.addSessionId(getSceneType(), sessionId);
          sessionIds.add(String.valueOf(sessionId));
        }
        if (settings.getSelectedFilter() == 129) {
          // With filter 129 but without the full owner feature, a dialog offers to add an owner;
          // one action does nothing and the other opens the owner feature extractor after the
          // camera permission check. The prompt then stays off until a later reply re-arms it.
          if (!cameraManager.isFeatureFull() && ownerPromptEnabled) {
            view.runOnUiThread(() -> view.showChoiceDialogWithTitle(R.string.extractor_title,
                R.string.add_owner_before_owner_mode,
                R.string.extractor_title,
                R.string.cancel,
                () -> { },
                () -> {
                  if (checkCameraPermission()) {
                    Intent intent = new Intent(view.getContext(), OwnerFeatureExtractor.class);
                    intent.putExtra("param_is_new_face", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(intent);
                  }
                }));
            ownerPromptEnabled = false;
          } else {
            ownerPromptEnabled = true;
          }
        } else ownerPromptEnabled = true;
      } else if (bytes[3] == 1) Log.d(logTag, "TYPE_SET_SESSION  Failed");
      else {
        Log.d(logTag, "TYPE_SET_SESSION: not change");
        final long sessionId = CommonUtils.getLong(bytes, 6);
        Log.d(logTag, "TYPE_SET_SESSION: sessionId  =  " + sessionId);
        settings.setSessionId(sessionId);
        if (sessionId != 0 && isNewSession(String.valueOf(sessionId))) {
          sessionIdPool.addSessionId(getSceneType(), sessionId);
          sessionIds.add(String.valueOf(sessionId));
        }
      }
    } else if (-69 == messageId) {
      if (bytes[3] == 0) {
        Log.d(logTag, "TYPE_FLASH_MODE: success  " + deviceSettings.getFlashMode());
        // On success the requested flash mode from deviceSettings becomes current, and the mode
        // controller updates the lights.
        settings.setFlashMode(deviceSettings.getFlashMode());
        // 改变飞行器灯光模式
        modeController.onFlashModeChanged();
      } else {
        Log.d(logTag, "TYPE_FLASH_MODE: failed  " + deviceSettings.getFlashMode());
      }
    } else if (-46 == messageId) {
      Log.d(logTag, "TYPE_TRACK_STATUS: success  " + CommonUtils.bytesToHex(bytes));
      // While the preview runs, a track status of 0 in byte 4 stops following on the UI thread
      // before the panels refresh. The packet reaches the mode controller in every case.
      if (settings.isPreviewActive()) {
        view.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (bytes[4] == 0) {
              settings.setFollowing(false);
            } else if (bytes[4] == 3) {
            }
            view.updatePanelVisibility(true, false);
          }
        });
      }
      modeController.handlePacket(bytes);
    } else if (-127 == messageId) {
      modeController.handlePacket(bytes);
    } else {
      handled = modeController.handlePacket(bytes);
    }
    return handled;
  }

  /**
   * A critical battery level marks landing as requested and posts the low-battery landing warning.
   */
  private void checkBatteryLanding(int level) {
    if (BatteryIconState.isCriticalLevel(level)) {
      landingRequested = true;
      showWarning(R.string.battery_low_landing);
    }
  }

  /**
   * The temperature arrives as a signed byte, so the range is -128..127. At 87 or more the
   * overheating notice is shown while alerts are on; with alerts off it is hidden if it was the
   * last alert shown. At 90 or more the exit alert also appears: 88 only gives the notice, and 91
   * gives both.
   */
  private void checkTemperature(int temp) {
    if (temp >= 87) {
      if (alertsEnabled) {
        view.setPreviewErrorVisible(true, R.string.preview_notice_overheating);
        lastAlertResId = R.string.preview_notice_overheating;
      } else if (lastAlertResId == R.string.preview_notice_overheating) {
        view.setPreviewErrorVisible(false, -1);
      }
      if (temp >= 90) {
        view.showExitAlert(1);
      }
    }
  }

  // 最近的飞行状态中无纹理至少两次时提示
  private void checkTextureHistory() {
    int count = 0;
    for (Boolean isOk : flyStatusHistory) {
      if (!isOk) count++;
    }
    // Example: [false, true, false] counts 2 and warns; [true, false, true] counts 1 and hides the
    // stop-fly alerts.
    if (count >= 2) showWarning(R.string.stop_fly_when_no_texture);
    else hideStopFlyAlerts();
  }

  /**
   * Shows the alert only when the alerts flag is off and AlertManager grants the slot for this id.
   * The shown id is recorded in lastAlertResId.
   */
  private void showWarning(int resId) {
    if (!alertsEnabled && AlertManager.tryAcquire(resId)) {
      view.setPreviewErrorVisible(true, resId);
      lastAlertResId = resId;
    }
  }

  /**
   * Unlike showWarning, this ignores the alerts flag and depends only on AlertManager granting the
   * slot.
   */
  private void showNotice(int resId) {
    if (AlertManager.tryAcquire(resId)) {
      view.setPreviewErrorVisible(true, resId);
      lastAlertResId = resId;
    }
  }

  /**
   * The hide helpers clear the error view only when AlertManager reports that it released a
   * matching alert.
   */
  private void hideAlert(int resId) {
    if (AlertManager.release(resId)) view.setPreviewErrorVisible(false, -1);
  }

  private void hideFlyStatusAlert() {
    if (AlertManager.releaseFirstActive()) view.setPreviewErrorVisible(false, -1);
  }

  private void hideStopFlyAlerts() {
    if (AlertManager.releaseStopWarnings()) view.setPreviewErrorVisible(false, -1);
  }

  /**
   * If resetting the calibration alert released something, the view is cleared. Otherwise the
   * notice is shown again while the motor still reports not loaded.
   */
  private void resetCalibrateAlert() {
    if (AlertManager.resetCalibrate()) {
      view.setPreviewErrorVisible(false, -1);
    } else if (flyingStatus.isMotorNotLoaded()) {
      showNotice(R.string.calibrate_sensor_preview);
    }
  }

  private void onSessionChanged() {
    // ready is taken before recording is stopped below, so it remembers whether the session ended
    // during a recording in mode 0. Steps: stop the locked pano flight, reset tracking, close
    // owner mode, stop recording, then return to photo mode if ready was true.
    boolean ready = settings.isRecording() && settings.getCameraMode() == 0;
    if (settings.isLocked())
      cameraManager.setPanoFly(false, 20000);
    if (settings.isFollowing() && cameraStatusChanged)
      cameraManager.resetTrack();
    // Owner mode is closed when it is active, or when this filter did not ask for it.
    if (ownerModeActive || !ownerModeSelected)
      setOwnerModeOpen(false);
    if (settings.isRecording()) {
      cameraManager.stopRecording();
      HoverAnalytics.getInstance(BaseApplication.getAppContext()).onVideoRecordStop(settings.getSelectedFilter());
    }
    if (ready)
      cameraManager.switchPhotoMode();//切换成照片模式
  }

  @Override
  public void onDisconnected() {
    previewRestartNeeded = true;
  }

  /**
   * Runs the recovery only after onDisconnected. It resends timestamps 0 and 1, reopens the camera
   * now or through the 500 ms retry, shows loading, and resumes the saved session. The restart
   * flag stays set until the preview-control reply restarts the stream.
   */
  @Override
  public void onConnected() {
    if (previewRestartNeeded) {
      cameraManager.sendTimestamp((byte) 0);
      cameraManager.sendTimestamp((byte) 1);
      if (cameraManager.isConnected() && !cameraManager.isTcpOccupied()) openCamera();
      else uiHandler.sendEmptyMessageDelayed(8, 500);
      view.setLoadingVisible(true, true);
      cameraManager.continueSession(settings.getSessionId(), settings.getSelectedFilter());
    }
  }

  @Override
  public boolean onDataReceived(byte[] bytes) {
    boolean handled = true;
    byte messageId = bytes[2];
    // In a time-sync packet longer than 6 bytes the drone asks for the time, and timestamp type 2
    // is sent back. A shorter packet only reports the result in byte 3.
    if (114 == messageId) {
      Log.d(logTag, "TYPE_TIME_SYNC:" + CommonUtils.bytesToHex(bytes));
      if (bytes.length > 6) {
        cameraManager.sendTimestamp((byte) 2);
      } else {
        if (bytes[3] == 0) Log.d(logTag, "TYPE_TIME_SYNC succeed.");
        else
          Log.d(logTag, "TYPE_TIME_SYNC failed, sync again:" + CommonUtils.bytesToHex(bytes));
      }
    } else if (-48 == messageId) {
      // Same session handling as in onMessage but without the scene-switch and owner-prompt steps;
      // ids go through the same duplicate check.
      String toHex = CommonUtils.bytesToHex(bytes);
      Log.d(logTag, "TYPE_SET_SESSION :  msgStr   ===    " + toHex);
      if (bytes[3] == 0) {//是否设置新的场景模式成功(1为否)
        Log.d(logTag, "TYPE_SET_SESSION  Success");
        long sessionId = CommonUtils.getLong(bytes, 6);
        Log.d(logTag, "TYPE_SET_SESSION: sessionId  =  " + sessionId);
        settings.setSessionId(sessionId);
        if (!previewRestartNeeded) onSessionChanged();
        if (sessionId != 0 && isNewSession(String.valueOf(sessionId))) {
          sessionIdPool.addSessionId(getSceneType(), sessionId);
          sessionIds.add(String.valueOf(sessionId));
        }
      } else if (bytes[3] == 1) {
        Log.d(logTag, "TYPE_SET_SESSION  Failed");
      } else {
        Log.d(logTag, "TYPE_SET_SESSION: not change");
        long sessionId = CommonUtils.getLong(bytes, 6);
        Log.d(logTag, "TYPE_SET_SESSION: sessionId  =  " + sessionId);
        settings.setSessionId(sessionId);
        if (sessionId != 0 && isNewSession(String.valueOf(sessionId))) {
          sessionIdPool.addSessionId(getSceneType(), sessionId);
          sessionIds.add(String.valueOf(sessionId));
        }
      }
    } else {
      handled = false;
    }
    return handled;
  }

  private void updateFlyState() {

  }

  /**
   * Packets shorter than 9 bytes are ignored. The int at offset 3 selects the gimbal indicator: 5
   * gives 1, 6 gives 2, and any other value gives 0.
   */
  private void handleIsoMessage(byte[] bytes) {
    if (bytes.length >= 9) {
      int resId = CommonUtils.getIntAt(bytes, 3);
      if (5 == resId || 6 == resId) {
        view.setGimbalOverIndicator(5 == resId ? 1 : 2);
      } else {
        view.setGimbalOverIndicator(0);
      }
    }
  }

  private void checkWifiSignal() {
    // The WiFi icon is redrawn on the handler thread only when WifiSignal reports a change.
    if (WifiSignal.updateSignal())
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          view.setWifiIcon(WifiSignal.getSignalIcon(), true);
        }
      });
    // The threshold depends on the mode from the -126 reply: below 50 percent in mode 0 or below
    // 40 percent in mode 1 warns. Example: 45 percent warns in mode 0 and hides in mode 1. Any
    // other mode always hides the warning.
    if (wifiSignalMode == 0 && WifiSignal.getSignalPercent() < 50 || wifiSignalMode == 1 && WifiSignal.getSignalPercent() < 40) {
      showWarning(R.string.preview_notice_wifi_weak);
    } else {
      hideAlert(R.string.preview_notice_wifi_weak);
    }
  }

  private void checkBatteryLevel(int level) {
    // A critical drop shows the landing alert with three 300 ms vibrations separated by 100 ms
    // pauses, unless a video is recording in the second binary mode. Otherwise, only a changed
    // battery level redraws the icon, and a low level also shows the low-battery alert.
    if (BatteryIconState.isCriticalDrop(level)) {
      if (settings.getCameraMode() != CameraSettings.binaryValues[1] || !settings.isRecording()) {
        uiHandler.post(new Runnable() {
          public void run() {
            view.showAlert(R.string.battery_low_landing);
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0, 300, 100, 300, 100, 300}, -1);
          }
        });
      }
      BatteryIconState.updateBattery(level);
    } else if (BatteryIconState.updateBattery(level)) {
      uiHandler.post(new Runnable() {
        public void run() {
          view.setBatteryIcon(BatteryIconState.getBatteryIcon(), true);
        }
      });
      if (BatteryIconState.isBatteryLow())
        uiHandler.post(new Runnable() {
          public void run() {
            view.showLowBatteryAlert();
          }
        });
    }
  }

  /**
   * Resends timestamps 0 and 1 and resets the receiver's frame time before recording, so
   * streamReceiver must exist (message 11 waits for it). videoStartTime is set even when no
   * recorder exists.
   */
  public void startVideoRecording() {
    Log.d(logTag, "startVideoRecording: ");
    cameraManager.sendTimestamp((byte) 0);
    cameraManager.sendTimestamp((byte) 1);
    streamReceiver.resetFrameTime();
    if (videoRecorder != null) {
      videoRecorder.startRecording();
      HoverAnalytics.getInstance(context).onRecordStartPreviewVideo();
    }
    videoStartTime = System.currentTimeMillis();
  }

  /**
   * Stops the local recorder only if it is running; audio recording is stopped in every case.
   */
  public void endVideoRecording() {
    Log.d(logTag, "endVideoRecording: ");
    if (videoRecorder != null && videoRecorder.isRecording()) {
      videoRecorder.stopRecording();
      HoverAnalytics.getInstance(context).onSavePreviewVideoResult(true);
    }
    stopAudioRecording();
  }

  /**
   * Returns the recorder's handler, which receives the ".pre" thumbnail name, or null before the
   * surface has created a recorder.
   */
  public Handler getPreviewHandler() {
    return videoRecorder != null ? videoRecorder.getHandler() : null;
  }

  public boolean isVideoRecording() {
    return videoRecorder != null && videoRecorder.isRecording();
  }

  /**
   * Maps the selected filter to the shot mode stored with session ids. Filter 129 and any unknown
   * filter both give FirstStep.
   */
  private ShotMode getSceneType() {
    switch (settings.getSelectedFilter()) {
      case 1:
        return ShotMode.GroupSelfie;
      case 2:
        return ShotMode.BirdsEye;
      case 3:
        return ShotMode.Running;
      case 4:
        return ShotMode.Cycling;
      case 5:
        return ShotMode.Orbit;
      case 6:
        return ShotMode.Spin360;
      case 7:
        return ShotMode.Manual;
      case 129:
        return ShotMode.FirstStep;
      default:
        return ShotMode.FirstStep;
    }
  }

  @Override
  public void startFlyControlUpdates() {
    // Starts the handler's case-6 loop, which sends fly control every 90 ms while any axis is
    // active.
    uiHandler.sendEmptyMessage(6);
  }

  @Override
  public void sendFlyControl() {
    cameraManager.sendFlyControl(view.getOutputAxes(), view.getActiveAxesMask());
    // When bit 0x10 of the active-axes mask is clear, the gimbal indicator is reset.
    if ((view.getActiveAxesMask() & 0x10) == 0) {
      view.setGimbalOverIndicator(0);
    }
  }

  @Override
  public void setLanding(boolean isLand) {
    cameraManager.flyControlLanding(isLand);
  }

  @Override
  public CameraSettings getFlightStatus() {
    return settings;
  }

  @Override
  public CameraSettings getDeviceSettings() {
    return deviceSettings;
  }

  @Override
  public void clearStorageInfoUpdated() {
    storageInfoUpdated = false;
  }

  @Override
  public boolean isStorageInfoUpdated() {
    return storageInfoUpdated;
  }

  @Override
  public void showDeviceCheckErrors() {
    // Runs only when the hover status byte is 1. Non-zero bytes 9 or 10 of the check data report a
    // gimbal error, and bytes 1 to 3 an LED error.
    if (1 == cameraManager.getHoverStatusByte()) {
      byte[] bytes = cameraManager.getHoverCheckData();
      if (bytes[9] > 0 || bytes[10] > 0) {
        view.showAlert(R.string.alert_device_check_gimbal_error);
      }
      if (bytes[1] > 0 || bytes[2] > 0 || bytes[3] > 0) {
        view.showAlert(R.string.alert_device_check_led_error);
      }
    }
  }

  @Override
  public void flipPreview() {
    // Starts the flip animation at step 15, which handler case 7 walks down to -15. Controls stay
    // disabled until the animation toggles the flip flag and re-enables them.
    if (!settings.isCameraFlip()) {
      Message msg = uiHandler.obtainMessage(7);
      msg.arg1 = 15;
      msg.sendToTarget();
      view.setControlsEnabled(false);
    }
  }

  @Override
  public void unflipPreview() {
    if (settings.isCameraFlip()) {
      Message msg = uiHandler.obtainMessage(7);
      msg.arg1 = -15;
      msg.sendToTarget();
      view.setControlsEnabled(false);
    }
  }

  @Override
  public long getLastReceiveTime() {
    // Without a receiver this returns the current time, so a caller comparing it against now sees
    // no delay.
    return streamReceiver != null ? streamReceiver.getLastReceiveTime() : System.currentTimeMillis();
  }

  private void startImageDownload(String url, int sceneId, long sessionId, int groupId) {
    queueImageDownload(url, sceneId, sessionId, groupId);
  }

  private void startVideoDownload(String url, String last, int sceneId, long sessionId, int groupId) {
    queueVideoDownload(url, last, sceneId, sessionId, groupId);
  }

  /**
   * Queues two tasks, the thumbnail first and then the full image. Example: name "100/IMG_1.jpg"
   * gives local file "IMG_1.jpg" and thumbnail "thumb_IMG_1.jpg". The chain starts only if no
   * download is running; otherwise the running chain picks these up.
   */
  private void queueImageDownload(String name, int sceneId, long sessionId, int mediaGroupId) {
    String url = Hosts.droneUrl() + "v1/resource/download/" + name;
    String thUrl = url + "?thumbnail=true";
    String localName = new File(name).getName();
    String thName = "thumb_" + localName;
    DbAlbumMedia media = createMedia(true, name, "", sceneId, sessionId, mediaGroupId, url, thUrl);
    FilterMediaManager manager = new FilterMediaManager(context.getApplicationContext());
    manager.findMedia(name, false);
    manager.saveRecord(name, FilterType.Normal, 0L, false);
    TaskEntity thEntity = new TaskEntity.Builder().withFileName(thName).withFilePath(FileUtils.getThumbnailDir()).withUrl(thUrl).build();
    DownloadTask thumbTask = new DownloadTask(thEntity);
    thumbTask.setListener(new ThumbnailDownloadCallback(this, thName));
    TaskEntity taskEntity = new TaskEntity.Builder().withFileName(localName).withFilePath(FileUtils.getDcimDir()).withUrl(url).build();
    DownloadTask task = new DownloadTask(taskEntity);
    TaskEntity entity = task.getTask();
    task.setListener(new MediaDownloadCallback(this, sessionId, media, entity, false, localName, sceneId));
    // A LinkedBlockingQueue built without a capacity is effectively unbounded, so put does not
    // wait for space; an interruption is only printed.
    try {
      downloadQueue.put(thumbTask);
      downloadQueue.put(task);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    if (!downloading) downloadTaskStart();
  }

  /**
   * Fetches metadata on the io scheduler and saves it only when non-empty. The next queued
   * download starts from the error or completion callback, so a photo download advances the queue
   * only after this fetch ends.
   */
  private void fillImageMetaInfo(DbAlbumMedia item) {
    Log.d(logTag, "fillImageMetaInfo-name: " + item.getName());
    SessionRepository.fetchMediaInfo(item.getName())
        .subscribeOn(Schedulers.io())
        .subscribe(result -> {
          String meta = result.getMeta();
          if (!TextUtils.isEmpty(meta)) {
            item.setMeta(meta);
            MediaManager.upsertMedia(item);
            BaseApplication.getAppComponent().getAlbumMediaDao().insertOrReplace(item);
          }
        }, e -> {
          e.printStackTrace();
          downloadTaskStart();
        }, () -> downloadTaskStart());
  }

  /**
   * Same pattern as the image version, but stores the resolution.
   */
  private void fillVideoMetaInfo(DbAlbumMedia item) {
    SessionRepository.fetchMediaInfo(item.getName())
        .subscribeOn(Schedulers.io())
        .subscribe(result -> {
          String resolution = result.getResolution();
          if (!TextUtils.isEmpty(resolution)) {
            item.setResolution(resolution);
            MediaManager.upsertMedia(item);
            BaseApplication.getAppComponent().getAlbumMediaDao().insertOrReplace(item);
          }
        }, e -> {
          e.printStackTrace();
          downloadTaskStart();
        }, () -> downloadTaskStart());
  }

  /**
   * For a video only the thumbnail is downloaded, saved as the base name with ".mp4" replaced by
   * ".jpg". Its callback is marked as video, so completion marks the media downloaded and fetches
   * its resolution.
   */
  private void queueVideoDownload(String name, String last, int sceneId, long sessionId, int mediaGroupId) { // 下载视频
    String url = Hosts.droneUrl() + "v1/resource/download/" + name;
    String thUrl = url + "?thumbnail=true";
    DbAlbumMedia media = createMedia(false, name, last, sceneId, sessionId, mediaGroupId, url, thUrl);

    TaskEntity entity = new TaskEntity.Builder().withFileName(new File(name).getName().replace(".mp4", ".jpg")).withFilePath(FileUtils.getThumbnailDir()).withUrl(thUrl).build();
    DownloadTask task = new DownloadTask(entity);
    TaskEntity taskEntity = task.getTask();
    task.setListener(new MediaDownloadCallback(this, sessionId, media, taskEntity, true, "", 0));
    try {
      downloadQueue.put(task);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    if (!downloading) downloadTaskStart();
  }

  @NonNull
  private DbAlbumMedia createMedia(boolean isImage, String name, String last, int scene, long session, int mediaGroupId, String url, String thUrl) {
    long timeMillis = System.currentTimeMillis();
    DbAlbumMedia media = new DbAlbumMedia();
    media.setSceneId(scene);
    media.setSessionId(session);
    media.setGroupId(mediaGroupId);
    media.setName(name);
    media.setPreName(last);
    media.setDownloadTime(timeMillis);
    media.setUrl(url);
    media.setThumbUrl(thUrl);
    media.setHardwareId(HoverController.getInstance(BaseApplication.getAppContext()).getSerialNumber());
    media.setStatus(0);
    media.setSize(0);
    media.setType(isImage ? 1 : 2);

    MediaManager.addMedia(media);
    return media;
  }

  /**
   * Synchronized because download callbacks and Rx io threads call it. Checking isEmpty first
   * means take never waits. An empty queue sets downloading to false, so the next queue call
   * restarts the chain.
   */
  private synchronized void downloadTaskStart() {
    try {
      if (!downloadQueue.isEmpty()) {
        DownloadTask downloadTask = downloadQueue.take();
        DownloadManager2.getInstance().addTask(downloadTask);
        downloading = true;
        Log.d(logTag, "downloadPic: start");
      } else {
        Log.d(logTag, "startOneDownloadTask");
        downloading = false;
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns a percentage from 0 to 100, or 0 while the total is unknown (0 or less). Example: 512
   * of 2048 bytes gives 25.0.
   */
  private float calcProgress(long completedSize, long totalSize) {
    float curProgress = 0;
    if (totalSize > 0) {
      curProgress = (float) completedSize / totalSize * 100;
    }
    return curProgress;
  }

  private void oldDownloadPic(String name, int sceneId, long sessionId, int mediaGroupId) {
    downloadSceneId = sceneId;
    downloadSessionId = sessionId;
    String download = PhotoDownloadTask.buildDownloadUrl(name);
    String thUrl = PhotoDownloadTask.buildThumbnailUrl(name);
    Log.d(logTag, "download url:" + download);
    long timeMillis = System.currentTimeMillis();
    downloadStartTime = timeMillis;
    long mediaId = MediaRecords.insertPhoto(name, sceneId, sessionId, mediaGroupId, timeMillis, timeMillis, 0);

    FilterMediaManager manager = new FilterMediaManager(context.getApplicationContext());
    DbAlbumMedia media = manager.findMedia(name, false);
    manager.saveRecord(name, FilterType.Normal, media.getMediaId(), false);

    DownloadLauncher.startDownload(view.getContext(), mediaId, timeMillis, thUrl, PhotoDownloadTask.getAppCacheDir(), name, 1, true);
  }

  private void bindDownloadService() {
    Intent intent = new Intent(context, DownloadService.class);
    // bindRequested keeps the result of bindService so that unbind happens only after a bind that
    // succeeded.
    bindRequested = context.bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
  }

  /**
   * Clears both flags so a later bind starts fresh.
   */
  private void unbindDownloadService() {
    if (bindRequested) {
      context.unbindService(downloadConnection);
      bindRequested = false;
      serviceBound = false;
    }
  }

  @Override
  public boolean isOwnerModeActive() {
    return ownerModeActive;
  }

  /**
   * Sends the open or close command; the device answers with id -53, which is only logged.
   */
  public void setOwnerModeOpen(boolean openOwnerMode) {
    cameraManager.openOwnerMode(openOwnerMode);
  }

  @Override
  public void clearDownloadQueue() {
    downloadQueue.clear();
  }

  /**
   * Linear scan over the ids seen so far; an empty list or an empty id counts as new.
   */
  private boolean isNewSession(String sessionId) {
    boolean isNew;
    if (sessionIds.size() == 0) isNew = true;
    else {
      isNew = true;
      for (String preId : sessionIds) {
        if (!TextUtils.isEmpty(sessionId) && sessionId.equals(preId)) isNew = false;
      }
    }

    return isNew;
  }

  /**
   * Returns false and offers to open the app's details page in system settings when the camera
   * permission is missing.
   */
  private boolean checkCameraPermission() {
    boolean ret = true;
    if (!CommonUtils.hasCameraPermission(view.getContext())) {
      ret = false;
      view.showConfirmDialogWithCancel(R.string.camera_permission_apply_msg,
          R.string.camera_permission_apply_msg_cancel,
          R.string.camera_permission_apply_msg_confirm, new Runnable() {
            @Override
            public void run() {
              Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
              localIntent.setData(Uri.fromParts("package", view.getContext().getPackageName(), null));
              view.getContext().startActivity(localIntent);
            }
          });
    }
    return ret;
  }

  @Override
  public void startAudioRecording() {
    // Runs only when the debug flag is set, and needs the surface to have created videoRecorder
    // already. The audio callbacks store start and end times for the offset written by the -76
    // sub-code 6 reply.
    if (FlagHolder.debugEnabled) {
      audioCombiner = new CombineThread();
      //录音线程
      audioRecorder = new AudioRecordPresenter(context, audioCombiner, cameraManager.getSerialNumber());
      audioRecorder.setCallback(new AudioRecordPresenter.RecordCallback() {
        @Override
        public void onRecordStarted(long startTime) {
          Log.d(logTag, "onStartRecordingAudio() called with: startTime = [" + startTime + "]");
          audioStartTime = startTime;
        }

        @Override
        public void onRecordStopped(long endTime) {
          Log.d(logTag, "onStopRecordingAudio() called with: endTime = [" + endTime + "]");
          audioEndTime = endTime;
        }
      });
      audioRecorder.start();
      // Replaces the listener set in onSurfaceTextureAvailable, so for this recorder the storage
      // dialog on onStopped no longer runs.
      videoRecorder.setRecordListener(new VideoRecorder.RecordListener() {
        @Override
        public void onRecordFinished(String fullName) {
          //获取 预览流 与 渲染图像 的渲染时间间隔
          long diffTime = videoRecorder.getRecordTimeNanos() - streamReceiver.getFrameNanoTime();
          Log.i("AVCombineHelper", "endVideoRecording: nano render = " + videoRecorder.getRecordTimeNanos() + " , preview = " + streamReceiver.getFrameNanoTime() + " diff = " + diffTime);
          long videoStartTimeMills = streamReceiver.getFrameTime();
          long videoEndTimeMills = TimeUnit.NANOSECONDS.toMillis(diffTime) + videoStartTimeMills;
          // 音频合并视频
          audioCombiner.setVideoOK(videoEndTimeMills, fullName);
        }

        @Override
        public void onStopped() {

        }
      });
    }
  }

  public void stopAudioRecording() {
    if (FlagHolder.debugEnabled && audioRecorder != null) {
      audioRecorder.stop();
    }
  }

  /**
   * Passes the name on to the audio recorder and the combiner when they exist, so all three stay
   * in step.
   */
  public void setVideoFileName(String fileName) {
    videoFileName = fileName;
    if (audioRecorder != null) audioRecorder.setVideoName(videoFileName);
    if (audioCombiner != null) audioCombiner.setFileName(videoFileName);
  }

  /**
   * Holds the presenter weakly so a pending download does not keep it alive. If it has been
   * collected, completion does nothing, and that includes the metadata fetch that would start the
   * next queued task.
   */
  private static class MediaDownloadCallback extends DownloadListenerAdapter {
    private boolean isVideo;
    private String fileName;
    private int sceneType;
    WeakReference<PreviewPresenter> presenter;
    private DbAlbumMedia media;
    private TaskEntity taskEntity;
    long sessionId;

    public MediaDownloadCallback(PreviewPresenter presenter, long sessionId, DbAlbumMedia media, TaskEntity taskEntity, boolean isVideo, String fileName, int sceneType) {
      super();
      this.presenter = new WeakReference<>(presenter);
      this.sessionId = sessionId;
      this.isVideo = isVideo;
      this.fileName = fileName;
      this.sceneType = sceneType;
      this.media = media;
      this.taskEntity = taskEntity;
    }

    @Override
    public void onStarted(DownloadTask task) {
    }

    @Override
    public void onProgress(DownloadTask task) {
      // Only image downloads report progress to the view.
      if (!isVideo) {
        PreviewPresenter presenter = this.presenter.get();
        if (presenter == null) return;
        float progress = presenter.calcProgress(taskEntity.getCompletedSize(), taskEntity.getTotalSize());
        presenter.view.setDownloadProgress(progress);
      }
    }

    @Override
    public void onCompleted(DownloadTask task) {
      PreviewPresenter o = presenter.get();
      if (o == null) return;
      // Video completion sets status 1 and saves the media at once. Image completion loads the
      // photo, sets status 6, and leaves saving to the metadata fetch. References are cleared
      // after use, so each callback handles one completion.
      if (isVideo) {
        media.setSize((int) taskEntity.getTotalSize());
        media.setStatus(1);
        MediaManager.upsertMedia(media);
        SessionRepository.markSessionDownloaded(sessionId);
        o.fillVideoMetaInfo(media);
        media = null;
        taskEntity = null;
      } else {
        o.view.loadLargePhoto(FileUtils.getDcimDir() + fileName);// 图片显示
        media.setSize((int) taskEntity.getTotalSize());
        media.setStatus(6);
        SessionRepository.markSessionDownloaded(sessionId);
        o.fillImageMetaInfo(media);
        HoverAnalytics.getInstance(BaseApplication.getAppContext()).onMediaDownloaded(sceneType, 1, media.getType());
        media = null;
        taskEntity = null;
      }
    }

    @Override
    public void onStatusChanged(DownloadTask task, int newStatus) {

    }
  }

  /**
   * Shows the finished thumbnail and starts the next queued task, which for a photo is the full
   * image queued right after it.
   */
  private static class ThumbnailDownloadCallback extends DownloadListenerAdapter {
    WeakReference<PreviewPresenter> presenter;
    String thumbnailName;

    public ThumbnailDownloadCallback(PreviewPresenter presenter, String thumbnailName) {
      super();
      this.presenter = new WeakReference<>(presenter);
      this.thumbnailName = thumbnailName;
    }

    @Override
    public void onStarted(DownloadTask task) {

    }

    @Override
    public void onProgress(DownloadTask task) {
    }

    @Override
    public void onCompleted(DownloadTask task) {
      PreviewPresenter o = presenter.get();
      if (o != null) {
        o.view.showThumbnail(FileUtils.getThumbnailDir() + thumbnailName);
        o.view.loadLargePhoto(FileUtils.getThumbnailDir() + thumbnailName);// 缩略图显示
        o.downloadTaskStart();
      }
    }

    @Override
    public void onStatusChanged(DownloadTask task, int newStatus) {

    }
  }

  /**
   * The TextureView calls these on the UI thread. The receiver and recorder are created once and
   * reused until the surface is destroyed.
   */
  private class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
      try {
        Log.d(logTag, "onSurfaceTextureAvailable enter");
        // The decoder renders into the recorder's input texture, so recorder frames and the
        // on-screen preview come from the same decoded stream.
        if (null == streamReceiver)
          streamReceiver = new VideoStreamReceiver(view);

        if (videoRecorder == null) {
          videoRecorder = new VideoRecorder(context,
              previewTextureView.getSurfaceTexture(),
              new Surface(previewTextureView.getSurfaceTexture()),
              width, height, MediaPathUtils.getDcimCameraPath());
          videoRecorder.setRecordListener(new VideoRecorder.RecordListener() {
            @Override
            public void onRecordFinished(String fullName) {

            }

            @Override
            public void onStopped() {
              endVideoRecording();
              if (view != null)
                view.showStorageInsufficientDialog(new DialogUtils.SimpleCallback() {
                  @Override
                  public void onAction() {

                  }
                });
            }
          });
          // Kept so pause can delete the local preview recording.
          previewVideoPath = videoRecorder.getOutputPath();
          Log.e(logTag, "onSurfaceTextureAvailable: mPreviewVideoPath  ===    " + previewVideoPath);
        }

        // If the recorder's renderer is not ready, the thread waits 100 ms before giving the
        // decoder the recorder's input texture. Decoding starts only if the decoder reports ready;
        // any exception is only logged.
        if (!videoRecorder.isRendererReady()) { //没有准备好的情况下
          Thread.sleep(100); // 等待 recorder 初始化
          if (!streamReceiver.isDecoderReady()) { //解码没有准备好
            streamReceiver.initDecoder(new Surface(videoRecorder.getInputTexture())); // 初始化
          }
        } else if (!streamReceiver.isDecoderReady()) {
          streamReceiver.initDecoder(new Surface(videoRecorder.getInputTexture()));
        }
        if (streamReceiver.isDecoderReady()) {
          streamReceiver.startDecoding();
        } else {
          Log.e(logTag, "PreviewController initialize failed!");
        }
        updateTransform();
        Log.d(logTag, "surfaceCreated exit");
      } catch (Exception e) {
        Log.e(logTag, "onSurfaceTextureAvailable: " + e.getMessage());
      }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
      Log.d(logTag, "onSurfaceTextureSizeChanged  i:" + width + " i1:" + height);
      updateTransform();
      if (videoRecorder != null) {
        videoRecorder.setSize(width, height);
        videoRecorder.restartRender();
      }
      if (videoRecorder != null) {
        videoRecorder.setSize(width, height);
        videoRecorder.restartRender();
      }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
      Log.d(logTag, "onSurfaceTextureDestroyed ");
      if (streamReceiver != null && streamReceiver.isDecoderReady() && streamReceiver.isRunning())
        streamReceiver.stop();
      if (videoRecorder != null) {
        videoRecorder.release();
      }
      streamReceiver = null;
      videoRecorder = null;
      if (previewSurface != null) {
        previewSurface.release();
      }
      return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
      if (captureEnabled) {
        snapshot = previewTextureView.getBitmap(CommonUtils.dipToPx(context, 150.0F), CommonUtils.dipToPx(context, 84.0F));
        if (snapshotListener != null) snapshotListener.onSnapshotUpdated();
      }
    }
  }

  /**
   * Created in setUp without a Looper, so it handles messages on the thread that called setUp.
   * Message numbers used: 1 camera-mode reply, 2 open preview, 3 switch mode, 5 latest thumbnail,
   * 6 fly-control loop, 7 flip step, 8 open-camera retry, 9 and 10 scene-change start and end, 11
   * start recording.
   */
  private class PresenterHandler extends Handler {
    @Override
    public void handleMessage(Message message) {
      switch (message.what) {
        case 1:
          // Reopens the preview only while a switch is in flight. Until the decoder is ready the
          // message is re-posted every 500 ms as a copy, because the handled message is recycled
          // after dispatch.
          if (2 == previewStatus) {
            if (streamReceiver != null && streamReceiver.isDecoderReady()) {
              LogWriter logWriter = LogWriter.getInstance(BaseApplication.getAppContext());
              logWriter.writeLog("APP: in MSG_SWITCH_MODE status:" + previewStatus);
              if (firstSwitchDone) view.setPreviewBlurred(true);
              view.refreshForCameraMode(settings.getCameraMode());
              Log.d(logTag, " mStatus: " + previewStatus);
              modeController.applyCameraSettings();
              resumePreview();
            } else {
              sendMessageDelayed(Message.obtain(message), 500);
              Log.d(logTag, "in MSG_SWITCH_MODE  sendMessageDelayed: ");
            }
          }
          break;
        case 2:
          // Same as case 1 but without the blur and without the switch-status check.
          if (streamReceiver != null && streamReceiver.isDecoderReady()) {
            view.refreshForCameraMode(settings.getCameraMode());
            Log.d(logTag, " mStatus: " + previewStatus);
            modeController.applyCameraSettings();
            resumePreview();
          } else {
            sendMessageDelayed(Message.obtain(message), 500);
            Log.d(logTag, "in MSG_PREVIEW_OPEN  sendMessageDelayed: ");
          }
          break;
        case 3:
          view.refreshForCameraMode(settings.getCameraMode());
          switchCameraMode(settings.getCameraMode());
          break;
        case 5:
          // Shows the newest local media thumbnail, or a placeholder when none exists.
          com.galriro.hover.download.DownloadTask latest = MediaRecords.getLatestMedia();
          if (latest == null) {
            Log.d(logTag, "No media item in local phone");
            view.setThumbnailPlaceholder();
          } else {
            view.showThumbnail(latest.getThumbnailPath());
          }
          break;
        case 6:
          if (view.hasActiveAxes()) {
            sendFlyControl();
            sendEmptyMessageDelayed(6, 90);
          } else if ((view.getActiveAxesMask() & 0x10) == 0) {
            view.setGimbalOverIndicator(0);
          }
          break;
        case 7:
          // Each step moves arg1 one step toward -15 (not flipped) or 15 (flipped). Scale = v / 15
          // and translation = (1 - scale) * width / 2, which keeps the image centred. Example:
          // width 1080 and v = 5 give scale 0.333 and translation 360; v = -15 gives scale -1 and
          // translation 1080, the same mirror that updateTransform uses. The first step outside
          // the range toggles the flip flag and re-enables the controls.
          int newValue = message.arg1 - 1;
          if (settings.isCameraFlip()) newValue = message.arg1 + 1;
          if (newValue >= -15 && newValue <= 15) {
            float scaleX = newValue * 1.0f / 15.0f;
            matrixValues[0] = scaleX;
            matrixValues[2] = (1 - scaleX) * previewTextureView.getWidth() / 2;
            previewTransform.setValues(matrixValues);
            previewTextureView.setTransform(previewTransform);
            Message nextMsg = obtainMessage(7);
            nextMsg.arg1 = newValue;
            nextMsg.sendToTarget();
          } else {
            settings.setCameraFlip(!settings.isCameraFlip());
            view.updateFacingButtons();
            view.setControlsEnabled(true);
          }
          break;
        case 8:
          // Polls every 500 ms until the link is up and its TCP channel is free, then opens the
          // camera.
          if (cameraManager.isConnected() && !cameraManager.isTcpOccupied()) openCamera();
          else sendEmptyMessageDelayed(8, 500);
          break;
        case 9: {
          Log.e(logTag, "handleMessage: MSG_SWITCH_SCENE_START");
          // Ends the old session and stores targetScene as the selected filter before the new
          // session reply arrives.
          onSessionChanged();
          cameraManager.endSession(settings.getSessionId(), settings.getSelectedFilter());
          pausePreview();
          settings.setSelectedFilter(targetScene);//设置当前场景为targetScene
          break;
        }
        case 10: {
          Log.e(logTag, "handleMessage: MSG_SWITCH_SCENE_END");
          HoverAnalytics.getInstance(BaseApplication.getAppContext()).onSwitchScene(settings.getSelectedFilter(), targetScene);
          view.setUpCameraMode(targetScene);
          openCamera();
          break;
        }
        case 11:
          // Polls every 50 ms until the surface has created a stream receiver, since
          // startVideoRecording needs it; removeMessages then drops any duplicate start requests.
          if (streamReceiver == null) {
            sendEmptyMessageDelayed(11, 50);
            return;
          }
          startVideoRecording();
          removeMessages(11);
          break;
        default:
          break;
      }
    }
  }
}
