package com.galriro.core.camera;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Builds the messages HoverController sends to the drone. Most return a whole frame
 * (MessageCodec); the Wi-Fi builders return a payload that the caller frames with its type.
 * Numbers are little-endian, strings UTF-8, flags one byte (1 or 0).
 */
public final class MessageBuilder {

    static final byte TYPE_FLY_CONTROL = 1;
    static final byte TYPE_HOVER_PARAMS = 10;
    static final byte TYPE_FLY_PANO = 11;
    static final byte TYPE_IMU_CALIBRATE = 14;
    static final byte TYPE_TIME_SYNC = 114;
    static final byte TYPE_COUNTRY_CODE = -125;
    static final byte TYPE_TIME_ZONE = -124;
    static final byte TYPE_ACTIVATE = -122;
    static final byte TYPE_PREVIEW_CONTROL = -80;
    static final byte TYPE_SWITCH_CAMERA_MODE = -78;
    static final byte TYPE_RECORD = -76;
    static final byte TYPE_PREVIEW_RESOLUTION = -73;
    static final byte TYPE_CAPTURE_MODEL = -72;
    static final byte TYPE_CAPTURE = -67;
    static final byte TYPE_TRACKING_OBJECT = -62;
    static final byte TYPE_AE_TOUCH = -59;
    static final byte TYPE_AE_COMPENSATION = -57;
    static final byte TYPE_SET_SESSION = -48;
    static final byte TYPE_MANUAL_CONTROL = -47;
    static final byte TYPE_TRACKING = -46;
    static final byte TYPE_AUTO_PATH = -45;
    static final byte TYPE_BEAST_MODE = -44;
    static final byte TYPE_BACKUP_LOG = -13;

    private MessageBuilder() {
    }

    /** Photo mode, in the form of API versions above 0.3: mode 0 with no setting. */
    static byte[] buildPhotoModeMessage() {
        return MessageCodec.encode(new byte[]{0, 0}, TYPE_SWITCH_CAMERA_MODE);
    }

    /** Video mode at the given resolution, in the form of API versions above 0.3. */
    static byte[] buildVideoModeMessage(byte setting) {
        return MessageCodec.encode(new byte[]{1, setting}, TYPE_SWITCH_CAMERA_MODE);
    }

    /** Camera mode (0 photo, 1 video) in the form of older API versions. */
    static byte[] buildSingleByte(byte mode) {
        return MessageCodec.encode(new byte[]{mode}, TYPE_SWITCH_CAMERA_MODE);
    }

    static byte[] buildTwoByteMessage(byte type, byte value) {
        return MessageCodec.encode(new byte[]{value}, type);
    }

    /** The shutter, with its option. */
    static byte[] buildIntMessage(int option) {
        return MessageCodec.encode(buffer(4).putInt(option).array(), TYPE_CAPTURE);
    }

    static byte[] buildFlagByte(byte format) {
        return MessageCodec.encode(new byte[]{format}, TYPE_CAPTURE_MODEL);
    }

    /** Preview on or off. */
    static byte[] buildBoolMessage(boolean on) {
        return MessageCodec.encode(new byte[]{flag(on)}, TYPE_PREVIEW_CONTROL);
    }

    static byte[] buildPreviewResolutionMessage(int value) {
        return MessageCodec.encode(buffer(4).putInt(value).array(), TYPE_PREVIEW_RESOLUTION);
    }

    /** Recording start (true) or stop. */
    static byte[] buildRecordMessage(boolean start, int value) {
        return MessageCodec.encode(new byte[]{flag(start), (byte) value}, TYPE_RECORD);
    }

    /** The stick axes, then the mask of the active ones. */
    static byte[] buildFlyControlMessage(Context context, float[] axes, byte mask) {
        ByteBuffer payload = buffer(axes.length * 4 + 1);
        for (float axis : axes) {
            payload.putFloat(axis);
        }
        return MessageCodec.encode(payload.put(mask).array(), TYPE_FLY_CONTROL);
    }

    static byte[] buildPanoFlyMessage(byte enable, int duration) {
        return MessageCodec.encode(buffer(5).put(enable).putInt(duration).array(), TYPE_FLY_PANO);
    }

    static byte[] buildTrackingMessage(boolean start, byte level, int speedH, int speedV) {
        return MessageCodec.encode(buffer(10).put(flag(start)).put(level).putInt(speedH).putInt(speedV).array(), TYPE_TRACKING);
    }

