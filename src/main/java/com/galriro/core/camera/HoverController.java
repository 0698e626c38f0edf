/*
 * Keeps one TCP control connection to the device open, sends it encoded command frames and decodes
 * the frames it returns. Connecting, heartbeating and socket writes all run on one HandlerThread
 * through HoverHandler messages. A separate receive thread reads the socket, reassembles frames in
 * a growing buffer and passes each one to dispatchMessage, which updates cached device state,
 * writes analytics and logs, and forwards frames to the two registered listeners. Public command
 * methods only queue bytes, and they drop them while disconnected; start or setResponseListener
 * must run first because that is where the handler is created. A read or write error, or more than
 * ten seconds without a heartbeat, clears connected and queues a reconnect.
 */
package com.galriro.core.camera;

import com.galriro.core.config.Hosts;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galriro.core.BaseApplication;
import com.galriro.core.analytics.HoverAnalytics;
import com.galriro.core.config.ConfigUpdater;
import com.galriro.core.db.table.ActivateTable;
import com.galriro.core.network.response.Activate;
import com.galriro.core.util.CommonUtils;
import com.galriro.core.util.CountryUtil;
import com.galriro.core.util.LogWriter;
import com.galriro.core.util.Preferences;
import com.galriro.core.util.VersionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide singleton. Its fields are written from the handler thread, the receive thread and
 * callers' threads; connected, systemModel and the three pending flags are the volatile ones.
 */
public class HoverController {

    private static final String TAG = HoverController.class.getSimpleName();
    private static HoverController instance;
    /**
     * Replaced on every getInstance call; prefs, log files and analytics all use whichever context
     * was passed last.
     */
    private static Context context;
    /**
     * With a 1000 ms tick and a 10000 ms limit, the link is dropped at the first tick that finds
     * more than ten seconds since the last incoming opcode-112 frame.
     */
    private final static long HEART_BEAT_PERIOD_MILLI = 1000;
    private final static long HEART_BEAT_TIME_OUT = 10000;
    private int batteryValue;
    private int temperature;
    private int cameraMode;
    private long lastHeartbeatTime;
    private volatile boolean connected = false;
    private HoverResponseListener responseListener;
    private HoverStatusListener statusListener;
    private boolean running = true;
    private HoverHandler handler;
    private HandlerThread handlerThread;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * resetState sets this back to true before each connect; only an opcode-121 frame whose byte 3
     * is not 1 makes it false.
     */
    private boolean tcpOccupied = true;
    private boolean featureFullFlag = false;
    /**
     * Index 0 is the status byte read by getHoverStatusByte. All 14 bytes are replaced only by a
     * 19-byte opcode-113 frame.
     */
    private byte[] hoverCheckData = new byte[14];
    private volatile byte systemModel = 0;
    private String firmwareVersion = null;
    private String serialNumber = null;
    private String apiVersion = null;
    /**
     * Stays 0 until an opcode -123 reply parses. Several command methods compare it with 0.3f to
     * choose which frame form to send.
     */
    private float apiVersionNumber = 0;
    private long storageTotal;
    private long storageFree;
    private long storageUsed;
    /**
     * Set to true on each successful connect and cleared once the matching one-time analytics or
     * config action has run for that connection.
     */
    private volatile boolean resistancePending = false;
    private volatile boolean firmwarePending = false;
    private volatile boolean upgradePending = false;
    private byte videoMode = 0;
    private Thread receiveThread;
    /**
     * readBuffer receives each raw socket read. receiveBuffer holds bytes not yet parsed, with
     * receivedLength counting the valid bytes at its front.
     */
    private byte[] readBuffer = new byte[1024];
    private byte[] receiveBuffer = new byte[4096];
    private int receivedLength = 0;

    private HoverController() {
        connected = false;
    }

    /**
     * Creates the instance lazily, so the first call builds it. stopCamera sets instance to null,
     * so a later call builds a fresh controller with default state.
     */
    public static HoverController getInstance(Context tempContext) {
        if (instance == null) {
            instance = new HoverController();
        }
        context = tempContext;
        return instance;
    }

    /**
     * Only builds a new thread, looper and handler when none exists or the old thread has died,
     * and queues the first connect attempt on it. Calling it while the thread is alive does
     * nothing.
     */
    public void start() {
        if (handlerThread == null || !handlerThread.isAlive()) {
            running = true;
            handlerThread = new HandlerThread("hover-camera-thread");
            handlerThread.start();

            handler = new HoverHandler(handlerThread.getLooper());
            handler.sendEmptyMessage(HoverHandler.MSG_CONNECT);
        }
    }

    /**
     * Runs before every connect attempt. Setting hoverCheckData[0] to 2 makes getTrackingLevel
     * return 0 and isHoverDataValid return false until a check frame arrives. The battery reads
     * 100 until a battery frame arrives.
     */
    private void resetState() {
        tcpOccupied = true;
        hoverCheckData[0] = 2;
        systemModel = 0;
        firmwareVersion = null;
        serialNumber = null;
        apiVersion = null;
        apiVersionNumber = 0;
        temperature = 0;
        receivedLength = 0;
        batteryValue = 100;
    }

    /**
     * While disconnected, this makes sure the handler exists and queues a connect; a duplicate
     * MSG_CONNECT is harmless because the handler skips it once connected. When already connected,
     * it reports the connection at once and asks for the version again, which also re-runs the
     * firmware checks in dispatchMessage.
     */
    public void setResponseListener(HoverResponseListener listener) {
        synchronized (this) {
            this.responseListener = listener;
        }
        if (!connected) {
            start();
            handler.sendEmptyMessage(HoverHandler.MSG_CONNECT);
        } else {
            notifySocketSuccess();
            getHoverVersion();
        }
    }

