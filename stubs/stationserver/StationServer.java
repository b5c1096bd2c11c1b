/*
 * Stand-in for the app's web service (station server). The real service cannot be reached, so this
 * small HTTP server answers the same routes from the JSON data file beside it (stations.json).
 *
 * A run points the app at it through the JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=<port>): the app's URLs stay on their made-up hosts api.baseradio.example,
 * cdn.baseradio.example and stream.baseradio.example; the server receives absolute URIs as a
 * proxy and routes by path only, ignoring the host.
 */
package stationserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StationServer {
    static { System.setProperty("java.awt.headless", "true"); }

    private static final DateTimeFormatter DATA_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter LAST_UPDATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter CHANGED = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final Pattern APP_ROUTE = Pattern.compile("^/ws/[^/]+/(stations|stations/images|stations/deleted|notices|station/([^/]+))/?$");
    private static final int RATE = 8000;

    private final JsonObject data;
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService executor;

    public StationServer(Path dataFile) {
        try {
            data = new Gson().fromJson(Files.readString(dataFile, StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dataFile, e);
        }
    }

    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind port " + port, e);
        }
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "station-server"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public List<String> reports() {
        synchronized (reports) { return new ArrayList<>(reports); }
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath() == null ? "/" : uri.getPath();
        System.out.println(ex.getRequestMethod() + " " + path + (uri.getRawQuery() == null ? "" : " ?" + uri.getRawQuery()));
        try {
            route(ex, path, query(uri.getRawQuery()));
        } catch (IOException e) {
            // client went away: nothing to do
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        Matcher m = APP_ROUTE.matcher(path);
        if (m.matches()) {
            String what = m.group(1);
            // A station without a status counts as 1, so it appears under stations and never under
            // stations/deleted.
            if (what.equals("stations")) json(ex, list(since(q.get("last_update"), LAST_UPDATE, "updated").and(s -> status(s) == 1)));
            else if (what.equals("stations/deleted")) json(ex, list(since(q.get("last_update"), LAST_UPDATE, "updated").and(s -> status(s) == 0)));
            else if (what.equals("stations/images")) json(ex, images(q.get("changed")));
            else if (what.equals("notices")) { JsonObject o = new JsonObject(); o.add("notices", data.getAsJsonArray("notices").deepCopy()); json(ex, o); }
            else json(ex, list(s -> m.group(2).equals(str(s, "nid"))));
        } else if (path.equals("/ws/song_name")) {
            JsonObject o = new JsonObject();
            o.addProperty("name", song(q.get("id")));
            json(ex, o);
        } else if (path.equals("/ws/is_eea")) {
            JsonObject o = new JsonObject();
            o.addProperty("is_request_in_eea_or_unknown", data.has("in_eea") && data.get("in_eea").getAsBoolean());
            json(ex, o);
        } else if (path.equals("/ws/station/bad") || path.equals("/ws/station/good")) {
            String r = path.substring(path.lastIndexOf('/') + 1) + " nid=" + q.getOrDefault("nid", "") + " name=" + q.getOrDefault("name", "")
                    + " url=" + q.getOrDefault("url", "") + " app=" + q.getOrDefault("app", "");
            reports.add(r);
            System.out.println("report: " + r);
            json(ex, new JsonObject());
        } else if (path.equals("/search")) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Search</title></head><body><h1>Search</h1>"
                    + "<p>Results for: <b>" + html(q.getOrDefault("q", "")) + "</b></p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/sites/default/files/") && (path.endsWith(".webp") || path.endsWith(".png")) && isLogo(path)) {
            send(ex, 200, "image/png", logo(path));
        } else if (path.startsWith("/live/") && isStream(path)) {
            stream(ex, path.substring("/live/".length()));
        } else {
            send(ex, 404, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- data helpers ----

    private Iterable<JsonObject> stations() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("stations")) out.add(e.getAsJsonObject());
        return out;
    }

    private static String str(JsonObject s, String field) {
        JsonElement e = s.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int status(JsonObject s) { return s.has("status") ? s.get("status").getAsInt() : 1; }

    /** Stations whose date field is on or after the given query date (everything when the query is absent). */
    private static Predicate<JsonObject> since(String value, DateTimeFormatter format, String field) {
        if (value == null || value.isEmpty()) return s -> true;
        LocalDate from = LocalDate.parse(value.trim(), format);
        // When a date is given, a station that lacks the field is dropped, and a station dated the
        // same day as the query is kept.
        return s -> !str(s, field).isEmpty() && !LocalDate.parse(str(s, field), DATA_DATE).isBefore(from);
    }

    private JsonObject list(Predicate<JsonObject> keep) {
        JsonArray arr = new JsonArray();
        for (JsonObject s : stations()) {
            if (!keep.test(s)) continue;
            JsonObject copy = s.deepCopy();
            copy.remove("updated"); copy.remove("logo_changed"); copy.remove("offline"); // server-only fields
            arr.add(copy);
        }
        JsonObject o = new JsonObject();
        o.add("stations", arr);
        return o;
    }

    private JsonObject images(String changed) {
        JsonArray arr = new JsonArray();
        if (changed != null && !changed.isEmpty()) {
            Predicate<JsonObject> keep = since(changed, CHANGED, "logo_changed");
            for (JsonObject s : stations()) {
                if (!keep.test(s)) continue;
                JsonObject o = new JsonObject();
                o.add("nid", s.get("nid"));
                o.addProperty("logo_webp", str(s, "logo_webp"));
                arr.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("stations", arr);
        return o;
    }

    private String song(String nid) {
        JsonObject songs = data.getAsJsonObject("songs");
        if (nid == null || songs == null || !songs.has(nid.trim())) return "";
        JsonArray list = songs.getAsJsonArray(nid.trim());
        if (list.size() == 0) return "";
        // The index is whole minutes since the epoch modulo the list size. With three names, for
        // example, each one is shown for a minute in turn.
        return list.get((int) ((System.currentTimeMillis() / 60000) % list.size())).getAsString();
    }

    private static String urlPath(String url) {
        try { return url.isEmpty() ? "" : URI.create(url).getPath(); } catch (IllegalArgumentException e) { return ""; }
    }

    private boolean isLogo(String path) {
        for (JsonObject s : stations()) if (path.equals(urlPath(str(s, "logo_webp")))) return true;
        return false;
    }

    /** A stream is served when a station not flagged "offline" names that path as its streaming or relay URL. */
    private boolean isStream(String path) {
        for (JsonObject s : stations()) {
            if (s.has("offline") && s.get("offline").getAsBoolean()) continue;
            if (path.equals(urlPath(str(s, "streaming"))) || path.equals(urlPath(str(s, "relay")))) return true;
        }
        return false;
    }

    // ---- answers ----

    private static void json(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static byte[] logo(String path) throws IOException {
        int h = path.hashCode();
        int rgb = ((h & 0x7F) + 64) << 16 | (((h >> 8) & 0x7F) + 64) << 8 | (((h >> 16) & 0x7F) + 64);
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Endless WAV (PCM 16-bit mono 8 kHz) carrying a sine tone, paced at about real time until the client leaves. */
    private static void stream(HttpExchange ex, String name) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF and data sizes are set to the largest value because the stream has no end.
        head.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(0xFFFFFFFF);
        out.write(head.array());
        // Each stream name gets its own fixed tone, between 330 and 660 Hz.
        double freq = 330 + Math.floorMod(name.hashCode(), 331);
        int chunk = RATE / 4;
        ByteBuffer buf = ByteBuffer.allocate(chunk * 2).order(ByteOrder.LITTLE_ENDIAN);
        long sent = 0, t0 = System.currentTimeMillis();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                buf.clear();
                for (int i = 0; i < chunk; i++) buf.putShort((short) (Math.sin(2 * Math.PI * freq * (sent + i) / RATE) * 8000));
                out.write(buf.array());
                out.flush();
                sent += chunk;
                // After 4 chunks of 2000 samples, sent is 8000, which is 1000 ms of audio. If 200
                // ms have passed, the thread sleeps 300 ms.
                long ahead = sent * 1000 / RATE - (System.currentTimeMillis() - t0) - 500; // keep ~0.5 s of lead
                if (ahead > 0) Thread.sleep(ahead);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- small utilities ----

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            // When a key repeats, the first value is the one kept.
            q.putIfAbsent(k, v);
        }
        return q;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/stationserver/stations.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
        StationServer s = new StationServer(file);
        System.out.println("StationServer listening on 127.0.0.1:" + s.start(port) + " (data " + file + ")");
    }
}
