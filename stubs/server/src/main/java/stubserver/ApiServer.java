/*
 * Stand-in for the app's web API and media host: a small HTTP server on 127.0.0.1 that serves
 * the pull, team-chants and chant-upload endpoints and the chants' MP3 downloads. It holds its
 * own data, read at start from stubs/server/seed.json (or the file named by the system property
 * stubserver.seed), and keeps uploaded chants and their audio in memory.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {
    private static final String MP3_PREFIX = "/media/chants/full/download/";
    private static final String MP3_SUFFIX = "-zalmelix-free.mp3";

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final ExecutorService executor;
    private final File seedDir;

    // The data; every access goes through a method synchronized on this server.
    private final JsonArray countries, leagues, teamcolour, teams, chants;
    private final Set<Long> staffPicks = new HashSet<>();
    private final Map<String, String> seedAudio = new HashMap<>(); // file name by chant slug
    private final Map<String, byte[]> uploadedAudio = new HashMap<>(); // bytes by chant slug
    private final Map<String, String> registrationIds = new HashMap<>(); // by device id
    private final List<String> requests = new ArrayList<>();

    private ApiServer(int port, File seedFile) throws IOException {
        JsonObject seed;
        try (Reader in = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            seed = gson.fromJson(in, JsonObject.class);
        }
        seedDir = seedFile.getAbsoluteFile().getParentFile();
        countries = seed.getAsJsonArray("countries");
        leagues = seed.getAsJsonArray("leagues");
        teamcolour = seed.getAsJsonArray("teamcolour");
        teams = seed.getAsJsonArray("teams");
        chants = seed.getAsJsonArray("chants");
        for (JsonElement e : chants) {
            // "audio" names the chant's MP3 file, relative to the seed file; it stays off the wire.
            JsonElement audio = e.getAsJsonObject().remove("audio");
            if (audio != null) {
                seedAudio.put(e.getAsJsonObject().get("slug").getAsString(), audio.getAsString());
            }
        }
        for (JsonElement id : seed.getAsJsonArray("staffPicks")) {
            staffPicks.add(id.getAsLong());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the given port (0 = any free port) with fresh data from the seed file. */
    public static ApiServer start(int port) throws IOException {
        File seed = new File(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
        ApiServer s = new ApiServer(port, seed);
        s.server.start();
        return s;
    }

    /** The base URL, e.g. "http://127.0.0.1:18089". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last non-empty registration id the device sent with a pull, or null. */
    public synchronized String registrationId(String deviceId) {
        return registrationIds.get(deviceId);
    }

    /** Every request handled so far, in order, as "METHOD path?query" (or "METHOD path"). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
        System.out.println(s.url());
        Thread.currentThread().join(); // runs until killed
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            synchronized (this) {
                requests.add(method + " " + path + (query == null ? "" : "?" + query));
            }
            Map<String, String> params = parseQuery(query);
            if (method.equals("GET") && path.equals("/api/pull")) {
                pull(ex, params);
            } else if (method.equals("GET") && path.equals("/api/chants")) {
                teamChants(ex, params);
            } else if (method.equals("POST") && path.equals("/api/chants")) {
                postChant(ex);
            } else if (method.equals("GET") && path.startsWith(MP3_PREFIX) && path.endsWith(MP3_SUFFIX)) {
                mp3(ex, path.substring(MP3_PREFIX.length(), path.length() - MP3_SUFFIX.length()));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (NumberFormatException e) {
            send(ex, 400, "text/plain", "bad number: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void pull(HttpExchange ex, Map<String, String> params) throws IOException {
        long since = parseLong(params.get("since"), 0);
        JsonObject out = new JsonObject();
        synchronized (this) {
            String registrationId = params.get("registration_id");
            if (registrationId != null && !registrationId.isEmpty()) {
                String deviceId = params.get("device_id");
                registrationIds.put(deviceId == null ? "" : deviceId, registrationId);
            }
            out.add("countries", changedSince(countries, since));
            out.add("leagues", changedSince(leagues, since));
            out.add("teamcolour", changedSince(teamcolour, since));
            out.add("teams", changedSince(teams, since));
            List<JsonObject> latest = new ArrayList<>();
            JsonArray top = new JsonArray();
            for (JsonElement e : changedSince(chants, since)) {
                latest.add(e.getAsJsonObject());
                if (staffPicks.contains(e.getAsJsonObject().get("id").getAsLong())) {
                    top.add(e);
                }
            }
            // Newest release first; yyyy-MM-dd sorts as text.
            Collections.sort(latest, (a, b) -> b.get("releaseDate").getAsString().compareTo(a.get("releaseDate").getAsString()));
            JsonArray latestArray = new JsonArray();
            latest.forEach(latestArray::add);
            out.add("topchants", top);
            out.add("latestchants", latestArray);
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(out));
    }

    private void teamChants(HttpExchange ex, Map<String, String> params) throws IOException {
        long since = parseLong(params.get("since"), 0);
        String team = params.get("team");
        if (team == null) {
            send(ex, 400, "text/plain", "team is required");
            return;
        }
        long teamId = Long.parseLong(team);
        JsonArray out = new JsonArray();
        synchronized (this) {
            for (JsonElement e : changedSince(chants, since)) {
                if (e.getAsJsonObject().get("team").getAsLong() == teamId) {
                    out.add(e);
                }
            }
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(out));
    }

    private void postChant(HttpExchange ex) throws IOException {
        String boundary = Multipart.boundary(ex.getRequestHeaders().getFirst("Content-Type"));
        if (boundary == null) {
            send(ex, 400, "text/plain", "expected multipart/form-data");
            return;
        }
        Map<String, Multipart.Part> parts;
        try {
            parts = Multipart.parse(readAll(ex.getRequestBody()), boundary);
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain", "bad multipart body: " + e.getMessage());
            return;
        }
        String team = text(parts, "team");
        String name = text(parts, "name");
        Multipart.Part audio = parts.get("audio");
        if (team == null || team.isEmpty() || name == null || name.trim().isEmpty() || audio == null) {
            send(ex, 400, "text/plain", "team, name and audio are required");
            return;
        }
        long teamId = Long.parseLong(team.trim());
        JsonObject chant = null;
        synchronized (this) {
            if (has(teams, "id", String.valueOf(teamId))) {
                chant = addChant(teamId, name, parts);
                uploadedAudio.put(chant.get("slug").getAsString(), audio.data);
            }
        }
        if (chant == null) {
            send(ex, 400, "text/plain", "unknown team " + teamId);
        } else {
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(chant));
        }
    }

    /** Adds a new chant made from the upload's parts and returns it; called holding the lock. */
    private JsonObject addChant(long teamId, String name, Map<String, Multipart.Part> parts) {
        long id = 0;
        int fcIndex = 0;
        for (JsonElement e : chants) {
            JsonObject c = e.getAsJsonObject();
            id = Math.max(id, c.get("id").getAsLong());
            if (c.get("team").getAsLong() == teamId) {
                fcIndex = Math.max(fcIndex, c.get("fcIndex").getAsInt());
            }
        }
        String slug = slugify(name);
        for (int n = 2; has(chants, "slug", slug); n++) {
            slug = slugify(name) + "-" + n;
        }
        JsonObject chant = new JsonObject();
        chant.addProperty("id", id + 1);
        chant.addProperty("team", teamId);
        chant.addProperty("type", text(parts, "type"));
        chant.addProperty("name", name);
        chant.addProperty("blurb", text(parts, "description"));
        chant.addProperty("slug", slug);
        chant.addProperty("lyrics", text(parts, "lyrics"));
        chant.addProperty("fcIndex", fcIndex + 1);
        chant.addProperty("appFreeplay", true);
        chant.addProperty("mp3File", slug + MP3_SUFFIX);
        chant.addProperty("nameTr", text(parts, "name_tr"));
        chant.addProperty("blurbTr", text(parts, "description_tr"));
        chant.addProperty("lyricsTr", text(parts, "lyrics_tr"));
        chant.addProperty("language", text(parts, "language"));
        chant.addProperty("submitter", text(parts, "submitter"));
        // UTC, the same "today" as SQLite's date('now') on the device.
        chant.addProperty("releaseDate", LocalDate.now(ZoneOffset.UTC).toString());
        chant.addProperty("updated", System.currentTimeMillis() / 1000);
        chants.add(chant);
        return chant;
    }

    private void mp3(HttpExchange ex, String slug) throws IOException {
        byte[] data;
        String file;
        synchronized (this) {
            data = uploadedAudio.get(slug);
            file = seedAudio.get(slug);
        }
        if (data == null && file != null) {
            File f = new File(seedDir, file);
            data = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        }
        if (data == null) {
            send(ex, 404, "text/plain", "no such chant audio: " + slug);
        } else {
            send(ex, 200, "audio/mpeg", data);
        }
    }

    /** The records of a list whose "updated" time is at or after since. */
    private static JsonArray changedSince(JsonArray records, long since) {
        JsonArray out = new JsonArray();
        for (JsonElement e : records) {
            if (e.getAsJsonObject().get("updated").getAsLong() >= since) {
                out.add(e);
            }
        }
        return out;
    }

    /** Whether some record has the given value (compared as text) in the field. */
    private static boolean has(JsonArray records, String field, String value) {
        for (JsonElement e : records) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && v.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** Lower-case ASCII letters and digits, with every other run of characters turned into '-'. */
    static String slugify(String name) {
        String ascii = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        String slug = ascii.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return slug.isEmpty() ? "chant" : slug;
    }

    private static String text(Map<String, Multipart.Part> parts, String name) {
        Multipart.Part p = parts.get(name);
        return p == null ? null : p.text();
    }

    private static long parseLong(String s, long fallback) {
        return s == null || s.isEmpty() ? fallback : Long.parseLong(s);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
