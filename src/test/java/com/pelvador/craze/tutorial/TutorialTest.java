/*
 * Walks a new user's onboarding after login against the backend stub in Harness: picking
 * interests, picking a city, following friends and a popular organizer, then reaching home. Each
 * step is checked both on screen and in what the backend recorded, either its logged requests or
 * its stored rows. pickInterests is the shared step from the interests screen onward, and
 * logInAsDaan gives the follow tests a login run under the craze.facebook.* system properties it
 * sets.
 */
package com.pelvador.craze.tutorial;

import static com.pelvador.craze.profile.ProfileTest.friendship;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.pelvador.craze.Harness;
import com.pelvador.craze.R;
import com.pelvador.craze.home.HomeFragment;
import com.pelvador.craze.stubs.BackendServer;
import com.pelvador.craze.utilities.LocationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The tutorial a new user goes through after logging in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {

    /** Logs in as a new user (Daan, seed Id2 5, whose Facebook friends Emma and Sophie use the app) up to the interests. */
    private static Harness logInAsDaan() throws Exception {
        // Uses start rather than open so the two system properties are in place before launch and
        // logIn run.
        Harness app = Harness.start(false);
        System.setProperty("craze.facebook.userId", "1015000000000005");
        System.setProperty("craze.facebook.token", "fb-token-daan");
        app.launch();
        app.logIn();
        assertTrue(app.settle(() -> app.fragment() instanceof PickInterestsFragment));
        return app;
    }

    /** Picks the interests shown at the given rows and taps Next. */
    private static void pickInterests(Harness app, int... rows) {
        ListView list = (ListView) app.view(R.id.items_listview);
        // Waits for more than three child views because rows are clicked through getChildAt, whose
        // index counts laid-out rows from the first visible one. The same number is passed as
        // position and id, so it only matches adapter positions while the list is at its top.
        app.settle(() -> list.getChildCount() > 3);
        for (int row : rows) {
            list.performItemClick(list.getChildAt(row), row, row);
        }
        app.click(R.id.next_button);
    }

    @Test
    public void newUserPicksInterests() throws Exception {
        try (Harness app = Harness.open(false)) {
            app.logIn();
            assertTrue(app.settle(() -> app.fragment() instanceof PickInterestsFragment));
            assertTrue(app.texts().contains("Arts and culture\nCareer and business\nCommunity and environment\n"));
            // Next with nothing picked must only show the toast and leave the interests screen in
            // place.
            app.click(R.id.next_button);
            assertEquals("Pick at least one interest.", ShadowToast.getTextOfLatestToast());
            assertTrue(app.fragment() instanceof PickInterestsFragment);

            // Rows 0 and 2 are the first and third names listed above. The request body shows them
            // as category ids 1 and 3, which is each row number plus one in this seed.
            pickInterests(app, 0, 2);
            assertTrue(app.settle(() -> app.fragment() instanceof FollowUsersFragment));
            BackendServer.Recorded sent = app.servers.backend.requests().stream()
                    .filter(r -> r.path.endsWith("Users/SelectCategories")).findFirst().get();
            assertEquals("{\"SelectedCategoryIds\":[1,3]}", sent.body);
            // The user row is found by whichever craze.facebook.token the login ran with, and it
            // keeps the choice as the comma-joined string 1,3.
            JsonObject user = app.servers.backend.store().first("Users", "FacebookToken", System.getProperty("craze.facebook.token"));
            assertEquals("1,3", user.get("FavoriteCategories").getAsString());
        }
    }

    @Test
    public void newUserWithoutLocationPicksCityFoundThroughPlaces() throws Exception {
        try (Harness app = Harness.open(false)) {
            app.logIn();
            assertTrue(app.settle(() -> app.fragment() instanceof PickInterestsFragment));
            Context context = RuntimeEnvironment.getApplication();
            // Location is switched off and the saved location is reset to (0,0). With no position
            // to use, the flow is expected to go to PickLocationFragment.
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
            LocationUtils.setUserLocation(context, new LatLng(0, 0)); // a new device's "no saved location"
            pickInterests(app, 1);
            assertTrue(app.settle(() -> app.fragment() instanceof PickLocationFragment));
            assertTrue(app.texts().contains("New York, NY, United States\nLondon, United Kingdom\n"));

            // The search field is looked up only after the search menu item is opened; typing Utr
            // into it is expected to bring up Utrecht.
            app.click(R.id.menu_search);
            ((EditText) app.view(R.id.search_src_text)).setText("Utr");
            assertTrue(app.settle(() -> app.texts().contains("Utrecht, Netherlands")));
            ListView cities = (ListView) app.view(R.id.items_listview);
            // Row 0 of the filtered list is Utrecht. After the tap it is listed first and marked
            // Selected, ahead of the default cities.
            cities.performItemClick(cities.getChildAt(0), 0, 0);
            assertTrue(app.settle(() -> app.texts().contains("Utrecht, Netherlands\nSelected\nNew York, NY, United States\n")));
            app.click(R.id.next_button);
            assertTrue(app.settle(() -> app.fragment() instanceof FollowUsersFragment));

            String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("stored_user_location", null);
            // The stored form is latitude then longitude with six decimals, so 52.0907 is written
            // 52.090700 and 5.1214 is written 5.121400. Reading it back must give the same LatLng.
            assertEquals("POINT(52.090700 5.121400)", stored);
            assertEquals(new LatLng(52.0907, 5.1214), LocationUtils.getUserLocation(context));
            LocationUtils.setUserLocation(context, new LatLng(0, 0));
        }
    }

    @Test
    public void newUserFollowsFacebookFriends() throws Exception {
        try (Harness app = logInAsDaan()) {
            pickInterests(app, 1);
            assertTrue(app.settle(() -> app.fragment() instanceof FollowUsersFragment));
            ListView friends = (ListView) app.view(R.id.contacts_listview);
            assertTrue(app.settle(() -> app.texts().contains("Emma de Vries\nSophie Bakker\n")));

            // Child 0 is the first friend listed. Following creates a friendship keyed by 5 and 1,
            // whose notifications start off and are then toggled on and off with the bell.
            friends.getChildAt(0).findViewById(R.id.follow_button).performClick();
            assertTrue(app.settle(() -> friendship(app, 5, 1) != null));
            app.clickText("OK"); // the showcase pointing at the bell
            assertFalse(friendship(app, 5, 1).get("NotificationsEnabled").getAsBoolean());
            friends.getChildAt(0).findViewById(R.id.notification_button).performClick();
            assertTrue(app.settle(() -> friendship(app, 5, 1).get("NotificationsEnabled").getAsBoolean()));
            friends.getChildAt(0).findViewById(R.id.notification_button).performClick();
            assertTrue(app.settle(() -> !friendship(app, 5, 1).get("NotificationsEnabled").getAsBoolean()));

            // The invite button is expected to produce a $batch request answered 202 and a
            // friendship keyed by 5 and 3.
            app.click(R.id.invite_button);
            assertTrue(app.settle(() -> friendship(app, 5, 3) != null));
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("$batch") && r.status == 202));
            // This wait's result is unchecked; it lets the second row show its bell before the
            // hint is expected at the start of the screen text.
            app.settle(() -> friends.getChildAt(1).findViewById(R.id.notification_button).isShown());
            assertTrue(app.texts().startsWith("Tap the bell to be notified when a friend plans something."));
            app.screenshot("tutorial-friends");
        }
    }

    @Test
    public void newUserFollowsPopularOrganizerAndStarts() throws Exception {
        try (Harness app = logInAsDaan()) {
            pickInterests(app, 1);
            assertTrue(app.settle(() -> app.fragment() instanceof FollowUsersFragment));
            app.click(R.id.next_button);
            assertTrue(app.settle(() -> app.fragment() instanceof PopularFragment));
            ListView popular = (ListView) app.view(R.id.popular_people_listview);
            assertTrue(app.settle(() -> app.texts().contains("Paradiso\n")));
            // The check requires the Recommendations/Users request's userTypes parameter to
            // include OrganizerVenue.
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("Recommendations/Users")
                    && r.query.get("userTypes").contains("OrganizerVenue")));

            popular.getChildAt(0).findViewById(R.id.follow_button).performClick();
            assertTrue(app.settle(() -> friendship(app, 5, 4) != null));
            app.clickText("OK");
            app.click(R.id.next_button);
            assertTrue(app.settle(() -> app.fragment() instanceof HomeFragment));
            // Finishing must send a PATCH on Users(Id2=5) carrying HasCompletedOnboarding true,
            // and the stored user row must have the flag set.
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.method.equals("PATCH")
                    && r.path.endsWith("Users(Id2=5)") && r.body.contains("\"HasCompletedOnboarding\":true")));
            assertTrue(app.servers.backend.store().first("Users", "Id2", "5").get("HasCompletedOnboarding").getAsBoolean());
            assertTrue(app.texts().contains("Plans\nNews\n"));

            // After closing everything and launching again, HomeFragment is asserted at once with
            // no settle, so a finished onboarding must not appear again.
            app.closeAll();
            app.launch();
            assertTrue(app.fragment() instanceof HomeFragment);
        }
    }
}
