/*
 * Builds OData HTTP requests and hands them to ODataClient, either asynchronously or
 * synchronously. An ODataRequest holds the API path, version, method, query options and an
 * optional payload. Each execute call serializes the payload to JSON in a StringEntity and turns
 * the path and options into an encoded URI. Static helpers build $filter, $expand and navigation
 * strings by plain string concatenation, with Operand supplying the operator tokens. BatchBuilder
 * builds multipart $batch bodies that use two random UUID boundaries; its mPayload is set only by
 * a build method.
 */
package com.pelvador.craze.httpclients.odata;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvador.craze.entities.IEntityObject;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.UserDevice;
import com.pelvador.craze.httpclients.JsonHelper;
import com.pelvador.craze.httpclients.odata.ODataClient.Method;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.entity.StringEntity;

public class ODataRequest {
    public static final String KEY_FILTER = "$filter";
    public static final String KEY_TOP = "$top";
    public static final String KEY_ORDERBY = "$orderby";
    public static final String KEY_EXPAND = "$expand";
    public static final String KEY_SKIP = "$skip";
    public static final String KEY_SELECT = "$select";
    public static final String KEY_USER_TYPES = "userTypes";

    public static final String ORDER_DESC = "desc";

    /**
     * Coordinates go in longitude first, then latitude, as in a WKT POINT (x y). Locale.US keeps
     * the decimal point, and %f prints six decimals, so LatLng(51.5, -0.12) gives POINT (-0.120000
     * 51.500000).
     */
    private static final String GEO_PATTERN = "geo.distance(Venue/Coordinates,geography'SRID=4326;POINT (%1$f %2$f)')";
    private static final String FEATURED_CITIES_GEO_PATTERN = "geo.distance(Coordinates,geography'SRID=4326;POINT (%1$f %2$f)') lt Distance";
    /**
     * The third argument is put inside the any() lambda unchanged, so it can refer to the
     * promotion variable p.
     */
    private static final String PROMOTED_GEO_PATTERN = "Promotions/any() and Promotions/any(p:geo.distance(p/Coordinates,geography'SRID=4326;POINT (%1$f %2$f)') lt p/Distance and (%3$s))";
    private static final String CONTAINS_PATTERN = "substringof('%1$s', %2$s)";

    private String mApi;
    private int mVersion;
    private Method mMethod;
    /**
     * Options are keyed by name, so adding a name again replaces its value. HashMap order decides
     * the order of the query string.
     */
    private HashMap<String, Object> mQueryParams;
    private Object mPayload;
    private Context mContext;

    public ODataRequest(Context context, Method method, String api, int version, Object payload) {
        mContext = context;
        mApi = api;
        mVersion = version;
        mMethod = method;
        mQueryParams = new HashMap<String, Object>();
        mPayload = payload;
    }

    public ODataRequest(Context context, Method method, String api, int version) {
        this(context, method, api, version, null);
    }

    public ODataRequest addQueryParam(String name, Object value) {
        // A null value is ignored and does not remove a value set earlier under the same name.
        if (value != null) {
            mQueryParams.put(name, value);
        }
        return this;
    }

    public ODataRequest setPayload(IEntityObject payload) {
        // Stores the entity's DTO, not the entity, so the DTO is what gets serialized. A null
        // payload throws here.
        mPayload = payload.getDto();
        return this;
    }

    public void execute(AsyncHttpResponseHandler responseHandler) {
        StringEntity entityPayload = buildEntity();
        // The query is rebuilt on each execute, so options added after a previous call are
        // included.
        String api = buildQuery(mApi, mQueryParams);
        ODataClient.execute(mContext, mMethod, api, mVersion, entityPayload, responseHandler);
    }

    public void execute() {
        execute(null);
    }

    public String executeSynchronous() {
        return executeSynchronous(null);
    }

    public String executeSynchronous(AtomicInteger statusCodeToReturn) {
        StringEntity entityPayload = buildEntity();
        String api = buildQuery(mApi, mQueryParams);
        // The status-code holder is passed through unchanged; null is allowed by the no-argument
        // overload.
        return ODataClient.executeSynchronous(mContext, mMethod, api, mVersion, entityPayload, statusCodeToReturn);
    }

