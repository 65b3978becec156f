/*
 * Stand-in for the app's server, which can't be had here. It serves the stations API that
 * sylelin/station/repository/CloudStationsRepository calls, on localhost, computing every reply from
 * its own data file (stubs/server/stations.json) and the request: stations near a point or inside a view
 * box, one station, the stations along a path (without those on toll roads when it avoids tolls) with
 * rate-limit headers, price and shortage reports
 * (kept, so later reads show them), feedback posts (kept) and area requests (kept, answered with
 * their id and the count of stations already known around their centre).
 * Start: see README ("Stand-ins").
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLContext;

public final class StationServer {
    /** Nearest stations returned for a location. */
    public static final int NEAR_COUNT = 10;
    /** A station belongs to a path when it lies within this many metres of the segment. */
    static final double PATH_CORRIDOR_M = 3000;
    /** Paths per client before the rate limit; the Extra-Quota header adds to it. */
    public static final int PATH_LIMIT = 5;
    /** Average speed used for a path's duration, in metres per second (70 km/h). */
    static final double SPEED_M_S = 70 / 3.6;
    /** An area request's reply counts the known stations within this many metres of its centre. */
    static final double AREA_RADIUS_M = 20000;

    private final HttpServer server;
    private final Path data;
    private final List<JsonObject> stations = new ArrayList<>();
    private final Map<Long, List<JsonObject>> feedback = new ConcurrentHashMap<>();
    private final Map<String, Integer> pathCalls = new ConcurrentHashMap<>();
    private final List<JsonObject> areaRequests = new ArrayList<>();

    public StationServer(Path data, int port) throws IOException {
        this(data, port, null);
    }

    /** With tls, serves HTTPS with that context's certificate. */
    public StationServer(Path data, int port, SSLContext tls) throws IOException {
        this.data = data;
        reset();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (tls == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.createContext("/", this::handle);
        server.start();
    }

    private static StationServer shared;

    /**
     * The one server of a test run, on its own data file, started on first use with the app's base URL pointed at
     * it: Robolectric's sandboxes share the app's HTTP client (built once, on the first URL) across test classes.
     */
    public static synchronized StationServer shared() throws IOException {
        if (shared == null) {
            shared = new StationServer(Path.of("stubs/server/stations.json"), 0);
            System.setProperty("sylelin.api.url", shared.baseUrl());
        }
        return shared;
    }

    /** Between tests: the run's server, if started, back to its data file. */
    public static synchronized void resetShared() throws IOException {
        if (shared != null) shared.reset();
    }

    /** Back to the data file's stations, with no reports, feedback, path calls or area requests kept. */
    public synchronized void reset() throws IOException {
        stations.clear();
        for (JsonElement e : JsonParser.parseString(Files.readString(data)).getAsJsonArray()) {
            stations.add(e.getAsJsonObject());
        }
        feedback.clear();
        pathCalls.clear();
        areaRequests.clear();
    }

    public String baseUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The feedback posted for a station, oldest first. */
    public List<JsonObject> feedback(long stationId) {
        return feedback.getOrDefault(stationId, List.of());
    }

    /** The area requests posted, oldest first, each with the id it was given. */
    public synchronized List<JsonObject> areaRequests() {
        return List.copyOf(areaRequests);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StationServer s = new StationServer(Path.of("stubs/server/stations.json"), port);
        System.out.println("Station server on " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] parts = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (parts[0].equals("stations") && parts.length == 1 && method.equals("GET")) {
                if (query.containsKey("location")) reply(ex, 200, near(coords(query.get("location"))));
                else if (query.containsKey("viewbox")) reply(ex, 200, inBox(coords(query.get("viewbox"))));
                else reply(ex, 400, error("location or viewbox required"));
            } else if (parts[0].equals("stations") && parts.length >= 2) {
                JsonObject station = find(Long.parseLong(parts[1]));
                if (station == null) {
                    reply(ex, 404, error("unknown station " + parts[1]));
                } else if (parts.length == 2 && method.equals("GET")) {
                    reply(ex, 200, station);
                } else if (parts.length == 4 && method.equals("PUT") && parts[2].equals("prices")) {
                    Map<String, String> f = form(body(ex));
                    reportPrice(station, Integer.parseInt(parts[3]), f.get("date"), f.get("price"));
                    reply(ex, 204, null);
                } else if (parts.length == 4 && method.equals("PUT") && parts[2].equals("shortages")) {
                    Map<String, String> f = form(body(ex));
                    reportShortage(station, Integer.parseInt(parts[3]), Boolean.parseBoolean(f.get("shortage")), f.get("date"));
                    reply(ex, 204, null);
                } else if (parts.length == 3 && method.equals("POST") && parts[2].equals("feedback")) {
                    JsonObject post = new Gson().toJsonTree(form(body(ex))).getAsJsonObject();
                    feedback.computeIfAbsent(station.get("id").getAsLong(), k -> new ArrayList<>()).add(post);
                    reply(ex, 201, null);
                } else {
                    reply(ex, 405, error(method + " not allowed here"));
                }
            } else if (parts[0].equals("path") && method.equals("GET")) {
                path(ex, query);
            } else if (parts[0].equals("area-requests") && parts.length == 1 && method.equals("POST")) {
                areaRequest(ex);
            } else {
                reply(ex, 404, error("no such endpoint"));
            }
        } catch (RuntimeException e) {
            reply(ex, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private void path(HttpExchange ex, Map<String, String> query) throws IOException {
        double[] from = coords(query.get("origin"));
        double[] to = coords(query.get("destination"));
        String client = String.valueOf(ex.getRequestHeaders().getFirst("User-Token"));
        String extra = ex.getRequestHeaders().getFirst("Extra-Quota");
        int limit = PATH_LIMIT + (extra == null ? 0 : Integer.parseInt(extra));
        int remaining = limit - pathCalls.merge(client, 1, Integer::sum);
        ex.getResponseHeaders().add("X-Rate-Limit-Limit", String.valueOf(limit));
        ex.getResponseHeaders().add("X-Rate-Limit-Remaining", String.valueOf(Math.max(remaining, 0)));
        if (remaining < 0) {
            reply(ex, 429, error("path quota used up"));
            return;
        }
        // A path that avoids tolls passes no station on a toll road.
        boolean noTolls = query.getOrDefault("exclude", "").contains("toll");
        JsonArray along = new JsonArray();
        stations.stream()
                .filter(s -> distanceToSegment(point(s), from, to) <= PATH_CORRIDOR_M)
                .filter(s -> !(noTolls && s.has("tollRoad") && s.get("tollRoad").getAsBoolean()))
                .sorted(Comparator.comparingDouble(s -> distance(from, point(s))))
                .forEach(along::add);
        double metres = distance(from, to);
        JsonObject result = new JsonObject();
        result.add("stations", along);
        result.addProperty("distance", Math.round(metres));
        result.addProperty("duration", Math.round(metres / SPEED_M_S));
        result.addProperty("geometry", encodePolyline(from, to));
        reply(ex, 200, result);
    }

    /** Keeps a posted area request (JSON: type "area_request", center, country, email). */
    private void areaRequest(HttpExchange ex) throws IOException {
        JsonObject request = JsonParser.parseString(body(ex)).getAsJsonObject();
        if (!request.has("type") || !request.get("type").getAsString().equals("area_request")) {
            reply(ex, 400, error("type area_request required"));
            return;
        }
        if (!request.has("center")) {
            reply(ex, 400, error("center required"));
            return;
        }
        JsonObject c = request.getAsJsonObject("center");
        double[] center = {c.get("latitude").getAsDouble(), c.get("longitude").getAsDouble()};
        long nearby = stations.stream().filter(s -> distance(center, point(s)) <= AREA_RADIUS_M).count();
        JsonObject result = new JsonObject();
        result.addProperty("id", keepAreaRequest(request));
        result.addProperty("stations", nearby);
        reply(ex, 201, result);
    }

    /** Stores the request under the next id, counting from 1, and returns that id. */
    private synchronized int keepAreaRequest(JsonObject request) {
        request.addProperty("id", areaRequests.size() + 1);
        areaRequests.add(request);
        return areaRequests.size();
    }

    private JsonArray near(double[] p) {
        JsonArray out = new JsonArray();
        stations.stream().sorted(Comparator.comparingDouble(s -> distance(p, point(s))))
                .limit(NEAR_COUNT).forEach(out::add);
        return out;
    }

    /** box: north-east latitude, longitude, then south-west latitude, longitude. */
    private JsonArray inBox(double[] box) {
        JsonArray out = new JsonArray();
        for (JsonObject s : stations) {
            double[] p = point(s);
            if (p[0] <= box[0] && p[0] >= box[2] && p[1] <= box[1] && p[1] >= box[3]) out.add(s);
        }
        return out;
    }

    private synchronized void reportPrice(JsonObject station, int fuelId, String date, String price) {
        JsonObject entry = price(station, fuelId);
        entry.addProperty("patchedDate", jsonDate(date));
        if (price == null) entry.remove("patchedValue");
        else entry.addProperty("patchedValue", Double.parseDouble(price));
    }

    private synchronized void reportShortage(JsonObject station, int fuelId, boolean shortage, String date) {
        JsonObject entry = price(station, fuelId);
        if (shortage) entry.addProperty("shortageDate", jsonDate(date));
        else entry.remove("shortageDate");
    }

    /** The station's price entry for the fuel; a fuel it does not sell is a bad request. */
    private static JsonObject price(JsonObject station, int fuelId) {
        JsonArray prices = station.getAsJsonArray("prices");
        for (JsonElement e : prices) {
            if (e.getAsJsonObject().get("fuelId").getAsInt() == fuelId) return e.getAsJsonObject();
        }
        throw new IllegalArgumentException("station " + station.get("id") + " has no fuel " + fuelId);
    }

    private JsonObject find(long id) {
        for (JsonObject s : stations) if (s.get("id").getAsLong() == id) return s;
        return null;
    }

    /** The app sends ISO dates; its reader takes "yyyy-MM-dd'T'HH:mm:ssZ". */
    private static String jsonDate(String iso) {
        // Both offset forms are taken: "+01:00" (ISO) and "+0100" (what Java's "Z" pattern writes).
        Date date = Date.from(OffsetDateTime.parse(iso, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][XX]")).toInstant());
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).format(date);
    }

    private static double[] point(JsonObject s) {
        return new double[] {s.get("latitude").getAsDouble(), s.get("longitude").getAsDouble()};
    }

    private static double[] coords(String text) {
        String[] parts = text.split(",");
        double[] out = new double[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Double.parseDouble(parts[i].trim());
        return out;
    }

    /** Great-circle distance in metres. */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Distance in metres from p to the segment a-b, on a local flat projection. */
    static double distanceToSegment(double[] p, double[] a, double[] b) {
        double k = Math.cos(Math.toRadians((a[0] + b[0]) / 2));
        double bx = (b[1] - a[1]) * k, by = b[0] - a[0], px = (p[1] - a[1]) * k, py = p[0] - a[0];
        double len = bx * bx + by * by;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len));
        return distance(p, new double[] {a[0] + t * by, a[1] + t * bx / k});
    }

    /** Google's encoded polyline format for the points. */
    static String encodePolyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static void reply(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
