/* Back-end stand-in (tests and the start only): a small working replacement of the app's own
 * OData v3 back-end (.../api/v2/) on a loopback port, answering every call the app makes from
 * the in-memory Store (seeded from backend-seed.json beside this file). It also serves plain
 * solid-colour pictures (/pictures/...) and a plain iDEAL payment page (/payments/...). */
package com.pelvador.craze.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class BackendServer implements HttpHandler {

    /** One request as it reached the server, path and query percent-decoded. */
    public static final class Recorded {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        public final String authorization;
        public int status;

        Recorded(String method, String path, Map<String, String> query, String body, String authorization) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.authorization = authorization;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + " -> " + status;
        }
    }

    private static final class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Resp(int status, JsonElement json) {
            this(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        Resp(int status, String type, String text) {
            this(status, type, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Thrown by handlers to answer with an OData error or a promo-code ErrorCode. */
    private static final class Fail extends RuntimeException {
        final int status;
        final Integer code;

        Fail(int status, String message) {
            this(status, null, message);
        }

        Fail(int status, Integer code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static final Path DEFAULT_SEED = Paths.get("stubs/server/com/pelvador/craze/stubs/backend-seed.json");
    private static final BigDecimal INVITE_CREDITS = new BigDecimal("5.00");
    private static final BigDecimal MAX_INVITE_CREDITS = new BigDecimal("25.00");
    private static final long OLD_USER_DAYS = 30;
    private static final Pattern RESOURCE = Pattern.compile("^([A-Za-z$]+)(?:\\((.*?)\\))?(?:/(.*))?$");

    private final HttpServer http;
    private final Store store;
    private final String base;
    private final List<Recorded> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private FoursquareServer foursquare;
    private PlacesServer places;

    private BackendServer(HttpServer http, Path seed) throws IOException {
        this.http = http;
        this.base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        this.store = new Store(seed, base);
        for (JsonObject e : store.all("Events")) {
            recount(Store.canon(e.get("Id2")));
        }
        http.createContext("/", this);
    }

    /** Starts on a free loopback port with the default seed. */
    public static BackendServer start() throws IOException {
        return start(DEFAULT_SEED);
    }

    public static BackendServer start(Path seed) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BackendServer server = new BackendServer(http, seed);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** e.g. http://127.0.0.1:40123/ */
    public String baseUrl() {
        return base;
    }

    /** The value for the craze.api.url setting: the client appends "v2/<path>". */
    public String apiUrl() {
        return base + "api/";
    }

    public Store store() {
        return store;
    }

    /** Every request received so far, oldest first. */
    public List<Recorded> requests() {
        return requests;
    }

    /** The stand-ins the server asks for a new event's venue (Foursquare id or Google reference). */
    public void setVenueSources(FoursquareServer foursquare, PlacesServer places) {
        this.foursquare = foursquare;
        this.places = places;
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = decode(ex.getRequestURI().getRawPath());
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Recorded rec = new Recorded(ex.getRequestMethod(), path, query, body, auth);
            requests.add(rec);
            Resp r;
            if (path.startsWith("/pictures/")) {
                r = picture(path.substring("/pictures/".length()));
            } else if (path.startsWith("/payments/")) {
                r = paymentPage(path.substring("/payments/".length()));
            } else if (path.startsWith("/api/v2/")) {
                r = api(ex.getRequestMethod(), path.substring("/api/v2/".length()), query, body,
                    ex.getRequestHeaders().getFirst("Content-Type"), userFor(auth));
            } else {
                r = error(404, "No resource at " + path);
            }
            rec.status = r.status;
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.getResponseHeaders().set("DataServiceVersion", "3.0");
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) {
                OutputStream out = ex.getResponseBody();
                out.write(r.body);
            }
        } catch (RuntimeException e) {
            byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, msg.length);
            ex.getResponseBody().write(msg);
        } finally {
            ex.close();
        }
    }

    private JsonObject userFor(String authorization) {
        if (authorization == null || !authorization.startsWith("AuthToken ")) {
            return null;
        }
        String token = authorization.substring("AuthToken ".length()).trim();
        return token.isEmpty() ? null : store.first("Users", "AuthToken", token);
    }

    private Resp api(String method, String api, Map<String, String> q, String body, String contentType, JsonObject me) {
        try {
            return route(method, api, q, body, contentType, me);
        } catch (Fail f) {
            if (f.code != null) {
                JsonObject o = new JsonObject();
                o.addProperty("ErrorCode", f.code);
                o.addProperty("Message", f.getMessage());
                return new Resp(f.status, o);
            }
            return error(f.status, f.getMessage());
        } catch (IllegalArgumentException | IllegalStateException | java.time.DateTimeException
            | com.google.gson.JsonParseException e) {
            return error(400, e.getMessage());
        }
    }

    private static Resp error(int status, String message) {
        JsonObject msg = new JsonObject();
        msg.addProperty("lang", "en-US");
        msg.addProperty("value", message);
        JsonObject err = new JsonObject();
        err.addProperty("code", "");
        err.add("message", msg);
        JsonObject o = new JsonObject();
        o.add("odata.error", err);
        return new Resp(status, o);
    }

    // ---------------------------------------------------------------- routing

    private Resp route(String method, String api, Map<String, String> q, String body, String contentType, JsonObject me) {
        if (api.equals("$batch") && (method.equals("POST") || method.equals("PATCH"))) {
            return batch(body, contentType, me);
        }
        Matcher m = RESOURCE.matcher(api);
        if (!m.matches()) {
            throw new Fail(404, "No resource " + api);
        }
        String set = m.group(1);
        String keyText = m.group(2);
        String rest = m.group(3);
        String call = set + (keyText != null ? "()" : "") + (rest != null ? "/" + rest : "");

        if (call.equals("Users/Login") && method.equals("POST")) {
            return login(body);
        }
        if (call.equals("Logs") && method.equals("POST")) {
            return create("Logs", body, me);
        }
        boolean anonymousRead = method.equals("GET") && rest == null
            && Arrays.asList("Categories", "Events", "FeaturedCities", "Users", "Plans").contains(set)
            || call.startsWith("SystemTasks/") || call.equals("Recommendations/Events") || call.equals("Events/$summary");
        if (me == null && !anonymousRead) {
            throw new Fail(401, "Authorization has been denied for this request.");
        }
        switch (method + " " + call) {
            case "POST Users/Me":
                return new Resp(200, write(ent("Users", me), null, null, me));
            case "POST Users/SelectCategories":
                return selectCategories(body, me);
            case "POST Users/Friends":
            case "GET Users/Friends":
                return friendsOnApp(q, me);
            case "GET Recommendations/Users":
                return recommendedUsers(q, me);
            case "GET Recommendations/Events":
                return recommendedEvents(q, me);
            case "GET Events/$summary":
                return summary(q);
            case "POST Events/Import":
                return importEvents(me);
            case "POST Events()/RequestTickets":
                return requestTickets(one("Events", keyText), body, me);
            case "POST Venues()/DetailedVenueInfo":
                return venueInfo(one("Venues", keyText));
            case "GET FeedItems/Activities":
                return activities(q, me, null);
            case "GET FeedItems()":
                return activities(q, me, Store.parseKey("FeedItems", keyText).get("UserId2"));
            case "GET FeedItems/Plans":
                return plansFeed(q, me);
            case "GET Notifications":
                return notifications(q, me);
            case "POST Notifications/MarkRead":
                return markRead(body, me);
            case "POST Tickets()/Purchase":
                return purchase(one("Tickets", keyText), body, me);
            case "GET Braintree/PaymentToken":
                return paymentToken(me);
            case "GET Mollie":
                return new Resp(200, collection(store.query("Mollie", store.all("Mollie"), q), q, me));
            case "GET PromoCodes/Credits":
                return new Resp(200, credits(me, q.get("currency")));
            case "GET PromoCodes/InviteCode":
                return inviteCode(me);
            case "POST PromoCodes/Apply":
                return applyPromoCode(body, me);
            default:
                break;
        }
        if (call.startsWith("SystemTasks/GetId2/") && method.equals("GET")) {
            String[] p = rest.split("/");
            for (JsonObject e : store.find("Events", "Id", p[1])) {
                if (p.length > 2 && p[2].equalsIgnoreCase(e.get("Provider").getAsString())) {
                    return new Resp(200, "text/plain; charset=utf-8", Store.canon(e.get("Id2")));
                }
            }
            throw new Fail(404, "No event " + p[1]);
        }
        if (rest != null) {
            throw new Fail(404, "No resource " + api);
        }
        if (keyText == null) {
            if (method.equals("GET")) {
                return new Resp(200, collection(store.query(set, store.all(set), q), q, me));
            }
            if (method.equals("POST")) {
                return create(set, body, me);
            }
        } else {
            if (method.equals("GET")) {
                return new Resp(200, write(new Store.Ent(set, one(set, keyText)), q.get("$expand"), q.get("$select"), me));
            }
            // PUT is handled like PATCH and MERGE here: the sent fields are merged into the stored
            // row and the others are kept. In OData v3, a PUT replaces the whole entity and resets
            // the properties it leaves out.
            if (method.equals("PATCH") || method.equals("MERGE") || method.equals("PUT")) {
                return update(set, one(set, keyText), body, me);
            }
            if (method.equals("DELETE")) {
                return delete(set, one(set, keyText), me);
            }
        }
        throw new Fail(405, method + " is not allowed on " + api);
    }

    private JsonObject one(String set, String keyText) {
        List<JsonObject> rows = store.find(set, Store.parseKey(set, keyText));
        if (rows.isEmpty()) {
            throw new Fail(404, "Resource not found for the segment '" + set + "'.");
        }
        return rows.get(0);
    }

    private static Store.Ent ent(String set, JsonObject row) {
        return new Store.Ent(set, row);
    }

    // ---------------------------------------------------------------- writing out

    private JsonObject write(Store.Ent e, String expand, String select, final JsonObject me) {
        return store.write(e, expand, select, new Store.Decorator() {
            @Override
            public void decorate(Store.Ent x, JsonObject out) {
                BackendServer.this.decorate(x, out, me);
            }
        });
    }

    private JsonObject collection(List<Store.Ent> rows, Map<String, String> q, JsonObject me) {
        JsonArray arr = new JsonArray();
        for (Store.Ent e : rows) {
            arr.add(write(e, q.get("$expand"), q.get("$select"), me));
        }
        JsonObject o = new JsonObject();
        o.add("value", arr);
        return o;
    }

    /** Fields that depend on who asks, added to every row written out. */
    private void decorate(Store.Ent e, JsonObject out, JsonObject me) {
        String meId = me == null ? null : Store.canon(me.get("Id2"));
        if (e.coll.equals("Users")) {
            String id = Store.canon(e.row.get("Id2"));
            int followedUsers = 0, followedVenues = 0, followedOrganizers = 0;
            for (JsonObject f : store.find("Friendships", "FollowerId2", id)) {
                JsonObject followed = store.first("Users", "Id2", Store.canon(f.get("FollowedId2")));
                String type = followed == null || !followed.has("Type") ? "User" : followed.get("Type").getAsString();
                if (type.contains("Venue")) {
                    followedVenues++;
                } else if (type.contains("Organizer")) {
                    followedOrganizers++;
                } else {
                    followedUsers++;
                }
            }
            out.addProperty("FollowersCount", store.find("Friendships", "FollowedId2", id).size());
            out.addProperty("FollowingCount", store.find("Friendships", "FollowerId2", id).size());
            out.addProperty("FollowedUsersCount", followedUsers);
            out.addProperty("FollowedVenuesCount", followedVenues);
            out.addProperty("FollowedOrganizersCount", followedOrganizers);
            out.addProperty("JoinedEventsCount", store.find("Attendances", "UserId2", id, "Type", "WillGo").size());
            JsonArray rel = new JsonArray();
            if (meId != null && meId.equals(id)) {
                rel.add("IsYou");
            } else if (meId != null) {
                JsonObject mine = store.first("Friendships", "FollowerId2", meId, "FollowedId2", id);
                if (mine != null) {
                    rel.add("FollowedByYou");
                    if (mine.has("NotificationsEnabled") && mine.get("NotificationsEnabled").getAsBoolean()) {
                        rel.add("NotificationsEnabled");
                    }
                }
                if (store.first("Friendships", "FollowerId2", id, "FollowedId2", meId) != null) {
                    rel.add("FollowingYou");
                }
            }
            if (rel.size() == 0) {
                rel.add("None");
            }
            out.add("User.FriendshipWithYou", rel);
        } else if (e.coll.equals("Events")) {
            String id = Store.canon(e.row.get("Id2"));
            JsonObject att = meId == null ? null : store.first("Attendances", "EventId2", id, "UserId2", meId);
            if (att != null) {
                out.add("Event.CurrentAttendance", att.get("Type"));
            }
            boolean requested = att != null && att.has("TicketsRequested") && att.get("TicketsRequested").getAsBoolean();
            out.addProperty("Event.UserTicketStatus", requested ? "TicketsRequested" : "None");
            BigDecimal cheapest = null;
            JsonObject cheapestTicket = null;
            for (JsonObject t : store.find("Tickets", "EventId2", id)) {
                BigDecimal p = t.get("Price").getAsBigDecimal();
                if (cheapest == null || p.compareTo(cheapest) < 0) {
                    cheapest = p;
                    cheapestTicket = t;
                }
            }
            if (cheapest != null) {
                // Ticket.PriceFormat takes the amount as %1$s and the currency as %2$s.
                String format = cheapestTicket.has("Ticket.PriceFormat") ? cheapestTicket.get("Ticket.PriceFormat").getAsString() : "%1$s %2$s";
                out.addProperty("Event.Price", cheapest.signum() == 0 ? "Free" : String.format(Locale.US, format,
                    cheapest.setScale(2, RoundingMode.HALF_EVEN).toPlainString(), cheapestTicket.get("Currency").getAsString()));
            }
        } else if (e.coll.equals("Plans")) {
            out.addProperty("Plan.Interested", meId != null
                && store.first("Intents", "PlanId2", Store.canon(e.row.get("Id2")), "UserId2", meId) != null);
        }
    }

    // ---------------------------------------------------------------- generic create/update/delete

    private Resp create(String set, String body, JsonObject me) {
        JsonObject row = normalize(JsonParser.parseString(body).getAsJsonObject());
        switch (set) {
            case "Events":
                prepareEvent(row, me, true);
                break;
            case "Plans":
                row.addProperty("Id2", store.nextId("Plans", "Id2"));
                row.addProperty("Id", Store.canon(row.get("Id2")));
                row.addProperty("Provider", "Clusterize");
                row.addProperty("DateCreation", Store.now());
                if (!row.has("OwnerId2")) {
                    row.add("OwnerId2", me.get("Id2"));
                }
                row.remove("Plan.Interested");
                utcDates(row);
                break;
            case "Users":
                throw new Fail(405, "Users are created by logging in");
            default:
                break;
        }
        List<String> keys = Store.keyNames(set);
        if (keys.size() == 1 && !row.has(keys.get(0))) {
            row.addProperty(keys.get(0), store.nextId(set, keys.get(0)));
        }
        Map<String, String> key = new LinkedHashMap<>();
        for (String k : keys) {
            if (!row.has(k)) {
                throw new Fail(400, "Missing key property " + k);
            }
            key.put(k, Store.canon(row.get(k)));
        }
        if (!store.find(set, key).isEmpty()) {
            throw new Fail(409, "An entity with key " + key + " already exists in " + set);
        }
        if (!row.has("Date") && Arrays.asList("Attendances", "Friendships", "Intents", "Comments", "Logs").contains(set)) {
            row.addProperty("Date", Store.now());
        }
        store.insert(set, row);
        afterWrite(set, row, me, true);
        String expand = set.equals("Events") ? "Venue,Owner" : null;
        // A new entity is answered with 200 and the written entity, where an OData v3 service
        // answers an insert with 201 Created.
        return new Resp(200, write(ent(set, row), expand, null, me));
    }

    private Resp update(String set, JsonObject row, String body, JsonObject me) {
        JsonObject patch = normalize(JsonParser.parseString(body).getAsJsonObject());
        if (set.equals("Events")) {
            prepareEvent(patch, me, false);
        }
        if (set.equals("Users") && !same(row.get("Id2"), me.get("Id2"))
            || (set.equals("Events") || set.equals("Plans")) && !same(row.get("OwnerId2"), me.get("Id2"))) {
            throw new Fail(403, "Only the owner may change this");
        }
        if (set.equals("Plans")) {
            utcDates(patch);
        }
        for (String k : Store.keyNames(set)) {
            patch.remove(k);
        }
        for (String k : Arrays.asList("Id", "Provider", "OwnerId", "OwnerProvider", "OwnerId2", "Plan.Interested",
            "ProviderAttendeeCount", "TotalAttendeeCount")) {
            if (!set.equals("UserDevices") && !set.equals("Logs")) {
                patch.remove(k);
            }
        }
        for (Map.Entry<String, JsonElement> f : patch.entrySet()) {
            row.add(f.getKey(), f.getValue());
        }
        afterWrite(set, row, me, false);
        // A change is answered with 200 and the whole entity. An OData v3 service answers PATCH,
        // MERGE and PUT with 204 No Content unless the request asks for the content back.
        return new Resp(200, write(ent(set, row), set.equals("Events") ? "Venue,Owner" : null, null, me));
    }

    private Resp delete(String set, JsonObject row, JsonObject me) {
        if ((set.equals("Events") || set.equals("Plans")) && !same(row.get("OwnerId2"), me.get("Id2"))) {
            throw new Fail(403, "Only the owner may delete this");
        }
        store.remove(set, row);
        String id2 = Store.canon(row.get("Id2"));
        if (set.equals("Events")) {
            store.all("Attendances").removeAll(store.find("Attendances", "EventId2", id2));
        } else if (set.equals("Plans")) {
            store.all("Intents").removeAll(store.find("Intents", "PlanId2", id2));
            store.all("Comments").removeAll(store.find("Comments", "PlanId2", id2));
        } else if (set.equals("Attendances")) {
            recount(Store.canon(row.get("EventId2")));
        }
        return new Resp(204, "application/json", new byte[0]);
    }

    private static boolean same(JsonElement a, JsonElement b) {
        String ca = Store.canon(a);
        return ca != null && ca.equals(Store.canon(b));
    }

    /** Plan dates arrive already shifted to UTC, without an offset. */
    private static void utcDates(JsonObject row) {
        for (String d : Arrays.asList("DateStart", "DateEnd")) {
            if (row.has(d)) {
                row.addProperty(d, Store.DATE.format(ODataFilter.parseDate(row.get(d).getAsString(), ZoneId.of("UTC"))));
            }
        }
    }

    /** Long values arrive as strings ("Id2":"5"); key-like ones are kept as numbers. */
    private static JsonObject normalize(JsonObject row) {
        for (Map.Entry<String, JsonElement> f : row.entrySet()) {
            JsonElement v = f.getValue();
            String k = f.getKey();
            if ((k.endsWith("Id2") || k.equals("CategoryId") || k.equals("TicketId") || k.equals("TagId"))
                && v.isJsonPrimitive() && v.getAsString().matches("-?\\d+")) {
                f.setValue(new JsonPrimitive(Long.parseLong(v.getAsString())));
            }
        }
        return row;
    }

    /** Event bodies: the owner is the caller, the venue is resolved, local dates become UTC. */
    private void prepareEvent(JsonObject row, JsonObject me, boolean isNew) {
        if (isNew) {
            long id2 = store.nextId("Events", "Id2");
            row.addProperty("Id2", id2);
            row.addProperty("Id", String.valueOf(id2));
            row.addProperty("Provider", "Clusterize");
            row.add("OwnerId2", me.get("Id2"));
            row.add("OwnerId", me.get("Id"));
            row.add("OwnerProvider", me.get("Provider"));
            row.addProperty("DateCreation", Store.now());
            if (!row.has("TicketStatus")) {
                row.addProperty("TicketStatus", "Free");
            }
        }
        for (String d : Arrays.asList("DateStart", "DateEnd")) {
            if (row.has(d)) {
                // Event bodies carry device-local time without an offset; device and server share
                // one clock and zone here.
                row.addProperty(d, Store.DATE.format(ODataFilter.parseDate(row.get(d).getAsString(), ZoneId.systemDefault())));
            }
        }
        if (row.has("Venue") && row.get("Venue").isJsonObject()) {
            row.addProperty("VenueId", Long.parseLong(Store.canon(resolveVenue(row.getAsJsonObject("Venue")).get("Id"))));
            row.remove("Venue");
        }
        if (row.has("CoverPictureData")) {
            long id2 = isNew ? row.get("Id2").getAsLong() : -1;
            String name = "event-" + (isNew ? id2 : UUID.randomUUID()) + ".jpg";
            pictures.put(name, Base64.getMimeDecoder().decode(row.get("CoverPictureData").getAsString()));
            row.remove("CoverPictureData");
            row.addProperty("CoverPictureUrl", base + "pictures/" + name);
            row.addProperty("PictureUrl", base + "pictures/" + name);
        }
    }

    private JsonObject resolveVenue(JsonObject v) {
        String id = Store.canon(v.get("Id"));
        if (id != null && !id.equals("0")) {
            JsonObject known = store.first("Venues", "Id", id);
            if (known != null) {
                return known;
            }
        }
        String fsq = v.has("FoursquareId") && !v.get("FoursquareId").isJsonNull() ? v.get("FoursquareId").getAsString() : null;
        String google = v.has("GoogleId") && !v.get("GoogleId").isJsonNull() ? v.get("GoogleId").getAsString() : null;
        JsonObject known = fsq != null ? store.first("Venues", "FoursquareId", fsq) : store.first("Venues", "GoogleId", google);
        if (known != null) {
            return known;
        }
        JsonObject found = fsq != null && foursquare != null ? foursquare.venueForBackend(fsq)
            : google != null && places != null ? places.placeForBackend(google) : null;
        if (found == null) {
            throw new Fail(400, "Unknown venue " + (fsq != null ? fsq : google));
        }
        found.addProperty("Id", store.nextId("Venues", "Id"));
        return store.insert("Venues", found);
    }

    /** Counts, feed items and notifications that follow a write. */
    private void afterWrite(String set, JsonObject row, JsonObject me, boolean isNew) {
        String actor = Store.canon(me == null ? null : me.get("Id2"));
        switch (set) {
            case "Events": {
                recount(Store.canon(row.get("Id2")));
                JsonObject item = feed(actor, "Event", isNew ? "CreateEvent" : "UpdateEvent", "Event", row.get("Id2"));
                notify(item, isNew ? followersOf(actor) : attendeesOf(Store.canon(row.get("Id2"))), actor);
                break;
            }
            case "Attendances": {
                String event = Store.canon(row.get("EventId2"));
                recount(event);
                String type = row.get("Type").getAsString();
                if (type.equals("WillGo") || type.equals("Maybe")) {
                    JsonObject item = feed(actor, "Attendance", type, "Event", row.get("EventId2"));
                    notify(item, ownerOf("Events", event), actor);
                }
                break;
            }
            case "Friendships":
                if (isNew) {
                    JsonObject item = feed(Store.canon(row.get("FollowerId2")), "Friendship", "FollowedUser", "User",
                        row.get("FollowedId2"));
                    notify(item, Collections.singletonList(Store.canon(row.get("FollowedId2"))), actor);
                }
                break;
            case "Plans": {
                String plan = Store.canon(row.get("Id2"));
                JsonObject item = feed(actor, "Plan", isNew ? "CreatePlan" : "UpdatePlan", "Plan", row.get("Id2"));
                notify(item, isNew ? followersOf(actor) : interestedIn(plan), actor);
                break;
            }
            case "Comments": {
                String plan = Store.canon(row.get("PlanId2"));
                List<String> to = interestedIn(plan);
                to.addAll(ownerOf("Plans", plan));
                notify(feed(actor, "Plan", "UpdatePlan", "Plan", row.get("PlanId2")), to, actor);
                break;
            }
            case "Intents": {
                String plan = Store.canon(row.get("PlanId2"));
                notify(feed(actor, "Plan", "WillGo", "Plan", row.get("PlanId2")), ownerOf("Plans", plan), actor);
                break;
            }
            default:
                break;
        }
    }

    private void recount(String eventId2) {
        JsonObject e = store.first("Events", "Id2", eventId2);
        if (e != null) {
            int going = store.find("Attendances", "EventId2", eventId2, "Type", "WillGo").size();
            int provider = e.has("ProviderAttendeeCount") ? e.get("ProviderAttendeeCount").getAsInt() : 0;
            e.addProperty("TotalAttendeeCount", provider + going);
            e.addProperty("ZScore", provider + going);
        }
    }

    private List<String> followersOf(String userId2) {
        List<String> out = new ArrayList<>();
        for (JsonObject f : store.find("Friendships", "FollowedId2", userId2)) {
            out.add(Store.canon(f.get("FollowerId2")));
        }
        return out;
    }

    private List<String> followedBy(String userId2) {
        List<String> out = new ArrayList<>();
        for (JsonObject f : store.find("Friendships", "FollowerId2", userId2)) {
            out.add(Store.canon(f.get("FollowedId2")));
        }
        return out;
    }

    private List<String> attendeesOf(String eventId2) {
        List<String> out = new ArrayList<>();
        for (JsonObject a : store.find("Attendances", "EventId2", eventId2)) {
            if (!a.get("Type").getAsString().equals("NotGoing")) {
                out.add(Store.canon(a.get("UserId2")));
            }
        }
        return out;
    }

    private List<String> interestedIn(String planId2) {
        List<String> out = new ArrayList<>();
        for (JsonObject i : store.find("Intents", "PlanId2", planId2)) {
            out.add(Store.canon(i.get("UserId2")));
        }
        return out;
    }

    private List<String> ownerOf(String set, String id2) {
        JsonObject row = store.first(set, "Id2", id2);
        return row == null || !row.has("OwnerId2") ? new ArrayList<String>()
            : new ArrayList<>(Collections.singletonList(Store.canon(row.get("OwnerId2"))));
    }

    private JsonObject feed(String actorId2, String category, String action, String targetType, JsonElement targetId2) {
        JsonObject item = new JsonObject();
        item.addProperty("Id", store.nextId("FeedItems", "Id"));
        item.addProperty("Date", Store.now());
        item.addProperty("Category", category);
        item.addProperty("Action", action);
        item.addProperty("TargetType", targetType);
        item.addProperty("TargetId2", Long.parseLong(Store.canon(targetId2)));
        item.addProperty("UserId2", actorId2 == null ? 0 : Long.parseLong(actorId2));
        return store.insert("FeedItems", item);
    }

    private void notify(JsonObject item, List<String> userIds, String actorId2) {
        for (String u : new java.util.LinkedHashSet<>(userIds)) {
            if (u != null && !u.equals(actorId2)) {
                JsonObject n = new JsonObject();
                n.addProperty("Id", store.nextId("Notifications", "Id"));
                n.addProperty("UserId2", Long.parseLong(u));
                n.add("FeedItemId", item.get("Id"));
                n.addProperty("Read", false);
                store.insert("Notifications", n);
            }
        }
    }

    // ---------------------------------------------------------------- users

    private Resp login(String body) {
        JsonObject b = JsonParser.parseString(body).getAsJsonObject();
        String token = b.get("AuthToken").getAsString();
        String provider = b.has("Provider") ? b.get("Provider").getAsString() : "Facebook";
        if (!provider.equalsIgnoreCase("Facebook")) {
            throw new Fail(400, "Unsupported provider " + provider);
        }
        JsonObject user = store.first("Users", "FacebookToken", token);
        if (user == null) {
            long id2 = store.nextId("Users", "Id2");
            user = new JsonObject();
            user.addProperty("Id2", id2);
            user.addProperty("Id", String.valueOf(1016000000000000L + id2));
            user.addProperty("Provider", "Facebook");
            user.addProperty("FirstName", "New");
            user.addProperty("LastName", "User " + id2);
            user.addProperty("FullName", "New User " + id2);
            user.addProperty("Gender", "Unspecified");
            user.addProperty("Type", "User");
            user.addProperty("PictureUrl", base + "pictures/user-" + id2 + ".png");
            user.addProperty("HasCompletedOnboarding", false);
            user.addProperty("DateJoined", Store.now());
            user.addProperty("FacebookToken", token);
            store.insert("Users", user);
            feed(String.valueOf(id2), "User", "JoinCraze", "User", user.get("Id2"));
        }
        if (!user.has("AuthToken")) {
            user.addProperty("AuthToken", UUID.randomUUID().toString().replace("-", ""));
        }
        JsonObject out = new JsonObject();
        out.add("Id2", user.get("Id2"));
        out.add("Id", user.get("Id"));
        out.add("Provider", user.get("Provider"));
        out.add("AuthToken", user.get("AuthToken"));
        out.add("HasCompletedOnboarding", user.get("HasCompletedOnboarding"));
        if (user.has("Email")) {
            out.add("Email", user.get("Email"));
        }
        return new Resp(200, out);
    }

    private Resp selectCategories(String body, JsonObject me) {
        StringBuilder csv = new StringBuilder();
        for (JsonElement id : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("SelectedCategoryIds")) {
            if (store.first("Categories", "Id", Store.canon(id)) == null) {
                throw new Fail(400, "Unknown category " + id);
            }
            csv.append(csv.length() > 0 ? "," : "").append(Store.canon(id));
        }
        me.addProperty("FavoriteCategories", csv.toString());
        return new Resp(200, write(ent("Users", me), null, null, me));
    }

    /** Facebook friends of the caller who use the app and whom the caller does not follow yet. */
    private Resp friendsOnApp(Map<String, String> q, JsonObject me) {
        List<JsonObject> rows = new ArrayList<>();
        List<String> following = followedBy(Store.canon(me.get("Id2")));
        if (me.has("FacebookFriends")) {
            for (JsonElement fb : me.getAsJsonArray("FacebookFriends")) {
                JsonObject u = store.first("Users", "Id", fb.getAsString());
                if (u != null && !following.contains(Store.canon(u.get("Id2")))) {
                    rows.add(u);
                }
            }
        }
        return new Resp(200, collection(store.query("Users", rows, q), q, me));
    }

    private Resp recommendedUsers(Map<String, String> q, JsonObject me) {
        List<String> types = Arrays.asList(q.getOrDefault("userTypes", "User").split(","));
        final Map<JsonObject, Integer> followers = new HashMap<>();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject u : store.all("Users")) {
            String type = u.has("Type") ? u.get("Type").getAsString() : "User";
            if (types.contains(type) && !same(u.get("Id2"), me.get("Id2"))) {
                rows.add(u);
                followers.put(u, store.find("Friendships", "FollowedId2", Store.canon(u.get("Id2"))).size());
            }
        }
        Collections.sort(rows, (a, b) -> followers.get(b) - followers.get(a));
        Map<String, String> page = new HashMap<>(q);
        page.remove("$filter");
        return new Resp(200, collection(store.query("Users", rows, page), q, me));
    }

    /** Upcoming events, the caller's favourite categories first, then the most attended. */
    private Resp recommendedEvents(Map<String, String> q, JsonObject me) {
        final List<String> favourites = me == null || !me.has("FavoriteCategories") ? new ArrayList<String>()
            : Arrays.asList(me.get("FavoriteCategories").getAsString().split(","));
        List<JsonObject> rows = new ArrayList<>();
        Instant now = Instant.now();
        for (JsonObject e : store.all("Events")) {
            if (ODataFilter.parseDate(e.get("DateEnd").getAsString(), ZoneId.of("UTC")).isAfter(now)) {
                rows.add(e);
            }
        }
        Collections.sort(rows, (a, b) -> {
            int fa = favourites.contains(Store.canon(a.get("CategoryId"))) ? 1 : 0;
            int fb = favourites.contains(Store.canon(b.get("CategoryId"))) ? 1 : 0;
            return fa != fb ? fb - fa : b.get("TotalAttendeeCount").getAsInt() - a.get("TotalAttendeeCount").getAsInt();
        });
        // The client sends no $expand here but measures each row's distance from its venue.
        Map<String, String> page = new HashMap<>(q);
        page.putIfAbsent("$expand", "Venue,Owner,EventTags/Tag");
        return new Resp(200, collection(store.query("Events", rows, page), page, me));
    }

    private Resp summary(Map<String, String> q) {
        Map<String, String> filterOnly = new HashMap<>();
        if (q.containsKey("$filter")) {
            filterOnly.put("$filter", q.get("$filter"));
        }
        JsonObject byCategory = new JsonObject();
        List<Store.Ent> events = store.query("Events", store.all("Events"), filterOnly);
        for (Store.Ent e : events) {
            String cat = Store.canon(e.row.get("CategoryId"));
            byCategory.addProperty(cat, byCategory.has(cat) ? byCategory.get(cat).getAsInt() + 1 : 1);
        }
        JsonObject o = new JsonObject();
        o.add("EventsByCategory", byCategory);
        o.addProperty("TotalEventCount", events.size());
        return new Resp(200, o);
    }

    /** Imports the caller's Facebook events; this stand-in has no Facebook to read them from. */
    private Resp importEvents(JsonObject me) {
        JsonObject o = new JsonObject();
        o.addProperty("ImportedEventCount", 0);
        return new Resp(200, o);
    }

    // ---------------------------------------------------------------- events

    private Resp requestTickets(JsonObject event, String body, JsonObject me) {
        boolean join = JsonParser.parseString(body).getAsJsonObject().get("Join").getAsBoolean();
        String eventId2 = Store.canon(event.get("Id2"));
        JsonObject att = store.first("Attendances", "EventId2", eventId2, "UserId2", Store.canon(me.get("Id2")));
        if (att == null) {
            att = new JsonObject();
            att.add("EventId2", event.get("Id2"));
            att.add("EventId", event.get("Id"));
            att.add("EventProvider", event.get("Provider"));
            att.add("UserId2", me.get("Id2"));
            att.add("UserId", me.get("Id"));
            att.add("UserProvider", me.get("Provider"));
            store.insert("Attendances", att);
        }
        att.addProperty("Date", Store.now());
        att.addProperty("Type", join ? "WillGo" : "NotGoing");
        att.addProperty("TicketsRequested", join);
        recount(eventId2);
        if (join) {
            String status = event.has("TicketStatus") ? event.get("TicketStatus").getAsString() : "Unknown";
            String action = status.equals("OutOfTickets") ? "RequestTicket" : "RequestInfo";
            String actor = Store.canon(me.get("Id2"));
            notify(feed(actor, "Event", action, "Event", event.get("Id2")), ownerOf("Events", eventId2), actor);
        }
        return new Resp(200, write(ent("Attendances", att), null, null, me));
    }

    private Resp venueInfo(JsonObject v) {
        JsonObject o = new JsonObject();
        o.add("Id", v.get("Id"));
        o.add("Name", v.get("Name"));
        o.add("Address", v.get("Address"));
        o.addProperty("CityCountry", (v.has("City") ? v.get("City").getAsString() : "")
            + (v.has("Country") ? ", " + v.get("Country").getAsString() : ""));
        double[] p = ODataFilter.point(v.get("Coordinates"));
        o.addProperty("Latitude", p == null ? 0 : p[1]);
        o.addProperty("Longitude", p == null ? 0 : p[0]);
        o.add("Website", v.get("Website"));
        o.add("Phone", v.get("Phone"));
        o.add("IconUrl", v.get("IconUrl"));
        o.add("Url", v.has("Website") ? v.get("Website") : v.get("IconUrl"));
        return new Resp(200, o);
    }

    // ---------------------------------------------------------------- feed and notifications

    private JsonObject activity(JsonObject item, JsonObject me) {
        JsonObject o = new JsonObject();
        for (String k : Arrays.asList("Id", "Date", "Category", "Action", "TargetType")) {
            o.add(k, item.get(k));
        }
        String type = item.get("TargetType").getAsString();
        String set = type.equals("Event") ? "Events" : type.equals("Plan") ? "Plans" : "Users";
        JsonObject target = store.first(set, "Id2", Store.canon(item.get("TargetId2")));
        if (target != null) {
            o.add("Target", write(ent(set, target), set.equals("Users") ? null : set.equals("Events") ? "Venue,Owner" : "Owner,Intents,Intents/User", null, me));
        }
        JsonObject actor = store.first("Users", "Id2", Store.canon(item.get("UserId2")));
        if (actor != null) {
            o.add("User", write(ent("Users", actor), null, null, me));
        }
        return o;
    }

    private static JsonObject page(JsonArray items, int consumed) {
        JsonObject o = new JsonObject();
        o.add("value", items);
        o.addProperty("collection.nextSkip", consumed);
        return o;
    }

    /** The caller's and followed users' activities (or one user's, for a profile), newest first. */
    private Resp activities(Map<String, String> q, JsonObject me, String ofUser) {
        List<String> actors = new ArrayList<>();
        if (ofUser != null) {
            actors.add(ofUser);
        } else {
            actors.add(Store.canon(me.get("Id2")));
            actors.addAll(followedBy(Store.canon(me.get("Id2"))));
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject f : store.all("FeedItems")) {
            if (actors.contains(Store.canon(f.get("UserId2")))) {
                items.add(f);
            }
        }
        Map<String, String> page = new HashMap<>();
        page.put("$orderby", "Id desc");
        copyPaging(q, page);
        JsonArray out = new JsonArray();
        List<Store.Ent> rows = store.query("FeedItems", items, page);
        for (Store.Ent e : rows) {
            out.add(activity(e.row, me));
        }
        return new Resp(200, page(out, rows.size()));
    }

    private static void copyPaging(Map<String, String> from, Map<String, String> to) {
        for (String k : Arrays.asList("$skip", "$top")) {
            if (from.containsKey(k)) {
                to.put(k, from.get(k));
            }
        }
    }

    /** Upcoming plans and events of the caller and the people he follows, soonest first. */
    private Resp plansFeed(Map<String, String> q, JsonObject me) {
        String meId = Store.canon(me.get("Id2"));
        List<String> people = followedBy(meId);
        people.add(meId);
        Instant now = Instant.now();
        List<Store.Ent> rows = new ArrayList<>();
        for (String set : Arrays.asList("Plans", "Events")) {
            for (JsonObject r : store.all(set)) {
                boolean upcoming = ODataFilter.parseDate(r.get("DateEnd").getAsString(), ZoneId.of("UTC")).isAfter(now);
                boolean related = people.contains(Store.canon(r.get("OwnerId2")))
                    || set.equals("Events") && !Collections.disjoint(people, attendeesOf(Store.canon(r.get("Id2"))));
                if (upcoming && related) {
                    rows.add(ent(set, r));
                }
            }
        }
        Collections.sort(rows, ODataFilter.orderBy(store, "DateStart"));
        int skip = Integer.parseInt(q.getOrDefault("$skip", "0"));
        int top = Integer.parseInt(q.getOrDefault("$top", String.valueOf(Integer.MAX_VALUE)));
        List<Store.Ent> pageRows = rows.subList(Math.min(skip, rows.size()), (int) Math.min((long) skip + top, rows.size()));
        JsonArray out = new JsonArray();
        for (Store.Ent e : pageRows) {
            boolean plan = e.coll.equals("Plans");
            JsonObject o = new JsonObject();
            o.addProperty("TargetType", plan ? "Plan" : "Event");
            o.add("Event", write(e, plan ? "Owner,Intents,Intents/User" : "Venue,Owner", null, me));
            JsonObject owner = store.first("Users", "Id2", Store.canon(e.row.get("OwnerId2")));
            if (owner != null) {
                o.add("Creator", write(ent("Users", owner), null, null, me));
            }
            JsonObject host = e.row.has("HostId2") ? store.first("Users", "Id2", Store.canon(e.row.get("HostId2"))) : null;
            if (host != null) {
                o.add("Host", write(ent("Users", host), null, null, me));
            }
            JsonArray attendees = new JsonArray();
            List<String> ids = plan ? interestedIn(Store.canon(e.row.get("Id2"))) : attendeesOf(Store.canon(e.row.get("Id2")));
            for (String id : ids) {
                JsonObject u = store.first("Users", "Id2", id);
                if (u != null) {
                    attendees.add(write(ent("Users", u), null, null, me));
                }
            }
            o.add("Attendees", attendees);
            out.add(o);
        }
        return new Resp(200, page(out, pageRows.size()));
    }

    private Resp notifications(Map<String, String> q, JsonObject me) {
        Map<String, String> page = new HashMap<>();
        page.put("$orderby", "Id desc");
        copyPaging(q, page);
        List<Store.Ent> rows = store.query("Notifications", store.find("Notifications", "UserId2", Store.canon(me.get("Id2"))), page);
        JsonArray out = new JsonArray();
        for (Store.Ent n : rows) {
            JsonObject item = store.first("FeedItems", "Id", Store.canon(n.row.get("FeedItemId")));
            JsonObject o = new JsonObject();
            o.add("FeedItem", activity(item, me));
            o.add("Read", n.row.get("Read"));
            out.add(o);
        }
        return new Resp(200, page(out, rows.size()));
    }

    /** Marks the caller's notifications read; the app sends the ids of their feed items. */
    private Resp markRead(String body, JsonObject me) {
        Set<String> ids = new HashSet<>();
        for (JsonElement id : JsonParser.parseString(body).getAsJsonArray()) {
            ids.add(Store.canon(id));
        }
        int marked = 0;
        for (JsonObject n : store.find("Notifications", "UserId2", Store.canon(me.get("Id2")))) {
            if (ids.contains(Store.canon(n.get("FeedItemId")))) {
                n.addProperty("Read", true);
                marked++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("value", marked);
        return new Resp(200, o);
    }

    // ---------------------------------------------------------------- tickets, payments, credits

    private Resp purchase(JsonObject ticket, String body, JsonObject me) {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        int count = req.has("Count") ? req.get("Count").getAsInt() : 1;
        String provider = req.has("Provider") ? req.get("Provider").getAsString() : "Braintree";
        int remaining = ticket.get("RemainingTickets").getAsInt();
        int max = ticket.has("MaxTicketsPerPurchase") ? ticket.get("MaxTicketsPerPurchase").getAsInt() : Integer.MAX_VALUE;
        if (count < 1 || count > max) {
            throw new Fail(400, "Between 1 and " + max + " tickets can be bought at once");
        }
        if (count > remaining) {
            throw new Fail(409, "Only " + remaining + " tickets are left");
        }
        // A discount is the price of a bundle of exactly TicketCount tickets (as the ticket chooser reads it).
        BigDecimal price = ticket.get("Price").getAsBigDecimal().multiply(BigDecimal.valueOf(count));
        for (JsonObject d : store.find("TicketDiscounts", "TicketId", Store.canon(ticket.get("Id")))) {
            if (count == d.get("TicketCount").getAsInt()) {
                price = d.get("Price").getAsBigDecimal();
            }
        }
        BigDecimal fee = BigDecimal.ZERO;
        for (JsonObject f : store.find("TransactionFees", "TicketId", Store.canon(ticket.get("Id")), "Provider", provider)) {
            fee = fee.add(f.get("FlatFee").getAsBigDecimal())
                .add(price.multiply(f.get("PercentFee").getAsBigDecimal()).divide(BigDecimal.valueOf(100)));
        }
        BigDecimal total = price.signum() == 0 ? BigDecimal.ZERO : price.add(fee).setScale(2, RoundingMode.HALF_UP);
        BigDecimal balance = balance(me);
        BigDecimal fromCredits = balance.min(total);
        BigDecimal due = total.subtract(fromCredits);

        JsonObject p = new JsonObject();
        long number = store.nextId("TicketPurchases", "Number");
        p.addProperty("Id", "tp-" + number);
        p.addProperty("Number", number);
        p.add("TicketId", ticket.get("Id"));
        p.addProperty("TicketCount", count);
        p.add("UserId2", me.get("Id2"));
        p.add("UserId", me.get("Id"));
        p.add("UserProvider", me.get("Provider"));
        p.addProperty("PurchaseDate", Store.now());
        p.addProperty("Provider", provider);
        p.addProperty("Amount", due);
        p.addProperty("Description", req.has("Description") ? req.get("Description").getAsString()
            : count + " x " + ticket.get("Name").getAsString());
        p.addProperty("PreferredBarcodeFormat", "QR_CODE");
        if (due.signum() == 0) {
            p.addProperty("PurchaseStatus", "Approved");
        } else if (provider.equals("Braintree")) {
            // No card provider stands behind this server: a card is never charged, so nothing is
            // bought and nothing is paid.
            throw new Fail(402, "The card payment was declined");
        } else if (provider.equals("Mollie")) {
            String issuer = req.has("Issuer") && !req.get("Issuer").isJsonNull() ? req.get("Issuer").getAsString() : null;
            if (issuer == null || store.first("Mollie", "Id", issuer) == null) {
                throw new Fail(400, "Unknown iDEAL bank " + issuer);
            }
            p.addProperty("Issuer", issuer);
            p.addProperty("PurchaseStatus", "PendingPayment");
            p.addProperty("PaymentUrl", base + "payments/" + p.get("Id").getAsString());
        } else {
            throw new Fail(400, "Unknown payment provider " + provider);
        }
        if (p.get("PurchaseStatus").getAsString().equals("Approved")) {
            ticket.addProperty("RemainingTickets", remaining - count);
            me.addProperty("CreditBalance", balance.subtract(fromCredits));
            p.addProperty("BarcodeText", String.format("%012d", Math.abs(UUID.randomUUID().getMostSignificantBits()) % 1000000000000L));
            JsonObject event = store.first("Events", "Id2", Store.canon(ticket.get("EventId2")));
            if (event != null) {
                JsonObject att = store.first("Attendances", "EventId2", Store.canon(event.get("Id2")), "UserId2", Store.canon(me.get("Id2")));
                if (att == null) {
                    att = new JsonObject();
                    att.add("EventId2", event.get("Id2"));
                    att.add("EventId", event.get("Id"));
                    att.add("EventProvider", event.get("Provider"));
                    att.add("UserId2", me.get("Id2"));
                    att.add("UserId", me.get("Id"));
                    att.add("UserProvider", me.get("Provider"));
                    att.addProperty("Date", Store.now());
                    store.insert("Attendances", att);
                }
                att.addProperty("Type", "WillGo");
                recount(Store.canon(event.get("Id2")));
                String actor = Store.canon(me.get("Id2"));
                notify(feed(actor, "Event", "BuyTicket", "Event", event.get("Id2")), ownerOf("Events", Store.canon(event.get("Id2"))), actor);
            }
        }
        store.insert("TicketPurchases", p);
        return new Resp(200, write(ent("TicketPurchases", p), null, null, me));
    }

    private Resp paymentToken(JsonObject me) {
        JsonObject t = new JsonObject();
        t.addProperty("Token", Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)));
        t.add("UserId2", me.get("Id2"));
        store.insert("BraintreeTokens", t);
        JsonObject o = new JsonObject();
        o.add("value", t.get("Token"));
        return new Resp(200, o);
    }

    private static BigDecimal balance(JsonObject user) {
        return user.has("CreditBalance") ? user.get("CreditBalance").getAsBigDecimal() : BigDecimal.ZERO;
    }

    private static String creditsFormat(String currency) {
        return currency.equals("EUR") ? "€%s" : "%s " + currency;
    }

    private JsonObject credits(JsonObject me, String currency) {
        String cur = currency == null ? "EUR" : currency;
        JsonObject o = new JsonObject();
        o.addProperty("Credits", balance(me).setScale(2, RoundingMode.HALF_EVEN));
        o.addProperty("Currency", cur);
        o.addProperty("CreditsFormat", creditsFormat(cur));
        return o;
    }

    private Resp inviteCode(JsonObject me) {
        if (!me.has("InviteCode")) {
            String name = me.has("FirstName") ? me.get("FirstName").getAsString().replaceAll("[^A-Za-z]", "") : "CRAZE";
            me.addProperty("InviteCode", (name + Store.canon(me.get("Id2"))).toUpperCase(Locale.ROOT));
        }
        JsonObject o = new JsonObject();
        o.add("Code", me.get("InviteCode"));
        o.addProperty("Credits", INVITE_CREDITS);
        o.addProperty("Currency", "EUR");
        o.addProperty("CreditsFormat", creditsFormat("EUR"));
        o.addProperty("MaxCredits", MAX_INVITE_CREDITS);
        return new Resp(200, o);
    }

    /**
     * Invite codes: -104 own code, -102 an invite was already used, -103 only users who joined
     * within the last 30 days may use one. Promo codes: -105 already used. -101 unknown code.
     */
    private Resp applyPromoCode(String body, JsonObject me) {
        JsonElement parsed = JsonParser.parseString(body);
        String code = (parsed.isJsonPrimitive() ? parsed.getAsString() : body).trim();
        JsonObject inviter = null;
        for (JsonObject u : store.all("Users")) {
            if (u.has("InviteCode") && u.get("InviteCode").getAsString().equalsIgnoreCase(code)) {
                inviter = u;
            }
        }
        if (inviter != null) {
            if (inviter == me) {
                throw new Fail(400, -104, "You can't use your own invite code");
            }
            if (me.has("InvitedBy")) {
                throw new Fail(400, -102, "An invite code was already used");
            }
            Instant joined = me.has("DateJoined") ? ODataFilter.parseDate(me.get("DateJoined").getAsString(), ZoneId.of("UTC")) : Instant.EPOCH;
            if (joined.isBefore(Instant.now().minus(OLD_USER_DAYS, ChronoUnit.DAYS))) {
                throw new Fail(400, -103, "Invite codes are for new users");
            }
            me.add("InvitedBy", inviter.get("Id2"));
            me.addProperty("CreditBalance", balance(me).add(INVITE_CREDITS));
            BigDecimal earned = inviter.has("InviteCreditsEarned") ? inviter.get("InviteCreditsEarned").getAsBigDecimal() : BigDecimal.ZERO;
            BigDecimal reward = MAX_INVITE_CREDITS.subtract(earned).min(INVITE_CREDITS).max(BigDecimal.ZERO);
            inviter.addProperty("InviteCreditsEarned", earned.add(reward));
            inviter.addProperty("CreditBalance", balance(inviter).add(reward));
            return new Resp(200, credits(me, "EUR"));
        }
        JsonObject promo = null;
        for (JsonObject p : store.all("PromoCodes")) {
            if (p.get("Code").getAsString().equalsIgnoreCase(code)) {
                promo = p;
            }
        }
        if (promo == null) {
            throw new Fail(404, -101, "Unknown code " + code);
        }
        JsonArray used = me.has("UsedPromoCodes") ? me.getAsJsonArray("UsedPromoCodes") : new JsonArray();
        if (used.contains(promo.get("Code"))) {
            throw new Fail(400, -105, "This code was already used");
        }
        used.add(promo.get("Code"));
        me.add("UsedPromoCodes", used);
        me.addProperty("CreditBalance", balance(me).add(promo.get("Credits").getAsBigDecimal()));
        return new Resp(200, credits(me, promo.get("Currency").getAsString()));
    }

    // ---------------------------------------------------------------- $batch

    /** Applies each changeset of a multipart/mixed batch as a whole (rolled back on a failure). */
    private Resp batch(String body, String contentType, JsonObject me) {
        String boundary = boundary(contentType);
        List<String> lines = Arrays.asList(body.split("\r?\n", -1));
        String out = "batchresponse_" + UUID.randomUUID();
        // The response parts are joined with bare line feeds, where the MIME multipart format that
        // OData batches use calls for CRLF line breaks; incoming batches are split on either.
        StringBuilder resp = new StringBuilder();
        for (List<String> part : parts(lines, boundary)) {
            int blank = blankLine(part);
            String partType = header(part.subList(0, blank), "Content-Type");
            List<String> content = part.subList(Math.min(blank + 1, part.size()), part.size());
            resp.append("--").append(out).append("\n");
            if (partType != null && partType.startsWith("multipart/mixed")) {
                String cs = "changesetresponse_" + UUID.randomUUID();
                Map<String, List<JsonObject>> before = store.snapshot();
                StringBuilder inner = new StringBuilder();
                boolean failed = false;
                Resp failure = null;
                for (List<String> op : parts(content, boundary(partType))) {
                    // Content-ID headers of changeset requests are neither read nor echoed. So a
                    // later request cannot address an entity made earlier in the same changeset
                    // through a $-reference, as OData v3 allows.
                    Resp r = batchOperation(op, me);
                    inner.append("--").append(cs).append("\nContent-Type: application/http\nContent-Transfer-Encoding: binary\n\n")
                        .append(httpText(r));
                    if (r.status >= 400) {
                        failed = true;
                        failure = r;
                        break;
                    }
                }
                if (failed) {
                    store.restore(before);
                    resp.append("Content-Type: application/http\nContent-Transfer-Encoding: binary\n\n").append(httpText(failure));
                } else {
                    resp.append("Content-Type: multipart/mixed; boundary=").append(cs).append("\n\n")
                        .append(inner).append("--").append(cs).append("--\n");
                }
            } else {
                resp.append("Content-Type: application/http\nContent-Transfer-Encoding: binary\n\n")
                    .append(httpText(batchOperation(part, me)));
            }
        }
        resp.append("--").append(out).append("--\n");
        return new Resp(202, "multipart/mixed; boundary=" + out, resp.toString());
    }

    private Resp batchOperation(List<String> part, JsonObject me) {
        int blank = blankLine(part);
        List<String> http = part.subList(Math.min(blank + 1, part.size()), part.size());
        int i = 0;
        while (i < http.size() && http.get(i).trim().isEmpty()) {
            i++;
        }
        String[] line = http.get(i).trim().split(" ");
        int headersEnd = i + 1 + blankLine(http.subList(i + 1, http.size()));
        String type = header(http.subList(i + 1, Math.min(headersEnd, http.size())), "Content-Type");
        StringBuilder body = new StringBuilder();
        for (String l : http.subList(Math.min(headersEnd + 1, http.size()), http.size())) {
            body.append(l).append("\n");
        }
        String url = line[1].replaceFirst("^https?://[^/]+", "");
        String rawPath = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
        Map<String, String> q = parseQuery(url.contains("?") ? url.substring(url.indexOf('?') + 1) : null);
        String path = decode(rawPath).replaceFirst("^/api/v2/", "");
        return api(line[0], path, q, body.toString().trim(), type, me);
    }

    private static String httpText(Resp r) {
        // Every status below 300 gets the reason phrase OK and every other status gets Error,
        // rather than the standard phrase for its code.
        return "HTTP/1.1 " + r.status + " " + (r.status < 300 ? "OK" : "Error") + "\nContent-Type: " + r.type + "\n\n"
            + new String(r.body, StandardCharsets.UTF_8) + "\n";
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=\\s*\"?([^\";\\s]+)").matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            throw new Fail(400, "A $batch needs a multipart/mixed boundary");
        }
        return m.group(1);
    }

    private static List<List<String>> parts(List<String> lines, String boundary) {
        List<List<String>> parts = new ArrayList<>();
        List<String> cur = null;
        for (String l : lines) {
            String t = l.trim();
            if (t.equals("--" + boundary) || t.equals("--" + boundary + "--")) {
                if (cur != null) {
                    parts.add(cur);
                }
                cur = t.endsWith("--") && !t.equals("--" + boundary) ? null : new ArrayList<String>();
                if (cur == null) {
                    break;
                }
            } else if (cur != null) {
                cur.add(l);
            }
        }
        return parts;
    }

    private static int blankLine(List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).trim().isEmpty()) {
                return i;
            }
        }
        return lines.size();
    }

    private static String header(List<String> lines, String name) {
        for (String l : lines) {
            int c = l.indexOf(':');
            if (c > 0 && l.substring(0, c).trim().equalsIgnoreCase(name)) {
                return l.substring(c + 1).trim();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- pictures and payment page

    private Resp picture(String name) {
        byte[] stored = pictures.get(name);
        if (stored != null) {
            return new Resp(200, "image/jpeg", stored);
        }
        return new Resp(200, "image/png", solidPng(0xFF000000 | (name.hashCode() & 0x7F7F7F) | 0x404040, 64));
    }

    private Resp paymentPage(String purchaseId) {
        JsonObject p = store.first("TicketPurchases", "Id", purchaseId);
        if (p == null) {
            return new Resp(404, "text/html; charset=utf-8", "<html><body><p>No such payment.</p></body></html>");
        }
        JsonObject bank = p.has("Issuer") ? store.first("Mollie", "Id", p.get("Issuer").getAsString()) : null;
        String html = "<html><head><title>iDEAL payment</title></head><body>"
            + "<h1>iDEAL payment</h1>"
            + "<p>" + escape(p.get("Description").getAsString()) + "</p>"
            + "<p>Amount: EUR " + p.get("Amount").getAsString() + "</p>"
            + "<p>Bank: " + escape(bank == null ? "-" : bank.get("Name").getAsString()) + "</p>"
            + "<p>Status: " + p.get("PurchaseStatus").getAsString() + "</p>"
            + "<p>This local stand-in takes no payments; the purchase stays pending.</p>"
            + "</body></html>";
        return new Resp(200, "text/html; charset=utf-8", html);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A square PNG of one colour (no image library needed). */
    static byte[] solidPng(int argb, int size) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    raw.write((argb >> 16) & 0xFF);
                    raw.write((argb >> 8) & 0xFF);
                    raw.write(argb & 0xFF);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                z.write(buf, 0, deflater.deflate(buf));
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            java.nio.ByteBuffer ihdr = java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size);
            ihdr.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(png, "IHDR", ihdr.array());
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------- small helpers

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Percent-decodes everything (%2F, %24, %3D ...); '+' stays '+'. */
    static String decode(String s) {
        if (s == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            q.put(k, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }
}
