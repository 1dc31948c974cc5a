/*
 * Stand-in for the Free Music Archive API (a server that can't be had here). A small HTTP server
 * on the loopback address that answers what MusicLoader asks from data.json beside it: tracks,
 * artists, albums, genres and licences, joined and filtered, sorted and paged per request. "$BASE"
 * in the data becomes this server's own address, which also serves the images and track files.
 */
package fmastub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class FmaApiStub {
    /** Largest page served, whatever limit is asked, as the real server caps its pages. */
    static final int PAGE_CAP = 20;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.US);

    private final HttpServer server;
    private final String base;
    private final JsonObject data;
    private final List<JsonObject> tracks = new ArrayList<>();

    /** Starts on the loopback address; port 0 picks a free one. */
    public FmaApiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        try (Reader in = new InputStreamReader(FmaApiStub.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
            data = JsonParser.parseString(text.toString().replace("$BASE", base)).getAsJsonObject();
        }
        Map<String, JsonObject> artists = byId("artists", "artist_id");
        Map<String, JsonObject> albums = byId("albums", "album_id");
        Map<String, JsonObject> licenses = byId("licenses", "license_id");
        for (JsonElement element : data.getAsJsonArray("tracks")) {
            JsonObject track = element.getAsJsonObject();
            String id = text(track, "track_id");
            // Every track's image and file point at this server whatever data.json holds, unlike
            // the real API, which gives each track its own artwork and audio file.
            track.addProperty("track_image_file", base + "/image/track-" + id + ".png");
            track.addProperty("track_file", "music/track-" + id + ".mp3");
            copy(artists.get(text(track, "artist_id")), track, "artist_name", "artist_url");
            copy(albums.get(text(track, "album_id")), track, "album_title", "album_url");
            copy(licenses.get(text(track, "license_id")), track, "license_title", "license_url", "license_image_file");
            tracks.add(track);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to hand MusicLoader, e.g. http://127.0.0.1:41234 */
    public String getUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, JsonObject> byId(String table, String key) {
        Map<String, JsonObject> rows = new HashMap<>();
        for (JsonElement row : data.getAsJsonArray(table)) {
            rows.put(text(row.getAsJsonObject(), key), row.getAsJsonObject());
        }
        return rows;
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            if (from != null && !to.has(key)) {
                to.add(key, from.get(key));
            }
        }
    }

    private static String text(JsonObject row, String key) {
        JsonElement value = row.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int number(JsonObject row, String key) {
        String value = text(row, key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        JsonObject answer;
        switch (path) {
            case "/api/get/tracks.json":
                answer = page(tracks(query), query);
                break;
            case "/api/get/artists.json":
                answer = page(sortedBy("artists", "artist_favourites"), query);
                break;
            case "/api/get/albums.json":
                answer = page(sortedBy("albums", "album_favourites"), query);
                break;
            case "/api/get/genres.json":
                answer = page(sortedBy("genres", null), query);
                break;
            case "/featured.json":
                answer = feed("track_favorites");
                break;
            case "/interesting.json":
                answer = feed("track_interest");
                break;
            default:
                if (path.startsWith("/image/")) {
                    send(exchange, 200, "image/png", image(path));
                } else if (path.startsWith("/file/")) {
                    send(exchange, 200, "audio/mpeg", file(path));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private List<JsonObject> tracks(Map<String, String> query) {
        Predicate<JsonObject> keep = track -> true;
        for (String key : new String[]{"album_id", "artist_id", "genre_id"}) {
            String wanted = query.get(key);
            if (wanted != null) {
                keep = keep.and(track -> wanted.equals(text(track, key)));
            }
        }
        String q = query.get("q");
        if (q != null) {
            String lower = q.toLowerCase(Locale.ROOT);
            keep = keep.and(track -> {
                for (String key : new String[]{"track_title", "artist_name", "album_title"}) {
                    String value = text(track, key);
                    if (value != null && value.toLowerCase(Locale.ROOT).contains(lower)) {
                        return true;
                    }
                }
                return false;
            });
        }
        if ("true".equals(query.get("commercial"))) {
            keep = keep.and(track -> text(track, "license_title") == null
                    || !text(track, "license_title").toLowerCase(Locale.ROOT).contains("noncommercial"));
        }
        List<JsonObject> found = tracks.stream().filter(keep).collect(Collectors.toList());
        if ("true".equals(query.get("added_month")) && !found.isEmpty()) {
            Comparator<JsonObject> byDate = Comparator.comparing(track -> LocalDateTime.parse(text(track, "track_date_created"), DATE));
            found.sort(byDate.reversed());
            LocalDateTime since = LocalDateTime.parse(text(found.get(0), "track_date_created"), DATE).minusMonths(1);
            found.removeIf(track -> !LocalDateTime.parse(text(track, "track_date_created"), DATE).isAfter(since));
        }
        return found;
    }

    /** Most first by the given count; a null key keeps the data's order. */
    private List<JsonObject> sortedBy(String table, String key) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : data.getAsJsonArray(table)) {
            rows.add(row.getAsJsonObject());
        }
        if (key != null) {
            rows.sort(Comparator.comparingInt((JsonObject row) -> number(row, key)).reversed());
        }
        return rows;
    }

    private static JsonObject page(List<JsonObject> rows, Map<String, String> query) {
        int limit = Math.min(PAGE_CAP, Math.max(1, Integer.parseInt(query.getOrDefault("limit", "20"))));
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        JsonArray dataset = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(rows.size(), page * limit); i++) {
            dataset.add(rows.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total", rows.size());
        answer.addProperty("total_pages", (rows.size() + limit - 1) / limit);
        answer.addProperty("page", page);
        answer.addProperty("limit", limit);
        answer.add("dataset", dataset);
        return answer;
    }

    /** The ten tracks with the highest count, whatever their licence. */
    private JsonObject feed(String key) {
        JsonArray list = new JsonArray();
        tracks.stream().sorted(Comparator.comparingInt((JsonObject track) -> number(track, key)).reversed())
                .limit(10).forEach(list::add);
        JsonObject answer = new JsonObject();
        answer.add("aTracks", list);
        return answer;
    }

    /** A small solid square whose colour follows the path. */
    private static byte[] image(String path) throws IOException {
        // Images are plain 16-pixel squares, not the real artwork.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A few kilobytes that repeat the file's path. */
    private static byte[] file(String path) {
        byte[] name = path.getBytes(StandardCharsets.UTF_8);
        // Track files are 4096 bytes of the repeated path, not MP3 audio as the real server
        // serves.
        byte[] bytes = new byte[4096];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = name[i % name.length];
        }
        return bytes;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // One request a connection: no kept-alive socket outlives a cancelled download or a restart
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