    public static String createPromotedGeoFilter(LatLng location, String dateFilters) {
        return String.format(Locale.US, PROMOTED_GEO_PATTERN, location.longitude, location.latitude, dateFilters);
    }

    public static String createFeaturedCitiesGeoFilter(LatLng location) {
        return String.format(Locale.US, FEATURED_CITIES_GEO_PATTERN, location.longitude, location.latitude);
    }

    public static String createGeoFilterPart(LatLng location) {
        return String.format(Locale.US, GEO_PATTERN, location.longitude, location.latitude);
    }

    public static String createContainsFilter(String query, String propertyName) {
        // escapeSql doubles single quotes in the search text, so O'Neil becomes O''Neil inside the
        // quoted literal. The property name is inserted unescaped.
        return String.format(CONTAINS_PATTERN, StringEscapeUtils.escapeSql(query), propertyName);
    }

    /**
     * Quotes the right side and adds no prefix, so buildFilter("Name", Operand.EQ, "Bob") gives
     * Name eq 'Bob'. The right side is not escaped.
     */
    public static String buildFilter(String left, Operand operand, Object right) {
        return buildFilter(left, operand, right, true, "");
    }

    public static String buildFilter(String left, Operand operand, Object right, boolean quotedRight, String rightPrefix) {
        String s = "";
        // If either side is null, an empty string is returned and nothing else is checked.
        if (left != null && right != null) {
            StringBuilder expression = new StringBuilder();
            // AND and OR join two expressions as they are and ignore quotedRight and rightPrefix.
            // For example, "A eq 1" AND "B eq 2" gives A eq 1 and B eq 2.
            if (operand == Operand.AND || operand == Operand.OR) {
                expression.append(left).append(operand.getName()).append(right);
            }
            else {
                expression.append(left).append(operand.getName());
                // The prefix goes between the operator and the value, so prefix datetime with
                // value X and GT gives Date gt datetime'X'.
                expression.append(rightPrefix);
                if (quotedRight) {
                    expression.append("'" + right + "'");
                }
                else {
                    expression.append(right);
                }
            }
            s = expression.toString();
        }
        return s;
    }

    /**
     * Builds only the operator and right-hand side, for appending to an expression that already
     * exists. The parenthesis flag applies only to AND and OR, and quotedRight and rightPrefix
     * apply only to the comparison operators.
     */
    public static String buildFilterEnd(Operand operand, Object right, boolean quotedRight, boolean addParenthesis,
        String rightPrefix) {
        StringBuilder expression = new StringBuilder();
        if (operand == Operand.AND || operand == Operand.OR) {
            expression.append(operand.getName());
            if (addParenthesis) {
                expression.append("(" + right + ")");
            }
            else {
                expression.append(right);
            }
        }
        else if (operand == Operand.NONE) {
            // NONE writes the bare right side and ignores quoting, parentheses and prefix.
            expression.append(right);
        }
        else {
            expression.append(operand.getName()).append(rightPrefix);
            if (quotedRight) {
                expression.append("'" + right + "'");
            }
            else {
                expression.append(right);
            }
        }

        return expression.toString();
    }

    /**
     * Because the first term is written with NONE, its quoting, parentheses and prefix flags have
     * no effect either.
     */
    public static void appendFilterEnd(StringBuilder filterBuilder, Operand operand, Object right, boolean quotedRight,
        boolean addParenthesis, String rightPrefix) {
        if (filterBuilder.length() > 0) {
            filterBuilder.append(buildFilterEnd(operand, right, quotedRight, addParenthesis, rightPrefix));
        }
        else {
            // The first term gets no leading operand
            filterBuilder.append(buildFilterEnd(Operand.NONE, right, quotedRight, addParenthesis, rightPrefix));
        }
    }

    /**
     * The first argument goes in bare and each later one gets a comma, so ("a", "b") gives (a,b).
     * No arguments gives ().
     */
    public static String buildParenthesisFilter(String... args) {
        StringBuilder result = new StringBuilder();
        StringBuilder filter = new StringBuilder();
        for (String arg : args) {
            appendFilterEnd(filter, Operand.COMMA, arg, false, false, "");
        }
        result.append("(").append(filter.toString()).append(")");
        return result.toString();
    }

    public static String createExpandProperty(List<String> navigationProperties) {
        // For example, [Venue, Promotions] gives Venue,Promotions for $expand.
        return TextUtils.join(",", navigationProperties);
    }

