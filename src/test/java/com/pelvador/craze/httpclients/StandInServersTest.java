package com.pelvador.craze.httpclients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.pelvador.craze.entities.AllCategories;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.GooglePlace;
import com.pelvador.craze.entities.Provider;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.lists.VenueListElement;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.stubs.StandIns;
import com.pelvador.craze.utilities.InitUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The app's own clients against the loopback stand-ins: log-in, event query, venue search, place lookup. */
@RunWith(RobolectricTestRunner.class)
public class StandInServersTest {

    /**
     * Assigned in startServers and closed in stopServers, so each test method gets its own running
     * instances.
     */
    private StandIns servers;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() throws Exception {
        servers = StandIns.start();
    }

    @After
    public void stopServers() {
        servers.close();
    }

    @Test
    public void clientsTalkToTheStandIns() throws Exception {
        // Log-in: the seed's returning user, who has finished onboarding.
        AtomicInteger status = new AtomicInteger();
        // The synchronous call returns the reply body as a string and writes the HTTP status into
        // the AtomicInteger, which the next line checks.
        JSONObject login = new JSONObject(ODataClient.maintainFacebookTokenSynchronous(context, status, "fb-token-emma", Provider.FACEBOOK));
        assertEquals(200, status.get());
        assertEquals(1, login.getLong("Id2"));
        assertTrue(login.getBoolean("HasCompletedOnboarding"));
        // The token from the log-in reply is installed before the category and event queries
        // below, so they go out with it.
        PrivateServerRestClient.setTokenHeader(login.getString("AuthToken"));

        // Events within 15 km of Amsterdam's centre that are still running: the past one and the
        // one in Rotterdam are filtered out, the rest come ordered by start.
        InitUtils.initializeImageLoader(context);
        AllCategories.compareCategoriesAndUpdateIfNecessary(context, AllCategories.loadCategoriesFromStorage(context),
            ODataClient.getCategories(context).executeSynchronous());
        // "DateStart" sets the order the expected list relies on, 15000 is the radius in metres,
        // and new Date() is the cut-off that drops events already over.
        String events = ODataClient.getEvents(context, "Events", 0, 0, 10, "DateStart", null,
            new LatLng(52.3676, 4.9041), 15000, new Date(), null, null).executeSynchronous();
        List<String> names = new ArrayList<>();
        // Names are collected in reply order, so the assertion below checks both which events came
        // back and their order.
        for (EventWrapper e : EventWrapper.parseDtoEvents(events)) {
            names.add(e.getName());
        }
        assertEquals(Arrays.asList("Food Market", "Jazz Night", "Open Air Cinema", "Techno All Night", "Sunday Brunch"), names);

        // Venue search by name ("de" is in three of them), nearest first.
        List<VenueListElement> venues = new ArrayList<>();
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, venues));
        // The search answers asynchronously: results are added to venues while the main looper
        // runs, which is why the loop below polls.
        FourSquareClient.searchVenues(52.3676, 4.9041, "de", venues, new View(context), list);
        // At most 200 rounds of idle, each sleeping 25 ms, so about 5 seconds of waiting before
        // giving up; it stops as soon as venues is non-empty.
        for (int i = 0; i < 200 && venues.isEmpty(); i++) {
            idle();
        }
        List<String> ids = new ArrayList<>();
        for (VenueListElement v : venues) {
            ids.add(v.getId());
        }
        assertEquals(Arrays.asList("fsq-dejaren", "fsq-vondelpark", "fsq-doelen"), ids);

        // Place lookup: a city suggestion, then its details by the suggestion's reference.
        final AtomicReference<String> reply = new AtomicReference<>();
        // Only a successful body is recorded, so on failure reply stays null, waitFor runs out its
        // rounds and the parse below fails.
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                reply.set(content);
            }
        };
        GooglePlacesClient.searchCities("rotter", handler);
        waitFor(reply);
        // getAndSet(null) clears the holder so the next waitFor waits for the details reply
        // instead of returning at once on the city reply.
        Address city = GooglePlacesClient.parsePlacesToAddresses(reply.getAndSet(null)).get(0);
        GooglePlacesClient.getPlace(city.getUrl(), false, handler);
        waitFor(reply);
        GooglePlace place = GooglePlacesClient.parseSinglePlace(reply.get(), context);
        assertEquals("Rotterdam", place.getCity());
        // Latitude is compared with a tolerance of 1e-6 degrees.
        assertEquals(51.9244, place.getLocation().latitude, 1e-6);
    }

    /**
     * Runs whatever is queued on Robolectric's main looper, then sleeps 25 ms to give the HTTP
     * threads time to deliver the next reply.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(25);
    }

    /**
     * Polls with the same bound as the venue loop, about 5 seconds. On timeout it returns quietly
     * and leaves the reference null, so the caller's next step fails instead.
     */
    private static void waitFor(AtomicReference<String> reply) throws InterruptedException {
        for (int i = 0; i < 200 && reply.get() == null; i++) {
            idle();
        }
    }
}
