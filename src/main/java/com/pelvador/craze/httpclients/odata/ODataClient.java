/*
 * Builds ODataRequest objects for the server's REST resources and sends raw calls through
 * PrivateServerRestClient. Most public factories take a resource path from the constants and fill
 * in keys with String.format. They attach $filter, $expand, $select, $orderby, $skip and $top
 * query parameters and return the request for the caller to run. Filter text is built up in a
 * StringBuilder by the private add*Filters helpers, which buildEventRequest calls in a fixed order
 * before it creates the request. execute and executeSynchronous map a Method to the matching
 * asynchronous or blocking client call, and the nested BatchClient does the same for multipart
 * batch bodies; the remaining static helpers read the value field or the paging cursor out of a
 * JSON response string.
 */
package com.pelvador.craze.httpclients.odata;

import android.content.Context;

import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.EventWrapper.AttendanceType;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.Provider;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Attendance;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Comment;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Event;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Friendship;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Intent;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Log;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Plan;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.PurchaseRequest;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.User;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.UserDevice;
import com.pelvador.craze.httpclients.JsonHelper;
import com.pelvador.craze.httpclients.PrivateServerRestClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.google.android.gms.maps.model.LatLng;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and executes OData requests against the private server API.
 */
public class ODataClient {

    private static final String TAG = "ODataClient";

    /**
     * Hours used by addDateFilters. The lower start bound moves back by this amount and is then
     * moved forward again for the end bound, so with 6 and a requested start of 18:00 the filter
     * asks for DateStart after 12:00 and DateEnd after 18:00.
     */
    public static final int FETCH_EVENT_HOURS_BEFORE = 6;

    public static final int OLD_VERSION = 2;

    /**
     * API version passed to PrivateServerRestClient by both createRequest overloads, getCategories
     * and the synchronous login post.
     */
    public static final int NEW_VERSION = 2;

    public final static String USERS = "Users";

    /**
     * Key-addressed user path: %d takes the user's Id2, so 42 gives Users(Id2=42). getUser and
     * updateOnboardingStatus fill it the same way.
     */
    public final static String USER = "Users(Id2=%d)";

    public final static String USER_DEVICES = "UserDevices";

    /**
     * The NotificationsId is inserted through %s without quotes, so the key text appears in the
     * path exactly as the device object returns it.
     */
    public final static String USER_DEVICE = "UserDevices(NotificationsId=%s)";

    public final static String EVENTS = "Events";

    /**
     * Composed from EVENTS, giving Events/$summary.
     */
    public final static String EVENTS_SUMMARY = EVENTS + "/$summary";

    /**
     * getEvents compares its api argument with this path and leaves $expand off when they are
     * equal.
     */
    public final static String RECOMMENDATION_EVENTS = "Recommendations/Events";

    public final static String PLAN = "Plans(Id2=%d)";

    public final static String PLANS = "Plans";

    public final static String FEED = "FeedItems";

    public final static String FEED_ACTIVITIES = "FeedItems/Activities";

    public final static String FEED_PLANS = "FeedItems/Plans";

    public final static String RECATEGORIZE_EVENT = "RecategorizationRequests";

    public final static String ME = "Users/Me";

    public final static String FOLLOWER = "Follower";

    public final static String FOLLOWED = "Followed";

    public final static String IMPORT_USERS_EVENTS = "Events/Import";

    public final static String ATTENDANCES = "Attendances";

    public final static String FRIENDSHIP = "Friendships";

    public final static String CATEGORIES = "Categories";

    public final static String LOG_ON_CRAZE = "Users/Login";

    public final static String LOGS = "Logs";

    public final static String COMMENTS = "Comments";

    /**
     * Legacy event key made of the provider-side id and the provider name, both quoted.
     * getEventSingle falls back to it when the Id2 is not positive.
     */
    public final static String EVENT_OLD = "Events(Id='%s',Provider='%s')";

    public final static String EVENT = "Events(Id2=%d)";

    public final static String FRIENDS_ON_APP = "Users/Friends";

    public final static String INTENTS = "Intents";

    private final static String TICKETS = "Tickets";

    /**
     * Purchase action on one ticket: %d is the ticket id, so 5 gives Tickets(Id=5)/Purchase.
     */
    private final static String TICKETS_PURCHASE = TICKETS +"(Id=%d)/Purchase";

    /**
     * Action on one event: %d is the event's Id2, giving Events(Id2=n)/RequestTickets.
     */
    private final static String TICKETS_REQUEST = EVENTS + "(Id2=%d)/RequestTickets";

    private static final String MOLLIE_BANKS = "Mollie";

    private static final String FEATURED_CITIES = "FeaturedCities";

    /**
     * Two path segments are filled in: the provider-side id first, then the provider name, in the
     * order getEventId2 passes them.
     */
    private static final String GET_ID2 = "SystemTasks/GetId2/%s/%s";

    private static final String VENUE = "Venues(Id=%d)/DetailedVenueInfo";

    private static final String NOTIFICATIONS = "Notifications";

    private static final String NOTIFICATIONS_MARK_READ = "MarkRead";

    private static final String TICKET_PURCHASES = "TicketPurchases";

    /**
     * Uses %s, so getTicketPurchase inserts the caller's id string as given, without quotes.
     */
    private static final String TICKET_PURCHASE = TICKET_PURCHASES + "(Id=%s)";

    private static final String POPULAR_USERS_NEARBY_BASE_URL = "Recommendations/Users";

    /**
     * Comma-separated userTypes value that getPopularUsersNearby sends when isOrganizer is true;
     * POPULAR_PEOPLE_NEARBY_VALUE is sent otherwise.
     */
    private static final String POPULAR_ORGANIZERS_NEARBY_VALUE = "Organizer,UserOrganizer,Venue,UserVenue,OrganizerVenue,UserOrganizerVenue";

    private static final String POPULAR_PEOPLE_NEARBY_VALUE = "User";

    private static final String PROMO_CODES = "PromoCodes";

    private static final String CREDITS = "PromoCodes/Credits";

    private static final String APPLY_PROMO_CODE = "PromoCodes/Apply";

    private static final String INVITE_CODE = "PromoCodes/InviteCode";

    private static final String INTERESTS = "Users/SelectCategories";

    private static final String PAYMENT_TOKEN = "Braintree/PaymentToken";

    /**
     * HTTP verbs known to the dispatch methods. Each constant carries a distinct integer code, and
     * execute, executeSynchronous and BatchClient compare those codes through getValue instead of
     * comparing the constants directly.
     */
    public static enum Method {
        GET(0),
        POST(1),
        DELETE(2),
        PATCH(3);

        private int mCode;

        private Method(int value) {
            mCode = value;
        }

        public int getValue() {
            return mCode;
        }
    }

    /**
     * Body-less request at NEW_VERSION; the overload below adds a payload object.
     */
    public static ODataRequest createRequest(Context context, Method httpMethod, String api) {
        return makeVersionedRequest(context, httpMethod, api, ODataClient.NEW_VERSION, null);
    }

