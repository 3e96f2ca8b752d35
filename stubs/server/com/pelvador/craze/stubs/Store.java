/* Back-end stand-in (tests and the start only): the in-memory store of the app's back-end,
 * seeded from backend-seed.json. Rows are JSON objects per entity set; navigation properties
 * are joins declared in NAVS; queries apply $filter, $orderby, $skip, $top, $expand and $select.
 * Tests read what the app wrote through all(), find() and first(). */
package com.pelvador.craze.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Store {

    /** A row together with the entity set it belongs to. */
    public static final class Ent {
        public final String coll;
        public final JsonObject row;

        Ent(String coll, JsonObject row) {
            this.coll = coll;
            this.row = row;
        }
    }

    /** Adds the per-caller fields (e.g. "Event.CurrentAttendance") to a row being written out. */
    public interface Decorator {
        void decorate(Ent e, JsonObject out);
    }

    /** Entity set, navigation, target set, local key, key in the target, "1" when many. */
    private static final String[][] NAVS = {
        {"Events", "Venue", "Venues", "VenueId", "Id", "0"},
        {"Events", "Owner", "Users", "OwnerId2", "Id2", "0"},
        {"Events", "Host", "Users", "HostId2", "Id2", "0"},
        {"Events", "Tickets", "Tickets", "Id2", "EventId2", "1"},
        {"Events", "EventTags", "EventTags", "Id2", "EventId2", "1"},
        {"Events", "Promotions", "Promotions", "Id2", "EventId2", "1"},
        {"Events", "Attendances", "Attendances", "Id2", "EventId2", "1"},
        {"EventTags", "Tag", "Tags", "TagId", "Id", "0"},
        {"Tickets", "Event", "Events", "EventId2", "Id2", "0"},
        {"Tickets", "TransactionFees", "TransactionFees", "Id", "TicketId", "1"},
        {"Tickets", "Discounts", "TicketDiscounts", "Id", "TicketId", "1"},
        {"TicketPurchases", "Ticket", "Tickets", "TicketId", "Id", "0"},
        {"TicketPurchases", "User", "Users", "UserId2", "Id2", "0"},
        {"Attendances", "Event", "Events", "EventId2", "Id2", "0"},
        {"Attendances", "User", "Users", "UserId2", "Id2", "0"},
        {"Friendships", "Follower", "Users", "FollowerId2", "Id2", "0"},
        {"Friendships", "Followed", "Users", "FollowedId2", "Id2", "0"},
        {"Plans", "Owner", "Users", "OwnerId2", "Id2", "0"},
        {"Plans", "Intents", "Intents", "Id2", "PlanId2", "1"},
        {"Plans", "Comments", "Comments", "Id2", "PlanId2", "1"},
        {"Intents", "User", "Users", "UserId2", "Id2", "0"},
        {"Intents", "Plan", "Plans", "PlanId2", "Id2", "0"},
        {"Comments", "Owner", "Users", "OwnerId2", "Id2", "0"},
        {"Venues", "Events", "Events", "Id", "VenueId", "1"},
    };

    /** Key properties of each entity set; the first is the one a bare key "(5)" names. */
    private static final Map<String, List<String>> KEYS = new HashMap<>();

    static {
        String[] keys = {
            "Users:Id2", "Events:Id2", "Venues:Id", "Categories:Id", "Tickets:Id", "TicketPurchases:Id",
            "Plans:Id2", "Comments:Id", "Attendances:EventId2,UserId2", "Friendships:FollowerId2,FollowedId2",
            "Intents:PlanId2,UserId2", "RecategorizationRequests:EventId2,UserId2", "UserDevices:NotificationsId",
            "FeaturedCities:Id", "FeedItems:Id", "Notifications:Id", "Logs:Id", "Promotions:Id", "Tags:Id",
            "EventTags:EventId2,TagId", "TransactionFees:Id", "TicketDiscounts:Id", "Mollie:Id", "PromoCodes:Code",
        };
        for (String k : keys) {
            String[] p = k.split(":");
            KEYS.put(p[0], Arrays.asList(p[1].split(",")));
        }
    }

    /** Server-only fields, never written out. */
    private static final Set<String> HIDDEN = new HashSet<>(Arrays.asList(
        "FacebookToken", "AuthToken", "FacebookFriends", "CreditBalance", "InviteCode", "UsedPromoCodes",
        "InvitedBy", "CoverPictureData", "Nonce"));

    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
        .withZone(ZoneOffset.UTC);

    private final Map<String, List<JsonObject>> sets = new LinkedHashMap<>();
    private final Instant start = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    /**
     * Loads the seed. String values "@+26" / "@-3" become dates that many hours from now (UTC),
     * and "${base}" in strings becomes the server's own base URL.
     */
    public Store(Path seed, String baseUrl) throws IOException {
        String text = new String(Files.readAllBytes(seed), StandardCharsets.UTF_8).replace("${base}", baseUrl);
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        for (Map.Entry<String, JsonElement> set : root.entrySet()) {
            if (set.getKey().startsWith("_")) {
                continue;
            }
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : set.getValue().getAsJsonArray()) {
                rows.add(resolveSeedDates(e.getAsJsonObject()));
            }
            sets.put(set.getKey(), rows);
        }
    }

    private JsonObject resolveSeedDates(JsonObject o) {
        for (Map.Entry<String, JsonElement> f : o.entrySet()) {
            JsonElement v = f.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().matches("@[-+]\\d+(\\.\\d+)?")) {
                long minutes = Math.round(Double.parseDouble(v.getAsString().substring(1)) * 60);
                f.setValue(new JsonPrimitive(DATE.format(start.plus(minutes, ChronoUnit.MINUTES))));
            } else if (v.isJsonObject()) {
                resolveSeedDates(v.getAsJsonObject());
            }
        }
        return o;
    }

    public static String now() {
        return DATE.format(Instant.now());
    }

    // ---------------------------------------------------------------- access (tests use these)

    /** The live rows of an entity set (empty if none yet). */
    public synchronized List<JsonObject> all(String set) {
        List<JsonObject> rows = sets.get(set);
        if (rows == null) {
            rows = new ArrayList<>();
            sets.put(set, rows);
        }
        return rows;
    }

    /** Rows whose properties equal the given name/value pairs, e.g. find("Users", "Id", "1015..."). */
    public synchronized List<JsonObject> find(String set, Object... namesAndValues) {
        Map<String, String> key = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            key.put(namesAndValues[i].toString(), String.valueOf(namesAndValues[i + 1]));
        }
        return find(set, key);
    }

    public synchronized JsonObject first(String set, Object... namesAndValues) {
        List<JsonObject> rows = find(set, namesAndValues);
        return rows.isEmpty() ? null : rows.get(0);
    }

    synchronized List<JsonObject> find(String set, Map<String, String> key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : all(set)) {
            boolean ok = true;
            for (Map.Entry<String, String> k : key.entrySet()) {
                if (!k.getValue().equals(canon(row.get(k.getKey())))) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                out.add(row);
            }
        }
        return out;
    }

    /** Canonical text of a key value: 5, 5.0 and "5" are all "5". */
    public static String canon(JsonElement v) {
        if (v == null || v.isJsonNull()) {
            return null;
        }
        if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
            double d = v.getAsDouble();
            return d == Math.rint(d) ? String.valueOf((long) d) : v.getAsString();
        }
        return v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    public static List<String> keyNames(String set) {
        List<String> k = KEYS.get(set);
        return k != null ? k : Collections.singletonList("Id");
    }

    /** Parses a key segment: "5", "Id2=5", "EventId2=1,UserId2=2", "Id='x',Provider='Facebook'". */
    public static Map<String, String> parseKey(String set, String inside) {
        Map<String, String> key = new LinkedHashMap<>();
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char ch : inside.toCharArray()) {
            if (ch == '\'') {
                quoted = !quoted;
            }
            if (ch == ',' && !quoted) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        parts.add(cur.toString());
        for (String p : parts) {
            int eq = p.indexOf('=');
            String name = eq < 0 ? keyNames(set).get(0) : p.substring(0, eq).trim();
            String value = (eq < 0 ? p : p.substring(eq + 1)).trim();
            if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            key.put(name, value);
        }
        return key;
    }

    /** Next free integer value of a key property. */
    public synchronized long nextId(String set, String prop) {
        long max = 0;
        for (JsonObject row : all(set)) {
            String v = canon(row.get(prop));
            if (v != null && v.matches("\\d+")) {
                max = Math.max(max, Long.parseLong(v));
            }
        }
        return max + 1;
    }

    public synchronized JsonObject insert(String set, JsonObject row) {
        all(set).add(row);
        return row;
    }

    public synchronized void remove(String set, JsonObject row) {
        all(set).remove(row);
    }

    /** A deep copy of every set, for rolling back a failed $batch changeset. */
    synchronized Map<String, List<JsonObject>> snapshot() {
        Map<String, List<JsonObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<JsonObject>> s : sets.entrySet()) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject r : s.getValue()) {
                rows.add(r.deepCopy());
            }
            copy.put(s.getKey(), rows);
        }
        return copy;
    }

    synchronized void restore(Map<String, List<JsonObject>> snapshot) {
        sets.clear();
        sets.putAll(snapshot);
    }

    // ---------------------------------------------------------------- navigation and paths

    private static String[] nav(String set, String name) {
        for (String[] n : NAVS) {
            if (n[0].equals(set) && n[1].equals(name)) {
                return n;
            }
        }
        return null;
    }

    /** Follows a navigation: an Ent (or null) for a single one, a List of Ent for a collection. */
    public synchronized Object navigate(Ent e, String name) {
        String[] n = nav(e.coll, name);
        if (n == null) {
            return null;
        }
        String local = canon(e.row.get(n[3]));
        List<Ent> out = new ArrayList<>();
        if (local != null) {
            for (JsonObject r : all(n[2])) {
                if (local.equals(canon(r.get(n[4])))) {
                    out.add(new Ent(n[2], r));
                }
            }
        }
        if (n[5].equals("1")) {
            return out;
        }
        return out.isEmpty() ? null : out.get(0);
    }

    /** Value at a path such as "Event/DateStart" or "Venue/Coordinates", starting at a row. */
    public Object path(Ent e, String path) {
        return pathFrom(e, Collections.<String, Ent>emptyMap(), path);
    }

    Object pathFrom(Ent self, Map<String, Ent> vars, String path) {
        String[] segs = path.split("/");
        Object cur = self;
        int i = 0;
        if (vars.containsKey(segs[0])) {
            cur = vars.get(segs[0]);
            i = 1;
        }
        for (; i < segs.length && cur != null; i++) {
            String s = segs[i];
            if (cur instanceof Ent) {
                Ent e = (Ent) cur;
                cur = nav(e.coll, s) != null ? navigate(e, s) : e.row.get(s);
            } else if (cur instanceof JsonObject) {
                cur = ((JsonObject) cur).get(s);
            } else {
                cur = null;
            }
        }
        return cur;
    }

    // ---------------------------------------------------------------- queries

    /** Applies $filter, $orderby, $skip and $top to rows of a set. */
    public List<Ent> query(String set, List<JsonObject> rows, Map<String, String> q) {
        List<Ent> out = new ArrayList<>();
        String filter = q.get("$filter");
        ODataFilter.Expr expr = filter == null || filter.trim().isEmpty() ? null : ODataFilter.parse(filter);
        for (JsonObject r : new ArrayList<>(rows)) {
            Ent e = new Ent(set, r);
            if (expr == null || ODataFilter.matches(expr, this, e)) {
                out.add(e);
            }
        }
        if (q.get("$orderby") != null && !q.get("$orderby").trim().isEmpty()) {
            Collections.sort(out, ODataFilter.orderBy(this, q.get("$orderby")));
        }
        int skip = q.containsKey("$skip") ? Integer.parseInt(q.get("$skip")) : 0;
        int top = q.containsKey("$top") ? Integer.parseInt(q.get("$top")) : Integer.MAX_VALUE;
        int from = Math.min(skip, out.size());
        int to = (int) Math.min((long) from + top, out.size());
        return new ArrayList<>(out.subList(from, to));
    }

    /** Writes one row out with its expanded navigations and selected properties. */
    public JsonObject write(Ent e, String expand, String select, Decorator decorator) {
        return write(e, expandTree(expand), select == null || select.trim().isEmpty() ? null
            : new HashSet<>(Arrays.asList(select.replace(" ", "").split(","))), decorator);
    }

    private JsonObject write(Ent e, Map<String, Object> expand, Set<String> select, Decorator decorator) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> f : e.row.entrySet()) {
            if (!HIDDEN.contains(f.getKey()) && (select == null || select.contains(f.getKey()))) {
                out.add(f.getKey(), f.getValue().deepCopy());
            }
        }
        if (decorator != null && select == null) {
            decorator.decorate(e, out);
        }
        for (Map.Entry<String, Object> x : expand.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> sub = (Map<String, Object>) x.getValue();
            Object target = navigate(e, x.getKey());
            if (target instanceof List) {
                JsonArray arr = new JsonArray();
                for (Object t : (List<?>) target) {
                    arr.add(write((Ent) t, sub, null, decorator));
                }
                out.add(x.getKey(), arr);
            } else if (target != null) {
                out.add(x.getKey(), write((Ent) target, sub, null, decorator));
            } else if (nav(e.coll, x.getKey()) != null) {
                out.add(x.getKey(), com.google.gson.JsonNull.INSTANCE);
            }
        }
        return out;
    }

    private static Map<String, Object> expandTree(String expand) {
        Map<String, Object> tree = new LinkedHashMap<>();
        if (expand == null || expand.trim().isEmpty()) {
            return tree;
        }
        for (String p : expand.replace(" ", "").split(",")) {
            Map<String, Object> node = tree;
            for (String seg : p.split("/")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> child = (Map<String, Object>) node.get(seg);
                if (child == null) {
                    child = new LinkedHashMap<>();
                    node.put(seg, child);
                }
                node = child;
            }
        }
        return tree;
    }
}
