// Stand-in for the camera drone's HTTP servers (a device, not rebuilt): media, sessions, uploads and firmware packages from its folder, and its logs.
package standin.drone;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import standin.LoopbackServers;

/**
 * The drone's HTTP side. Media are the top-level files of the folder; "thumbnail/" holds
 * thumbnails (a photo is its own thumbnail otherwise), "hidden/" the files uploaded hidden,
 * "log/" the drone's logs and "otapkg/" the firmware package being uploaded.
 */
class DroneMediaServer {

    private final StandInDrone drone;
    private final Gson gson = new Gson();
    private final HttpServer media;
    private final HttpServer logs;
    private final Set<Long> downloadedSessions = new HashSet<>();
    private Map<String, Object> packageBrief;

    /**
     * The ports the last drone took. The app builds its Retrofit services once, with the addresses
     * of that time, so a drone started later in the same process takes the same ports if it can.
     */
    private static int lastMediaPort;
    private static int lastLogPort;

    DroneMediaServer(StandInDrone drone) throws IOException {
        this.drone = drone;
        media = LoopbackServers.bind(lastMediaPort);
        lastMediaPort = mediaPort();
        media.createContext("/", this::serveMedia);
        media.setExecutor(Executors.newCachedThreadPool(StandInDrone::daemon));
        media.start();
        logs = LoopbackServers.bind(lastLogPort);
        lastLogPort = logPort();
        logs.createContext("/", this::serveLogs);
        logs.start();
    }

    int mediaPort() {
        return media.getAddress().getPort();
    }

    int logPort() {
        return logs.getAddress().getPort();
    }

    void stop() {
        media.stop(0);
        logs.stop(0);
    }