    static byte[] buildFloatFlagMessage(boolean enable) {
        return MessageCodec.encode(buffer(4).putFloat(enable ? 1f : 0f).array(), TYPE_BEAST_MODE);
    }

    /** The tracking flags, then the four values of the chosen box, starting at offset. */
    static byte[] buildTrackObjectMessage(float[] boxes, int offset, byte[] flags) {
        ByteBuffer payload = buffer(flags.length + 16).put(flags);
        for (int i = 0; i < 4; i++) {
            payload.putFloat(boxes[offset + i]);
        }
        return MessageCodec.encode(payload.array(), TYPE_TRACKING_OBJECT);
    }

    /** Exposure at a point of the frame, or back to automatic. */
    static byte[] buildTwoFloatMessage(boolean enabled, float x, float y) {
        return MessageCodec.encode(buffer(9).put(flag(enabled)).putFloat(x).putFloat(y).array(), TYPE_AE_TOUCH);
    }

    /** Exposure compensation. */
    static byte[] buildIntValueMessage(int value) {
        return MessageCodec.encode(buffer(4).putInt(value).array(), TYPE_AE_COMPENSATION);
    }

    static byte[] buildTimestampMessage(long millis, byte kind) {
        return MessageCodec.encode(buffer(9).putLong(millis).put(kind).array(), TYPE_TIME_SYNC);
    }

    static byte[] buildCountryCodeMessage(short countryCode, boolean capture) {
        return MessageCodec.encode(buffer(3).putShort(countryCode).put(flag(capture)).array(), TYPE_COUNTRY_CODE);
    }

    static byte[] buildStringMessage(String timeZone) {
        return MessageCodec.encode(utf8(timeZone), TYPE_TIME_ZONE);
    }

    /** Payload: each string after its length, then the reset flag. */
    static byte[] buildTwoStringMessage(String first, String second, boolean reset) {
        byte[] one = utf8(first);
        byte[] two = utf8(second);
        return buffer(one.length + two.length + 3).put((byte) one.length).put(one)
                .put((byte) two.length).put(two).put(flag(reset)).array();
    }

    /** Payload: the string after its length, then the reset flag. */
    static byte[] buildStringFlagMessage(String value, boolean reset) {
        byte[] bytes = utf8(value);
        return buffer(bytes.length + 2).put((byte) bytes.length).put(bytes).put(flag(reset)).array();
    }

    /** Payload: the value, then the reset flag. */
    static byte[] buildByteFlagMessage(byte value, boolean reset) {
        return new byte[]{value, flag(reset)};
    }

    /** A new session for the scene. */
    static byte[] buildNewSessionMessage(byte scene) {
        return buildLongMessage(scene, 0L, (byte) 0);
    }

    /** Scene, session id and kind: 0 new, 1 continue, 2 end. */
    static byte[] buildLongMessage(byte scene, long sessionId, byte kind) {
        return MessageCodec.encode(buffer(10).put(scene).putLong(sessionId).put(kind).array(), TYPE_SET_SESSION);
    }

    /** Activation: the time in seconds, then the country code. */
    static byte[] buildLongStringMessage(long seconds, String country) {
        byte[] bytes = utf8(country);
        return MessageCodec.encode(buffer(8 + bytes.length).putLong(seconds).put(bytes).array(), TYPE_ACTIVATE);
    }

    static byte[] buildCalibrateMessage(byte kind) {
        return MessageCodec.encode(new byte[]{kind}, TYPE_IMU_CALIBRATE);
    }

    static byte[] buildPositionMessage(boolean start, float height, float distance, float rotate, float pitch, float yaw) {
        return MessageCodec.encode(buffer(21).put(flag(start)).putFloat(height).putFloat(distance)
                .putFloat(rotate).putFloat(pitch).putFloat(yaw).array(), TYPE_AUTO_PATH);
    }

    static byte[] buildCommandByte(byte enable) {
        return MessageCodec.encode(new byte[]{enable}, TYPE_MANUAL_CONTROL);
    }

    /** Null when the text does not fit in one frame. */
    static byte[] buildStringUtf8Message(String text) {
        byte[] bytes = utf8(text);
        return bytes.length > 255 ? null : MessageCodec.encode(bytes, TYPE_BACKUP_LOG);
    }

    static byte[] buildThreeIntMessage(int yawRate, int rollRate, int pitchRate) {
        return MessageCodec.encode(buffer(12).putInt(yawRate).putInt(rollRate).putInt(pitchRate).array(), TYPE_HOVER_PARAMS);
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte flag(boolean value) {
        return value ? (byte) 1 : (byte) 0;
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
