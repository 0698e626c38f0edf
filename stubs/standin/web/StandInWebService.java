// Stand-in for the app's web, update and preview services (servers that can't be had): answers the app's calls from the files of a folder.
package standin.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.LoopbackServers;

/**
 * One HTTP server on a free loopback port that plays the web service, the update service and the
 * preview service. Its folder holds what it answers with:
 * <ul>
 * <li>{@code problematic_sns.json}: the list of {@code {sn, type}} it answers the serial check with;</li>
 * <li>{@code dialog.json}: the home dialog it shows to the platform named in it (none: no content);</li>
 * <li>{@code firmware/release.json}: {@code {firmware_version, file, force, changelog}}, the newest
 * firmware, whose {@code file} lies beside it; asked with an older version it answers that
 * release with the file's size, MD5 and address, else an empty object (the drone's package
 * brief answers from the same release);</li>
 * <li>{@code app/release.json}: {@code {version, changelog, file}}, the newest app, likewise;</li>
 * <li>{@code showcase/<scene>.json}: the preview items of a scene, paged by skip and take.</li>
 * </ul>
 * As the video upload service it hands out a new video id ({@code /credential.json}) and, once a
 * video of that id ({@code <id>.mp4}) is stored, its address as the link ({@code /video/url.json}).
 * What the app sends (activation records, feedback) it keeps, readable through
 * {@link #activations()} and {@link #feedback()}. It also plays the object storage the app uploads
 * logs and videos to: an object put to {@code /<key>} is stored as {@code oss/<key>} in the folder
 * (the storage's client names a host other than its own by name, so this one is {@code localhost}).
 */
public class StandInWebService {

    private final File folder;
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final List<JsonObject> activations = new ArrayList<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final Map<String, Integer> likes = new HashMap<>();
    /**
     * The port the last service took. The app builds its Retrofit services once, with the address
     * of that time, so a service started later in the same process takes the same port if it can.
     */
    private static int lastPort;

    private StandInWebService(File folder) throws IOException {
        this.folder = folder;
        server = LoopbackServers.bind(lastPort);
        lastPort = port();
        server.createContext("/", this::serve);
        server.start();
    }