    public static ODataRequest createRequest(Context context, Method httpMethod, String api, Object payload) {
        return makeVersionedRequest(context, httpMethod, api, ODataClient.NEW_VERSION, payload);
    }

    /**
     * Both createRequest overloads construct their requests here, passing NEW_VERSION;
     * getCategories calls the ODataRequest constructor directly instead.
     */
    public static ODataRequest makeVersionedRequest(Context context, Method httpMethod, String api,
                                                    int version, Object payload) {
        ODataRequest request = new ODataRequest(context, httpMethod, api, version, payload);
        return request;
    }

    public static void execute(Context context, Method httpMethod, String api, int version,
                               HttpEntity payload, AsyncHttpResponseHandler responseHandler) {
        // Picks the asynchronous client call by Method code. GET and DELETE ignore payload, while
        // POST and PATCH send it with an application/json content type and the given handler.
        if (httpMethod.getValue() == Method.GET.getValue()) {
            PrivateServerRestClient.get(api, version, responseHandler);
        } else if (httpMethod.getValue() == Method.POST.getValue()) {
            PrivateServerRestClient.post(context, api, version, payload, "application/json", responseHandler);
        } else if(httpMethod.getValue() == Method.DELETE.getValue()) {
            PrivateServerRestClient.delete(api, version, responseHandler);
        } else if(httpMethod.getValue() == Method.PATCH.getValue()) {
            PrivateServerRestClient.patch(context, api, version, payload, "application/json", responseHandler);
        }
    }

    /**
     * Blocking version of execute that returns the response body as a string. Only GET, POST and
     * PATCH are handled, so for DELETE no call is made and null is returned. returnedStatusCode
     * goes only to the POST and PATCH calls, not to the GET.
     */
    public static String executeSynchronous(Context context, Method httpMethod, String api, int version,
                                            HttpEntity payload, AtomicInteger returnedStatusCode) {
        String response = null;
        if (httpMethod.getValue() == Method.GET.getValue()) {
            response = PrivateServerRestClient
                    .synchronousGet(context, api, version, null);
        } else if (httpMethod.getValue() == Method.POST.getValue()) {
            response = PrivateServerRestClient
                    .synchronousPost(api, version, payload, returnedStatusCode, null);
        } else if (httpMethod.getValue() == Method.PATCH.getValue()) {
            response = PrivateServerRestClient.synchronousPatch(api, version,
                    payload, returnedStatusCode);
        }
        return response;
    }

    public static ODataRequest getPlan(Context context, Id planId) {
        // Plans are addressed by numeric Id2. The expand brings back the owner, the user of each
        // intent, and the comments with their owners in one response.
        String api = String.format(PLAN, planId.getId2());
        String expandProperties = ODataRequest.createExpandProperty(
                Arrays.asList("Owner",
                        "Intents/User",
                        "Comments",
                        "Comments/Owner"));
        return createRequest(context, Method.GET, api).addQueryParam("$expand", expandProperties);
    }

    public static ODataRequest getLoggedUser(Context context){
        // The current-user endpoint is called with POST, not GET.
        return createRequest(context, Method.POST, ME);
    }

    public static ODataRequest getUser(Context context, Id userId) {
        String api = String.format(USER, userId.getId2());
        return createRequest(context, Method.GET, api);
    }

    public static ODataRequest getEventId2(Context context, Id eventId) {
        // Asks the server for the Id2 that belongs to a provider-side id. A provider id abc with a
        // provider whose toString is P gives SystemTasks/GetId2/abc/P.
        return createRequest(context, Method.GET, String.format(GET_ID2, eventId.getIdFromProvider(),
                eventId.getProvider().toString()));
    }

    public static ODataRequest getEventSingle(Context context, Id eventId) {
        // Ticket fees and discounts are expanded through the Tickets navigation, so the event,
        // venue, owner, host and ticket details arrive together.
        String expandProperties = ODataRequest.createExpandProperty(
                Arrays.asList("Venue",
                        "Owner",
                        "Host",
                        "Tickets",
                        ODataRequest.buildNavigationProperty("Tickets", "TransactionFees"),
                        ODataRequest.buildNavigationProperty("Tickets", "Discounts")));
        String api;
        // An Id2 of 0 or less selects the legacy key built from getIdFromProvider and the
        // provider's toString instead of Events(Id2=n).
        if (eventId.getId2() > 0) {
            api = String.format(EVENT, eventId.getId2());
        } else {
            api = String.format(EVENT_OLD, eventId.getIdFromProvider(), eventId.getProvider().toString());
        }
        return createRequest(context, Method.GET, api).addQueryParam("$expand", expandProperties);
    }

    public static ODataRequest getEventsSummary(Context context, String api, int visibilityFilter, int skip, int take, String orderByKey, String searchQuery, LatLng location, double searchRadius, Date dateStart, Date dateEnd, List<CategoryWrapper> selectedCategories) {
        // Plain event query with empty prefixes, no user or attendance filter and no $expand. All
        // filtering, ordering and paging come from buildEventRequest.
        final String searchPrefix = "";
        final String dataPrefix = "";
        final boolean secondDateIsEventEndDate = false;
        final Id userId = null;
        final AttendanceType[] attendanceTypes = null;
        ODataRequest request = buildEventRequest(context, api, visibilityFilter, skip, take, orderByKey,
                searchPrefix, searchQuery, location, searchRadius, dataPrefix, secondDateIsEventEndDate,
                dateStart, dateEnd, selectedCategories, userId, attendanceTypes);
        return request;
    }

    public static ODataRequest getEvents(Context context, String api, int visibilityFilter, int skip, int take, String orderByKey, String searchQuery, LatLng location, double searchRadius, Date dateStart, Date dateEnd, List<CategoryWrapper> selectedCategories) {
        final String searchPrefix = "";
        final String dataPrefix = "";
        final boolean secondDateIsEventEndDate = false;
        final Id userId = null;
        final AttendanceType[] attendanceTypes = null;
        // The venue, owner and tag expansion is built first but attached only when api is not the
        // recommendations path.
        String expandProperties = ODataRequest.createExpandProperty(Arrays.asList("Venue", "Owner", "EventTags/Tag"));
        ODataRequest request = buildEventRequest(context, api, visibilityFilter, skip, take, orderByKey,
                searchPrefix, searchQuery, location, searchRadius, dataPrefix, secondDateIsEventEndDate, dateStart,
                dateEnd, selectedCategories, userId, attendanceTypes);
        if (!api.equals(RECOMMENDATION_EVENTS)) {
            request.addQueryParam("$expand", expandProperties);
        }
        return request;
    }