    public static String buildNavigationProperty(String... navigations) {
        // For example, ("Venue", "City") gives the navigation path Venue/City.
        return TextUtils.join("/", navigations);
    }

    private ArrayList<Pair<String, Object>> getListQueryParams(HashMap<String, Object> queryParams) {
        ArrayList<Pair<String, Object>> list = new ArrayList<Pair<String, Object>>();
        ArrayList<String> keys = new ArrayList<String>(queryParams.keySet());
        for (String key : keys) {
            list.add(new Pair<String, Object>(key, queryParams.get(key)));
        }

        return list;
    }

    private String buildQuery(String api, HashMap<String, Object> queryParams) {
        // appendPath encodes api as one path segment, and appendQueryParameter encodes each key
        // and value. The result has no scheme or host, which leaves ODataClient to supply them.
        Uri.Builder builder = new Uri.Builder();
        builder.appendPath(api);
        ArrayList<Pair<String, Object>> listQueryParams = getListQueryParams(queryParams);
        for (Pair<String, Object> queryParam : listQueryParams) {
            String key = queryParam.first;
            // Values are never null here, because addQueryParam drops nulls.
            String value = queryParam.second.toString();
            builder.appendQueryParameter(key, value);
        }
        String output = builder.toString();
        return output;
    }

    private StringEntity buildEntity() {
        // With no payload, an empty string is still wrapped, so every request gets an entity.
        String payloadString = "";
        if (mPayload != null) {
            // Dates are written without a time zone, and longs are written as JSON strings. The
            // exclusion strategies decide which fields are left out.
            Gson gsonLoader = new GsonBuilder()
                .addDeserializationExclusionStrategy(new GsonDeserializationExclusionStrategy())
                .addSerializationExclusionStrategy(new GsonSerializationExclusionStrategy())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").setLongSerializationPolicy(LongSerializationPolicy.STRING)
                .create();
            payloadString = gsonLoader.toJson(mPayload);
        }
        StringEntity entityPayload = JsonHelper.buildFilterEntity(payloadString);
        return entityPayload;
    }

    /**
     * Builds an OData $batch body by hand. Construct it with a single object or a list, call the
     * matching build method, and then execute.
     */
    public static class BatchBuilder {
        private static final String BATCH_SUFFIX = "$batch";
        private Context mContext;
        private Method mMethod;
        /**
         * Every batch is sent to the fixed $batch path rather than to an entity set.
         */
        private String mApi = BATCH_SUFFIX;
        /**
         * Set only by buildGCMUpdateRequest or buildFollowFriendsRequest. Executing before either
         * one passes a null body to buildFilterEntity.
         */
        String mPayload;
        private Object mObjectPayload;
        private List<Object> mObjectsPayload;
        /**
         * mGUID1 is the outer batch boundary and mGUID2 the changeset boundary. Both are new for
         * each builder, so a build method called twice reuses them.
         */
        private UUID mGUID1;
        private UUID mGUID2;

        private BatchBuilder(Context context, Method method) {
            mContext = context;
            mGUID1 = UUID.randomUUID();
            mGUID2 = UUID.randomUUID();
            mMethod = method;
        }

        public BatchBuilder(Context context, Method method, Object payload) {
            this(context, method);
            mObjectPayload = payload;
        }

        public BatchBuilder(Context context, Method method, List<Object> payload) {
            this(context, method);
            mObjectsPayload = payload;
        }

        public void execute() {
            StringEntity entityPayload = JsonHelper.buildFilterEntity(mPayload);
            // The protocol version is fixed at 2, and the batch boundary UUID goes to the client
            // together with the body.
            ODataClient.BatchClient.executeBatch(mContext, mMethod, mApi, 2, entityPayload, mGUID1, null);
        }

        public String executeSynchronous(AtomicInteger statusCode) {
            StringEntity entityPayload = JsonHelper.buildFilterEntity(mPayload);
            String response = ODataClient.BatchClient.executeSynchronous(mContext, mMethod, mApi, 2, entityPayload, statusCode, mGUID1);
            return response;
        }

        public void execute(AsyncHttpResponseHandler handler) {
            StringEntity entityPayload = JsonHelper.buildFilterEntity(mPayload);
            ODataClient.BatchClient.executeBatch(mContext, mMethod, mApi, 2, entityPayload, mGUID1, handler);
        }