    public static StandInWebService start(File folder) throws IOException {
        return new StandInWebService(folder);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Points core.config.Hosts' web, update, preview, upload and object storage addresses at this server. */
    public void pointAppAtIt() {
        System.setProperty("hover.web.url", url());
        System.setProperty("hover.update.url", url());
        System.setProperty("hover.preview.url", url() + "/");
        System.setProperty("hover.upload.url", url() + "/");
        System.setProperty("hover.oss.url", "http://localhost:" + port());
    }

    public void stop() {
        server.stop(0);
    }

    /** The activation records received, oldest first, each {@code {sn, location, time}}. */
    public synchronized List<JsonObject> activations() {
        return new ArrayList<>(activations);
    }

    /** The feedback received, oldest first, each {@code {type, content, info}}. */
    public synchronized List<JsonObject> feedback() {
        return new ArrayList<>(feedback);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Each answer closes its connection: a client keeps no connection to a service that a
        // later one on the same port replaces.
        exchange.getResponseHeaders().set("Connection", "close");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/api/v1/activation/batch.json")) {
                JsonArray records = new JsonParser().parse(query(body(exchange)).get("records")).getAsJsonArray();
                synchronized (this) {
                    for (JsonElement record : records) {
                        activations.add(record.getAsJsonObject());
                    }
                }
                json(exchange, 200, status("ok"));
            } else if (path.equals("/api/v1/feedback")) {
                JsonObject sent = new JsonParser().parse(body(exchange)).getAsJsonObject();
                synchronized (this) {
                    feedback.add(sent);
                }
                json(exchange, 200, status("ok"));
            } else if (path.equals("/api/v1/problematic_sns")) {
                json(exchange, 200, read(new File(folder, "problematic_sns.json"), new JsonArray()));
            } else if (path.equals("/api/v1/dialog")) {
                JsonElement dialog = read(new File(folder, "dialog.json"), null);
                if (dialog == null || !query.get("app_platform").equals(dialog.getAsJsonObject().get("platform").getAsString())) {
                    empty(exchange, 204);
                } else {
                    json(exchange, 200, dialog);
                }
            } else if (path.equals("/api/v1/firmware")) {
                json(exchange, 200, release(new File(folder, "firmware"), "firmware_version", query.get("firmware_version")));
            } else if (path.equals("/api/v1/upgrade/brief")) {
                String from = new JsonParser().parse(body(exchange)).getAsJsonObject().get("version").getAsString();
                JsonObject release = release(new File(folder, "firmware"), "firmware_version", from);
                JsonObject brief = new JsonObject();
                if (release.has("size")) {
                    brief.add("version", release.get("firmware_version"));
                    brief.addProperty("fromVersion", from);
                    brief.add("hash", release.get("checksum"));
                    brief.add("size", release.get("size"));
                    brief.add("url", release.get("download"));
                }
                json(exchange, 200, brief);
            } else if (path.equals("/api/v1/android/upgrade")) {
                json(exchange, 200, release(new File(folder, "app"), "version", null));
            } else if (path.equals("/api/v1/showcase/scene.json")) {
                json(exchange, 200, showcase(query.get("scene"), Integer.parseInt(query.get("skip")),
                        Integer.parseInt(query.get("take"))));
            } else if (path.startsWith("/api/v1/showcase/") && path.endsWith("/like")) {
                String id = path.substring("/api/v1/showcase/".length(), path.length() - "/like".length());
                synchronized (this) {
                    likes.put(id, likes.containsKey(id) ? likes.get(id) + 1 : 1);
                }
                json(exchange, 200, status("ok"));
            } else if (path.equals("/credential.json")) {
                JsonObject credential = new JsonObject();
                credential.addProperty("cid", UUID.randomUUID().toString().replace("-", ""));
                json(exchange, 200, answer(200, "ok", credential));
            } else if (path.equals("/video/url.json")) {
                File video = uploadedVideo(query.get("cid") + ".mp4");
                if (video == null) {
                    json(exchange, 200, answer(404, "no video uploaded under " + query.get("cid"), null));
                } else {
                    JsonObject link = new JsonObject();
                    link.addProperty("href", url() + "/files/" + folder.toPath().relativize(video.toPath()).toString().replace(File.separatorChar, '/'));
                    json(exchange, 200, answer(200, "ok", link));
                }
            } else if (path.startsWith("/files/")) {
                file(exchange, new File(folder, path.substring("/files/".length())));
            } else if (exchange.getRequestMethod().equals("PUT")) {
                putObject(exchange, new File(folder, "oss" + path));
            } else {
                empty(exchange, 404);
            }
        } catch (RuntimeException e) {
            empty(exchange, 400);
        }
    }

    /** Stores an uploaded object and answers as object storage does, with its MD5 as the ETag. */
    private void putObject(HttpExchange exchange, File object) throws IOException {
        object.getParentFile().mkdirs();
        try (InputStream in = exchange.getRequestBody()) {
            Files.write(object.toPath(), readAll(in));
        }
        exchange.getResponseHeaders().add("ETag", "\"" + md5(object).toUpperCase() + "\"");
        exchange.getResponseHeaders().add("x-oss-request-id", Long.toHexString(System.nanoTime()));
        empty(exchange, 200);
    }

    /** The object stored under any key that ends with this name, or null. */
    private File uploadedVideo(String name) throws IOException {
        File oss = new File(folder, "oss");
        if (!oss.isDirectory()) {
            return null;
        }
        try (java.util.stream.Stream<java.nio.file.Path> objects = Files.walk(oss.toPath())) {
            return objects.filter(object -> object.getFileName().toString().equals(name)).map(java.nio.file.Path::toFile)
                    .findFirst().orElse(null);
        }
    }

    /**
     * The release described in {@code dir/release.json} with its file's size, MD5 and address, or
     * an empty object when there is none or it is not newer than {@code current}.
     */
    private JsonObject release(File dir, String versionKey, String current) throws IOException {
        JsonElement described = read(new File(dir, "release.json"), null);
        if (described == null) {
            return new JsonObject();
        }
        JsonObject release = described.getAsJsonObject();
        if (current != null && compareVersions(release.get(versionKey).getAsString(), current) <= 0) {
            return new JsonObject();
        }
        File file = new File(dir, release.remove("file").getAsString());
        release.addProperty("size", file.length());
        release.addProperty(versionKey.equals("version") ? "hash" : "checksum", md5(file));
        release.addProperty("download", url() + "/files/" + dir.getName() + "/" + file.getName());
        return release;
    }

    private synchronized JsonArray showcase(String scene, int skip, int take) throws IOException {
        JsonArray items = read(new File(folder, "showcase/" + scene + ".json"), new JsonArray()).getAsJsonArray();
        JsonArray page = new JsonArray();
        for (int i = skip; i < items.size() && i < skip + take; i++) {
            JsonObject item = items.get(i).getAsJsonObject();
            Integer liked = item.has("id") ? likes.get(item.get("id").getAsString()) : null;
            if (liked != null) {
                item.addProperty("likes", (item.has("likes") ? item.get("likes").getAsInt() : 0) + liked);
            }
            page.add(item);
        }
        return page;
    }

    /** Compares versions such as "1-1.8-1.0.21" or "2.1.0" number by number. */
    static int compareVersions(String a, String b) {
        String[] left = a.split("\\D+");
        String[] right = b.split("\\D+");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long l = i < left.length && !left[i].isEmpty() ? Long.parseLong(left[i]) : 0;
            long r = i < right.length && !right[i].isEmpty() ? Long.parseLong(right[i]) : 0;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject status(String status) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        return body;
    }

    /** The upload service's answer: {@code {code, msg, data}}. */
    private static JsonObject answer(int code, String msg, JsonObject data) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("msg", msg);
        body.add("data", data);
        return body;
    }

    private static JsonElement read(File file, JsonElement absent) throws IOException {
        if (!file.isFile()) {
            return absent;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private void json(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, bytes);
    }

    private static void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            empty(exchange, 404);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void empty(HttpExchange exchange, int code) throws IOException {
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the service alone on the folder given, until the process ends. */
    public static void main(String[] args) throws IOException {
        StandInWebService service = start(new File(args.length > 0 ? args[0] : "."));
        System.out.println("Stand-in web service on " + service.url());
        System.out.println("-Dhover.web.url=" + service.url() + " -Dhover.update.url=" + service.url()
                + " -Dhover.preview.url=" + service.url() + "/ -Dhover.upload.url=" + service.url() + "/ -Dhover.oss.url=http://localhost:" + service.port());
    }
}
