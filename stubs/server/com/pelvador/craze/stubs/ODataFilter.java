/* Back-end stand-in (tests and the start only): parses and evaluates the OData v3 $filter and
 * $orderby forms the app builds (or/and/not, eq ne gt lt le ge, substringof, geo.distance over
 * geography'SRID=4326;POINT (lon lat)' in metres, Nav/any(), Nav/any(p: ...), datetimeoffset'...'
 * and navigation paths), over the rows of Store. */
package com.pelvador.craze.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ODataFilter {

    /** A parsed expression, evaluated against one row. */
    public interface Expr {
        Object eval(Ctx ctx);
    }

    /** The row being tested, plus the lambda variables in scope. */
    public static final class Ctx {
        final Store store;
        final Store.Ent self;
        final Map<String, Store.Ent> vars;

        Ctx(Store store, Store.Ent self, Map<String, Store.Ent> vars) {
            this.store = store;
            this.self = self;
            this.vars = vars;
        }
    }

    private final String src;
    private final List<String> toks = new ArrayList<>();
    private int pos;

    private ODataFilter(String src) {
        this.src = src;
        tokenize();
    }

    public static Expr parse(String filter) {
        ODataFilter p = new ODataFilter(filter);
        Expr e = p.orExpr();
        if (p.pos != p.toks.size()) {
            throw new IllegalArgumentException("Unexpected '" + p.toks.get(p.pos) + "' in $filter: " + filter);
        }
        return e;
    }

    public static boolean matches(Expr expr, Store store, Store.Ent row) {
        return Boolean.TRUE.equals(expr.eval(new Ctx(store, row, new HashMap<String, Store.Ent>())));
    }

    /** Builds a comparator from an $orderby value such as "Event/DateStart desc,Name". */
    public static Comparator<Store.Ent> orderBy(final Store store, String orderby) {
        Comparator<Store.Ent> result = null;
        for (String part : orderby.split(",")) {
            String[] words = part.trim().split("\\s+");
            final String path = words[0];
            final boolean desc = words.length > 1 && words[1].equalsIgnoreCase("desc");
            Comparator<Store.Ent> c = new Comparator<Store.Ent>() {
                @Override
                public int compare(Store.Ent a, Store.Ent b) {
                    Object va = value(store.path(a, path));
                    Object vb = value(store.path(b, path));
                    // Nulls sort first ascending, as SQL Server does.
                    if (va == null || vb == null) {
                        int n = va == null ? (vb == null ? 0 : -1) : 1;
                        return desc ? -n : n;
                    }
                    int r = compareValues(va, vb);
                    return desc ? -r : r;
                }
            };
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }

    // ---------------------------------------------------------------- tokens

    private static final Pattern TOKEN = Pattern.compile(
        "\\s*(?:([A-Za-z][A-Za-z0-9]*'(?:[^']|'')*')"      // typed literal: datetimeoffset'...'
            + "|('(?:[^']|'')*')"                           // string literal
            + "|(-?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?[LMDdfm]?)" // number
            + "|([A-Za-z_$][A-Za-z0-9_.$/]*)"                // identifier or path
            + "|([(),:]))");

    private void tokenize() {
        Matcher m = TOKEN.matcher(src);
        int at = 0;
        while (at < src.length()) {
            if (src.substring(at).trim().isEmpty()) {
                break;
            }
            if (!m.find(at) || m.start() != at) {
                throw new IllegalArgumentException("Bad $filter near: " + src.substring(at));
            }
            for (int g = 1; g <= 5; g++) {
                if (m.group(g) != null) {
                    toks.add(m.group(g));
                }
            }
            at = m.end();
        }
    }

    private String peek() {
        return pos < toks.size() ? toks.get(pos) : null;
    }

    private String next() {
        if (pos >= toks.size()) {
            throw new IllegalArgumentException("Unexpected end of $filter: " + src);
        }
        return toks.get(pos++);
    }

    private void expect(String t) {
        String n = next();
        if (!n.equals(t)) {
            throw new IllegalArgumentException("Expected '" + t + "' but found '" + n + "' in $filter: " + src);
        }
    }

    // ---------------------------------------------------------------- grammar

    private Expr orExpr() {
        Expr left = andExpr();
        while ("or".equals(peek())) {
            next();
            final Expr l = left, r = andExpr();
            left = new Expr() {
                @Override
                public Object eval(Ctx c) {
                    return Boolean.TRUE.equals(l.eval(c)) || Boolean.TRUE.equals(r.eval(c));
                }
            };
        }
        return left;
    }

    private Expr andExpr() {
        Expr left = notExpr();
        while ("and".equals(peek())) {
            next();
            final Expr l = left, r = notExpr();
            left = new Expr() {
                @Override
                public Object eval(Ctx c) {
                    return Boolean.TRUE.equals(l.eval(c)) && Boolean.TRUE.equals(r.eval(c));
                }
            };
        }
        return left;
    }

    private Expr notExpr() {
        if ("not".equals(peek())) {
            next();
            final Expr inner = notExpr();
            return new Expr() {
                @Override
                public Object eval(Ctx c) {
                    return !Boolean.TRUE.equals(inner.eval(c));
                }
            };
        }
        return comparison();
    }

    private Expr comparison() {
        final Expr left = primary();
        final String op = peek();
        if (op == null || !op.matches("eq|ne|gt|lt|le|ge")) {
            return left;
        }
        next();
        final Expr right = primary();
        return new Expr() {
            @Override
            public Object eval(Ctx c) {
                Object a = value(left.eval(c));
                Object b = value(right.eval(c));
                if (a == null || b == null) {
                    boolean same = a == null && b == null;
                    return op.equals("eq") ? same : op.equals("ne") ? !same : false;
                }
                int r = compareValues(a, b);
                switch (op) {
                    case "eq": return r == 0;
                    case "ne": return r != 0;
                    case "gt": return r > 0;
                    case "lt": return r < 0;
                    case "le": return r <= 0;
                    default: return r >= 0;
                }
            }
        };
    }

    private Expr primary() {
        String t = next();
        if (t.equals("(")) {
            Expr e = orExpr();
            expect(")");
            return e;
        }
        if (t.startsWith("'")) {
            return constant(unquote(t));
        }
        int q = t.indexOf('\'');
        if (q > 0) {
            return constant(typedLiteral(t.substring(0, q), unquote(t.substring(q))));
        }
        if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-') {
            return constant(Double.valueOf(t.replaceAll("[LMDdfm]$", "")));
        }
        if (t.equals("true") || t.equals("false")) {
            return constant(Boolean.valueOf(t));
        }
        if (t.equals("null")) {
            return constant(null);
        }
        if ("(".equals(peek()) && !t.endsWith("/any") && !t.endsWith("/all")) {
            return function(t);
        }
        if (t.endsWith("/any") || t.endsWith("/all")) {
            return lambda(t.substring(0, t.length() - 4), t.endsWith("/all"));
        }
        final String path = t;
        return new Expr() {
            @Override
            public Object eval(Ctx c) {
                return c.store.pathFrom(c.self, c.vars, path);
            }
        };
    }

    private Expr function(final String name) {
        expect("(");
        final List<Expr> args = new ArrayList<>();
        if (!")".equals(peek())) {
            args.add(orExpr());
            while (",".equals(peek())) {
                next();
                args.add(orExpr());
            }
        }
        expect(")");
        return new Expr() {
            @Override
            public Object eval(Ctx c) {
                List<Object> v = new ArrayList<>();
                for (Expr a : args) {
                    v.add(value(a.eval(c)));
                }
                switch (name) {
                    case "substringof":
                        return v.get(0) != null && v.get(1) != null
                            && v.get(1).toString().toLowerCase().contains(v.get(0).toString().toLowerCase());
                    case "startswith":
                        return v.get(0) != null && v.get(1) != null
                            && v.get(0).toString().toLowerCase().startsWith(v.get(1).toString().toLowerCase());
                    case "tolower":
                        return v.get(0) == null ? null : v.get(0).toString().toLowerCase();
                    case "geo.distance": {
                        double[] a = point(v.get(0)), b = point(v.get(1));
                        return a == null || b == null ? null : (Object) distanceMetres(a[1], a[0], b[1], b[0]);
                    }
                    default:
                        throw new IllegalArgumentException("Unknown function " + name);
                }
            }
        };
    }

    /** Nav/any() (not empty) and Nav/any(p: expr), with p bound to each related row. */
    private Expr lambda(final String navPath, final boolean all) {
        expect("(");
        String var = null;
        Expr body = null;
        if (!")".equals(peek())) {
            var = next();
            expect(":");
            body = orExpr();
        }
        expect(")");
        final String v = var;
        final Expr b = body;
        return new Expr() {
            @Override
            public Object eval(Ctx c) {
                Object related = c.store.pathFrom(c.self, c.vars, navPath);
                List<Store.Ent> rows = related instanceof List ? castList(related) : new ArrayList<Store.Ent>();
                if (b == null) {
                    return !rows.isEmpty();
                }
                for (Store.Ent r : rows) {
                    Map<String, Store.Ent> vars = new HashMap<>(c.vars);
                    vars.put(v, r);
                    boolean ok = Boolean.TRUE.equals(b.eval(new Ctx(c.store, c.self, vars)));
                    if (all && !ok) {
                        return false;
                    }
                    if (!all && ok) {
                        return true;
                    }
                }
                return all;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static List<Store.Ent> castList(Object o) {
        return (List<Store.Ent>) o;
    }

    private static Expr constant(final Object v) {
        return new Expr() {
            @Override
            public Object eval(Ctx c) {
                return v;
            }
        };
    }

    private static String unquote(String t) {
        return t.substring(1, t.length() - 1).replace("''", "'");
    }

    private static final Pattern WKT_POINT = Pattern.compile(
        "(?i)(?:SRID=\\d+;)?POINT\\s*\\(\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\)");

    private static Object typedLiteral(String type, String text) {
        switch (type) {
            case "datetimeoffset":
            case "datetime":
                return parseDate(text, ZoneOffset.UTC);
            case "geography":
            case "geometry": {
                Matcher m = WKT_POINT.matcher(text);
                if (!m.matches()) {
                    throw new IllegalArgumentException("Unsupported geography literal " + text);
                }
                return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
            }
            default:
                return text;
        }
    }

    // ---------------------------------------------------------------- values

    /** Turns what a path or literal gives into a comparable value (JSON leaves unwrapped). */
    static Object value(Object o) {
        if (o instanceof Store.Ent) {
            return ((Store.Ent) o).row;
        }
        if (o instanceof JsonPrimitive) {
            JsonPrimitive p = (JsonPrimitive) o;
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                return p.getAsDouble();
            }
            return p.getAsString();
        }
        if (o instanceof JsonElement && ((JsonElement) o).isJsonNull()) {
            return null;
        }
        return o;
    }

    static int compareValues(Object a, Object b) {
        if (a instanceof Instant || b instanceof Instant) {
            Instant ia = toInstant(a), ib = toInstant(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
        }
        Double da = toNumber(a), db = toNumber(b);
        if (da != null && db != null) {
            return Double.compare(da, db);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Double toNumber(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?")) {
            return Double.valueOf((String) o);
        }
        return null;
    }

    private static Instant toInstant(Object o) {
        if (o instanceof Instant) {
            return (Instant) o;
        }
        if (o instanceof String) {
            try {
                return parseDate((String) o, ZoneOffset.UTC);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /** ISO-8601 with or without an offset; text without one is read in the given zone. */
    public static Instant parseDate(String text, ZoneId zoneWhenMissing) {
        String t = text.trim();
        if (t.matches(".*(Z|[+-]\\d\\d:?\\d\\d)$")) {
            if (t.matches(".*[+-]\\d\\d\\d\\d$")) {
                t = t.substring(0, t.length() - 2) + ":" + t.substring(t.length() - 2);
            }
            return OffsetDateTime.parse(t).toInstant();
        }
        return LocalDateTime.parse(t).atZone(zoneWhenMissing).toInstant();
    }

    /** A point as {lon, lat}, from a geography literal, GeoJSON or {Latitude, Longitude}. */
    static double[] point(Object o) {
        if (o instanceof double[]) {
            return (double[]) o;
        }
        if (o instanceof JsonObject) {
            JsonObject j = (JsonObject) o;
            if (j.has("coordinates") && j.get("coordinates").isJsonArray()) {
                JsonArray a = j.getAsJsonArray("coordinates");
                return new double[] {a.get(0).getAsDouble(), a.get(1).getAsDouble()};
            }
            if (j.has("Latitude") && j.has("Longitude")) {
                return new double[] {j.get("Longitude").getAsDouble(), j.get("Latitude").getAsDouble()};
            }
        }
        return null;
    }

    /** Great-circle distance in metres (haversine on a sphere of the Earth's mean radius). */
    public static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
