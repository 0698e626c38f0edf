// Stand-in for the camera drone (a device, not rebuilt): its TCP control link and, through DroneMediaServer, its HTTP media and log servers, serving a folder of files.
package standin.drone;

import com.galriro.core.camera.MessageCodec;
import com.galriro.core.util.VersionUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A drone on this machine: it listens on free loopback ports, takes the app's control link,
 * sends heartbeats and battery reports, answers each message with the frames the app reads, and
 * names the files of its folder as the photos and videos it takes. Start it with
 * {@link #start(File)} in the same JVM, or alone through {@link #main(String[])}.
 */
public class StandInDrone {

    static final long CAPACITY = 16L * 1024 * 1024 * 1024;

    final File folder;
    String firmwareVersion = "1-1.8-1.0.22";
    String serialNumber = "HS0001STANDIN";
    String apiVersion = "0.4";
    int battery = 80;
    int temperature = 40;
    byte systemModel = 1;
    String wifiName = "HOVER-STANDIN";
    String wifiPassword = "12345678";
    byte band = 0;
    byte cameraMode = 0;
    byte flashMode = 2;
    byte videoResolution = 6;
    boolean ownerMode = false;
    byte scene = 1;
    long sessionId = 1;
    /** For each file named in a photo or video frame: scene, session and group. */
    final Map<String, long[]> mediaSessions = new HashMap<>();
    String pendingFirmware;

    private ServerSocket control;
    private DroneMediaServer media;
    private ScheduledExecutorService timer;
    private volatile Socket link;
    private int photoIndex;
    private int videoIndex;

    public StandInDrone(File folder) {
        this.folder = folder;
    }

    public static StandInDrone start(File folder) throws IOException {
        StandInDrone drone = new StandInDrone(folder);
        drone.control = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        drone.media = new DroneMediaServer(drone);
        drone.timer = Executors.newScheduledThreadPool(1, StandInDrone::daemon);
        drone.timer.scheduleAtFixedRate(() -> drone.send((byte) 112, null), 500, 500, TimeUnit.MILLISECONDS);
        drone.timer.scheduleAtFixedRate(drone::sendBattery, 2, 2, TimeUnit.SECONDS);
        Thread accept = new Thread(drone::acceptLinks, "stand-in-drone");
        accept.setDaemon(true);
        accept.start();
        return drone;
    }

    /** Points the app's drone addresses (core.config.Hosts) at this drone. */
    public void pointAppAtIt() {
        System.setProperty("hover.drone.host", "127.0.0.1");
        System.setProperty("hover.drone.control.port", String.valueOf(control.getLocalPort()));
        System.setProperty("hover.drone.http.port", String.valueOf(media.mediaPort()));
        System.setProperty("hover.drone.log.port", String.valueOf(media.logPort()));
    }

    public int controlPort() {
        return control.getLocalPort();
    }

    /** Drops the app's link at once (a reset), as a drone does when it restarts. */
    public void dropLink() {
        Socket socket = link;
        link = null;
        try {
            if (socket != null) {
                socket.setSoLinger(true, 0);
            }
        } catch (IOException ignored) {
        }
        closeQuietly(socket);
    }

    public boolean isLinked() {
        return link != null;
    }

    public void stop() {
        timer.shutdownNow();
        media.stop();
        dropLink();
        closeQuietly(control);
    }

    private void acceptLinks() {
        while (!control.isClosed()) {
            try {
                Socket socket = control.accept();
                dropLink();
                link = socket;
                send((byte) 121, new byte[]{0});
                sendBattery();
                Thread reader = new Thread(() -> readLink(socket), "stand-in-drone-link");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLink(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                if (in.readByte() != MessageCodec.HEAD) {
                    throw new IOException("not a frame");
                }
                byte[] payload = new byte[in.readUnsignedByte()];
                byte type = in.readByte();
                in.readFully(payload);
                in.readShort();
                answer(type, payload);
            }
        } catch (IOException e) {
            if (link == socket) {
                dropLink();
            }
        }
    }

    synchronized void answer(byte type, byte[] p) {
        switch (type) {
            case 112: // the app's heartbeat
                break;
            case -128:
                send(type, text(firmwareVersion + "\n"));
                break;
            case -127:
                send(type, text(serialNumber));
                break;
            case -123:
                send(type, text(apiVersion));
                break;
            case 120:
                send(type, new byte[]{systemModel});
                break;
            case -63:
                send(type, le(24).putLong(CAPACITY).putLong(freeSpace()).putLong(usedSpace()).array());
                break;
            case -126:
                byte[] value = p[0] == 0 ? text(wifiPassword) : p[0] == 1 ? text(wifiName) : new byte[]{band};
                send(type, le(1 + value.length).put(p[0]).put(value).array());
                break;
            case 115: // old and new password, each after its length
                wifiPassword = new String(p, p[0] + 2, p[p[0] + 1], StandardCharsets.UTF_8);
                send(type, new byte[]{0});
                break;
            case 116:
                wifiName = new String(p, 1, p[0], StandardCharsets.UTF_8);
                send(type, new byte[]{0});
                break;
            case 117:
                band = p[0];
                send(type, new byte[]{0});
                break;
            case 127: // factory reset: the settings go back to the first ones
                wifiName = "HOVER-STANDIN";
                wifiPassword = "12345678";
                band = 0;
                ownerMode = false;
                send(type, new byte[]{0});
                break;
            case 126: // install the uploaded package
                send(type, new byte[]{0});
                boolean ready = media.packageComplete();
                send((byte) 122, le(4).putInt(ready ? 10 : 13).array());
                if (ready) {
                    firmwareVersion = pendingFirmware;
                }
                break;
            case -65:
                byte[] status = new byte[24];
                status[1] = cameraMode;
                status[2] = flashMode;
                status[3] = (byte) (ownerMode ? 1 : 0);
                status[11] = videoResolution;
                send(type, status);
                break;
            case 9: // flying status: light, flow and sonar fine, motors and errors clear
                send(type, new byte[]{0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0});
                break;
            case -78:
                cameraMode = p[0];
                if (p.length > 1 && cameraMode == 1) {
                    videoResolution = p[1];
                }
                send(type, new byte[]{0, cameraMode});
                break;
            case -74:
                videoResolution = p[0];
                send(type, new byte[]{0});
                break;
            case -69:
                flashMode = p[0];
                send(type, new byte[]{0});
                break;
            case -53:
                ownerMode = p[0] == 1;
                send(type, new byte[]{0});
                break;
            case -49: // owner feature held once the owner's faces were uploaded
                send(type, new byte[]{(byte) (new File(folder, "hidden/owner.zip").exists() ? 0 : 1)});
                break;
            case -48:
                startSession(type, p);
                break;
            case -67:
                sendMedia(type, (byte) 2, nextFile(false));
                break;
            case -76:
                send(type, new byte[]{0, 0});
                if (p[0] == 1) {
                    send(type, new byte[]{2, 0, 0});
                } else {
                    sendMedia(type, (byte) 1, nextFile(true));
                }
                break;
            case -122:
                long seconds = ByteBuffer.wrap(p, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
                String country = new String(p, 8, p.length - 8, StandardCharsets.UTF_8);
                byte[] lines = text("version=" + firmwareVersion + "\nserial_number=" + serialNumber
                        + "\nactivate_position=" + country + "\nactivate_time=" + seconds + "\n");
                send(type, le(1 + lines.length).put((byte) 0).put(lines).array());
                break;
            case 14: // calibration: one report of the six faces under way, then all done
                send(type, new byte[]{0});
                send((byte) 15, new byte[]{0, 1, 0x50, 1, 0x50, 1, 0x50, 1, 0x50, 1, 0x50, 1, 0x50});
                send((byte) 15, new byte[13]);
                break;
            default: // every other setting is taken as given
                send(type, new byte[]{0});
                break;
        }
    }

    private void startSession(byte type, byte[] p) {
        ByteBuffer in = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        byte newScene = in.get();
        long id = in.getLong();
        byte kind = in.get();
        byte result = 0;
        if (kind == 0) {
            scene = newScene;
            sessionId = System.currentTimeMillis();
        } else if (kind == 1 && id == sessionId) {
            result = 2;
        } else if (kind == 1) {
            scene = newScene;
            sessionId = id;
        }
        send(type, le(11).put(result).put(scene).put(kind).putLong(sessionId).array());
    }

    /** A photo or video frame: status and file name, then from firmware 1-1.6-1.0.10 on scene, session and group. */
    private void sendMedia(byte type, byte status, String name) {
        if (name == null) {
            send(type, new byte[]{3});
            return;
        }
        mediaSessions.put(name, new long[]{scene, sessionId, 1});
        byte[] bytes = text(name);
        if (!VersionUtils.isAtLeastVersion(firmwareVersion, "1-1.6-1.0.10")) {
            send(type, le(bytes.length + 1).put(status).put(bytes).array());
            return;
        }
        send(type, le(bytes.length + 14).put(status).put(bytes).put(scene).putLong(sessionId).putInt(1).array());
    }

    /** The next of the folder's videos or photos, in turn. */
    private String nextFile(boolean video) {
        List<String> names = new ArrayList<>();
        for (File file : mediaFiles()) {
            if (isVideo(file.getName()) == video) {
                names.add(file.getName());
            }
        }
        if (names.isEmpty()) {
            return null;
        }
        int index = video ? videoIndex++ : photoIndex++;
        return names.get(index % names.size());
    }

    List<File> mediaFiles() {
        List<File> files = new ArrayList<>();
        File[] all = folder.listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.isFile() && !file.getName().startsWith(".")) {
                    files.add(file);
                }
            }
        }
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    static boolean isVideo(String name) {
        return name.toLowerCase().endsWith(".mp4");
    }

    long usedSpace() {
        long used = 0;
        for (File file : mediaFiles()) {
            used += file.length();
        }
        return used;
    }

    long freeSpace() {
        return CAPACITY - usedSpace();
    }

    private void sendBattery() {
        send((byte) 119, new byte[]{(byte) battery, 0, (byte) temperature});
    }

    /** Sends a frame on the link, if there is one. */
    public void send(byte type, byte[] payload) {
        Socket socket = link;
        if (socket == null) {
            return;
        }
        try {
            OutputStream out = socket.getOutputStream();
            synchronized (socket) {
                out.write(MessageCodec.encode(payload, type));
            }
        } catch (IOException e) {
            if (link == socket) {
                dropLink();
            }
        }
    }

    static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in-drone");
        thread.setDaemon(true);
        return thread;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** Runs the drone alone: {@code StandInDrone <folder>}, until the process is stopped. */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : ".");
        StandInDrone drone = start(folder);
        System.out.println("Stand-in drone serving " + folder.getAbsolutePath() + ". Point the app at it with:");
        System.out.println("  -Dhover.drone.host=127.0.0.1 -Dhover.drone.control.port=" + drone.controlPort()
                + " -Dhover.drone.http.port=" + drone.media.mediaPort() + " -Dhover.drone.log.port=" + drone.media.logPort());
    }
}