        // One changeset: delete the device's old registration, then post the new one
        public BatchBuilder buildGCMUpdateRequest() {
            // Its ten arguments, in order, are: batch, changeset, changeset, host, device key for
            // DELETE, changeset, host, JSON body for POST, changeset, batch.
            String placeHolder = "--batch_%s \nContent-Type: multipart/mixed; boundary=changeset_%s \n\n"
                + "--changeset_%s \nContent-Type: application/http \nContent-Transfer-Encoding: binary\n\n"
                + "DELETE http://%s/api/v2/UserDevices(%s) HTTP/1.1\nContent-Type: application/json\n\n"
                + "--changeset_%s\nContent-Type: application/http\nContent-Transfer-Encoding: binary\n\n"
                + "POST http://%s/api/v2/UserDevices HTTP/1.1\nContent-Type: application/json\n\n"
                + "%s\n\n"
                + "--changeset_%s--\n\n--batch_%s--";
            // Requires the single-object constructor with a UserDevice. Another type throws
            // ClassCastException, and a null payload fails on getNotificationsId.
            UserDevice device = (UserDevice) mObjectPayload;
            mPayload = String.format(placeHolder, mGUID1, mGUID2, mGUID2, "api.service.example",
                device.getNotificationsId(), mGUID2, "api.service.example", serializeObjectPayload(), mGUID2, mGUID1);
            return this;
        }

        /**
         * Puts one POST to Friendships per list element, all in one changeset. Requires the list
         * constructor, because mObjectsPayload is null otherwise. A list of two gives two parts
         * between the same boundaries.
         */
        public BatchBuilder buildFollowFriendsRequest() {
            StringBuilder bodyBuilder = new StringBuilder();
            String placeHolderStart = String.format("--batch_%s \nContent-Type: multipart/mixed; boundary=changeset_%s \n\n", mGUID1, mGUID2);
            bodyBuilder.append(placeHolderStart);
            String repeatingPlaceHolder = "--changeset_%s\nContent-Type: application/http\nContent-Transfer-Encoding: "
                + "binary\n\nPOST http://%s/api/v2/Friendships HTTP/1.1\nContent-Type: application/json\n\n%s\n\n";
            for (int i = 0; i < mObjectsPayload.size(); i++) {
                String serializedContent = serializeObject(mObjectsPayload.get(i));
                String newPart = String.format(repeatingPlaceHolder, mGUID2, "api.service.example", serializedContent);
                bodyBuilder.append(newPart);
            }
            // A boundary followed by -- closes the changeset first and then the batch, which is
            // the reverse of the opening order.
            String endPart = String.format("\n--changeset_%s-- \n\n--batch_%s--", mGUID2, mGUID1);
            bodyBuilder.append(endPart);
            mPayload = bodyBuilder.toString();
            return this;
        }

        private String serializeObject(Object object) {
            // Unlike buildEntity, no long policy is set, so longs stay JSON numbers in batch
            // parts.
            Gson gsonLoader = new GsonBuilder()
                .addDeserializationExclusionStrategy(new GsonDeserializationExclusionStrategy())
                .addSerializationExclusionStrategy(new GsonSerializationExclusionStrategy())
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            String payloadString = gsonLoader.toJson(object);
            return payloadString;
        }

        private String serializeObjectPayload() {
            return serializeObject(mObjectPayload);
        }
    }

    /**
     * Gives the operator tokens for the filter helpers. The numeric value is used only to detect
     * NONE.
     */
    public enum Operand {
        EQ(0), GT(1), LT(2), OR(3), AND(4), NONE(5), EQ_SIGN(6), COMMA(7), NE(8), GE(9), LE(10);
        private int mValue;

        Operand(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public String getName() {
            // Value 5 is NONE, which renders as nothing so that a bare term can be appended.
            if (this.mValue == 5) {
                return "";
            }
            if (this.equals(EQ_SIGN)) {
                return "=";
            }
            if (this.equals(COMMA)) {
                return ",";
            }
            // Word operators are lowercased and padded with spaces, so GE becomes " ge ". EQ_SIGN
            // and COMMA have no padding.
            return " " + this.toString().toLowerCase(Locale.getDefault()) + " ";
        }
    }
}
