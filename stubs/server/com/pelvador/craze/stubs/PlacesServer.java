/* Google Places stand-in (tests and the start only): answers autocomplete/json (types=geocode or
 * (cities); the input matched inside each place's description, word starts first, then nearest
 * to location) and details/json (by reference or placeid) from its own places in
 * places-seed.json beside this file, in the Places web service's JSON shape. */
package com.pelvador.craze.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PlacesServer implements HttpHandler {

    public static final Path DEFAULT_SEED = Paths.get("stubs/server/com/pelvador/craze/stubs/places-seed.json");

    private final HttpServer http;
    private final String base;
    private final List<JsonObject> places = new ArrayList<>();

    private PlacesServer(HttpServer http, Path seed) throws IOException {
        this.http = http;
        this.base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        String text = new String(Files.readAllBytes(seed), StandardCharsets.UTF_8).replace("${base}", base);
        for (JsonElement p : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("places")) {
            places.add(p.getAsJsonObject());
        }
        http.createContext("/", this);
    }

    public static PlacesServer start() throws IOException {
        return start(DEFAULT_SEED);
    }

    public static PlacesServer start(Path seed) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        PlacesServer server = new PlacesServer(http, seed);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The value for the craze.places.url setting, e.g. http://127.0.0.1:40127/maps/api/place/ */
    public String apiUrl() {
        return base + "maps/api/place/";
    }

    public List<JsonObject> places() {
        return places;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = FoursquareServer.query(ex.getRequestURI().getRawQuery());
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("/icons/")) {
            type = "image/png";
            body = BackendServer.solidPng(0xFF5A7DA8, 71);
        } else {
            JsonObject reply;
            if (path.equals("/maps/api/place/autocomplete/json")) {
                reply = autocomplete(q);
            } else if (path.equals("/maps/api/place/details/json")) {
                reply = details(q);
            } else {
                status = 404;
                reply = status("INVALID_REQUEST", "Unknown service " + path);
            }
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private JsonObject autocomplete(Map<String, String> q) {
        // Any non-empty key is accepted here, while the Places web service checks that the key is
        // valid and answers REQUEST_DENIED when it is not.
        if (!q.containsKey("key") || q.get("key").isEmpty()) {
            return status("REQUEST_DENIED", "This service requires an API key.");
        }
        final String input = q.containsKey("input") ? q.get("input").trim().toLowerCase(Locale.ROOT) : "";
        if (input.isEmpty()) {
            return status("INVALID_REQUEST", "Missing the input parameter.");
        }
        boolean citiesOnly = "(cities)".equals(q.get("types"));
        final double[] near = q.containsKey("location") ? latLng(q.get("location")) : null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : places) {
            List<String> types = types(p);
            boolean fits = citiesOnly ? types.contains("locality") : !types.contains("establishment");
            if (fits && description(p).toLowerCase(Locale.ROOT).contains(input)) {
                found.add(p);
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int wa = wordStart(a, input) ? 0 : 1, wb = wordStart(b, input) ? 0 : 1;
                if (wa != wb || near == null) {
                    return wa - wb;
                }
                return Double.compare(distance(a, near), distance(b, near));
            }
        });
        JsonArray predictions = new JsonArray();
        for (JsonObject p : found.subList(0, Math.min(5, found.size()))) {
            JsonObject pr = new JsonObject();
            String d = description(p);
            pr.addProperty("description", d);
            pr.add("reference", p.get("reference"));
            pr.add("place_id", p.get("place_id"));
            pr.add("types", p.get("types"));
            JsonObject match = new JsonObject();
            // Each prediction gets a single matched substring, at the first occurrence of the
            // whole trimmed input, while Google can list several matched substrings for one
            // prediction.
            match.addProperty("offset", d.toLowerCase(Locale.ROOT).indexOf(input));
            match.addProperty("length", input.length());
            JsonArray matches = new JsonArray();
            matches.add(match);
            pr.add("matched_substrings", matches);
            predictions.add(pr);
        }
        JsonObject o = status(predictions.size() == 0 ? "ZERO_RESULTS" : "OK", null);
        o.add("predictions", predictions);
        return o;
    }

    private JsonObject details(Map<String, String> q) {
        // As in autocomplete, any non-empty key passes, unlike the real service, which validates
        // it.
        if (!q.containsKey("key") || q.get("key").isEmpty()) {
            return status("REQUEST_DENIED", "This service requires an API key.");
        }
        String ref = q.containsKey("reference") ? q.get("reference") : q.get("placeid");
        if (ref == null) {
            return status("INVALID_REQUEST", "Missing the reference or placeid parameter.");
        }
        JsonObject p = find(ref);
        if (p == null) {
            return status("NOT_FOUND", null);
        }
        JsonObject r = new JsonObject();
        r.add("name", p.get("name"));
        r.addProperty("formatted_address", description(p));
        r.add("reference", p.get("reference"));
        r.add("place_id", p.get("place_id"));
        // Every place gets the same icon URL on this loopback server whatever its types, where
        // Google's icon URL depends on the place type and points at Google's own host.
        r.addProperty("icon", base + "icons/geocode-71.png");
        r.add("types", p.get("types"));
        JsonObject loc = new JsonObject();
        loc.add("lat", p.get("lat"));
        loc.add("lng", p.get("lng"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", loc);
        r.add("geometry", geometry);
        r.add("address_components", p.get("address_components"));
        JsonObject o = status("OK", null);
        o.add("result", r);
        return o;
    }

    private JsonObject find(String referenceOrPlaceId) {
        for (JsonObject p : places) {
            if (p.get("reference").getAsString().equals(referenceOrPlaceId) || p.get("place_id").getAsString().equals(referenceOrPlaceId)) {
                return p;
            }
        }
        return null;
    }

    /** A place in the back-end's venue shape, for an event created at an address. */
    JsonObject placeForBackend(String reference) {
        JsonObject p = find(reference);
        if (p == null) {
            return null;
        }
        JsonObject out = new JsonObject();
        out.add("Name", p.get("name"));
        out.add("GoogleId", p.get("reference"));
        out.addProperty("Address", description(p));
        for (JsonElement c : p.getAsJsonArray("address_components")) {
            JsonObject comp = c.getAsJsonObject();
            List<String> types = new ArrayList<>();
            for (JsonElement t : comp.getAsJsonArray("types")) {
                types.add(t.getAsString());
            }
            if (types.contains("locality") && !out.has("City")) {
                out.add("City", comp.get("long_name"));
            } else if (types.contains("country") && !out.has("Country")) {
                out.add("Country", comp.get("long_name"));
            }
        }
        JsonObject coords = new JsonObject();
        coords.add("Latitude", p.get("lat"));
        coords.add("Longitude", p.get("lng"));
        out.add("Coordinates", coords);
        return out;
    }

    private static String description(JsonObject p) {
        return p.get("formatted_address").getAsString();
    }

    private static List<String> types(JsonObject p) {
        List<String> out = new ArrayList<>();
        for (JsonElement t : p.getAsJsonArray("types")) {
            out.add(t.getAsString());
        }
        return out;
    }

    private static boolean wordStart(JsonObject p, String input) {
        String d = description(p).toLowerCase(Locale.ROOT);
        int at = d.indexOf(input);
        return at == 0 || at > 0 && !Character.isLetterOrDigit(d.charAt(at - 1));
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        return new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])};
    }

    private static double distance(JsonObject p, double[] near) {
        return ODataFilter.distanceMetres(near[0], near[1], p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
    }

    private static JsonObject status(String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        if (message != null) {
            o.addProperty("error_message", message);
        }
        return o;
    }
}