    public static ODataRequest getFeaturedCities(Context context, LatLng location) {
        // The filter is the featured-cities geo condition ANDed with a date window anchored at the
        // current time. Results are ordered by DateEnd, latest first.
        StringBuilder filterBuilder = new StringBuilder();
        String locationFilter = ODataRequest.createFeaturedCitiesGeoFilter(location);
        ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, locationFilter, false, false, "");
        // Because the end date is null, addFeaturedDateFilters adds only the running-now
        // condition: DateStart le now and DateEnd gt now.
        addFeaturedDateFilters(filterBuilder, new Date(), null, "");
        ODataRequest request = createRequest(context, Method.GET, FEATURED_CITIES);
        request.addQueryParam("$filter", filterBuilder.toString());
        request.addQueryParam("$orderby", "DateEnd desc");
        return request;
    }

    public static ODataRequest getUsersEvents(Context context, String api, int visibilityFilter, int skip, int take, String orderByKey, String searchQuery, LatLng location, double searchRadius, Date dateStart, Date dateEnd, List<CategoryWrapper> selectedCategories, Id userId, AttendanceType[] attendanceTypes) {
        // The entities queried here reach the event through an Event navigation, so name, date and
        // category fields get the Event/ prefix. The UserId2 and Type filters stay unprefixed.
        String searchPrefix = "Event/";
        String dataPrefix = "Event/";
        // True only when an end date is given without a start date; the value is passed on to
        // buildEventRequest.
        boolean secondDateIsEventEndDate = dateStart == null && dateEnd != null;
        String expandProperties = ODataRequest.createExpandProperty(
                Arrays.asList("Event",
                        ODataRequest.buildNavigationProperty("Event", "Venue"),
                        ODataRequest.buildNavigationProperty("Event", "Owner")
        ));
        ODataRequest request = buildEventRequest(context, api, visibilityFilter, skip, take, orderByKey,
                searchPrefix, searchQuery, location, searchRadius, dataPrefix, secondDateIsEventEndDate,
                dateStart, dateEnd, selectedCategories, userId, attendanceTypes);
        request.addQueryParam("$expand", expandProperties);
        return request;
    }

    public static ODataRequest getVenue(Context ctx, Id venueId) {
        // Detailed venue info is requested with POST on Venues(Id=n)/DetailedVenueInfo, keyed by
        // the venue's Id2.
        String api = String.format(VENUE, venueId.getId2());
        return createRequest(ctx, Method.POST, api);
    }

    public static ODataRequest markNotificationsAsRead(Context context, List<Long> notifications) {
        // Action path Notifications/MarkRead; the list of notification ids is sent as the request
        // body.
        String api = NOTIFICATIONS + "/" + NOTIFICATIONS_MARK_READ;
        ODataRequest request = createRequest(context, Method.POST, api, notifications);
        return request;
    }

    public static ODataRequest getNotifications(Context context, int skip, int take){
        // Skip and take are added even when negative, unlike the methods below that drop negative
        // values.
        ODataRequest request = createRequest(context, Method.GET, NOTIFICATIONS)
                .addQueryParam("$skip", skip).addQueryParam("$top", take);
        return request;
    }

    public static ODataRequest getFeed(Context context, Id userId, int skip, int take, boolean showProfileFeed) {
        StringBuilder apiBuilder = new StringBuilder();
        // For a profile feed, a parenthesised UserId2 key built with EQ_SIGN is appended to
        // FeedItems. Otherwise the activity path is used and userId is never dereferenced, so it
        // may be null in that case.
        if(showProfileFeed) {
            apiBuilder.append(FEED);
            String userId2Filter = ODataRequest.
                    buildFilter("UserId2", ODataRequest.Operand.EQ_SIGN, userId.getId2(), false, "");
            apiBuilder.append(ODataRequest.buildParenthesisFilter(userId2Filter));
        } else {
            apiBuilder.append(FEED_ACTIVITIES);
        }
        return createRequest(context, Method.GET, apiBuilder.toString())
                .addQueryParam("$skip", skip)
                .addQueryParam("$top", take);
    }

    public static ODataRequest getPlans(Context context, int skip, int take){
        // Plan feed path; paging parameters are added whatever their sign.
        return createRequest(context, Method.GET, FEED_PLANS)
                .addQueryParam("$skip", skip)
                .addQueryParam("$top", take);
    }

    public static ODataRequest getPopularUsersNearby(Context context, int skip, int take, boolean isOrganizer){
        String apiUrl = POPULAR_USERS_NEARBY_BASE_URL;
        ODataRequest request = createRequest(context, Method.GET, apiUrl);
        // isOrganizer chooses which userTypes list the recommendation endpoint receives.
        if(isOrganizer){
            request.addQueryParam("userTypes", POPULAR_ORGANIZERS_NEARBY_VALUE);
        } else {
            request.addQueryParam("userTypes", POPULAR_PEOPLE_NEARBY_VALUE);
        }
        // A negative skip or take leaves that parameter out of the request; the same rule recurs
        // in the methods below.
        if(skip>=0){
            request.addQueryParam("$skip", skip);
        }
        if(take>=0){
            request.addQueryParam("$top", take);
        }
        return request;
    }

    public static ODataRequest getTicketPurchases(Context context, int skip, int take) {
        ODataRequest request = createRequest(context, Method.GET, TICKET_PURCHASES);
        if(skip>=0){
            request.addQueryParam("$skip", skip);
        }
        if(take>=0){
            request.addQueryParam("$top", take);
        }
        // Event.class.getSimpleName() yields Event, so the expand paths are Ticket/Event/Venue and
        // Ticket/Event/Owner.
        String expandEvent = String.format("%s/%s", "Ticket", Event.class.getSimpleName());
        String expandProperties = ODataRequest.createExpandProperty(
                Arrays.asList(String.format("%s/%s", expandEvent, "Venue"),
                        String.format("%s/%s", expandEvent, "Owner")));
        request.addQueryParam("$expand", expandProperties);
        StringBuilder filterBuilder = new StringBuilder();
        // Purchases are limited to the signed-in user by reading the current user's Id2 from
        // UserWrapper when the request is built. Precondition: getCurrentUser must return a user
        // with an id.
        String idFilter = ODataRequest.buildFilter("UserId2", ODataRequest.Operand.EQ,
                UserWrapper.getCurrentUser(context).getUserId().getId2(), false, "");
        ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, idFilter, false, false, "");
        request.addQueryParam("$filter", filterBuilder.toString());
        return request;
    }

    public static ODataRequest getTicketPurchase(Context context, String id) {
        // Uses the same expansion as getTicketPurchases, but addresses a single purchase by key
        // and adds no user filter or paging.
        String api = String.format(TICKET_PURCHASE, id);
        ODataRequest request = createRequest(context, Method.GET, api);
        String expandEvent = String.format("%s/%s", "Ticket", Event.class.getSimpleName());
        String expandProperties = ODataRequest.createExpandProperty(
                Arrays.asList(String.format("%s/%s", expandEvent, "Venue"),
                        String.format("%s/%s", expandEvent, "Owner")));
        request.addQueryParam("$expand", expandProperties);
        return request;
    }

    public static ODataRequest getUsersUnaddedFriendsInApp(Context context, int skip, int take){
        // The friends list is requested with POST; a negative skip or take is left out.
        ODataRequest request = createRequest(context, Method.POST, FRIENDS_ON_APP);
        if(skip>=0){
            request.addQueryParam("$skip", skip);
        }
        if(take>=0){
            request.addQueryParam("$top", take);
        }
        return request;
    }

    public static ODataRequest getUsers(Context context, String searchQuery, int skip, int take) {
        StringBuilder filterBuilder = new StringBuilder();
        // A FullName contains-filter is added only for a non-empty query. Otherwise $filter is
        // still added, with the empty builder text as its value.
        if (searchQuery!=null && !searchQuery.isEmpty()) {
            String nameFilter = ODataRequest.createContainsFilter(searchQuery, "FullName");
            ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, nameFilter, false, false, "");
        }
        ODataRequest request = createRequest(context, Method.GET, USERS).addQueryParam("$filter", filterBuilder.toString());
        if(skip>=0){
            request.addQueryParam("$skip", skip);
        }
        if(take>=0){
            request.addQueryParam("$top", take);
        }
        return request;
    }

    public static ODataRequest getEventGuests(Context context, Id eventId, int skip, int take) {
        StringBuilder filterBuilder = new StringBuilder();
        // Guests are attendances of this event whose Type is one of three accepted values.
        String eventId2Filter = ODataRequest.buildFilter("EventId2", ODataRequest.Operand.EQ, eventId.getId2(), false, "");
        ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, eventId2Filter, false, false, "");
        EventWrapper.AttendanceType[] acceptedTypes
                = new EventWrapper.AttendanceType[]{EventWrapper.AttendanceType.WILLGO, EventWrapper.AttendanceType.DIDGO, EventWrapper.AttendanceType.MAYBE};
        StringBuilder attendaceBuilder = new StringBuilder();
        // WILLGO, DIDGO and MAYBE are joined with OR in a separate builder. The combined text is
        // then appended as one AND operand after the EventId2 condition.
        for (EventWrapper.AttendanceType attendanceType : acceptedTypes) {
            String attendanceFilter = ODataRequest.buildFilter("Type", ODataRequest.Operand.EQ, attendanceType, true, "");
            ODataRequest.appendFilterEnd(attendaceBuilder, ODataRequest.Operand.OR, attendanceFilter, true, false, "");
        }
        ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, attendaceBuilder.toString(), false, true, "");
        String expandProperties = ODataRequest.createExpandProperty(
                Arrays.asList(User.class.getSimpleName()));
        // $expand is given the User entity name, and $select gets the createExpandProperty result
        // for that same name.
        ODataRequest request = createRequest(context, Method.GET, ATTENDANCES).
                addQueryParam("$filter", filterBuilder.toString())
                .addQueryParam("$expand", User.class.getSimpleName())
                .addQueryParam("$select", expandProperties);
        if(skip>=0){
            request.addQueryParam("$skip", skip);
        }
        if(take>=0){
            request.addQueryParam("$top", take);
        }
        return request;
    }

    /**
     * Adds up to three conditions, each field carrying dataPrefix. With dateStart, events must
     * start after dateStart minus FETCH_EVENT_HOURS_BEFORE and end after dateStart; with dateEnd,
     * they must start before dateEnd. Example: start 18:00 and end 23:00 give DateStart gt 12:00,
     * DateEnd gt 18:00 and DateStart lt 23:00, all formatted with JsonHelper.outputServerFormat as
     * datetimeoffset.
     */
    private static void addDateFilters(StringBuilder filterBuilder, Date dateStart, Date dateEnd, String dataPrefix) {
        if (dateStart!=null) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(dateStart);
            // Calendar.getInstance uses the default time zone, and the HOUR arithmetic rolls
            // across days, so 03:00 becomes 21:00 on the previous day.
            startCal.add(Calendar.HOUR, -FETCH_EVENT_HOURS_BEFORE);
            Date time = startCal.getTime();
            String dateStartString = JsonHelper.outputServerFormat.format(time);
            String dateStartFilter = ODataRequest.buildFilter
                    (dataPrefix + "DateStart", ODataRequest.Operand.GT, dateStartString, true, "datetimeoffset");
            ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, dateStartFilter, false, false, "");

            // Built from the shifted time, not from dateStart. Adding the same hours back lands on
            // dateStart, so events that began up to six hours earlier still match if they have not
            // ended by then.
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(time);
            endCal.add(Calendar.HOUR, FETCH_EVENT_HOURS_BEFORE);
            Date dateEndLowerBound = endCal.getTime();
            String dateEndLowerBoundString = JsonHelper.outputServerFormat.format(dateEndLowerBound);
            String dateEndLowerBoundFilter = ODataRequest.buildFilter
                    (dataPrefix + "DateEnd", ODataRequest.Operand.GT, dateEndLowerBoundString, true, "datetimeoffset");
            ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, dateEndLowerBoundFilter, false, false, "");
        }
        // Independent of dateStart, so an end-only range still limits the start date.
        if(dateEnd!=null){
            String dateEndString = JsonHelper.outputServerFormat.format(dateEnd);
            String dateEndFilter = ODataRequest.buildFilter
                    (dataPrefix + "DateStart", ODataRequest.Operand.LT, dateEndString, true, "datetimeoffset");
            ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, dateEndFilter, false, false, "");
        }
    }

    /**
     * Builds one date clause and ANDs it onto filterBuilder. An item matches if it is running at
     * dateStart, or, when dateEnd is given, if it starts in the half-open range from dateStart to
     * dateEnd. Example: start 10:00 and end 22:00 match something running at 10:00 or starting
     * between 10:00 and 21:59.
     */
    private static void addFeaturedDateFilters(StringBuilder filterBuilder, Date dateStart, Date dateEnd, String dataPrefix) {
        StringBuilder filter = new StringBuilder();
        // The same formatted start time is the bound for both running-now comparisons and for the
        // range's lower bound.
        String dateStartString = JsonHelper.outputServerFormat.format(dateStart);
        String dateStartFilter = ODataRequest.buildFilter
                (dataPrefix + "DateStart", ODataRequest.Operand.LE, dateStartString, true, "datetimeoffset");
        ODataRequest.appendFilterEnd(filter, ODataRequest.Operand.AND, dateStartFilter, false, false, "");

        dateStartFilter = ODataRequest.buildFilter
                (dataPrefix + "DateEnd", ODataRequest.Operand.GT, dateStartString, true, "datetimeoffset");
        ODataRequest.appendFilterEnd(filter, ODataRequest.Operand.AND, dateStartFilter, false, false, "");

        if(dateEnd!=null){
            // The range conditions go into their own builder so that together they form a single
            // operand of the OR.
            StringBuilder rangeFilter = new StringBuilder();

            String dateEndString = JsonHelper.outputServerFormat.format(dateEnd);
            dateStartFilter = ODataRequest.buildFilter
                    (dataPrefix + "DateStart", ODataRequest.Operand.GE, dateStartString, true, "datetimeoffset");
            ODataRequest.appendFilterEnd(rangeFilter, ODataRequest.Operand.AND, dateStartFilter, false, false, "");

            dateStartFilter = ODataRequest.buildFilter
                    (dataPrefix + "DateStart", ODataRequest.Operand.LT, dateEndString, true, "datetimeoffset");
            ODataRequest.appendFilterEnd(rangeFilter, ODataRequest.Operand.AND, dateStartFilter, false, false, "");

            ODataRequest.appendFilterEnd(filter, ODataRequest.Operand.OR, rangeFilter, false, false, "");
        }
        // The whole clause built in filter is appended to filterBuilder as one AND operand.
        ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, filter.toString(), false, true, "");
    }

    private static void addLocationFilters(StringBuilder filterBuilder, LatLng location, double searchRadius) {
        if (location!=null) {
            // A location needs both parts: the geo expression from createGeoFilterPart, followed
            // by an LT comparison against searchRadius. With a null location neither part is
            // added.
            String geoStartFilter = ODataRequest.createGeoFilterPart(location);
            ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, geoStartFilter, false, false, "");
            ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.LT, searchRadius, false, false, "");
        }
    }

    private static void addCategoriesFilters(StringBuilder filterBuilder, List<CategoryWrapper> selectedCategories, String dataPrefix) {
        // Categories are matched by their provider-side id, joined with OR, and the group becomes
        // one AND operand. Ids 3 and 8 compare the prefixed CategoryId to 3 or to 8. A null or
        // empty list adds nothing.
        if (selectedCategories!=null && selectedCategories.size()>0) {
            StringBuilder categoriesBuilder = new StringBuilder();
            for (int i=0; i<selectedCategories.size(); i++) {
                CategoryWrapper category = selectedCategories.get(i);
                String categoryFilter = ODataRequest.buildFilter(dataPrefix + "CategoryId",
                        ODataRequest.Operand.EQ, category.getCategoryId().getIdFromProvider(), false, "");
                ODataRequest.appendFilterEnd(categoriesBuilder, ODataRequest.Operand.OR, categoryFilter, false, false, "");
            }
            ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, categoriesBuilder.toString(), false, true, "");
        }
    }

    private static void addUserFilters(StringBuilder filterBuilder, Id userId) {
        if (userId!=null) {
            // UserId2 is compared without a prefix, even when the date and category fields carry
            // Event/.
            String userId2Filter = ODataRequest.buildFilter("UserId2", ODataRequest.Operand.EQ, userId.getId2(), false, "");
            ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, userId2Filter, false, false, "");
        }
    }

    private static void addAttendanceTypeFilters(StringBuilder filterBuilder, AttendanceType[] attendanceTypes) {
        // Each attendance type becomes a Type comparison with the quoted flag true, joined with
        // OR. A null or empty array adds nothing.
        if (attendanceTypes!=null && attendanceTypes.length>0) {
            StringBuilder attendaceBuilder = new StringBuilder();
            for (int i=0; i<attendanceTypes.length; i++) {
                String attendanceFilter = ODataRequest.
                        buildFilter("Type", ODataRequest.Operand.EQ, attendanceTypes[i], true, "");
                ODataRequest.appendFilterEnd(attendaceBuilder, ODataRequest.Operand.OR, attendanceFilter, true, false, "");
            }
            ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, attendaceBuilder.toString(), false, true, "");
        }
    }

    private static void addSearchFilters(StringBuilder filterBuilder, String searchQuery, String searchPrefix) {
        // Name contains-search on the prefixed Name field, skipped for a null or empty query.
        if (searchQuery!=null && !searchQuery.isEmpty()) {
            String nameFilter = ODataRequest.createContainsFilter(searchQuery, searchPrefix + "Name");
            ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, nameFilter, false, false, "");
        }
    }

    /**
     * Shared builder for event listings. A positive searchRadius turns on the full filter set. A
     * zero or negative radius with a location switches to a promoted-events query. With neither,
     * no date or location filter is written. A ZScore ordering adds an attendee threshold, and
     * empty filter text leaves $filter out entirely.
     */
    private static ODataRequest buildEventRequest(Context context,
                                                  String api,
                                                  int visibilityFilter,
                                                  int skip,
                                                  int take,
                                                  String orderByKey,
                                                  String searchPrefix,
                                                  String searchQuery,
                                                  LatLng location,
                                                  double searchRadius,
                                                  String dataPrefix,
                                                  boolean secondDateIsEventEndDate,
                                                  Date dateStart,
                                                  Date dateEnd,
                                                  List<CategoryWrapper> selectedCategories,
                                                  Id userId,
                                                  AttendanceType[] attendanceTypes) {
        StringBuilder filterBuilder = new StringBuilder();

        // The helper order fixes the order of conditions in the filter text: dates, location,
        // categories, user, attendance type, name search. A positive radius with a null location
        // still applies all the other filters.
        if (searchRadius > 0) {
            addDateFilters(filterBuilder, dateStart, dateEnd, dataPrefix);
            addLocationFilters(filterBuilder, location, searchRadius);
            addCategoriesFilters(filterBuilder, selectedCategories, dataPrefix);
            addUserFilters(filterBuilder, userId);
            addAttendanceTypeFilters(filterBuilder, attendanceTypes);
            addSearchFilters(filterBuilder, searchQuery, searchPrefix);
        } else if (location!=null){
            // No search radius: restrict to promoted events around the location
            StringBuilder dateFilters = new StringBuilder();
            // Date conditions for the promoted query are built with the p/ prefix and passed with
            // the location to createPromotedGeoFilter. Categories, user, attendance type and
            // search text are not applied in this branch.
            addFeaturedDateFilters(dateFilters, dateStart, dateEnd, "p/");
            String geoFilter = ODataRequest.createPromotedGeoFilter(location, dateFilters.toString());
            ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, geoFilter, false, true, "");
            // When an end date is given, the event's own unprefixed dates must also fit the
            // featured window.
            if(dateEnd!=null) {
                addFeaturedDateFilters(filterBuilder, dateStart, dateEnd, "");
            }
        }

        // The request is created before the ZScore check, which can still extend filterBuilder, so
        // $filter is read from the builder only afterwards.
        ODataRequest request = createRequest(context, Method.GET, api);

        if (orderByKey != null) {
            request.addQueryParam("$orderby", orderByKey);
            // Any order key containing ZScore also requires TotalAttendeeCount greater than 35,
            // appended after all other conditions. For example, orderByKey "ZScore desc" sets
            // $orderby and adds this filter.
            if (orderByKey.contains("ZScore")) {
                String attendeesCountFilter = ODataRequest.
                        buildFilter("TotalAttendeeCount", ODataRequest.Operand.GT, 35, false, "");
                ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, attendeesCountFilter, false, false, "");
            }
        }
        // No radius, no location and no ZScore ordering leave the builder empty, and then no
        // $filter parameter is sent.
        if (filterBuilder.length() > 0) {
            request.addQueryParam("$filter", filterBuilder.toString());
        }
        if (skip >= 0) {
            request.addQueryParam("$skip", skip);
        }
        if (take >= 0) {
            request.addQueryParam("$top", take);
        }
        return request;
    }

    public static ODataRequest getPaymentToken(Context context) {
        // GET with an explicit null payload, the same result as the three-argument createRequest.
        ODataRequest request = ODataClient.createRequest(context, Method.GET, PAYMENT_TOKEN, null);
        return request;
    }

    public static ODataRequest buyTickets(
            Context context, long ticketId, PurchaseRequest purchaseRequest) {
        // The ticket id goes into the action path, and the purchase request object is the POST
        // body.
        ODataRequest request = ODataClient.createRequest(
                context, Method.POST, String.format(TICKETS_PURCHASE, ticketId), purchaseRequest);
        return request;
    }

    public static ODataRequest requestTickets(Context context, EventWrapper event, boolean shouldRequest) {
        // The body is a single Join flag carrying shouldRequest, sent to the RequestTickets action
        // of the event's Id2.
        HashMap<String, Boolean> data = new HashMap<>();
        data.put("Join", shouldRequest);
        ODataRequest request = ODataClient.createRequest(context, Method.POST, String.format(
                String.format(TICKETS_REQUEST, event.getEventId().getId2(), false, "")), data);
        return request;
    }

    public static ODataRequest getMollieBanks(Context context) {
        return createRequest(context, Method.GET, MOLLIE_BANKS);
    }

    public static ODataRequest createPlan(final Context context, Plan newPlan) {
        // The new plan is the POST body sent to the Plans collection.
        ODataRequest request = createRequest(context, Method.POST, PLANS, newPlan);
        return request;
    }

    public static ODataRequest addEvent(Context context, Event newEvent) {
        ODataRequest request = createRequest(context, Method.POST, EVENTS, newEvent);
        return request;
    }

    public static ODataRequest addComment(final Context context, Comment comment) {
        ODataRequest request = createRequest(context, Method.POST, COMMENTS, comment);
        return request;
    }

    public static ODataRequest updateEvent(final Context context, Event modifiedEvent) {
        // The update is addressed by the event's Id2, and the whole modified event is sent as the
        // PATCH body.
        String api = String.format(EVENT, modifiedEvent.getId2());
        ODataRequest request = createRequest(context, Method.PATCH, api, modifiedEvent);
        return request;
    }

    public static ODataRequest updatePlanDateStart(final Context context, Id planId, Date newStartDate) {
        String api = String.format(PLAN, planId.getId2());
        // The PATCH body is a Plan constructed from the new start date alone, addressed by the
        // plan's Id2.
        Plan updatedPlan = new Plan(newStartDate);

        ODataRequest request = createRequest(context, Method.PATCH, api, updatedPlan);
        return request;
    }

    public static ODataRequest deletePlan(final Context context, Id planId) {
        String api = String.format(PLAN, planId.getId2());

        // DELETE on the keyed plan path carries no body.
        ODataRequest request = createRequest(context, Method.DELETE, api);
        return request;
    }

    public static ODataRequest deleteEvent(final Context context, Id eventId) {
        String api = String.format(EVENT, eventId.getId2());

        // DELETE on the keyed event path carries no body.
        ODataRequest request = createRequest(context, Method.DELETE, api);
        return request;
    }

    public static ODataRequest changeRsvp(
            final Context context, final Id eventId, final Id userId, final AttendanceType type, final boolean firstRequest) {
        StringBuilder apiBuilder = new StringBuilder(ATTENDANCES);

        // The body carries both ids and the attendance type as text from the enum's toString, and
        // it is the same for creating and for updating.
        Attendance attendance  = new Attendance(eventId, userId);
        attendance.setType(type.toString());

        // After the first request, the existing attendance is addressed by its composite key:
        // EventId2 and UserId2 joined by buildParenthesisFilter with EQ_SIGN.
        if(!firstRequest){
            String eventIdFilter = ODataRequest.buildFilter("EventId2", ODataRequest.Operand.EQ_SIGN,
                    eventId.getId2(), false, "");
            String userIdFilter = ODataRequest.buildFilter("UserId2", ODataRequest.Operand.EQ_SIGN,
                    userId.getId2(), false, "");
            String[] filters = {eventIdFilter, userIdFilter};
            String filter = ODataRequest.buildParenthesisFilter(filters);
            apiBuilder.append(filter);
        }
        ODataRequest request;
        // firstRequest picks POST to create the attendance in the collection, or PATCH to change
        // the keyed record.
        if(firstRequest) {
            request = createRequest(context, Method.POST, apiBuilder.toString(), attendance);
        } else {
            request = createRequest(context, Method.PATCH, apiBuilder.toString(), attendance);
        }
        return request;
    }

    public static ODataRequest checkRsvpUpdateCounts(final Context context, final Id eventId, final Id userId) {
        StringBuilder filter = new StringBuilder();
        // Reads back the attendances for one event and user pair with eq filters, instead of
        // addressing the record by key as changeRsvp does.
        String eventId2Filter = ODataRequest.buildFilter("EventId2", ODataRequest.Operand.EQ, eventId.getId2(), false, "");
        ODataRequest.appendFilterEnd(filter, ODataRequest.Operand.AND, eventId2Filter, false, false, "");
        String userId2Filter = ODataRequest.buildFilter("UserId2", ODataRequest.Operand.EQ, userId.getId2(), false, "");
        ODataRequest.appendFilterEnd(filter, ODataRequest.Operand.AND, userId2Filter, false, false, "");

        ODataRequest request = createRequest(context, Method.GET, ATTENDANCES).
                addQueryParam("$filter", filter.toString());
        return request;
    }

    public static ODataRequest addIntent(
            final Context context, final Id plandId, final Id userId) {
        // The intent body links the plan and the user and is created by a POST to the collection.
        Intent intent = new Intent(plandId, userId);

        return createRequest(context, Method.POST, INTENTS, intent);
    }

    public static ODataRequest deleteIntent(
            final Context context, final Id plandId, final Id userId) {
        // Intents are deleted by the composite key PlanId2 and UserId2, so the path is INTENTS
        // followed by the parenthesised key.
        String planIdFilter = ODataRequest.buildFilter(
                "PlanId2", ODataRequest.Operand.EQ_SIGN, plandId.getId2(), false, "");
        String userIdFilter = ODataRequest.buildFilter(
                "UserId2", ODataRequest.Operand.EQ_SIGN, userId.getId2(), false, "");
        String[] filters = {planIdFilter, userIdFilter};
        String filter = ODataRequest.buildParenthesisFilter(filters);
        String api = INTENTS + filter;

        return createRequest(context, Method.DELETE, api);
    }

    public static ODataRequest updateNotificationSubscription(
            final Context context, final boolean getNotifications, final Id followerId, final Id followedId) {
        Friendship friendship  = new Friendship();
        // The body holds only the notifications flag; the friendship is addressed by follower and
        // followed Id2 below.
        friendship.setNotificationsEnabled(getNotifications);

        String followerIdFilter = ODataRequest.buildFilter(
                "FollowerId2", ODataRequest.Operand.EQ_SIGN, followerId.getId2(), false, "");
        String followedIdFilter = ODataRequest.buildFilter(
                "FollowedId2", ODataRequest.Operand.EQ_SIGN, followedId.getId2(), false, "");
        String[] filters = {followerIdFilter, followedIdFilter};
        String filter = ODataRequest.buildParenthesisFilter(filters);
        String api = FRIENDSHIP + filter;

        return createRequest(context, Method.PATCH, api, friendship);
    }

    public static ODataRequest followUser(
            final Context context, final Id followerId, final Id followedId, final boolean getNotifications) {
        // The new friendship records the follower, the followed user and whether notifications are
        // on.
        Friendship friendship  = new Friendship(followerId, followedId, getNotifications);

        return createRequest(context, Method.POST, FRIENDSHIP, friendship);
    }

    public static ODataRequest unfollowUser(
            final Context context, final Id followerId, final Id followedId) {
        // Same composite key as updateNotificationSubscription, here used with DELETE.
        String followerIdFilter = ODataRequest.buildFilter(
                "FollowerId2", ODataRequest.Operand.EQ_SIGN, followerId.getId2(), false, "");
        String followedIdFilter = ODataRequest.buildFilter(
                "FollowedId2", ODataRequest.Operand.EQ_SIGN, followedId.getId2(), false, "");
        String[] filters = {followerIdFilter, followedIdFilter};
        String filter = ODataRequest.buildParenthesisFilter(filters);
        String api = FRIENDSHIP + filter;

        return createRequest(context, Method.DELETE, api);
    }

    public static ODataRequest getFollowers(Context context, Id userId, int skip, int top) {
        // Followers are friendships whose FollowedId2 is this user, expanded through Follower.
        final String friendshipIdLabel = "FollowedId2";
        final String expandLabel = "Follower";
        ODataRequest request = makeGetFriendshipsRequest(context, friendshipIdLabel, expandLabel, userId, skip, top);
        return request;
    }

    public static ODataRequest getFollowing(Context context, Id userId, int skip, int top) {
        // Following means friendships whose FollowerId2 is this user, expanded through Followed.
        final String friendshipIdLabel = "FollowerId2";
        final String expandLabel = "Followed";
        ODataRequest request = makeGetFriendshipsRequest(context, friendshipIdLabel, expandLabel, userId, skip, top);
        return request;
    }

    // friendshipIdLabel: the id2 key friendships are filtered by; expandLabel: which side of the friendship to expand
    public static ODataRequest makeGetFriendshipsRequest(Context context, String friendshipIdLabel, String expandLabel, Id userId, int skip, int top) {
        // Filters on the chosen id label, expands and selects the other side, and orders by that
        // side's FullName, which is Follower/FullName for getFollowers. Skip and top are added
        // even when negative.
        StringBuilder filterBuilder = new StringBuilder();
        String folloerIdFilter = ODataRequest.buildFilter(friendshipIdLabel, ODataRequest.Operand.EQ, userId.getId2(), false, "");
        ODataRequest.appendFilterEnd(filterBuilder, ODataRequest.Operand.AND, folloerIdFilter, false, false, "");

        String selectProperties = ODataRequest.createExpandProperty(Arrays.asList(expandLabel));
        return ODataClient.createRequest(context, Method.GET, FRIENDSHIP)
                .addQueryParam("$filter", filterBuilder.toString())
                .addQueryParam("$expand", expandLabel)
                .addQueryParam("$select", selectProperties)
                .addQueryParam("$skip", skip)
                .addQueryParam("$top", top)
                .addQueryParam("$orderby", String.format("%s/%s", expandLabel, "FullName"));
    }

    public static ODataRequest getCategories(Context context) {
        // Built with the four-argument ODataRequest constructor, so there is no payload, at
        // NEW_VERSION.
        ODataRequest request = new ODataRequest(context, Method.GET, CATEGORIES, NEW_VERSION);
        return request;
    }

    public static ODataRequest addLog(final Context context, String message) {
        // Wraps the message in a Log entity and hands it to the overload below.
        Log log = new Log(message);
        return addLog(context, log);
    }

    public static ODataRequest addLog(final Context context, Log newLog) {
        ODataRequest request = createRequest(context, Method.POST, LOGS, newLog);
        return request;
    }

    public static ODataRequest updateOnboardingStatus(final Context context, Id userId, boolean onboardingCompleted) {
        String api = String.format(USER, userId.getId2());
        // The PATCH body holds only HasCompletedOnboarding, addressed by the user's Id2.
        HashMap<String, Boolean> body = new HashMap<>();
        body.put("HasCompletedOnboarding", onboardingCompleted);
        ODataRequest request = ODataClient.createRequest(context, Method.PATCH, api, body);
        return request;
    }
    
    public static ODataRequest updateInterests(Context context, ArrayList<Integer> selectedCategories) {
        // The selected category ids are POSTed as the SelectedCategoryIds list.
        HashMap<String, ArrayList<Integer>> body = new HashMap<>();
        body.put("SelectedCategoryIds", selectedCategories);
        ODataRequest request = ODataClient.createRequest(context, Method.POST, INTERESTS, body);
        return request;
    }

    public static ODataRequest getRecategorizationRequest(Context ctx, Id userId, Id eventId) {
        // Key order is EventId2 then UserId2, so event 7 and user 3 give
        // RecategorizationRequests(EventId2=7,UserId2=3).
        String api = String.format("%s(%s=%d,%s=%d)",
                RECATEGORIZE_EVENT,
                "EventId2",
                eventId.getId2(),
                "UserId2",
                userId.getId2());
        return createRequest(ctx, Method.GET, api);
    }

    public static ODataRequest sendRecategorizationRequest(
            Context ctx, Id userId, Id eventId, boolean firstSuggestion, String newCategoryId) {
        Map<String, Object> params = new HashMap<>();
        String api = RECATEGORIZE_EVENT;
        params.put("CategoryId", newCategoryId);
        Method method;
        // The first suggestion POSTs CategoryId together with both ids in the body. Later
        // suggestions PATCH the keyed record, using the same key format as
        // getRecategorizationRequest, with CategoryId alone.
        if (firstSuggestion) {
            params.put("UserId2", userId.getId2());
            params.put("EventId2", eventId.getId2());
            method = Method.POST;
        } else {
            api = String.format("%s(%s=%d,%s=%d)", api, "EventId2", eventId.getId2(), "UserId2", userId.getId2());
            method = Method.PATCH;
        }

        return createRequest(ctx, method, api, params);
    }

    public static ODataRequest addGcmRegistrationId(Context context, UserDevice newDevice) {
        // Registers a device by POSTing the whole UserDevice to the collection.
        ODataRequest request = createRequest(context, Method.POST, USER_DEVICES, newDevice);
        return request;
    }

    public static ODataRequest patchGcmRegistrationId(Context context, UserDevice newDevice) {
        // The new device holds only the user Id2, app version and locale; the record is addressed
        // by its NotificationsId in the path.
        UserDevice patchedDevice = new UserDevice();
        patchedDevice.setUserId2(newDevice.getUserId2());
        patchedDevice.setAppVersion(newDevice.getAppVersion());
        patchedDevice.setLocale(newDevice.getLocale());
        return createRequest(context, Method.PATCH,
                String.format(USER_DEVICE, newDevice.getNotificationsId()), patchedDevice);
    }

    public static ODataRequest updateGcmRegistrationId(Context context, UserDevice device) {
        // The body carries only the notifications id. The target record is found by a UserId and
        // UserProvider key built with the three-argument buildFilter.
        UserDevice updatedDevice = new UserDevice(device.getNotificationsId());
        String userIdFilter = ODataRequest.buildFilter("UserId",
                ODataRequest.Operand.EQ_SIGN, device.getUserId());
        String userProviderFilter = ODataRequest.buildFilter("UserProvider",
                ODataRequest.Operand.EQ_SIGN, device.getUserProvider());
        String[] filters = {userIdFilter, userProviderFilter};
        String filter = ODataRequest.buildParenthesisFilter(filters);
        ODataRequest request = createRequest(context, Method.PATCH,
                USER_DEVICES + filter, updatedDevice);
        return request;
    }

    public static ODataRequest getCredits(Context context) {
        return createRequest(context, Method.GET, CREDITS);
    }

    public static ODataRequest getCredits(Context context, String currency) {
        // The currency is also sent as a currency query parameter.
        return createRequest(context, Method.GET, String.format(CREDITS, currency))
                .addQueryParam("currency", currency);
    }

    public static ODataRequest getInviteCode(Context context) {
        return createRequest(context, Method.GET, INVITE_CODE);
    }

    public static ODataRequest applyPromoCode(Context context, String code) {
        // The code string itself is the POST body.
        return createRequest(context, Method.POST, APPLY_PROMO_CODE, code);
    }

    /**
     * Blocking login. Puts the access token and provider into a JSON object under AuthToken and
     * Provider, posts it to Users/Login at NEW_VERSION, and returns the raw response. statusCode
     * is handed to the synchronous post.
     */
    public static String maintainFacebookTokenSynchronous(Context context, AtomicInteger statusCode, String accessToken, Provider provider) {
        String serverApiUrl = ODataClient.LOG_ON_CRAZE;
        JSONObject jUserCreadentials = new JSONObject();
        StringEntity se = null;

        try {
            jUserCreadentials.put("AuthToken", accessToken);
            jUserCreadentials.put("Provider", provider);
            se = new StringEntity(jUserCreadentials.toString(), "UTF-8");
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (java.nio.charset.UnsupportedCharsetException ex) {
            ex.printStackTrace();
        }

        // The entity carries the JSON content type; the content-type argument passed to
        // synchronousPost here is null.
        se.setContentType(new BasicHeader("Content-Type", "application/json"));
        String response = PrivateServerRestClient.synchronousPost(serverApiUrl, ODataClient.NEW_VERSION, se, statusCode, null);
        return response;
    }

    /**
     * Returns the string in the top-level value field, or null when parsing or the lookup throws
     * JSONException.
     */
    public static String getValueFromResponse(String response) {
        String value = null;
        try {
            value = (new JSONObject(response)).getString("value");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * value must be an array. It is returned re-serialised as JSON text, or null on JSONException.
     */
    public static String getValuesArrayFromResponse(String response) {
        String value = null;
        try {
            value = (new JSONObject(response)).getJSONArray("value").toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Returns the first element of the value array as JSON text. An empty array or a non-object
     * element throws JSONException and yields null.
     */
    public static String getValueFromArrayResponse(String response) {
        String value = null;
        try {
            value = (new JSONObject(response)).getJSONArray("value").getJSONObject(0).toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Returns the collection.nextSkip integer when present. A null response, a missing key or a
     * parse error returns defValue unchanged. The dotted key is looked up as one literal name.
     */
    public static int getNextSkipFromResponse(String response, int defValue) {
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if(jsonObject.has("collection.nextSkip")){
                    defValue = jsonObject.getInt("collection.nextSkip");
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return defValue;
    }

    /**
     * Sends multipart batch bodies and creates ODataRequest.BatchBuilder instances for batched
     * device updates and follows.
     */
    public static class BatchClient {
        public static void executeBatch(Context context, Method httpMethod, String api, int version,
                                        HttpEntity payload, UUID GUID1, AsyncHttpResponseHandler responseHandler) {
            // The content type is multipart/mixed with the boundary batch_ followed by the UUID,
            // so the payload's parts must be delimited with that same boundary.
            StringBuilder contentTypeBuilder = new StringBuilder("multipart/mixed")
                    .append("; boundary=batch_").append(GUID1);
            // Only PATCH and POST are sent. GET, DELETE and any other method throw
            // UnsupportedOperationException before any call is made.
            if (httpMethod.getValue() == Method.PATCH.getValue()) {
                PrivateServerRestClient.patch(context, api, version, payload, contentTypeBuilder.toString(), responseHandler);
            } else if (httpMethod.getValue() == Method.POST.getValue()) {
                PrivateServerRestClient.post(context,
                        api, version, payload, contentTypeBuilder.toString(), responseHandler);
            } else if (httpMethod.getValue() == Method.DELETE.getValue()) {
                throw new UnsupportedOperationException();
            } else if(httpMethod.getValue() == Method.GET.getValue()) {
                throw new UnsupportedOperationException();
            } else {
                throw new UnsupportedOperationException();
            }
        }

        public static String executeSynchronous(
                Context context,
                Method httpMethod,
                String api,
                int version,
                HttpEntity payload,
                AtomicInteger returnedStatusCode,
                UUID GUID1) {
            String response;
            // GET goes out as an ordinary synchronous get, without the batch content type or the
            // payload. POST and PATCH send the multipart content type, and any other method
            // throws.
            StringBuilder contentTypeBuilder = new StringBuilder("multipart/mixed")
                    .append("; boundary=batch_").append(GUID1);
            if (httpMethod.getValue() == Method.GET.getValue()) {
                response = PrivateServerRestClient
                        .synchronousGet(context, api, version, null);
            } else if (httpMethod.getValue() == Method.POST.getValue()) {
                response = PrivateServerRestClient
                        .synchronousPost(api, version, payload, returnedStatusCode, contentTypeBuilder.toString());
            } else if (httpMethod.getValue() == Method.PATCH.getValue()) {
                response = PrivateServerRestClient.synchronousPatch(
                        api, version, payload, returnedStatusCode, contentTypeBuilder.toString());
            } else {
                throw new UnsupportedOperationException();
            }
            return response;
        }

        public static ODataRequest.BatchBuilder updateGcmRegistrationId(
                Context context, UserDevice device) {
            // The builder gets PATCH and the device, and buildGCMUpdateRequest is called on it
            // before it is returned.
            ODataRequest.BatchBuilder builder = new ODataRequest.BatchBuilder(context, Method.PATCH, device);
            builder.buildGCMUpdateRequest();
            return builder;
        }

        public static ODataRequest.BatchBuilder followManyFriends(Context context, List<Id> targetIds) {
            // The follower is the current user from UserWrapper. One Friendship with notifications
            // off is made per target id, duplicates included, and an empty target list gives an
            // empty friendship list.
            Id followerId = UserWrapper.getCurrentUser(context).getUserId();

            List<Object> friendships = new ArrayList<>();
            Friendship friendship;
            for (Id id : targetIds) {
                friendship = new Friendship(followerId, id, false);
                friendships.add(friendship);
            }

            // The builder gets POST and the friendship list, and buildFollowFriendsRequest runs on
            // it before it is returned.
            ODataRequest.BatchBuilder builder = new ODataRequest.BatchBuilder(context, Method.POST, friendships);
            builder.buildFollowFriendsRequest();

            return builder;
        }
    }
}
