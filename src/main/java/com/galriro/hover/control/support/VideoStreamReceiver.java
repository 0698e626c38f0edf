/*
 * Receives an H.264 stream as UDP packets with an RTP-style 12-byte header and reorders them in a
 * 512-slot ring keyed by sequence number. It rebuilds complete frames and feeds them to a
 * MediaCodec decoder that renders onto a Surface. initDecoder must run first to create the codec
 * and ring; startDecoding then starts the codec and a receive thread. restart and stop join that
 * thread before touching shared state. On the receive thread, each marker packet lets packFrame
 * join the slots after readIndex into one Annex B buffer for queueFrame, and gaps are handled by
 * skipping ahead or by waiting for a fresh frame start.
 */
package com.galriro.hover.control.support;

import com.galriro.core.config.Hosts;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.galriro.core.analytics.AnalyticsEvents;
import com.galriro.core.util.LogWriter;
import com.galriro.core.BaseApplication;
import com.galriro.hover.view.HoverActivityHost;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class VideoStreamReceiver {
    private static final String tag = VideoStreamReceiver.class.getSimpleName();

    private HoverActivityHost viewListener;

    /**
     * 65536 sequence numbers are a multiple of 512, so wrapping from 65535 to 0 also moves from
     * slot 511 to slot 0.
     */
    private static final int PACKET_COUNT = 512;

    private static final int socketBufSize = 2048;
    /**
     * 1280*720*4 = 3,686,400 bytes, the cap for one assembled frame; appendData truncates anything
     * beyond it.
     */
    private static final int bufferSize = 1280 * 720 * 4;
    private byte[] assembleBuffer = new byte[bufferSize];
    private int assembleLength = 0;
    private long frameTime;
    private long lastFrameTime;
    private long frameNanoTime;

    /**
     * Annex B start code, written before each NAL unit.
     */
    private static final byte[] startCode = new byte[]{0x00, 0x00, 0x00, 0x01};
    private static final byte[] zeroBuffer = new byte[socketBufSize + 12];
    private static final byte[] zeroHeader = new byte[12];
    private boolean decoderReady = false;
    private MediaCodec codec;
    private PacketSlot[] packets;
    /**
     * Slot of the last packet already sent to the decoder; the next frame begins at readIndex + 1.
     */
    private int readIndex;
    /**
     * Updated on the receive thread after each queued frame; volatile so that getLastReceiveTime
     * sees the value from other threads.
     */
    private volatile long lastReceiveTime;
    private DatagramSocket socket;
    private int inputCount;
    private int outputCount;
    private volatile boolean dropPending = false;
    private volatile int dropCount;
    private volatile int resetCount;
    /**
     * Holds the header timestamp of the last queued frame, not a sequence number; -1 means no
     * frame yet.
     */
    private long lastFrameSeq = -1;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private Thread receiveThread;
    private volatile boolean running;

    VideoStreamReceiver(HoverActivityHost viewListener) {
        this.viewListener = viewListener;
    }

    public boolean    initDecoder(Surface videoSurface) {
        try {
            // On failure, returns false and leaves decoderReady unchanged.
            codec = MediaCodec.createDecoderByType("video/avc");
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280,
                720);
        // Output goes straight to videoSurface, so output buffers are released with render set to
        // true instead of being read.
        codec.configure(format, videoSurface, null, 0);
        packets = new PacketSlot[PACKET_COUNT];
        for (int i = 0; i < packets.length; i++)
            packets[i] = new PacketSlot();
        for (int i = 0; i < zeroBuffer.length; i++)
            zeroBuffer[i] = 0;
        for (int i = 0; i < zeroHeader.length; i++)
            zeroHeader[i] = 0;
        readIndex = 0;
        decoderReady = true;
        return true;
    }

    boolean isDecoderReady() {
        return decoderReady;
    }

    /**
     * Needs initDecoder first, because it clears every slot in packets. flush throws
     * IllegalStateException when the codec is not executing, and that case is only logged.
     */
    void resetDecoder() {
        readIndex = 0;
        inputCount = 0;
        frameTime = 0;
        lastFrameTime = 0;
        outputCount = 0;
        dropPending = false;
        lastFrameSeq = -1;
        lastReceiveTime = System.currentTimeMillis();
        dropCount = 0;
        resetCount = 0;
        for (PacketSlot p : packets)
            p.clearData();
        try {
            codec.flush();
        }catch (IllegalStateException ise){
            Log.e(tag, "not in executing state, restart");
        }
    }

    /**
     * The codec must already be configured by initDecoder; running is set only after the thread
     * starts.
     */
    public void startDecoding() {
        codec.start();
        receiveThread = new ReceiveThread();
        receiveThread.setPriority(Thread.MAX_PRIORITY);
        receiveThread.start();
        running = true;
    }

    void restart() {
        Log.d(tag, "resetSocket");

        // Interrupting does not break a blocked receive. The 1000 ms socket timeout lets the loop
        // see the flag, so join can wait about a second.
        if (receiveThread != null) {
            receiveThread.interrupt();
            try {
                receiveThread.join();  // 종료 대기
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        running = false;

        // Closing and nulling the socket makes the new thread create and bind a fresh one.
        if (socket != null) {
            socket.disconnect();
            socket.close();
            socket = null;
        }

        resetDecoder();

        receiveThread = new ReceiveThread();
        receiveThread.setPriority(Thread.MAX_PRIORITY);
        receiveThread.start();
        running = true;
    }

    void stop() {
        Log.d(tag, "stop");
        receiveThread.interrupt();
        try {
            receiveThread.join();  // 종료 대기
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        running = false;
        // The codec is released here, so decoding again needs initDecoder.
        codec.stop();
        codec.release();
        if(socket != null) {
            socket.disconnect();
            socket.close();
        }
    }

    boolean isRunning() {
        return running;
    }

    /**
     * Forward steps from start to end around the ring, 0..511; e.g. distance(510, 3) =
     * (3 + 512 - 510) % 512 = 5.
     */
    private int distance(int start, int end) {
        return (end + PACKET_COUNT - start) % PACKET_COUNT;
    }

    private static class PacketSlot {
        byte[] data = new byte[socketBufSize + 12];
        int sequence = -1;
        int length = 0;
        boolean   marked;

        void fill(byte[] socketBuf, int len, int seq) {
            sequence = seq;
            length = len;
            // data holds 2048 + 12 = 2060 bytes, less than the 4096-byte receive buffer. A longer
            // datagram keeps its sequence number but gets length 0, and the slot keeps its old
            // bytes.
            if (length > data.length || length > socketBuf.length) {
                Log.e(tag, "socketBuf len overflow:" + length);
                length = 0;
            } else {
                System.arraycopy(socketBuf, 0, data, 0, length);
            }
        }

        void clearData() {
            System.arraycopy(zeroBuffer, 0, data, 0, zeroBuffer.length);
        }

        int getNalType() {
            // Low 5 bits of the first payload byte after the 12-byte header; 28 marks an FU-A
            // fragment.
            return data[12] & 0x1f;
        }

        int getNalFlags() {
            // Top 3 bits of the FU header byte: 0x80 is a start fragment, 0x40 an end fragment,
            // 0x00 a middle fragment.
            return data[12 + 1] & 0xe0;
        }

        long getTimestamp() {
            // timestamp (바이트 4-7)
            long ts = 0L;
            for (int i = 4; i < 8; i++)
                ts = (ts << 8) | (data[i] & 0xff);
            return ts;
        }

        boolean isMarked() {
            // marker bit
            return (data[1] & 0x80) == 0x80;
        }
    }

    private int storePacket(byte[] socketBuf, int len) {
        // 패킷 get sequence number := (바이트2, 바이트3)
        int packetSeq = ((socketBuf[2] & 0xff) << 8) + (socketBuf[3] & 0xff);
        int slotIndex = packetSeq % PACKET_COUNT;
        packets[slotIndex].fill(socketBuf, len, packetSeq);
        return slotIndex;
    }

    private void handlePacket(byte[] socketBuf, int len) {
        int newIdx = storePacket(socketBuf, len);
        PacketSlot newSlot = packets[newIdx];
        // While waiting after a failed skip, fragments are discarded. The first non-fragment
        // packet sets readIndex to the slot before it, so reading restarts at that packet.
        if (dropPending) {
            if (newSlot.getNalType() == 28) { // Fragmentation Unit
                return;
            } else {
                readIndex = (newIdx - 1 + PACKET_COUNT) % PACKET_COUNT;
                Log.e(tag, " drop package reset new IP");
                dropPending = false;
            }
        }

        // 패킷 누락 감지
        if (distance(readIndex, newIdx) > PACKET_COUNT / 2) {
            // A distance over 256 is treated as a gap. Both readIndex 10 with newIdx 300 (distance
            // 290) and a late packet such as readIndex 300 with newIdx 290 (distance 502) trigger
            // a skip attempt.
            packFrame(true, 0);
        }

        // Only a marker packet can close a frame, so assembly is attempted only then.
        if (!newSlot.isMarked()) return;

        int index = (readIndex + 1) % PACKET_COUNT;
        // prevTS starts as the first slot's timestamp, and valid drops to false if a slot carries
        // a lower one.
        long prevTS = packets[index].getTimestamp();
        boolean valid = true; // 패킷 유효성 판단

        // Walks forward to a marker, packs that frame, then continues with the next one, so one
        // marker packet can flush several buffered frames. A frame older than lastFrameSeq ends
        // the walk.
        while (true) {
            // 발생한 프레임이 여러 개 있을 때 프레임 순서대로 재반복
            if (lastFrameSeq < 0 || prevTS >= lastFrameSeq) {
                // 패킷 검사
                long curTS = packets[index].getTimestamp();
                // A later timestamp means the walk reached the next frame before finding a marker,
                // so the current frame is incomplete.
                if (curTS > prevTS) {
                    // 기존 패킷에 새로운 프레임이 존재
                    break;
                }
                if (curTS != prevTS)
                    valid = false;
                if (packets[index].isMarked()) {
                    // 丸ごとフレーム pack完了
                    if (curTS == prevTS && valid) {
                        // A failed pack stops the walk and leaves readIndex in place, so the frame
                        // is retried on the next marker packet.
                        if (!packFrame(false, index))
                            break;
                        index = (index + 1) % PACKET_COUNT;
                        prevTS = packets[index].getTimestamp();
                        valid = true;
                    } else {
                        break;
                    }
                } else {
                    // 中途패킷(마커비트=0)
                    index++;
                    index %= PACKET_COUNT;
                }
            } else {
                break;
            }
        }
    }

    private boolean packFrame(boolean drop, int endIndex) {
        int index;
        long endTS;
        long startTS;
        int nal_type;
        if (drop) {
            Log.d(tag, " drop package");
            startTS = packets[readIndex].getTimestamp();
            // Looks ahead at most 255 slots for a marker slot whose timestamp is newer than the
            // one at readIndex.
            for (index = (readIndex + 1) % PACKET_COUNT; distance(readIndex, index) < PACKET_COUNT / 2; index++, index %= PACKET_COUNT)
                // 새로운 읽은 것을 찾아보자
                if (packets[index].isMarked() && packets[index].getTimestamp() > startTS) {
                    // Only a frame end within 8 slots is skipped to directly. A farther match, or
                    // none at all, falls through to dropPending.
                    if (distance(readIndex, index) <= 8) {
                        readIndex = index;
                        Log.e(tag, " drop a package");
                        dropCount++;
                        return true;
                    }
                    break;
                }
            // 새 읽기 위치를 찾을 수 없음
            dropPending = true;
            resetCount++;
        } else {
            endTS = packets[endIndex].getTimestamp();
            // startTS <- readIdx+1~endIdx-1
            boolean valid = true;
            // Walks back from endIndex - 1 to readIndex + 1; any slot with a different timestamp
            // rejects the whole frame.
            for (index = (endIndex - 1 + PACKET_COUNT) % PACKET_COUNT; index != readIndex; index--, index = (index + PACKET_COUNT) % PACKET_COUNT) {
                startTS = packets[index].getTimestamp();
                if (startTS != endTS) {
                    valid = false;
                    packets[index].marked=false;
                }else packets[index].marked=true;
            }
            if (valid) {
                // 프레임 pack
                assembleLength = 0;
                index = readIndex;
                do {
                    index++;
                    index %= PACKET_COUNT;
                    PacketSlot slot = packets[index];
                    nal_type = slot.getNalType();
                    if (nal_type == 28) {
                        // FU-A.
                        int start = slot.getNalFlags();
                        // Fragments with any other flag combination, such as 0xC0, are skipped.
                        if (start != 0x80 && start != 0x00 && start != 0x40)
                            continue;

                        if (start == 0x80) {
                            appendData(startCode, 0, startCode.length);
                            // Rebuilds the NAL header from the top 3 bits of byte 12 and the type
                            // bits of byte 13.
                            byte nalHead = (byte) ((slot.data[12] & 0xe0) | (slot.data[13] & 0x1f));
                            if (assembleLength < assembleBuffer.length)
                                assembleBuffer[assembleLength++] = nalHead;
                        }
                        // Fragment payload starts after the 12-byte header and the 2 FU bytes.
                        appendData(slot.data, 12 + 2, slot.length - 12 - 2);
                    } else {
                        // non FU-A
                        appendData(startCode, 0, startCode.length);
                        appendData(slot.data, 12, slot.length - 12);
                    }
                } while (index != endIndex);
                long frameTimeNanos = endTS;
                // The low 32 bits come from the header timestamp and the high 32 bits from the
                // wall clock, and the result is used as milliseconds.
                frameTimeNanos &= 0x00000000ffffffffL;  // 하위 32비트만 유효
                long curT = System.currentTimeMillis();
                curT &= 0xffffffff00000000L;
                long millis = frameTimeNanos | curT;
                // Records the first frame's time and nanoTime together. resetDecoder sets
                // frameTime to 0 and resetFrameTime sets it to -1, and either one causes a new
                // capture.
                if (frameTime <= 0) {
                    frameTime = millis;
                    frameNanoTime = System.nanoTime();
                    Log.i("AVCombineHelper", "tryPack: " + frameTime);
                }
                // 비디오 데이터를 디코더에 입력합니다.
                if(lastFrameTime > millis){
                    // A frame older than the previous one is rejected without queuing, which also
                    // stops the walk in handlePacket.
                    Log.e(tag, "tryPack: frame order error :" + lastFrameTime + " current : " + millis);
                    return false;
                }
                boolean valid2 = queueFrame(assembleBuffer, 0, assembleLength, millis);
                // lastFrameTime advances even when queueing fails. readIndex then stays put, so
                // the same frame can be retried because an equal time passes the order check.
                lastFrameTime = millis;
                // 모든 데이터 수신 및 입력 성공해야 lastFrameSeq 업데이트
                if (valid2) {
                    lastFrameSeq = endTS;
                    lastReceiveTime = System.currentTimeMillis();
                    readIndex = endIndex;
                    assembleLength = 0;
                    return true;
                }
            }
        }
        return false;
    }

    long getLastReceiveTime() {
        return lastReceiveTime;
    }

    private boolean queueFrame(byte[] frame, int offset, int size, long ft) {
        int in;
        boolean result = true;
        in = codec.dequeueInputBuffer(0l);
        // With a timeout of 0, having no free input buffer means the frame is not queued and false
        // is returned.
        if (in >= 0) {
            ByteBuffer buffer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                buffer = codec.getInputBuffer(in);
            } else {
                buffer = codec.getInputBuffers()[in];
            }
            buffer.clear();
            buffer.put(frame, offset, size);
            // Presentation time in microseconds; for example, 1500 ms becomes 1,500,000 µs.
            codec.queueInputBuffer(in, 0, size, TimeUnit.MILLISECONDS.toMicros(ft), 0);
            inputCount++;
        } else {
            Log.e(tag, "in/out:" + in + ", ");
            result = false;
        }


        if (inputCount > 0) {
            int out;
            // 출력을 꺼낸다 (소비하지 않으면 큐가 넘칩니다)
            out = codec.dequeueOutputBuffer(bufferInfo, 0);
            // Every ready output is drained and rendered after each input. The first output after
            // a reset hides the loading indicator and records active users once.
            while (out >= 0) {
                outputCount++;
                codec.releaseOutputBuffer(out, true);
                out = codec.dequeueOutputBuffer(bufferInfo, 0);

                if (outputCount == 1) {
                    viewListener.setLoadingVisible(false, false);
                    AnalyticsEvents.recordActiveUsers(BaseApplication.getAppContext());
                }
            }
        }
        return result;
    }

    private void appendData(byte[] frame, int offset, int size) {
        // Clamps size to between 0 and the remaining source bytes, then to the free space left.
        // For example, with 100 bytes free, a 300-byte append copies 100 bytes and logs.
        if (size <= 0)
            size = 0;
        if (size > frame.length - offset)
            size = Math.max(0, frame.length - offset);
        if (size > assembleBuffer.length - assembleLength) {
            Log.e(tag, "assembleBuffer overflow:" + (assembleLength + size));
            size = assembleBuffer.length - assembleLength;
        }
        System.arraycopy(frame, offset, assembleBuffer, assembleLength, size);
        assembleLength += size;
    }

    private class ReceiveThread extends Thread {

        long startTime;
        long previousTime;

        @Override
        public void run() {
            try {
                byte[] socketBuf = new byte[4096];
                DatagramPacket dp = new DatagramPacket(socketBuf, socketBuf.length);

                if (socket == null) {
                    // Created unbound so setReuseAddress takes effect before binding the video port.
                    socket = new DatagramSocket(null);
                    // Requests a 2 MiB receive buffer; the log line shows the size actually
                    // granted.
                    socket.setReceiveBufferSize(1024 * 1024 * 2);
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(Hosts.videoPort()));
                    // The 1 s timeout makes receive return periodically, so the loop can check for
                    // an interrupt and for closure.
                    socket.setSoTimeout(1000);
                    Log.d(tag, "BUFF:" + socket.getReceiveBufferSize());
                }

                previousTime = System.currentTimeMillis();
                Log.d(tag, "in PreviewThread  mPreviewTread.isInterrupted():" + receiveThread.isInterrupted() + " mReadSocket.isClosed()：" + socket.isClosed());
                while (!receiveThread.isInterrupted() && !socket.isClosed()) {
                    startTime = System.currentTimeMillis();
                    try {
                        socket.receive(dp);
                    } catch (SocketTimeoutException e) {
                        Log.e(tag, "SocketTimeoutException 1000 ms timeout expired");
                        continue;
                    }
                    previousTime = startTime;
                    // Empty datagrams are ignored. handlePacket runs on this thread, so all ring
                    // updates and decoder input happen here.
                    if (dp.getLength() > 0) {
                        handlePacket(socketBuf, dp.getLength());
                    }
                }
                Log.d(tag, "in PreviewThread  exit");
            } catch (Exception e) {
                // Any other exception, including a failed bind, ends the thread after logging.
                Log.e(tag, "in PreviewThread Exception:" + e.getMessage());
                LogWriter.getInstance(BaseApplication.getAppContext()).writeLog("APP: PreviewThread Exception:  " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (socket != null && socket.isConnected()) {
                    socket.close();
                }
            }
        }
    }

    public long getFrameTime(){
        return frameTime;
    }

    public long getFrameNanoTime(){
        return frameNanoTime;
    }

    public void resetFrameTime() {
        // -1 makes the next queued frame record a new frameTime and frameNanoTime.
        frameTime = -1;
    }
}