    public void setStatusListener(HoverStatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Clears the listener only if it is the same instance, so a listener registered later by
     * another caller is not removed by mistake.
     */
    public void removeResponseListener(HoverResponseListener listener) {
        synchronized (this) {
            if (responseListener == listener) {
                responseListener = null;
            }
        }
    }

    /**
     * Above 0.3 the mode-specific builder is used. At exactly 0.3, or at 0 before the API version
     * is known, the single-byte form with 0 is sent instead.
     */
    public void switchPhotoMode() {
        android.util.Log.d(TAG, "switchCameraMode camera-mode-enter" + apiVersionNumber);
        if (apiVersionNumber > 0.3f) {
            sendMessage(MessageBuilder.buildPhotoModeMessage());
        } else {
            sendMessage(MessageBuilder.buildSingleByte((byte) 0));
        }
        // Recorded locally even when sendMessage dropped the command because the link was down.
        videoMode = 0;
    }

    /**
     * Sent only below 0.3; at 0.3 and above the call does nothing.
     */
    public void setImageResolution(byte resolution) {
        if (apiVersionNumber < 0.3f) {
            sendMessage(MessageBuilder.buildTwoByteMessage((byte) -75, resolution));
        }
    }

    public void capturePhoto(int option) {
        sendMessage(MessageBuilder.buildIntMessage(option));
    }

    public void setCaptureModel(byte model) {
        if (apiVersionNumber < 0.3f) {
            sendMessage(MessageBuilder.buildFlagByte(model));
        }
    }

    /**
     * Uses the same 0.3 split as switchPhotoMode; the older form sends byte 1 and ignores
     * resolution.
     */
    public void switchVideoMode(byte resolution) {
        android.util.Log.d(TAG, "switchVideoMode camera-mode-enter" + apiVersionNumber);
        if (apiVersionNumber > 0.3f) {
            sendMessage(MessageBuilder.buildVideoModeMessage(resolution));
        } else {
            sendMessage(MessageBuilder.buildSingleByte((byte) 1));
        }
        videoMode = 1;
    }

    public void startPreview() {
        android.util.Log.d(TAG, "startPreview");
        sendMessage(MessageBuilder.buildBoolMessage(true));
    }

    public void stopPreview() {
        android.util.Log.d(TAG, "stopPreview");
        sendMessage(MessageBuilder.buildBoolMessage(false));
    }

    public void setPreviewResolution(int resolution) {
        sendMessage(MessageBuilder.buildPreviewResolutionMessage(resolution));
    }

    public void queryCameraStatus() {
        sendMessage(MessageBuilder.buildTwoByteMessage((byte) -65, (byte) 0x00));
    }

    public void queryFlyingStatus() {
        sendMessage(MessageBuilder.buildTwoByteMessage((byte) 9, (byte) 0x00));
    }

    public void startRecording() {
        android.util.Log.d(TAG, "startRecording: ");
        sendMessage(MessageBuilder.buildRecordMessage(true, 0));
    }

    public void stopRecording() {
        android.util.Log.d(TAG, "stopRecording: ");
        sendMessage(MessageBuilder.buildRecordMessage(false, 0));
    }

    /**
     * The builder also receives the shared context, so it sees whichever context was passed to
     * getInstance last.
     */
    public void sendFlyControl(float axes[], byte mask) {
        sendMessage(MessageBuilder.buildFlyControlMessage(context, axes, mask));
    }

    public void flyControlLanding(boolean landing) {
        android.util.Log.d(TAG, "flyControlLanding: " + landing);
        sendMessage(MessageBuilder.buildTwoByteMessage((byte) 4, landing ? (byte) 0x01 : (byte) 0x00));
    }

    public void setFlashMode(int value) {
        android.util.Log.d(TAG, "setFlashMode: " + value);
        sendMessage(MessageBuilder.buildTwoByteMessage((byte) -69, (byte) value));
    }

    /**
     * Only firmware reporting an API version below 0.3 gets this command; newer ones receive
     * resolution through switchVideoMode.
     */
    public void setVideoResolution(int value) {
        if (apiVersionNumber < 0.3f) {
            android.util.Log.d(TAG, "TYPE_VIDEO_RESOLUTION: " + value);
            sendMessage(MessageBuilder.buildTwoByteMessage((byte) -74, (byte) value));
        }
    }

    public void setPanoFly(boolean enable, int duration) {
        sendMessage(MessageBuilder.buildPanoFlyMessage(enable ? (byte) 0x01 : (byte) 0x00, duration));
    }

    public void setTrackMode(byte trackMode) {
        android.util.Log.d(TAG, "setTrackMode: " + trackMode);
        sendMessage(MessageBuilder.buildTwoByteMessage((byte) -60, trackMode));
    }

    public void startOrbit(boolean start, byte level, int speedH, int speedV) {
        android.util.Log.d(TAG, "startOrbit: " + level);
        sendMessage(MessageBuilder.buildTrackingMessage(start, level, speedH, speedV));
    }

    public void setTrackingBeastMode(boolean enable) {
        android.util.Log.d(TAG, "setTrackingParam isBeastMode: " + enable);
        sendMessage(MessageBuilder.buildFloatFlagMessage(enable));
    }

    /**
     * The log reads data[times] and data[times + 1], so times + 1 must be a valid index, or this
     * throws before anything is queued.
     */
    public void setTrackObject(float data[], int times, byte[] flag) {
        android.util.Log.d(TAG, "setTrackObject: " + data[times] + ", " + data[times + 1]);
        sendMessage(MessageBuilder.buildTrackObjectMessage(data, times, flag));
    }

    public void startTracking(boolean start, int level, int speedH, int speedV) {
        android.util.Log.d(TAG, "startTracking: " + start);
        sendMessage(MessageBuilder.buildTrackingMessage(start, (byte) level, speedH, speedV));
    }

    public void resetTrack() {
        android.util.Log.d(TAG, "resetTrack");
        // encode with a null payload produces a frame that carries only the opcode, here -61.
        sendMessage(MessageCodec.encode(null, (byte) -61));
    }

    public void hoverCheck() {
        android.util.Log.d(TAG, "hoverCheck");
        sendMessage(MessageCodec.encode(null, (byte) 113));
    }

    public void sendTimestamp(byte type) {
        android.util.Log.d(TAG, "hoverCheck");
        sendMessage(MessageBuilder.buildTimestampMessage(System.currentTimeMillis(), type));
    }

    public void setCountryCode(short countryCode, boolean capture) {
        android.util.Log.d(TAG, "setCountryCode:" + countryCode);
        sendMessage(MessageBuilder.buildCountryCodeMessage(countryCode, capture));
    }

    public void setTimeZone(String timeZone) {
        android.util.Log.d(TAG, "setTimeZone:" + timeZone);
        sendMessage(MessageBuilder.buildStringMessage(timeZone));
    }

    public void requestApiVersion() {
        android.util.Log.d(TAG, "requestAPIVersion");
        sendMessage(MessageCodec.encode(null, (byte) -123));
    }

    public void getHoverVersion() {
        android.util.Log.d(TAG, "getHoverVersion");
        sendMessage(MessageCodec.encode(null, (byte) -128));
    }

    private void getHoverSerialNumber() {
        android.util.Log.d(TAG, "getHoverSN");
        sendMessage(MessageCodec.encode(null, (byte) -127));
    }

    public void forbidSleep(boolean forbid) {
        android.util.Log.d(TAG, "forbiddenSleep");
        // The mapping is inverted: forbid true sends 0x00 and forbid false sends 0x01.
        sendMessage(MessageBuilder.buildTwoByteMessage((byte) 123, forbid ? (byte) 0x00 : (byte) 0x01));
    }

    public void getSystemModel() {
        android.util.Log.d(TAG, "getSystemModel");
        sendMessage(MessageCodec.encode(null, (byte) 120));
    }

    public void setWifiPassword(String oldPassword, String newPassword, boolean reset) {
        sendMessage(MessageCodec.encode(MessageBuilder.buildTwoStringMessage(oldPassword, newPassword, reset), (byte) 115));
    }

    public void setWifiName(String name, boolean reset) {
        sendMessage(MessageCodec.encode(MessageBuilder.buildStringFlagMessage(name, reset), (byte) 116));
    }

    public void modifyFrequencyBand(byte band, boolean reset) {
        android.util.Log.d(TAG, "modifyFrequencyBand");
        sendMessage(MessageCodec.encode(MessageBuilder.buildByteFlagMessage(band, reset), (byte) 117));
    }

    public void getWifiConfiguration(byte type) {
        android.util.Log.d(TAG, "getWifiConfiguration");
        // The payload is the single type byte under opcode -126.
        sendMessage(MessageCodec.encode(new byte[]{type}, (byte) -126));
    }

    public void resetHover() {
        android.util.Log.d(TAG, "resetHover");
        sendMessage(MessageCodec.encode(null, (byte) 127));
    }

    public void upgradeHover() {
        android.util.Log.d(TAG, "upgradeHover");
        sendMessage(MessageCodec.encode(new byte[]{0x00}, (byte) 126));
    }

    public void updateStorageInfo() {
        android.util.Log.d(TAG, "updateStorageInfo");
        sendMessage(MessageCodec.encode(null, (byte) -63));
    }

    public void setUpgradeMode(boolean normal) {
        android.util.Log.d(TAG, "set upgrade mode: " + normal);
        // normal true sends 0x00 and false sends 0x01 under opcode 125.
        sendMessage(MessageCodec.encode(new byte[]{normal ? (byte) 0x00 : (byte) 0x01}, (byte) 125));
    }

    public void setAeTouch(boolean enabled, float x, float y) {
        android.util.Log.d(TAG, "setAETouch");
        sendMessage(MessageBuilder.buildTwoFloatMessage(enabled, x, y));
    }

    public void setAeCompensation(int aeValue) {
        android.util.Log.d(TAG, "setAECompensation");
        sendMessage(MessageBuilder.buildIntValueMessage(aeValue));
    }

    public void setFaceModel() {
        android.util.Log.d(TAG, "setFaceModel");
        sendMessage(MessageCodec.encode(null, (byte) -55));
    }

    public void enableOwnerMode(boolean enable) {
        android.util.Log.d(TAG, "enableOwnerMode:" + enable);
        // Enabling sends 0x02 rather than 0x01; disabling sends 0x00.
        sendMessage(MessageBuilder.buildTwoByteMessage((byte) -54, enable ? (byte) 0x02 : (byte) 0x00));
    }

    public void openOwnerMode(boolean start) {
        android.util.Log.d(TAG, "openOwnerMode:" + start);
        sendMessage(MessageBuilder.buildTwoByteMessage((byte) -53, start ? (byte) 0x01 : (byte) 0x00));
        // The analytics event fires whenever start is true, even if sendMessage dropped the frame
        // while disconnected.
        if (start) {
            HoverAnalytics.getInstance(context).onStartOwnerMode();
        }
    }

    public void getOwnerModeStatus() {
        android.util.Log.d(TAG, "getOwnerModeStatus");
        sendMessage(MessageCodec.encode(null, (byte) -52));
    }

    public void getOwnerModeFeatureFull() {
        android.util.Log.d(TAG, "getOwnerModeFeatureFull");
        sendMessage(MessageCodec.encode(null, (byte) -49));
    }

    public void startNewSession(int scene) {
        android.util.Log.d(TAG, "startNewSession  " + scene);
        sendMessage(MessageBuilder.buildNewSessionMessage((byte) scene));
    }

    public void continueSession(long sessionId, int scene) {
        android.util.Log.d(TAG, "continueSession  sessionId " + sessionId);
        android.util.Log.d(TAG, "continueSession  scene " + scene);
        // The scene is cut to a byte. The trailing flag tells the two calls apart: 0x01 here and
        // 0x02 in endSession.
        sendMessage(MessageBuilder.buildLongMessage((byte) scene, sessionId, (byte) 0x01));
    }

    public void endSession(long sessionId, int scene) {
        android.util.Log.d(TAG, "endSession  sessionId " + sessionId);
        android.util.Log.d(TAG, "endSession  scene " + scene);
        sendMessage(MessageBuilder.buildLongMessage((byte) scene, sessionId, (byte) 0x02));
    }

    public void activateHover() {
        // Whole seconds since the epoch, sent together with the country code from CountryUtil.
        long now = System.currentTimeMillis() / 1000;
        String countryCode = CountryUtil.getCountryCode(context);
        android.util.Log.d(TAG, "activateHover: TYPE_ACTIVATE_HOVER  now   =   " + now);
        android.util.Log.d(TAG, "activateHover: TYPE_ACTIVATE_HOVER  countryCode   =   " + countryCode);
        sendMessage(MessageBuilder.buildLongStringMessage(now, countryCode));
    }

    public void startCalibrate(boolean type) {
        android.util.Log.d(TAG, "startCalibrate: " + type);
        // true maps to 0x02 and false to 0x01; there is no value for 0x00.
        sendMessage(MessageBuilder.buildCalibrateMessage(type ? (byte) 0x02 : (byte) 0x01));
    }

    public void controlAutoVision(boolean start, float tarHeight, float hoverDis, float rotate, float pitch, float yaw) {
        android.util.Log.d(TAG, "controlAutoVision: start=" + start + ",height=" + tarHeight + ",distance=" + hoverDis + ",x=" + rotate + ",y=" + pitch + ",z=" + yaw);
        sendMessage(MessageBuilder.buildPositionMessage(start, tarHeight, hoverDis, rotate, pitch, yaw));
    }

    public void convertManualControl(boolean enable) {
        android.util.Log.e(TAG, "convertManualControl: " + enable);
        sendMessage(MessageBuilder.buildCommandByte(enable ? (byte) 0x01 : (byte) 0x00));
    }

    /**
     * The order matters. Clearing running stops rescheduling, removing queued messages drops
     * pending sends and ticks, and clearing connected lets the receive loop exit before the socket
     * closes. handler and handlerThread must already exist, so start must have run.
     */
    public void stopCamera() {
        android.util.Log.d(TAG, "stop Camera....");
        running = false;
        handler.removeCallbacksAndMessages(null);
        handlerThread.quit();
        connected = false;
        stopReceivingThread();
        stopSocket();
        instance = null;
        android.util.Log.d(TAG, "stop Camera....  done");
    }

    /**
     * Returns true whenever the builder produced bytes, even if sendMessage then dropped them
     * because the link was down.
     */
    public boolean backupLog(String log) {
        android.util.Log.d(TAG, "backupLog:" + log);
        boolean result = false;
        byte[] message = null;
        message = MessageBuilder.buildStringUtf8Message(log);
        if (message != null) {
            sendMessage(message);
            result = true;
        }
        return result;
    }

    public void setHoverParams(int yawRate, int rollRate, int pitchRate) {
        sendMessage(MessageBuilder.buildThreeIntMessage(yawRate, rollRate, pitchRate));
    }

    /**
     * Each attempt builds a new socket. Linger 0 makes close reset the connection at once. The
     * 1500 ms read timeout means a silent link makes the blocked read throw, which the receive
     * thread treats as a disconnect. The connect wait of up to 2000 ms blocks the handler thread,
     * so queued sends wait behind it.
     */
    private boolean startSocket() {
        try {
            socket = new Socket();
            InetSocketAddress sockaddr = new InetSocketAddress(Hosts.droneHost(), Hosts.droneControlPort());
            if (socket != null) {
                socket.setTcpNoDelay(true);
                socket.setSoLinger(true, 0);
                socket.setSoTimeout(1500);
                socket.connect(sockaddr, 2000);
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                android.util.Log.d(TAG, "startSocket success");
                return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    /**
     * Closes the output stream, the input stream and then the socket. Each field is set to null
     * once closed, so a repeated call skips what is already gone.
     */
    private void stopSocket() {
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            android.util.Log.e(TAG, "stopSocket exception:" + e.getMessage());
        }
    }

    /**
     * Reads until connected is cleared, the thread is interrupted or a read fails. An interrupt
     * alone does not wake a blocked socket read, so stopReceivingThread relies on the read timeout
     * or the closed socket to end the wait.
     */
    private void startReceivingThread() {
        receiveThread = new Thread() {
            @Override
            public void run() {
                try {
                    if (socket != null) {
                        android.util.Log.d(TAG, "enter startReceivingThread");
                        while (socket.isConnected() && !socket.isClosed() && connected) {
                            // A missing stream ends the thread quietly, without scheduling a
                            // reconnect.
                            if (inputStream == null) return;
                            while (connected) {
                                if (receiveThread.isInterrupted()) return;

                                // read returns -1 at end of stream. Turning that into an
                                // IOException sends it down the same disconnect path as a timeout
                                // or a reset.
                                int cnt = inputStream.read(readBuffer);
                                if (cnt < 0) {
                                    throw new IOException("end of stream");
                                }

                                if (receiveThread.isInterrupted()) return;

                                // A zero-byte read adds nothing and skips parsing.
                                if (cnt > 0) {
                                    appendReceivedBytes(readBuffer, cnt);
                                    parseReceivedBuffer();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A disconnect is reported and a reconnect queued only if connected was still
                    // set. After stopCamera has cleared it, the thread just exits.
                    android.util.Log.w(TAG, "run: ", e);
                    android.util.Log.e(TAG, "Receiving message error:" + e.getMessage());
                    if (connected) {
                        connected = false;
                        if (statusListener != null) {
                            statusListener.onDisconnected();
                        }
                        handler.sendEmptyMessage(HoverHandler.MSG_CONNECT);
                    }
                } finally {
                    android.util.Log.d(TAG, "exit Receiving thread");
                }
            }
        };
        receiveThread.start();
    }

    /**
     * Waits at most 5 s for the thread to finish, then carries on even if it is still alive.
     */
    private void stopReceivingThread() {
        if (receiveThread != null && receiveThread.isAlive()) {
            receiveThread.interrupt();
            try {
                receiveThread.join(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Grows to at least double the old size when the bytes do not fit. For example, with 4000
     * bytes held and a 200-byte read into the 4096-byte buffer, the new size is max(4200, 8192) =
     * 8192.
     */
    private void appendReceivedBytes(byte[] buffer, int len) {
        if (receivedLength + len <= receiveBuffer.length) {
            System.arraycopy(buffer, 0, receiveBuffer, receivedLength, len);
            receivedLength += len;
        } else {
            byte[] newBuffer = new byte[Math.max(receivedLength + len, receiveBuffer.length * 2)];
            System.arraycopy(receiveBuffer, 0, newBuffer, 0, receivedLength);
            System.arraycopy(buffer, 0, newBuffer, receivedLength, len);
            receiveBuffer = newBuffer;
            receivedLength += len;
        }
    }

    /**
     * Byte 1 is read as an unsigned payload length, and a whole frame is that length plus 5. With
     * byte 1 = 3 and 12 bytes buffered, bytes 0–7 are dispatched, the remaining 4 are moved to the
     * front and parsing recurses. An incomplete frame stays buffered until more bytes arrive.
     */
    private void parseReceivedBuffer() {
        if (((receiveBuffer[0] != (byte) 0xa0) && (receiveBuffer[0] != (byte) 0x0a)) || receivedLength < 5) {
            android.util.Log.e(TAG, "Error in parsing receiving message: " + receiveBuffer[0] + ", " + receiveBuffer[1] + receivedLength);
            return;
        }
        int dLen = receiveBuffer[1] & 0xff;
        if (dLen + 5 <= receivedLength) {
            byte[] message = new byte[dLen + 5];
            System.arraycopy(receiveBuffer, 0, message, 0, dLen + 5);
            // Dispatch runs synchronously on the receive thread, so listener callbacks and
            // database or preference writes all happen there.
            dispatchMessage(message);
            receivedLength -= (dLen + 5);
            if (receivedLength > 0) {
                System.arraycopy(receiveBuffer, dLen + 5, receiveBuffer, 0, receivedLength);
                parseReceivedBuffer();
            }
        }
    }

    /**
     * Runs only on the handler thread, so writes are never interleaved. A failed write clears
     * connected and reconnects, the same way the receive thread does.
     */
    private void sendSocketMessage(byte[] msg) {
        try {
            if (outputStream != null && connected) {
                outputStream.write(msg);
            }
        } catch (IOException e) {
            android.util.Log.e(TAG, "IOException when sendSocketMessage:" + CommonUtils.bytesToHex(msg));
            if (connected) {
                connected = false;
                if (statusListener != null) {
                    statusListener.onDisconnected();
                }
                handler.sendEmptyMessage(HoverHandler.MSG_CONNECT);
            }
        }

    }

    /**
     * Nothing is buffered while disconnected; the bytes are discarded. Because every write goes
     * through the handler queue, commands and heartbeats reach the socket in the order they were
     * queued.
     */
    private void sendMessage(byte[] msg) {
        if (connected) {
            Message message = null;
            message = handler.obtainMessage(HoverHandler.MSG_SEND);
            message.obj = msg;
            handler.sendMessage(message);
        }
    }

    /**
     * Byte 2 is the opcode. Frames that start with 0x0a pass parseReceivedBuffer but go no further
     * here. Opcodes 112, 113, -123, -49 and -122 are never forwarded to listeners, and -63 is
     * forwarded only when the frame is 29 bytes long.
     */
    private void dispatchMessage(byte[] mData) {
        if (mData == null || mData.length < 5) {
            return;
        }
        if ((byte) 0xa0 != mData[0]) {
            // only messages starting with 0xa0 are handled
        } else if (112 == mData[2]) {
            // heart beat
            lastHeartbeatTime = System.currentTimeMillis();
        } else if (119 == mData[2]) {
            // battery state
            notifyListeners(mData);
            // Listeners are notified before the fields below change, so a listener calling
            // getBatteryValue during the callback gets the previous value.
            if (mData.length < 6) {
                return;
            }
            // Both values come from signed bytes, so raw values of 128 or more read as negative.
            batteryValue = mData[3];
            temperature = mData[5];

            // Frames of 8 bytes or fewer log only the two values. Lengths 27 to 29 log the full
            // detail. Lengths 9 to 26 and 30 or more update the fields without logging.
            if (mData.length <= 8) {
                LogWriter.getInstance(context).writeLog(
                    "CE: {  mBatteryValue:" + batteryValue +
                        ",  mTemperature:" + temperature +
                        "  }");
            } else if (mData.length >= 27 && mData.length <= 29) {
                // These fixed offsets run up to index 26, which is why detailed parsing needs at
                // least 27 bytes.
                byte batteryState = mData[4];
                byte batteryTemperature = mData[6];
                byte[] batteryVoltage = new byte[]{mData[7], mData[8]};
                int calculateVoltage = CommonUtils.bytesToInt(batteryVoltage);
                byte gimbalState = mData[13];
                String limitState = CommonUtils.byteToHex(mData[14]);
                byte powerButtonState = mData[15];


                byte[] flyCountValue = new byte[]{mData[16], mData[17]};
                int flyCount = CommonUtils.bytesToInt(flyCountValue);
                byte[] flyTotalTimeValue = new byte[]{mData[18], mData[19], mData[20], mData[21]};
                int flyTotalTime = CommonUtils.bytesToInt(flyTotalTimeValue);
                byte[] flyLastTimeValue = new byte[]{mData[22], mData[23]};
                int flyLastTime = CommonUtils.bytesToInt(flyLastTimeValue);

                byte resistanceState = mData[24];
                byte[] resistanceValueData = new byte[]{mData[25], mData[26]};
                int resistanceValue = CommonUtils.bytesToInt(resistanceValueData);

                LogWriter.getInstance(context).writeLog(
                    "CE: battery: { " +
                        " mBatteryValue:" + batteryValue +
                        ", " + " mBatteryState:" + batteryState +
                        ", " + " mBatteryTemperature:" + batteryTemperature +
                        ", " + " mBatteryCalculateVoltage:" + calculateVoltage +
                        "  }");

                LogWriter.getInstance(context).writeLog(
                    "CE: limit: { " +
                        " mTemperature:" + temperature +
                        ", " + " mGimbalState:" + gimbalState +
                        ", " + " mLimitState:" + limitState +
                        ", " + " mPowerButtonState:" + powerButtonState +
                        "  }");

                LogWriter.getInstance(context).writeLog(
                    "CE: fly: { " +
                        " mFlyCount:" + flyCount +
                        ", " + " mFlyTotalTime:" + flyTotalTime +
                        ", " + " mFlyLastTime:" + flyLastTime +
                        "  }");

                LogWriter.getInstance(context).writeLog(
                    "CE: resistance: { " +
                        " mResistanceState:" + resistanceState +
                        ", " + " mResistanceValue:" + resistanceValue +
                        "  }");

                // Reports the resistance reading only once per connection, because every connect
                // sets the flag back to true.
                if (resistancePending) {
                    HoverAnalytics.getInstance(context).onBatteryResistanceMsg(resistanceState, resistanceValue);
                    resistancePending = false;
                }
            }
        } else if (121 == mData[2]) {
            android.util.Log.d(TAG, "TYPE_TCP_OCCUPY:" + CommonUtils.bytesToHex(mData));
            // Any byte 3 other than 1 counts as not occupied.
            tcpOccupied = 1 == mData[3];
            notifyListeners(mData);
        } else if (120 == mData[2]) {
            android.util.Log.d(TAG, "TYPE_SYSTEM_MODEL:" + CommonUtils.bytesToHex(mData));
            systemModel = mData[3];
            notifyListeners(mData);
        } else if (-127 == mData[2]) {
            android.util.Log.d(TAG, "TYPE_GET_HOVER_SN:" + CommonUtils.bytesToHex(mData));
            // Uses byte 1 as the string length, starting at index 3, which is the payload between
            // the header and the two trailing bytes.
            String sn = new String(mData, 3, mData[1]);
            android.util.Log.d(TAG, "TYPE_GET_HOVER_SN:" + sn);
            serialNumber = sn;
            // The serial number is stored before the emptiness check, so an empty serial still
            // overwrites the log file, the saved hardware id and the preference.
            LogWriter.getInstance(context).openLogFile(serialNumber);
            saveHardwareId(serialNumber);
            SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            preferenceEditor.putString("key_latest_hover_sn", serialNumber);
            preferenceEditor.apply();

            // An empty serial skips activation, the analytics pairing and the listener
            // notification.
            if (!TextUtils.isEmpty(sn)) {
                sendPendingHoverInfo();

                // Activation is requested each time a serial reply arrives, until a row with that
                // serial exists; the opcode -122 reply below is what inserts that row.
                List<Activate> all = ActivateTable.queryAll(context);
                boolean alreadyActivated = false;

                for (Activate activate : all) {
                    if (!TextUtils.isEmpty(activate.getSerial_number()) && activate.getSerial_number().equals(sn)) {
                        alreadyActivated = true;
                        break;
                    }
                }

                if (!alreadyActivated) {
                    activateHover();
                }
                CommonUtils.checkProblematicSn(context, sn);
                notifyListeners(mData);
            }
        } else if (-128 == mData[2]) {
            android.util.Log.d(TAG, "TYPE_GET_HOVER_VERSION:" + CommonUtils.bytesToHex(mData));
            if (mData.length > 5) {
                // Takes the payload without the 3 header bytes and the 2 trailing bytes. A
                // trailing newline, char 10, is removed, so a payload of "1.0\n" is stored as
                // "1.0".
                String version = new String(mData, 3, mData.length - 5);
                if (version.length() > 0 && version.charAt(version.length() - 1) == 10) {
                    version = version.substring(0, version.length() - 1);
                }
                firmwareVersion = version;
                saveFirmwareVersion(firmwareVersion);
                SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                preferenceEditor.putString("key_latest_hover_firmware_version", firmwareVersion);
                preferenceEditor.apply();

                // It is called after both the serial and the version replies, so the connect event
                // fires when whichever of the two arrives second completes the pair.
                sendPendingHoverInfo();
                checkFirmwareUpdateIfNeeded();
            }
            notifyListeners(mData);
        } else if (113 == mData[2]) {
            android.util.Log.d(TAG, "TYPE_HOVER_CHECK:" + CommonUtils.bytesToHex(mData));
            // Status 0 or 2 updates only byte 0. Any other status is copied in full only from a
            // 19-byte frame (3 header + 14 data + 2 trailing); other lengths are ignored.
            if (mData[3] == 0 || 2 == mData[3]) {
                hoverCheckData[0] = mData[3];
            } else if (mData.length == 19) {
                System.arraycopy(mData, 3, hoverCheckData, 0, 14);
            }
        } else if (-63 == mData[2]) {
            android.util.Log.d(TAG, "TYPE_UPDATE_STORAGE:" + CommonUtils.bytesToHex(mData));
            // 29 bytes is 3 header bytes, three 8-byte longs at offsets 3, 11 and 19, and 2
            // trailing bytes. Any other length leaves the storage fields unchanged and notifies no
            // one.
            if (mData.length == 29) {
                storageTotal = CommonUtils.getLong(mData, 3);
                storageFree = CommonUtils.getLong(mData, 11);
                storageUsed = CommonUtils.getLong(mData, 19);
                notifyListeners(mData);
            }
        } else if (-123 == mData[2]) {
            android.util.Log.d(TAG, "TYPE_GET_API_VERSION:" + CommonUtils.bytesToHex(mData));
            if (mData.length > 5) {
                apiVersion = new String(mData, 3, mData.length - 5);
                android.util.Log.d(TAG, "TYPE_GET_API_VERSION:mAPIVersion=" + apiVersion);
                try {
                    // If the text is not a number, the string is still stored but apiVersionNumber
                    // keeps its old value, which is 0 after a reconnect.
                    apiVersionNumber = Float.parseFloat(apiVersion);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (-78 == mData[2]) {
            android.util.Log.e(TAG, "TYPE_SWITCH_CAMERA_MODE: " + CommonUtils.bytesToHex(mData));
            if (mData[3] == 0) {     // Valid feedback
                cameraMode = mData[4];
            }
            notifyListeners(mData);
        } else if (-49 == mData[2]) {
            android.util.Log.d(TAG, "notifySocketDataBack: msg=" + CommonUtils.bytesToHex(mData));
            featureFullFlag = (mData[3] == 0);
        } else if (-122 == mData[2]) {
            // activation result
            byte activateHoverResult = mData[3];
            // A nonzero result is ignored. On success the key-value text starts at index 4 and is
            // byte 1 long. A missing or non-numeric activate_time makes parseLong throw, and the
            // receive thread handles that like a broken link.
            if (activateHoverResult == 0) {
                int length = mData[1] & 255;
                String hoverString = new String(mData, 4, length);
                android.util.Log.d(TAG, "TYPE_ACTIVATE_HOVER: " + hoverString);
                HashMap<String, String> map = CommonUtils.parseKeyValueLines(hoverString);
                String version = map.get("version");
                String serial = map.get("serial_number");
                String position = map.get("activate_position");
                long time = Long.parseLong(map.get("activate_time"));
                ActivateTable.insertActivate(context, version, serial, position, time, false);

                LogWriter.getInstance(context).writeLog(hoverString);

                HoverAnalytics.getInstance(context).onHoverCameraActivated();
            }
        } else if (122 == mData[2]) {
            // firmware upgrade state
            if (mData.length >= 9) {
                // The 4-byte value at index 3 needs at least 9 bytes in the frame. 10 counts as
                // success and 11 to 31 as failure with that code; any other value is only
                // forwarded.
                int upgradeState = CommonUtils.getIntAt(mData, 3);
                if(upgradeState == 10){
                    HoverAnalytics.getInstance(context).onUpgradeSuccess();
                } else if(upgradeState > 10 && upgradeState < 32){
                    HoverAnalytics.getInstance(context).onUpgradeFailed(upgradeState);
                }
            }
            notifyListeners(mData);
        } else if (-121 == mData[2]) {
            if (mData.length >= 6) {
                // Raw 0 is reported with code 1, raw 1 with code 3, raw 2 not at all, and every
                // other value with code 2.
                int upgradeCeState = (int) mData[3];
                if(upgradeCeState == 0){
                    HoverAnalytics.getInstance(context).onUpgradeCeStates(1, (byte) upgradeCeState);
                } else if(upgradeCeState == 1){
                    HoverAnalytics.getInstance(context).onUpgradeCeStates(3, (byte) upgradeCeState);
                } else if(upgradeCeState != 2){
                    HoverAnalytics.getInstance(context).onUpgradeCeStates(2, (byte) upgradeCeState);
                }
            }
            notifyListeners(mData);
        } else if (-65 == mData[2]) {
            DroneStatus status = DroneStatus.parse(mData);
            // If parsing returns null, the owner-mode analytics is skipped but listeners still get
            // the frame.
            if(status != null){
                boolean ownerModeOn = status.isOwnerModeOn();
                HoverAnalytics.getInstance(context).onOwnerModeState(ownerModeOn, false);
            }
            notifyListeners(mData);
        } else if (notifyListeners(mData)) {
            // let consumer decide what to do
        }
    }

    /**
     * Fires at most once per connection, and only after both the serial number and the firmware
     * version are known and the link is still up.
     */
    private void sendPendingHoverInfo() {
        if (firmwarePending && connected
            && !TextUtils.isEmpty(serialNumber)
            && !TextUtils.isEmpty(firmwareVersion)) {
            HoverAnalytics.getInstance(context).onConnect(serialNumber, firmwareVersion);
            firmwarePending = false;
        }
    }

    /**
     * Both listeners are called while holding the controller's lock, so a callback that blocks
     * also blocks listener registration and removal. Their return values are ignored.
     */
    private boolean notifyListeners(byte[] mData) {
        synchronized (this) {
            if (responseListener != null) {
                responseListener.onMessage(mData);
            }
            if (statusListener != null) {
                statusListener.onDataReceived(mData);
            }
        }
        return false;
    }

    public boolean isTcpOccupied() {
        return tcpOccupied;
    }

    public byte getHoverStatusByte() {
        return hoverCheckData[0];
    }

    /**
     * Needs status byte 1. For example, byte 9 = 1 and byte 10 = 0 gives 7, both positive gives 8,
     * and neither gives 0.
     */
    public int getTrackingLevel() {
        int level = 0;
        if (1 == getHoverStatusByte()) {
            boolean isLensOk = hoverCheckData[9] > 0;
            boolean isPowerOk = hoverCheckData[10] > 0;
            if (isLensOk || isPowerOk) {
                level = (isLensOk && isPowerOk)?8:7;
            }
        }
        return level;
    }

    public boolean isFeatureFull() {
        return featureFullFlag;
    }

    /**
     * Returns the live array, so callers see later updates and any write they make changes the
     * controller's state.
     */
    public byte[] getHoverCheckData() {
        return hoverCheckData;
    }

    /**
     * True only when the status byte is 1 and at least one of bytes 1 to 13 is greater than 1. If
     * every byte is 0 or 1, or the status is anything else, it returns false.
     */
    public boolean isHoverDataValid() {
        boolean ready = true;
        if (1 == hoverCheckData[0]) {
            for (int i = 1; i < 14; i++) {
                if (hoverCheckData[i] > 1) {
                    return ready;
                }
            }
        }
        return false;
    }

    public int getBatteryValue() {
        return batteryValue;
    }

    public byte getSystemModelCode() {
        return systemModel;
    }

    /**
     * Codes 1, 4 and 5 count as active; every other code, including 0 after a reset, does not.
     */
    public static boolean isActiveMode(byte systemModel) {
        return 1 == systemModel || 4 == systemModel || 5 == systemModel;
    }

    public boolean isActive() {
        return isActiveMode(systemModel);
    }

    /**
     * Called on the handler thread after a connect, or on the caller's thread from
     * setResponseListener.
     */
    private void notifySocketSuccess() {
        synchronized (this) {
            android.util.Log.e(TAG, "notifySocketSuccess: " + responseListener);
            if (responseListener != null) {
                responseListener.onConnectionChanged(true);
            }
            if (statusListener != null) {
                statusListener.onConnected();
            }
        }
    }

    /**
     * The disconnect analytics is recorded only when a response listener is registered. The status
     * listener is not told here; callers notify it themselves.
     */
    private void notifySocketFailure() {
        synchronized (this) {
            if (responseListener != null) {
                HoverAnalytics.getInstance(context).onDisconnect();
                responseListener.onConnectionChanged(false);
            }
        }
    }

    /**
     * Runs the config update at most once per connection, and only for firmware from
     * "1-1.6-1.0.10" up to and including "1-1.8-1.0.21". The flag is cleared before the call, so a
     * thrown exception does not cause a retry. Outside that range the flag stays set and is
     * checked again on the next version reply.
     */
    private void checkFirmwareUpdateIfNeeded() {
        synchronized (this) {
            if (upgradePending) {
                if (VersionUtils.isAtLeastVersion(getFirmwareVersion(), "1-1.6-1.0.10")
                    && !VersionUtils.isGreaterVersion(getFirmwareVersion(), "1-1.8-1.0.21")) {
                    try {
                        upgradePending = false;
                        ConfigUpdater.update(BaseApplication.getAppContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public long getStorageTotal() {
        return storageTotal;
    }

    public long getStorageFree() {
        return storageFree;
    }

    public long getStorageUsed() {
        return storageUsed;
    }

    public int getTemperature() {
        return temperature;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    /**
     * Saved under key_firmware_version through Preferences, separately from the default shared
     * preferences entry written in dispatchMessage.
     */
    private void saveFirmwareVersion(String version) {
        Preferences.setString(context, "key_firmware_version", version);
    }

    private void saveHardwareId(String id) {
        Preferences.setString(context, "key_hardware_id", id);
    }

    /**
     * Interface to get message from Hover
     */
    public interface HoverResponseListener {
        /**
         * Called on the receive thread for each forwarded frame. The boolean result is not read.
         */
        boolean onMessage(byte[] msg);

        void onConnectionChanged(boolean state);
    }

    public interface HoverStatusListener {
        boolean onDataReceived(byte[] data);
        void onDisconnected();
        void onConnected();
    }

    /**
     * Runs every connect, heartbeat and write on the single looper thread, so these steps never
     * overlap.
     */
    class HoverHandler extends Handler {
        private final static int MSG_CONNECT = 2;
        private final static int MSG_HEART_BEAT = 1;
        private final static int MSG_SEND = 3;

        public HoverHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT:
                    // Any old receive thread and socket are torn down and the cached device state
                    // is reset before a new attempt, so stale bytes and values cannot carry over.
                    if (!connected) {
                        stopReceivingThread();
                        stopSocket();
                        resetState();
                        if (startSocket()) {
                            resistancePending = true;
                            // Restarts the heartbeat clock, so the timeout is measured from this
                            // connect and not from the previous connection.
                            lastHeartbeatTime = System.currentTimeMillis();
                            // connected must be true before the receive thread starts, because its
                            // loop requires it, and before the three queries, because sendMessage
                            // drops frames while disconnected.
                            connected = true;
                            firmwarePending = true;
                            upgradePending = true;
                            startReceivingThread();
                            getHoverVersion();
                            getHoverSerialNumber();
                            getSystemModel();
                            notifySocketSuccess();
                            if (running) {
                                handler.sendEmptyMessageDelayed(HoverHandler.MSG_HEART_BEAT, HEART_BEAT_PERIOD_MILLI);
                            }
                        } else {
                            notifySocketFailure();
                            if (running) {
                                // A failed attempt retries every 1000 ms for as long as running is
                                // set, and each failure reports a disconnect to the response
                                // listener.
                                handler.sendEmptyMessageDelayed(HoverHandler.MSG_CONNECT, 1000);
                            }
                        }
                    }
                    break;
                case MSG_HEART_BEAT:
                    if (connected) {
                        // For example, with the last heartbeat at t = 0, a tick at t = 10500 gives
                        // 10500 > 10000, so the link is dropped and a reconnect queued.
                        if (System.currentTimeMillis() - lastHeartbeatTime > HEART_BEAT_TIME_OUT) {
                            android.util.Log.e(TAG, "mLastHeartBeatTime > HEART_BEAT_TIME_OUT, try reconnect");
                            connected = false;
                            if (statusListener != null) {
                                statusListener.onDisconnected();
                            }
                            notifySocketFailure();
                            if (running) {
                                handler.sendEmptyMessage(HoverHandler.MSG_CONNECT);
                            }
                            // The heartbeat is not rescheduled here; the next successful connect
                            // schedules a new one.
                            break;
                        }
                        // Goes through the outer sendMessage, so the heartbeat is queued as a
                        // MSG_SEND behind any earlier commands instead of being written directly.
                        HoverController.this.sendMessage(MessageCodec.buildHeartbeat());
                        if (running) {
                            handler.sendEmptyMessageDelayed(HoverHandler.MSG_HEART_BEAT, HEART_BEAT_PERIOD_MILLI);
                        }
                    }
                    break;
                case MSG_SEND:
                    // The only place that writes to the socket.
                    sendSocketMessage((byte[]) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
