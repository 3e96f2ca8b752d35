/*
 * Models a map cluster: a venue, its location, an event count and attendee counts per category,
 * parsed from JSON with org.json. Every constructor ends in the five-argument one, which sorts the
 * category counts so the busiest category comes first; getTopStringCategories and getTypesOfPeople
 * both rely on that order. parseJsonClusters turns a JSON array into ClusterMapMarker objects,
 * which the return type requires to be a Cluster subtype, and pairs each with its distance from
 * the user. The static start and end strings describe a window from now to two hours ahead, in the
 * server's time format.
 */
package com.pelvador.craze.entities;

import android.content.Context;
import android.location.Location;
import android.util.Pair;

import com.pelvador.craze.R;
import com.pelvador.craze.heatmap.markers.ClusterMapMarker;
import com.pelvador.craze.httpclients.JsonHelper;
import com.pelvador.craze.utilities.GeoUtils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cluster {

    private static final String TAG = "Cluster.java";

    public static final String LATITUDE_KEY = "latitude";
    public static final String LONGITUDE_KEY = "longitude";

    public static final String CLUSTER_START_KEY = "clusterStart";
    public static final String CLUSTER_END_KEY = "clusterEnd";

    public static final String VENUE_ID_KEY = "venueId";

    /**
     * ATTENDEES_BY_CAT_KEY holds an array of objects, each with an integer "key" (category id) and
     * an integer "value" (attendee count).
     */
    public static final String ATTENDEES_BY_CAT_KEY = "attendancesByCategory";
    public static final String EVENTS_COUNT_KEY = "eventsCountView";
    public static final String EVENT_KEY = "events";
    public static final String ID_KEY = "id";
    public static final String CATEGORIES = "categories";
    protected Id mId;
    protected String mVenueId;
    protected int mEventsCount;

    protected ArrayList<EventWrapper> mEvents;

    /**
     * Pairs of category id and attendee count, sorted by the constructor with the highest count
     * first.
     */
    protected ArrayList<Pair<Integer, Integer>> mAllTypesOfPeople;
    /**
     * Cache of (attendee count, person title) pairs that stays null until getTypesOfPeople first
     * runs.
     */
    protected ArrayList<Pair<Integer, String>> mTypesOfPeople;

    protected LatLng mLocation;
    protected Id mCategoryId;

    /**
     * Length of the cluster time window in hours, added by getClusterEndString.
     */
    private static final int CLUSTER_LENGTH = 2;
    public static final String ID_PROVIDER = "cluster_id_provider";
    public static final String ID = "cluster_id";

    /**
     * Copies by reference: the new cluster shares the source's category list and location, and its
     * events are not carried over.
     */
    public Cluster(Cluster cluster) {

        this(cluster.getEventId(), cluster.getEventId(),
                cluster.getVenueId(), cluster.getAllTypesOfPeople(),
                cluster.getEventsCount(), cluster.getLocation());

    }

    public Cluster(Id id, Id categoryId, String venueId,
                   ArrayList<Pair<Integer, Integer>> allTypesOfPeople,
                   int eventsCount,
                   ArrayList<EventWrapper> events,
                   LatLng location) {

        this(id, categoryId, venueId, allTypesOfPeople, eventsCount, location);
        mEvents = events;

    }

    public Cluster(Id id, Id categoryId, String venueId,
                   ArrayList<Pair<Integer, Integer>> allTypesOfPeople,
                   int eventsCount,
                   LatLng location) {

        this(id, venueId, allTypesOfPeople, eventsCount, location);
        mCategoryId = categoryId;

    }

    /**
     * Stores the given list itself and sorts it in place, so the caller's list is reordered too; a
     * null list makes the sort throw a NullPointerException.
     */
    public Cluster(Id id, String venueId,
                   ArrayList<Pair<Integer, Integer>> allTypesOfPeople,
                   int eventsCount, LatLng location) {

        mId = id;
        mVenueId = venueId;
        mAllTypesOfPeople = allTypesOfPeople;
        mEventsCount = eventsCount;
        mLocation = location;

        // Example: [(4, 2), (7, 9), (1, 5)] becomes [(7, 9), (1, 5), (4, 2)]; Collections.sort is
        // stable, so equal counts keep their input order.
        Collections.sort(mAllTypesOfPeople, new AllTypesComparator());
    }

    // Orders by attendee count, highest first
    private class AllTypesComparator implements Comparator<Pair<Integer, Integer>> {

        @Override
        public int compare(Pair<Integer, Integer> o1,
                           Pair<Integer, Integer> o2) {

            // Swapping the operands makes the order descending; the category id in first is
            // ignored, so ties are left to the stable sort.
            return o2.second.compareTo(o1.second);
        }

    }

    /**
     * Returns category names in the order of mAllTypesOfPeople, so the most attended category
     * comes first; each call builds a new list.
     */
    public ArrayList<String> getTopStringCategories() {

        ArrayList<String> topCategories = new ArrayList<String>();

        for (int i = 0; i < mAllTypesOfPeople.size(); i++) {

            int id = mAllTypesOfPeople.get(i).first;
            String categoryName = AllCategories.getCategoryName(id);
            topCategories.add(categoryName);
        }

        return topCategories;
    }

    /**
     * Flips each pair to (count, title) and asks for the plural title whenever the count is not
     * exactly one. Example: (5, 3) yields (3, plural title for category 5), and (5, 1) yields the
     * singular title.
     */
    private ArrayList<Pair<Integer, String>> createPeopleTypesList(Context context,
                                                                   ArrayList<Pair<Integer, Integer>> allTypesOfPeople) {

        ArrayList<Pair<Integer, String>> typesOfPeople = new ArrayList<Pair<Integer, String>>();

        for (int i = 0; i < allTypesOfPeople.size(); i++) {

            int categoryId = allTypesOfPeople.get(i).first;
            int attendeesCount = allTypesOfPeople.get(i).second;

            String doersType = CategoryWrapper
                    .mapPersonTitleByCategoryId(context,
                            attendeesCount != 1,
                            categoryId);

            typesOfPeople.add(new Pair<Integer, String>(attendeesCount, doersType));

        }

        return typesOfPeople;

    }

    public Id getEventId() {
        return mId;
    }

    public ArrayList<Pair<Integer, String>> getTypesOfPeople(Context context) {

        // Built once: the context from the first call is used, and later calls return the cached
        // list whatever context they pass.
        if (mTypesOfPeople == null) {

            mTypesOfPeople = createPeopleTypesList(context, mAllTypesOfPeople);
        }

        return mTypesOfPeople;
    }

    public String getVenueId() {
        return mVenueId;
    }

    public ArrayList<Pair<Integer, Integer>> getAllTypesOfPeople() {
        return mAllTypesOfPeople;
    }

    public void setEvents(ArrayList<EventWrapper> events) {
        mEvents = events;
    }

    public ArrayList<EventWrapper> getEvents() {
        return mEvents;
    }

    public int getEventsCount() {
        return mEventsCount;
    }

    public LatLng getLocation() {
        return mLocation;
    }

    /**
     * Formats the current time with JsonHelper.inputServerFormat to serve as the window start.
     */
    public static String getClusterStartString() {

        Calendar now = Calendar.getInstance();
        String nowTimeString = JsonHelper.inputServerFormat.format(now.getTime());

        return nowTimeString;
    }

    public static String getClusterEndString() {

        Calendar now = Calendar.getInstance();
        // Example: at 14:30 the end string shows 16:30; Calendar.add rolls the date forward when
        // the window crosses midnight.
        now.add(Calendar.HOUR, CLUSTER_LENGTH);

        String laterTimeString = JsonHelper.inputServerFormat.format(now.getTime());

        return laterTimeString;
    }

    /**
     * Returns null when the string is not a JSON object or any required field is missing.
     */
    public static Cluster parseCluster(Context context, String jsonResponseString) {

        Cluster cluster = null;

        try {

            JSONObject jCluster = new JSONObject(jsonResponseString);
            cluster = parseCluster(context, jCluster);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cluster;
    }

    /**
     * Requires attendancesByCategory, eventsCountView, venueId, latitude and longitude. A missing
     * or mistyped field throws a JSONException, which is caught here, so the whole cluster comes
     * back null. The id and category id are left null.
     */
    public static Cluster parseCluster(Context context, JSONObject jsonCluster) {

        Cluster cluster = null;

        try {

            JSONArray jAttendeesByCat = jsonCluster.getJSONArray(Cluster.ATTENDEES_BY_CAT_KEY);
            ArrayList<Pair<Integer, Integer>> attendeesByCat = new ArrayList<Pair<Integer, Integer>>();

            for (int i = 0; i < jAttendeesByCat.length(); i++) {

                JSONObject jAttendeeType = jAttendeesByCat.getJSONObject(i);

                int categoryId = jAttendeeType.getInt("key");
                int attendeesCount = jAttendeeType.getInt("value");

                attendeesByCat.add(new Pair<Integer, Integer>(categoryId, attendeesCount));
            }

            int eventsCount = jsonCluster.getInt(Cluster.EVENTS_COUNT_KEY);
            String venueId = jsonCluster.getString(Cluster.VENUE_ID_KEY);

            double latitude = jsonCluster.getDouble(Cluster.LATITUDE_KEY);
            double longitude = jsonCluster.getDouble(Cluster.LONGITUDE_KEY);
            LatLng location = new LatLng(latitude, longitude);

            cluster = new Cluster(null, null, venueId, attendeesByCat, eventsCount, location);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cluster;
    }

    /**
     * Never returns null: a null or empty string gives an empty list. Clusters that fail to parse
     * are skipped, but an exception while reading the array stops the loop and returns the markers
     * built so far.
     */
    public static ArrayList<? extends Cluster> parseJsonClusters(Context context, String jsonResponseString, Location userLocation) {

        ArrayList<ClusterMapMarker> clusters = new ArrayList<ClusterMapMarker>();

        if (jsonResponseString == null || jsonResponseString.equals("")) {
            return clusters;
        }

        try {

            JSONArray jsonClusters = new JSONArray(jsonResponseString);

            for (int cIndex = 0; cIndex < jsonClusters.length(); cIndex++) {

                JSONObject jCluster = jsonClusters.getJSONObject(cIndex);
                Cluster newCluster = Cluster.parseCluster(context, jCluster);
                if (newCluster == null) {
                    continue;
                }
                BitmapDescriptor markerDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_pin);

                // Stays 0 when no user location is given; otherwise it holds the GeoUtils distance
                // between the cluster and the user.
                double distance = 0;

                if (userLocation != null) {
                    distance = GeoUtils.distanceBetween(
                            newCluster.getLocation().latitude,
                            newCluster.getLocation().longitude,
                            userLocation.getLatitude(),
                            userLocation.getLongitude()
                    );
                }

                ClusterMapMarker newClusterMarker = new ClusterMapMarker(newCluster, distance, markerDescriptor);

                clusters.add(newClusterMarker);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return clusters;
    }
}