    private void serveMedia(HttpExchange exchange) throws IOException {
        // Each answer closes its connection: a client keeps no connection to a service that a
        // later one on the same port replaces.
        exchange.getResponseHeaders().set("Connection", "close");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        boolean download = path.startsWith("/v1/resource/download/") || path.lastIndexOf('/') == 0
                || path.startsWith("/download/") || path.startsWith("/thumbnail/");
        if (download) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            boolean thumbnail = path.startsWith("/thumbnail/") || "true".equals(query.get("thumbnail"));
            file(exchange, thumbnail ? thumbnailOf(name) : new File(drone.folder, name));
            return;
        }
        synchronized (drone) {
            if (path.equals("/v1/memory")) {
                Map<String, Object> memory = new LinkedHashMap<>();
                memory.put("space_total", StandInDrone.CAPACITY);
                memory.put("space_occupied", drone.usedSpace());
                memory.put("space_free", drone.freeSpace());
                json(exchange, memory);
            } else if (path.equals("/v1/resource/format/")) {
                for (File file : drone.mediaFiles()) {
                    delete(file.getName());
                }
                json(exchange, status());
            } else if (path.equals("/v1/resource/delete/")) {
                List<Map<String, String>> items = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                        new TypeToken<List<Map<String, String>>>() {}.getType());
                for (Map<String, String> item : items) {
                    delete(item.get("name"));
                }
                json(exchange, status());
            } else if (path.equals("/v1/resource/upload/")) {
                String name = exchange.getRequestHeaders().getFirst("name");
                File target = "yes".equals(exchange.getRequestHeaders().getFirst("hide"))
                        ? new File(drone.folder, "hidden/" + name) : new File(drone.folder, name);
                target.getParentFile().mkdirs();
                Files.copy(exchange.getRequestBody(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                json(exchange, uploadResult("/v1/resource/download/" + name));
            } else if (path.startsWith("/v1/resource/media/")) {
                File file = new File(drone.folder, path.substring("/v1/resource/media/".length()));
                if (file.isFile()) {
                    json(exchange, mediaItem(file, drone.mediaFiles().indexOf(file) + 1));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            } else if (path.startsWith("/v1/resource/session/")) {
                serveSessions(exchange, path.substring("/v1/resource/session/".length()), query);
            } else if (path.startsWith("/otapkg/")) {
                servePackage(exchange, path.substring("/otapkg/".length()));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        }
    }

    private void serveSessions(HttpExchange exchange, String rest, Map<String, String> query) throws IOException {
        if (exchange.getRequestMethod().equals("PUT")) {
            if ("true".equals(query.get("downloaded"))) {
                downloadedSessions.add(Long.parseLong(rest));
            }
            json(exchange, status());
            return;
        }
        List<Map<String, Object>> sessions = new ArrayList<>();
        for (Map<String, Object> session : sessions()) {
            long id = (Long) session.get("session_id");
            boolean wanted = rest.isEmpty()
                    || rest.equals(String.valueOf(id))
                    || rest.equals("filter")
                    && (!query.containsKey("scene_id") || query.get("scene_id").equals(String.valueOf(session.get("scene_id"))))
                    && (!query.containsKey("downloaded") || Boolean.parseBoolean(query.get("downloaded")) == downloadedSessions.contains(id));
            if (wanted) {
                sessions.add(session);
            }
        }
        json(exchange, sessions);
    }

    /** The folder's media by session, each session one group, as the drone lists them. */
    private List<Map<String, Object>> sessions() {
        Map<Long, Map<String, Object>> sessions = new LinkedHashMap<>();
        int mediaId = 0;
        for (File file : drone.mediaFiles()) {
            long[] where = drone.mediaSessions.getOrDefault(file.getName(), new long[]{1, 1, 1});
            Map<String, Object> session = sessions.get(where[1]);
            if (session == null) {
                session = new LinkedHashMap<>();
                session.put("scene_id", where[0]);
                session.put("session_id", where[1]);
                session.put("start_time", file.lastModified());
                Map<String, Object> group = new LinkedHashMap<>();
                group.put("group_id", where[2]);
                group.put("start_time", file.lastModified());
                group.put("media", new ArrayList<Map<String, Object>>());
                List<Map<String, Object>> groups = new ArrayList<>();
                groups.add(group);
                session.put("groups", groups);
                sessions.put(where[1], session);
            }
            session.put("end_time", file.lastModified());
            @SuppressWarnings("unchecked")
            Map<String, Object> group = ((List<Map<String, Object>>) session.get("groups")).get(0);
            group.put("end_time", file.lastModified());
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> items = (List<Map<String, Object>>) group.get("media");
            items.add(mediaItem(file, ++mediaId));
        }
        return new ArrayList<>(sessions.values());
    }

    private Map<String, Object> mediaItem(File file, int mediaId) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", file.getName());
        item.put("filetype", StandInDrone.isVideo(file.getName()) ? 2 : 1);
        item.put("ctime", file.lastModified());
        item.put("size", file.length());
        item.put("media_id", mediaId);
        File thumbnail = thumbnailOf(file.getName());
        item.put("thumb_size", thumbnail.exists() ? thumbnail.length() : 0);
        String url = "http://127.0.0.1:" + mediaPort() + "/v1/resource/download/" + file.getName();
        item.put("url", url);
        item.put("thumb_url", url + "?thumbnail=true");
        return item;
    }

    /**
     * Firmware package upload: "brief" says how much of the package is already here (state 0
     * all, 1 from the range, 8004 none, 8000 no room), "upload" writes a part at its offset,
     * "clean" drops it.
     */
    private void servePackage(HttpExchange exchange, String step) throws IOException {
        File file = new File(drone.folder, "otapkg/package.bin");
        if (step.equals("brief")) {
            Map<String, Object> brief = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Object>>() {}.getType());
            long size = ((Number) brief.get("size")).longValue();
            boolean same = packageBrief != null && brief.get("md5") != null && brief.get("md5").equals(packageBrief.get("md5"));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("uploadid", "1");
            if (size > drone.freeSpace()) {
                answer.put("state", 8000);
            } else if (same && file.length() >= size) {
                answer.put("state", 0);
            } else if (same && file.length() > 0) {
                answer.put("state", 1);
                answer.put("range", file.length() + "-" + size);
            } else {
                packageBrief = brief;
                file.delete();
                answer.put("state", 8004);
            }
            drone.pendingFirmware = (String) brief.get("version");
            json(exchange, answer);
        } else if (step.equals("upload")) {
            long offset = Long.parseLong(exchange.getRequestHeaders().getFirst("offset"));
            file.getParentFile().mkdirs();
            try (RandomAccessFile out = new RandomAccessFile(file, "rw"); InputStream in = exchange.getRequestBody()) {
                out.seek(offset);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            json(exchange, uploadResult("/otapkg/package.bin"));
        } else {
            packageBrief = null;
            file.delete();
            json(exchange, uploadResult(""));
        }
    }

    /** True when the whole package named in the last brief is here. */
    boolean packageComplete() {
        File file = new File(drone.folder, "otapkg/package.bin");
        return packageBrief != null && file.length() >= ((Number) packageBrief.get("size")).longValue();
    }

    private void serveLogs(HttpExchange exchange) throws IOException {
        // As on the media port, each answer closes its connection.
        exchange.getResponseHeaders().set("Connection", "close");
        String path = exchange.getRequestURI().getPath();
        File folder = new File(drone.folder, "log");
        File[] files = folder.listFiles();
        List<Map<String, Object>> entries = new ArrayList<>();
        long total = 0;
        for (File file : files == null ? new File[0] : files) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", file.getName());
            entry.put("size", file.length());
            entry.put("url", "http://127.0.0.1:" + logPort() + "/v1/log/download/" + file.getName());
            entries.add(entry);
            total += file.length();
        }
        if (path.startsWith("/v1/log/download/")) {
            file(exchange, new File(folder, path.substring("/v1/log/download/".length())));
        } else if (path.equals("/v1/log/size")) {
            Map<String, Object> size = new LinkedHashMap<>();
            size.put("size", total);
            json(exchange, size);
        } else {
            Map<String, Object> module = new LinkedHashMap<>();
            module.put("name", "system");
            module.put("size", total);
            module.put("files", entries);
            Map<String, Object> log = new LinkedHashMap<>();
            log.put("id", 1);
            log.put("name", drone.serialNumber);
            log.put("size", total);
            log.put("modules", java.util.Collections.singletonList(module));
            json(exchange, java.util.Collections.singletonList(log));
        }
    }

    private File thumbnailOf(String name) {
        int dot = name.lastIndexOf('.');
        File thumbnail = new File(drone.folder, "thumbnail/" + (dot < 0 ? name : name.substring(0, dot)) + ".jpg");
        return thumbnail.exists() || StandInDrone.isVideo(name) ? thumbnail : new File(drone.folder, name);
    }

    private void delete(String name) {
        new File(drone.folder, name).delete();
        thumbnailOf(name).delete();
        drone.mediaSessions.remove(name);
    }

    private static Map<String, Object> status() {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("status", "0");
        return status;
    }

    private static Map<String, Object> uploadResult(String location) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("result", 0);
        result.put("location", location);
        return result;
    }

    /** A file, or the part a "Range: bytes=a-b" or "bytes=a-" header asks for. */
    private static void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long start = 0;
        long end = file.length() - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            start = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty()) {
                end = Math.min(end, Long.parseLong(bounds[1]));
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length());
        }
        long length = end - start + 1;
        exchange.sendResponseHeaders(range == null ? 200 : 206, length > 0 ? length : -1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            for (long left = length; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private void json(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return query;
    }
}
