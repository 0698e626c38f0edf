/*
 * Records the owner's face through the camera preview, builds a face model from it and hands that
 * model to the connected Hover device. A background handler thread pulls preview frames one at a
 * time and pushes them into the native Extractor until it reports 20 good faces. The same thread
 * then dumps the model files, zips them and uploads the archive. After the upload, setFaceModel is
 * sent and onMessage receives the device's answer. The extracting flag, the camera and the handler
 * are shared between the UI thread, the camera callback and the extraction thread, and
 * stopExtracting clears the flag that ends the loop. Readiness checks gate both starting a
 * recording and moving on to the camera screen.
 */
package com.galriro.hover;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.camera.HoverController;
import com.galriro.core.base.BaseActivity;
import com.galriro.core.tutorial.DateFormatUtils;
import com.galriro.core.tutorial.ShotMode;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.CountryUtil;
import com.galriro.core.network.response.UploadResponse;
import com.galriro.core.network.utils.RetrofitInstance;
import com.galriro.core.BaseApplication;
import com.galriro.hover.control.support.BatteryIconState;
import com.galriro.hover.download2.ImageUtils;
import com.galriro.hover.network.ProgressFileRequestBody;
import com.galriro.hover.network.ProgressListener;
import com.galriro.hover.view.widget.DonutProgress;
import com.galriro.opencv.face.ExtractResult;
import com.galriro.opencv.face.Extractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OwnerFeatureExtractor extends BaseActivity
        implements TextureView.SurfaceTextureListener, View.OnClickListener, HoverController.HoverResponseListener {
    private static final String TAG = OwnerFeatureExtractor.class.getSimpleName();

    private TextureView previewTexture;

    private View uploadingContainer, successContainer,ownerUploadingContainer;

    private View switchBtn;
    private TextView startBtn;
    private DonutProgress progressView;

    /**
     * cameraCount comes from the device; cameraFacing is a camera index (not a facing constant)
     * passed to Camera.open; previewOrientation is the sensor orientation used to rotate frames
     * before extraction.
     */
    private int cameraCount, cameraFacing, previewOrientation;
    /**
     * Whether the open camera faces the front; it is passed to Extractor.pushImage with every
     * frame.
     */
    private boolean frontCamera;
    private Camera camera;

    private HoverController hoverManager;
    private HandlerThread handlerThread;
    private Handler extractHandler;
    /**
     * True from startExtracting until stopExtracting; the handler loop and the preview callback
     * both check it and do nothing once it is false.
     */
    private boolean extracting;
    /**
     * Read from the launching intent, defaulting to true, and only passed on to analytics events.
     */
    private boolean isNewFace;

    static {
        // Loads the native library when the class is initialized, before any instance of this
        // activity is created.
        System.loadLibrary("ownerMode");
    }

    public OwnerFeatureExtractor() {
        camera = null;
        extracting = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_owner_extractor);
        isNewFace = getIntent().getBooleanExtra("param_is_new_face", true);
        bindViews();
        findCameras();
        hoverManager = HoverController.getInstance(BaseApplication.getAppContext());
    }

    private void bindViews() {
        View container = findViewById(R.id.extractor_container);
        previewTexture = (TextureView) findViewById(R.id.camera_preview);
        previewTexture.setSurfaceTextureListener(this);
        switchBtn = findViewById(R.id.switch_btn);
        startBtn = (TextView) findViewById(R.id.start_btn);
        progressView = (DonutProgress) findViewById(R.id.extract_progress);
        switchBtn.setOnClickListener(this);
        startBtn.setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
        findViewById(R.id.txt_owner_success_go).setOnClickListener(this);
        ownerUploadingContainer = findViewById(R.id.owner_uploading_container);
        uploadingContainer = findViewById(R.id.uploading_container);
        successContainer = findViewById(R.id.success_container);
    }

    /**
     * Leaves cameraFacing at the index of the last front-facing camera found. With no front camera
     * it keeps its previous value, 0 for a fresh activity, so the first camera opens.
     */
    private void findCameras() {
        Camera.CameraInfo cameraInfo;

        cameraCount = Camera.getNumberOfCameras();
        cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraFacing = i;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == switchBtn.getId()) {
            if (cameraCount > 1) { // switch camera
                // Cycles through camera indices; with 3 cameras, index 2 wraps to 0. openCamera
                // then releases the current camera and opens the new one.
                cameraFacing = (cameraFacing + 1) % cameraCount;
                openCamera();
            }
        } else if (id == startBtn.getId()) { // start record
            // Ignored while a recording runs, so a second tap cannot start a second extraction
            // thread.
            if (!extracting) {
                if (checkConnectionReady()) {
                    startExtracting();
                }
            }
        } else if (id == R.id.close_btn) {
            finish();
        } else if (id == R.id.txt_owner_success_go) {
            // Only when every readiness check passes does it finish the activity registered as
            // current in the application, open CameraActivity in first-step mode and close this
            // screen.
            if (checkPrepareState()) {
                // finish record activity first
                if (((HoverApplication) getApplicationContext()).getCurrentActivity() != null) {
                    ((HoverApplication) getApplicationContext()).getCurrentActivity().finish();
                }

                // start camera activity
                Intent cameraActivity = new Intent(this, CameraActivity.class);
                cameraActivity.putExtra("key_camera_mode", ShotMode.FirstStep);
                startActivity(cameraActivity);
                finish();
                HoverAnalytics.getInstance(this).onEnterSceneTutorialShown(false, 129);
            }

        }
    }


    /**
     * Drives the overlay: showContainer false hides it entirely; otherwise exactly one of the
     * uploading view and the success view is shown, chosen by showUploading.
     */
    public void setContainerVisibility(boolean showContainer, boolean showUploading) {
        if (showContainer) {
            ownerUploadingContainer.setVisibility(View.VISIBLE);
            if (showUploading) {
                successContainer.setVisibility(View.GONE);
                uploadingContainer.setVisibility(View.VISIBLE);
            } else {
                uploadingContainer.setVisibility(View.GONE);
                successContainer.setVisibility(View.VISIBLE);
            }
        } else {
            ownerUploadingContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the extraction thread through message 2. It deletes any old archive so the size
     * reflects only this run, has the native side dump the model into the app files directory,
     * zips the ten face images there and enqueues the upload. A response body reporting result 0
     * triggers setFaceModel, whose reply arrives in onMessage; any other response or a transport
     * failure shows a retry dialog that runs resetRunnable.
     */
    private void uploadModel() {
        Log.i(TAG, "doModelUploading: ");
        String ownerModeDir =
                getFilesDir().getAbsolutePath();
        String fileName = ownerModeDir + File.separator + "owner.zip";
        File modelFile = new File(fileName);
        if (modelFile.exists()) {
            modelFile.delete();
        }

        Log.d(TAG, "dumpModel file:" + fileName);
        long timing_dump = System.currentTimeMillis();
        // nRet is only logged; the archive is built and uploaded whatever it returns.
        int nRet = Extractor.nativeDumpModel(ownerModeDir);
        zipModelFiles(ownerModeDir);
        long timing_upload = System.currentTimeMillis();
        // Read after zipping, so this is the size of whatever archive zipModelFiles left, or 0
        // when no file exists.
        long upload_size = new File(fileName).length();
        Log.d(TAG, "dumpModel time:" + (timing_upload - timing_dump) + " fileSize:" + upload_size + " upload res:" + nRet);
        // Kept in a field; uploadProgressListener receives progress callbacks while this body is
        // sent.
        uploadBody = new ProgressFileRequestBody(modelFile, uploadProgressListener, this, 0L);

        Call<UploadResponse> call =
                RetrofitInstance.uploadItemsToHover("owner.zip", upload_size, "owner", "yes", "yes", uploadBody);

        call.enqueue(new Callback<UploadResponse>() {
            @Override
            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                Log.d(TAG, "Upload Successfully:" + response.code());
                if (response.body() != null && response.body().getResult() == 0) {

                    Log.e(TAG, "onResponse: isConn=" + hoverManager.isConnected());
                    hoverManager.setFaceModel();
                } else {
                    showConfirmDialog(R.string.extractor_failed_retry, resetRunnable);
                    HoverAnalytics.getInstance(BaseApplication.getAppContext())
                            .onOwnerRecordFailed(isNewFace, "FaceRecordErrorUpload");
                }
            }

            @Override
            public void onFailure(Call<UploadResponse> call, Throwable t) {
                Log.e(TAG, "Upload Failed:" + t.getMessage());
                Log.e(TAG, "Upload Failed:" + call.toString());
                showConfirmDialog(R.string.extractor_failed_retry, resetRunnable);
                HoverAnalytics.getInstance(BaseApplication.getAppContext()).onOwnerRecordFailed(isNewFace, "FaceRecordErrorUpload");
            }
        });
    }

    RequestBody uploadBody;

    /**
     * Packs face_00.png to face_09.png from modelPath into owner.zip in the same directory,
     * copying each through a 4096-byte buffer and deleting each source after its entry is written.
     * The first IOException, such as a missing image, ends the loop, reports FaceRecordErrorModel
     * and leaves a partial archive. The finally block still flushes and closes the archive.
     */
    private void zipModelFiles(String modelPath) {
        int bufferSize = 4096;

        int modelNum = 10;
        int n = 0;

        String saveFileName = modelPath + File.separator + "owner.zip";

        //準備給檔案產生檔名
        FileInputStream inStrm = null;
        ZipOutputStream zipStrm = null;
        ZipEntry zipEntr = null;
        File file = null;

        try {
            zipStrm = new ZipOutputStream(new FileOutputStream(saveFileName));

            byte[] bff = new byte[bufferSize];
            //逐一將檔案放進ZIP檔案中
            for (int i = 0; i < modelNum; i++) {
                // "face_0" + i gives face_00 through face_09 for i from 0 to 9; a modelNum above
                // 10 would produce names like face_010.
                String fileName = "face_0" + i + ".png";
                zipEntr = new ZipEntry(fileName);

                file = new File(modelPath + File.separator + fileName);
                inStrm = new FileInputStream(file);
                //放進ZIP檔裡
                zipStrm.putNextEntry(zipEntr);

                while ((n = inStrm.read(bff)) != -1) {
                    zipStrm.write(bff, 0, n);
                }
                zipStrm.closeEntry(); //結束壓縮元素
                inStrm.close();
                file.delete();
            }

        } catch (IOException e) {
            e.printStackTrace();
            HoverAnalytics.getInstance(BaseApplication.getAppContext())
                    .onOwnerRecordFailed(isNewFace, "FaceRecordErrorModel");
        } finally {
            try {
                if (zipStrm != null) {
                    zipStrm.flush();
                    zipStrm.close();
                }
            } catch (IOException w) {
                w.printStackTrace();
            }
        }
    }

    private ProgressListener uploadProgressListener = new ProgressListener() {
        @Override
        public void onProgress(long current, long total) {
            // Computed in long before the cast; for example, 512 of 2048 bytes gives 100 * 512 /
            // 2048 = 25.
            int progress = (int) (100 * current / total);
        }
    };

    // extraction codes
    private class ExtractHandler extends Handler {
        /**
         * Bound to the extraction thread's looper. Message 1 drives frame capture and message 2
         * starts the upload.
         */
        ExtractHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Drops any queued message 1 so the 500 ms resend and the one posted by the
                    // preview callback never stack into parallel loops.
                    if (hasMessages(1)) {
                        removeMessages(1);
                    }

                    if (extracting && camera != null) {
                        // A one-shot callback delivers only the next frame, so each processed
                        // frame needs its own message 1. The delayed resend keeps polling every
                        // 500 ms when a frame yields no usable result.
                        camera.setOneShotPreviewCallback(previewCallback);
                        sendEmptyMessageDelayed(1, 500);
                    }
                    break;
                case 2:
                    uploadModel();
                    break;
            }
        }
    }

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] nv21, Camera camera) {
            // Frames that arrive before a handler exists or after extraction stopped are dropped.
            if (extractHandler == null || nv21 == null) {
                return;
            }
            if (!extracting) {
                return;
            }

            Camera.Size size = camera.getParameters().getPreviewSize();
            // 此处前置摄像头需要传入 true
            ExtractResult extractResult = Extractor.pushImage(
                    ImageUtils.rotateNV21Y(nv21, size.width, size.height, previewOrientation),
                    frontCamera);
            if (extractResult != null && extractResult.getErrorCode() == 0) {
                // Percentage of the 20 faces needed; 7 good faces gives 7 * 100 / 20 = 35.
                progressView.setProgress(extractResult.getGoodFaceNum() * 100 / 20);

                // Below 20 it asks for the next frame at once. A null result or a non-zero error
                // code posts nothing and relies on the 500 ms resend.
                if (extractResult.getGoodFaceNum() < 20) { // continue
                    extractHandler.sendEmptyMessage(1);
                } else { // pick 10 faces to be sent to Hover
                    // At 20 faces the uploading overlay appears, message 2 queues the upload and
                    // pending frame requests are cleared so no more frames are pushed. The
                    // extracting flag stays true until stopExtracting runs.
                    setContainerVisibility(true, true);
                    extractHandler.sendEmptyMessage(2);
                    extractHandler.removeMessages(1);
                }
            }
        }
    };

    /**
     * Expects openCamera to have opened the camera, since it reads its parameters first. It quits
     * any earlier extraction thread, resets the native extractor, starts a new looper thread and
     * posts the first message 1.
     */
    private void startExtracting() {
        if (!extracting) {
            Log.d(TAG, "face detect Max:" + camera.getParameters().getMaxNumDetectedFaces());
            if (handlerThread != null && handlerThread.isAlive()) {
                handlerThread.quit();
            }
            Extractor.nativeReset();
            handlerThread = new HandlerThread("zerozero_owner_mode_extract_thread");
            handlerThread.start();
            extractHandler = new ExtractHandler(handlerThread.getLooper());
            // Set before the first message is sent, because the handler only arms the preview
            // callback while this is true.
            extracting = true;
            switchBtn.setVisibility(View.GONE);
            extractHandler.sendEmptyMessage(1);
            startBtn.setTextColor(0xFF888888);
            startBtn.setBackgroundResource(R.mipmap.n5_btn_home_line_checked);

        }
    }

    /**
     * Always resets the progress ring and start button, so onPause and resetRunnable can call it
     * when no extraction runs.
     */
    private void stopExtracting() {
        progressView.setProgress(0);
        startBtn.setTextColor(0xFFFFFFFF);
        startBtn.setBackgroundResource(R.drawable.selector_btn_long_new);
        if (extracting) {
            // Cleared before quitting so a message or frame callback already in flight sees false
            // and does no more work.
            extracting = false;
            handlerThread.quit();

            try {
                // Blocks the caller until the extraction thread finishes its current message. If
                // interrupted, the old thread reference is kept.
                handlerThread.join();
                handlerThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            switchBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * WIFI连接判断
     */
    private boolean checkConnectionReady() {
        if (!hoverManager.isConnected()) {
            HoverAnalytics.getInstance(BaseApplication.getAppContext())
                    .onOwnerRecordFailed(isNewFace, "FaceRecordErrorDisconnect");
            showConfirmDialogWithCancel(R.string.extractor_go_connect_hover, R.string.btn_cancel,
                    R.string.extractor_go_connect_btn, new Runnable() { // OK
                        @Override
                        public void run() { // Check connection
                            // Opens the system Wi-Fi settings screen.
                            Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                            startActivity(intent);
                        }
                    });
        } else if (!hoverManager.isActive() && hoverManager.getSystemModelCode() == 3) {
            HoverAnalytics.getInstance(BaseApplication.getAppContext())
                    .onOwnerRecordFailed(isNewFace, "FaceRecordErrorUsbConnecting");
            showMessageDialog(R.string.alert_system_mode_not_ready_usb);
        } else if (BatteryIconState.isCriticalLevel(hoverManager.getBatteryValue())) {
            showMessageDialog(R.string.battery_low_power_off);
            AnalyticsEvents.logHoverTap(false, "Battery value is too low");
        } else {
            return true;
        }
        return false;
    }

    //The callback method triggered when connection changed
    @Override
    public void onConnectionChanged(boolean connected) {
        if (connected) {
            hoverManager.hoverCheck();
            hoverManager.forbidSleep(false);
            hoverManager.setCountryCode(CountryUtil.getCountryCodeNumeric(BaseApplication.getAppContext()), false);
            hoverManager.setTimeZone(DateFormatUtils.getTimeZoneId());
            hoverManager.requestApiVersion();
            hoverManager.sendTimestamp((byte) 0);
            hoverManager.sendTimestamp((byte) 1);
            hoverManager.getWifiConfiguration((byte) 2);
            hoverManager.getOwnerModeFeatureFull();
        }
    }

    @Override
    public boolean onMessage(final byte[] data) {
        Log.d(TAG, "onNotify:" + CommonUtils.bytesToHex(data));
        if (-55 == data[2]) {
            Log.d(TAG, "TYPE_SET_FACE_MODEL:" + CommonUtils.bytesToHex(data));
            // on UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (data[3] == 0) {  // succeed
                        hoverManager.getOwnerModeFeatureFull();
                        stopExtracting();
                        setContainerVisibility(true, false);
                        HoverAnalytics.getInstance(BaseApplication.getAppContext())
                                .onOwnerRecordSucceed(isNewFace);
                    } else {
                        showConfirmDialog(R.string.extractor_failed_retry, resetRunnable);
                        HoverAnalytics.getInstance(BaseApplication.getAppContext())
                                .onOwnerRecordFailed(isNewFace, "FaceRecordErrorChangeModel");
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Passed to the retry dialogs. It hides the overlay, stops extraction and shows the camera
     * switch button again so a new recording can start.
     */
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            setContainerVisibility(false, true);
            stopExtracting();
            switchBtn.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        // The listener is registered only while resumed, so device replies reach onMessage only
        // while this screen is in front.
        hoverManager.setResponseListener(this);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();
        // Pausing ends any recording and joins its thread before the listener is removed.
        stopExtracting();
        hoverManager.removeResponseListener(this);
    }

    /**
     * Opens the camera at index cameraFacing, releasing the current one first because a camera can
     * be held by only one client. It picks a 4:3 preview size and sets the display rotation. It
     * records the sensor orientation and facing that previewCallback uses, forces NV21 frames,
     * starts the preview and initializes the native extractor. Failures are printed and swallowed;
     * camera stays null if opening failed.
     */
    private void openCamera() {
        try {
            Camera.Parameters param;
            Camera.Size previewSz;

            if (camera == null) {
                camera = Camera.open(cameraFacing);
            } else {
                camera.stopPreview();
                camera.release();
                camera = null;
                camera = Camera.open(cameraFacing);
            }

            param = camera.getParameters();
            previewSz = chooseOptimalPreviewSize(param.getSupportedPreviewSizes());
            // With no 4:3 size the camera stays open but no preview starts, so no frames reach
            // previewCallback.
            if (previewSz == null) {
                Toast.makeText(this, "No preview size matched", Toast.LENGTH_LONG).show();
            } else {
                Log.d(TAG, "Preview Size:" + previewSz.width + "x" + previewSz.height);
                // Needs the TextureView's surface, which is why the first open happens in
                // onSurfaceTextureAvailable.
                camera.setPreviewTexture(previewTexture.getSurfaceTexture());
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraFacing, cameraInfo);
                int nr = calculateDisplayOrientation(cameraInfo);
                camera.setDisplayOrientation(nr);
                previewOrientation = cameraInfo.orientation;
                frontCamera = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

                // NV21 is the layout that ImageUtils.rotateNV21Y receives in previewCallback.
                param.setPreviewFormat(ImageFormat.NV21);
                param.setPreviewSize(previewSz.width, previewSz.height);
                camera.setParameters(param);
                Log.i(TAG, "switchCamera: set w = " + previewSz.width + " , h = " + previewSz.height + " , or = " +
                        cameraInfo.orientation + " , nr = " + nr);
                camera.startPreview();
                // initModel receives the unrotated preview width and height.
                Extractor.initModel(this, previewSz.width, previewSz.height);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the clockwise rotation for setDisplayOrientation from the display rotation and the
     * sensor orientation. Front cameras are mirrored, so the sum is inverted: sensor 270 with the
     * display at 0 gives 270, then (360 - 270) % 360 = 90. Back cameras subtract: sensor 90 with
     * the display at 90 gives (90 - 90 + 360) % 360 = 0.
     */
    public int calculateDisplayOrientation(Camera.CameraInfo cameraInfo) {
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                // Falls through into the empty ROTATION_0 case, so degrees stays 270.
                degrees = 270;
            case Surface.ROTATION_0:
            default:
                break;
        }
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            degrees = (cameraInfo.orientation + degrees) % 360;
            degrees = (360 - degrees) % 360;
        } else {
            degrees = (cameraInfo.orientation - degrees + 360) % 360;
        }

        return degrees;
    }

    // ----------- TextureView
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Releases the camera when the view's surface goes away; returning true lets the
        // TextureView release the SurfaceTexture itself.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Keeps only exact 4:3 sizes and picks the one whose width is nearest 640; ties keep the
     * earlier size. With 1280x960, 800x600 and 320x240 offered, the distances are 640, 160 and
     * 320, so 800x600 wins. Returns null for a null list or when no 4:3 size exists.
     */
    private Camera.Size chooseOptimalPreviewSize(List<Camera.Size> choiceList) {
        Camera.Size targetSize = null;
        if (choiceList != null) {
            for (Camera.Size size : choiceList) {
                if (size.width * 3 == size.height * 4) {
                    if (targetSize == null || (Math.abs(targetSize.width - 640) > Math.abs(size.width - 640))) {
                        targetSize = size;
                    }
                }
            }
        }
        return targetSize;
    }

    /**
     * Walks the device readiness checks in a fixed order. The first failing check either opens
     * CheckPageActivity with a page code or shows a dialog, and the method returns false. It
     * returns true only when every check passes.
     */
    private boolean checkPrepareState() {
        if (!hoverManager.isConnected()) {
            Log.d(TAG, "checkPrepareState=!isSocketConnected");
            Intent intent = new Intent(this, CheckPageActivity.class);
            intent.putExtra("home_check_page_intent", 1);
            startActivity(intent);
        } else if (hoverManager.isTcpOccupied()) {
            Log.d(TAG, "checkPrepareState=isSocketOccupied");
            CheckPageActivity.start(this, 6,
                    ShotMode.FirstStep);
        } else if (!hoverManager.isActive()) {
            Log.d(TAG, "checkPrepareState=!isReadyToTackPicture");
            // Codes other than 3 and 6 open no page but still return false.
            switch (hoverManager.getSystemModelCode()) {
                case 3:
                    CheckPageActivity.start(this, 5, ShotMode.FirstStep);
                    break;

                case 6:
                    CheckPageActivity.start(this, 2, ShotMode.FirstStep);
                    break;
            }
            AnalyticsEvents.logHoverTap(false, "System mode not flying or standby");
            return false;
        } else if (hoverManager.getTrackingLevel() == 8) {
            Log.d(TAG, "checkPrepareState=isGimbalError=" +
                    hoverManager.getTrackingLevel());
            CheckPageActivity.start(this, 8, ShotMode.FirstStep);
            AnalyticsEvents.logHoverTap(false, "gimbal error");
            return false;
        } else if (2 == hoverManager.getHoverStatusByte()
                || hoverManager.isHoverDataValid()) {
            // Both branches only show a dialog; execution reaches the final return false.
            if (2 == hoverManager.getHoverStatusByte()) {
                showMessageDialog(R.string.alert_self_check_is_running);
            } else if (hoverManager.isHoverDataValid()) {
                showMessageDialog(R.string.alert_self_check_failed);
                AnalyticsEvents.logHoverTap(false, "Didn't connect to hover camera, Device check failed");
            }
        } else if (!CommonUtils.hasStoragePermission(this)) {
            showConfirmDialogWithCancel(R.string.external_storage_permission_apply_msg,
                    R.string.camera_permission_apply_msg_cancel,
                    R.string.camera_permission_apply_msg_confirm, new Runnable() { // OK
                        @Override
                        public void run() {
                            // Check external storage permission
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Opens this app's details page in system settings, where storage
                            // permission can be granted.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
        } else if (BatteryIconState.isCriticalLevel(hoverManager.getBatteryValue())) {
            showMessageDialog(R.string.battery_low_recharge);
            AnalyticsEvents.logHoverTap(false, "Battery value is too low");
        } else if (hoverManager.getTemperature() > 80) {
            showMessageDialog(R.string.alert_temperature_is_high_enter_later);
            AnalyticsEvents.logHoverTap(false, "Temperature value is higher than 80\u00b0C");
        } else if (CommonUtils.hasNewHoverFirmware(BaseApplication.getAppContext())
                && HoverApplication.firmwareCheckPending) {
            // Cleared before the check page opens, so this prompt is not shown again until the
            // flag is set elsewhere.
            HoverApplication.firmwareCheckPending = false;
            ((HoverApplication) getApplicationContext()).setCurrentActivity(this);
            CheckPageActivity.start(this, 4, ShotMode.FirstStep);
            return false;
        } else if (hoverManager.getTrackingLevel() == 7) {
            Log.d(TAG, "checkPrepareState=isGimbalError=" +
                    hoverManager.getTrackingLevel());
            ((HoverApplication) getApplicationContext()).setCurrentActivity(this);
            CheckPageActivity.start(this, 7, ShotMode.FirstStep);
            AnalyticsEvents.logHoverTap(false, "gimbal error");
            return false;
        } else {
            return true;
        }
        return false;
    }
}
