package com.galriro.core.camera;

/**
 * Frames of the drone's control link, the same form both ways: a 0xA0 head, the payload length,
 * the message type, the payload, and two trailing bytes, which the reader does not check.
 * Numbers inside the payload are little-endian.
 */
public final class MessageCodec {

    public static final byte HEAD = (byte) 0xA0;
    public static final byte TYPE_HEARTBEAT = 112;

    private MessageCodec() {
    }

    /**
     * A frame of the given type around the payload (null for none). The length is one byte, so
     * a payload holds at most 255 bytes.
     */
    public static byte[] encode(byte[] payload, byte type) {
        int length = payload == null ? 0 : payload.length;
        byte[] frame = new byte[length + 5];
        frame[0] = HEAD;
        frame[1] = (byte) length;
        frame[2] = type;
        if (length > 0) {
            System.arraycopy(payload, 0, frame, 3, length);
        }
        return frame;
    }

    /**
     * The heartbeat the app sends every second to keep the link.
     */
    public static byte[] buildHeartbeat() {
        return encode(null, TYPE_HEARTBEAT);
    }
}
