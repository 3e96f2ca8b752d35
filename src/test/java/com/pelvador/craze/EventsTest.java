/*
 * Drives the app under Robolectric through its event screens: the all-events tabs, search with its
 * filters, paging and pull-to-refresh, the radius picker and the event lists on user profiles.
 * Each test opens the app as the returning user with a faked last GPS fix through openAt, adds
 * rows to the test back-end's Store where it needs more events, and then taps views and waits with
 * Harness.settle until the screen shows the expected state. The helpers names and items read a
 * ListView in two ways: the rows laid out now, or every item the adapter holds. lastEventsFilter
 * reads the recorded requests, so a test can check the OData $filter the app built from its
 * choices.
 */
package com.pelvador.craze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.pelvador.craze.entities.AllCategories;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.happanings.HappeningsFragment;
import com.pelvador.craze.widget.AddressSugestionsView;
import com.pelvador.craze.stubs.BackendServer;
import com.pelvador.craze.stubs.Store;
import com.pelvador.craze.utilities.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Event jobs: all events, search, search radius, a user's events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class EventsTest {

    /**
     * Latitude at index 0 and longitude at 1, as openAt reads them; the search filter prints the
     * point longitude first with six decimals, e.g. this one becomes POINT (4.904100 52.367600).
     */
    public static final double[] AMSTERDAM = {52.3676, 4.9041};
    /**
     * Used as a place outside a featured city, and compared exactly by latitude with the picker's
     * circle centre after a city is chosen.
     */
    static final double[] ROTTERDAM = {51.9244, 4.4777};

    /** Opens the app as the returning user on a device whose last location fix is the given one. */
    public static Harness openAt(double[] place) throws Exception {
        // The shadow of this service lets the test set the fix before the app starts.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place[0]);
        fix.setLongitude(place[1]);
        fix.setTime(System.currentTimeMillis());
        // Both calls come before Harness.open, so the app finds an enabled provider and this fix
        // when it first reads the location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // true opens the app as the returning user, as AppStart does for
        // -Dcraze.start.user=returning.
        return Harness.open(true);
    }

    /** Taps the view inside the container that shows the text (or its nearest clickable parent). */
    public static void tap(Harness app, View container, String text) {
        // The text must be shown somewhere under the container; findText is also used to test for
        // absence, so it can return null.
        View v = Harness.findText(container, text);
        // Climbs from the text view to its parents, as the text inside a list or category row is
        // often not clickable itself.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Lets the app handle the click before the caller asserts.
        app.settle();
    }

    /** The event names the list shows. */
    public static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // A null list gives an empty result; only rows currently laid out are read, so items
        // further down are not included.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Rows without an event name view, such as headers, are skipped.
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.event_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** The names of the events the list holds, shown or further down. */
    static List<String> items(ListView list) {
        List<String> names = new ArrayList<>();
        // Walks the adapter rather than the children, so rows not yet scrolled into view count;
        // items that are not EventWrapper are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof EventWrapper) {
                names.add(((EventWrapper) list.getAdapter().getItem(i)).getName());
            }
        }
        return names;
    }

    /** Opens "All Events" from the left drawer. */
    public static void allEvents(Harness app) {
        app.drawerRow("All Events");
        // Waits until the current fragment is the events screen, so the next lookups find its
        // views.
        app.settle(() -> app.fragment() instanceof HappeningsFragment);
    }

    /** Shows the tab with the given title and waits until its list holds the event. */
    public static ListView tab(Harness app, String title, String event) {
        app.clickText(title);
        ViewPager pager = (ViewPager) app.view(R.id.pager);
        // The list is taken from the page for the pager's current item, which the tab click just
        // selected.
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        ListView list = (ListView) page.getView().findViewById(R.id.happenings_events_pull_listview);
        // Waiting until the adapter holds the event makes sure the tab's data has arrived before
        // the caller reads it.
        app.settle(() -> items(list).contains(event));
        return list;
    }

    /** Adds an event (and, if promoted, a promotion around Amsterdam running until it ends) to the stand-in's store. */
    public static JsonObject addEvent(Harness app, String name, int venueId, int categoryId, Instant start, boolean promoted) {
        Store store = app.servers.backend.store();
        // Id2 is the store's next numeric id and Id its string form, so each added event gets a
        // fresh pair.
        long id2 = store.nextId("Events", "Id2");
        JsonObject e = new JsonObject();
        e.addProperty("Id2", id2);
        e.addProperty("Id", String.valueOf(id2));
        e.addProperty("Provider", "Clusterize");
        e.addProperty("Name", name);
        e.addProperty("CategoryId", categoryId);
        e.addProperty("VenueId", venueId);
        e.addProperty("DateStart", Store.DATE.format(start));
        // Every added event ends two hours after it starts, e.g. a noon start ends at 14:00.
        e.addProperty("DateEnd", Store.DATE.format(start.plus(2, ChronoUnit.HOURS)));
        e.addProperty("OwnerId2", 4);
        e.addProperty("OwnerId", "1015000000000004");
        e.addProperty("OwnerProvider", "Facebook");
        e.addProperty("TotalAttendeeCount", 0);
        store.insert("Events", e);
        if (promoted) {
            JsonObject p = new JsonObject();
            p.addProperty("Id", store.nextId("Promotions", "Id"));
            p.addProperty("EventId2", id2);
            // The promotion takes its centre from the FeaturedCities row with Id "1" and reaches
            // 20000 from it; it runs from now until the event ends.
            p.add("Coordinates", store.first("FeaturedCities", "Id", "1").get("Coordinates"));
            p.addProperty("Distance", 20000);
            p.addProperty("DateStart", Store.now());
            p.addProperty("DateEnd", Store.DATE.format(start.plus(2, ChronoUnit.HOURS)));
            store.insert("Promotions", p);
        }
        return e;
    }

    @Test
    public void allEventsTabsListTheirEventsAndOneOpens() throws Exception {
        try (Harness app = openAt(AMSTERDAM)) {
            // Start of the day one day from now plus twelve hours gives tomorrow at noon, so the
            // event belongs in the Tomorrow tab.
            Calendar tomorrowNoon = DateTimeUtils.getStartOfDay(DateTimeUtils.getNDaysFromNowTimeDate(1));
            tomorrowNoon.add(Calendar.HOUR_OF_DAY, 12);
            addEvent(app, "Canal Concert", 1, 13, tomorrowNoon.toInstant(), true);
            allEvents(app);

            // Amsterdam is a featured city: its screen setup names the tabs.
            assertTrue(app.texts(), app.texts().contains("Featured\nToday\nTomorrow\nNearby\n"));
            // Promoted events only on the first three, by start; the first shows on top.
            ListView featured = tab(app, "Featured", "Canal Concert");
            // The event added above must appear among the promoted ones, while an unpromoted event
            // must not.
            assertTrue(items(featured).containsAll(Arrays.asList("Food Market", "Jazz Night", "Canal Concert")));
            assertFalse(items(featured).contains("Open Air Cinema"));
            assertEquals("Food Market", names(featured).get(0));
            assertEquals("Food Market", names(tab(app, "Today", "Food Market")).get(0));
            assertTrue(items(tab(app, "Tomorrow", "Canal Concert")).contains("Canal Concert"));
            ListView nearby = tab(app, "Nearby", "Open Air Cinema");
            assertTrue(items(nearby).containsAll(Arrays.asList("Food Market", "Jazz Night", "Open Air Cinema", "Techno All Night")));
            // The row shows its category's name next to the event name.
            assertEquals("Food and drink", ((TextView) app.row(nearby, "Food Market").findViewById(R.id.category_name)).getText().toString());

            app.tapRow(nearby, "Jazz Night");
            // follow returns the activity the tap started, here the event details screen.
            assertTrue(app.follow() instanceof EventFragmentActivity);
            // The venue address appears only once the details have loaded, so the test waits for
            // it before checking the name.
            assertTrue(app.settle(() -> app.texts().contains("Weteringschans 6-8")));
            assertTrue(app.texts().contains("Jazz Night"));
        }
    }

    @Test
    public void outsideAFeaturedCityTheRegularTabsShowSuggestedNearbyAndWeekendEvents() throws Exception {
        try (Harness app = openAt(ROTTERDAM)) {
            // Sixteen hours after the start of the next weekend places the event inside the
            // Weekend tab's range.
            Calendar saturday = DateTimeUtils.getNextWeekendStart();
            saturday.add(Calendar.HOUR_OF_DAY, 16);
            addEvent(app, "Harbour Market", 5, 7, saturday.toInstant(), false);
            allEvents(app);

            assertTrue(app.texts(), app.texts().contains("Suggested\nNearby\nWeekend\n"));
            // Suggestions come first from the user's favourite categories (Music, Dancing, Arts and culture).
            assertEquals(Arrays.asList("Philharmonic Evening", "Lantern Festival"), names(tab(app, "Suggested", "Lantern Festival")).subList(0, 2));
            assertEquals("Philharmonic Evening", names(tab(app, "Nearby", "Philharmonic Evening")).get(0));
            assertTrue(items(tab(app, "Weekend", "Harbour Market")).contains("Harbour Market"));
        }
    }

    /** The search item of the top screen's action bar. */
    public static MenuItem searchItem(Harness app) {
        // Read from the current top screen's toolbar each time, so after a navigation it is the
        // new screen's search item.
        return ((Toolbar) app.view(R.id.action_bar)).getMenu().findItem(R.id.menu_search);
    }

    /** Taps Done on the date picker and then on the time picker the screen shows. */
    static void pickDateAndTime(Harness app) {
        FragmentManager fm = ((FragmentActivity) app.top()).getSupportFragmentManager();
        // The date picker's Done button and the time picker's have different ids, matched by index
        // with the tags.
        int[] done = {R.id.done, R.id.done_button};
        String[] tags = {"datepicker", "timepicker"};
        for (int i = 0; i < 2; i++) {
            String tag = tags[i];
            // Waits until the dialog fragment exists and has built its dialog, since the button
            // lives in the dialog.
            app.settle(() -> fm.findFragmentByTag(tag) != null && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog() != null);
            ((DialogFragment) fm.findFragmentByTag(tag)).getDialog().findViewById(done[i]).performClick();
            // Waiting for the dismissal before the next round keeps the date picker's tap from
            // being mistaken for the time picker's.
            app.settle(() -> fm.findFragmentByTag(tag) == null);
        }
    }

    /** The $filter of the last events query the back-end stand-in received. */
    static String lastEventsFilter(Harness app) {
        String filter = null;
        // Requests are walked in order, so the last one whose path ends in /Events wins; null when
        // none was made.
        for (BackendServer.Recorded r : app.servers.backend.requests()) {
            filter = r.path.endsWith("/Events") ? r.query.get("$filter") : filter;
        }
        return filter;
    }

    /** Drags a finger down the pull-to-refresh layout. */
    static void pull(Harness app, View layout) {
        // All synthetic events share this down time; each move is stamped later by its y, 20
        // pixels per step down to 1000.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1000; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
        // The spinner's animation (after which the list reloads) only runs while the window is drawn in full.
        View window = app.top().getWindow().getDecorView();
        // An off-screen bitmap the size of the decor view, drawn into on each wait so the spinner
        // animation advances.
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        app.settle(() -> {
            window.draw(frame);
            // The pull is done once the layout stops refreshing.
            return !((SwipeRefreshLayout) layout).isRefreshing();
        });
    }

    @Test
    public void searchFiltersByCategoryDatesAndRadiusPagesRefreshesAndShowsWhenNothingMatches() throws Exception {
        try (Harness app = openAt(AMSTERDAM)) {
            for (int i = 1; i <= 11; i++) {
                // Event i starts 3 + i hours from now, e.g. "Open Mic 1" after four hours and
                // "Open Mic 11" after fourteen, so sorted by start they run 1 to 11.
                addEvent(app, "Open Mic " + i, 1, 13, Instant.now().plus(3 + i, ChronoUnit.HOURS), false);
            }
            // The search button searches for the typed words, from home and from all events.
            for (int screen = 0; screen < 2; screen++) {
                MenuItemCompat.expandActionView(searchItem(app));
                ((SearchView) MenuItemCompat.getActionView(searchItem(app))).setQuery("Open Mic 11", false);
                app.click(R.id.search_button);
                assertTrue(app.follow() instanceof EventsFragmentActivity);
                ListView found = (ListView) app.view(R.id.events_pull_listview);
                // An exact list, so "Open Mic 1" to "Open Mic 10" must not match the query.
                assertTrue(app.settle(() -> names(found).equals(Arrays.asList("Open Mic 11"))));
                app.back();
                allEvents(app);
            }
            MenuItemCompat.expandActionView(searchItem(app));
            app.settle();
            // From now until the same time tomorrow.
            app.click(R.id.start_time_container);
            pickDateAndTime(app);
            app.click(R.id.end_time_container);
            pickDateAndTime(app);
            // Typing suggests matching events.
            SearchView search = (SearchView) MenuItemCompat.getActionView(searchItem(app));
            search.setQuery("Fo", false);
            // Suggestions appear in the names list while typing, before any search is made.
            assertTrue(app.settle(() -> Harness.findText(app.view(R.id.event_names_list), "Food Market") != null));
            // Tapping a category searches in it.
            tap(app, app.view(R.id.categories_list), AllCategories.getCategory(7).getName());
            assertTrue(app.follow() instanceof EventsFragmentActivity);
            ListView results = (ListView) app.view(R.id.events_pull_listview);
            assertTrue(app.settle(() -> names(results).equals(Arrays.asList("Food Market"))));
            String filter = lastEventsFilter(app);
            // The filter must hold the date range, a distance test around the Amsterdam fix
            // printed longitude first, category 7 and the typed text as a substring of the name.
            assertTrue(filter, filter.matches("DateStart gt .* and DateEnd gt .* and DateStart lt .* and geo.distance\\(Venue/Coordinates,"
                + "geography'SRID=4326;POINT \\(4.904100 52.367600\\)'\\) lt \\d+.0 and \\(CategoryId eq 7\\) and substringof\\('Fo', Name\\)"));

            // Typing again and adding a category suggests events for the typed text in both categories.
            MenuItemCompat.expandActionView(searchItem(app));
            ((SearchView) MenuItemCompat.getActionView(searchItem(app))).setQuery("Open Mic", false);
            // (None in the first category; the reply is let in before the next request.)
            app.settle(() -> app.servers.backend.requests().stream().anyMatch(r -> String.valueOf(r.query.get("$filter")).contains("'Open Mic'")));
            View music = Harness.findText(app.view(R.id.categories_list), AllCategories.getCategory(13).getName());
            ((View) music.getParent()).findViewById(R.id.add_category_button).performClick();
            assertTrue(app.settle(() -> Harness.findText(app.view(R.id.event_names_list), "Open Mic 1") != null));
            // Food Market is not in the suggestions, as it does not match the new text.
            assertTrue(Harness.findText(app.view(R.id.event_names_list), "Food Market") == null);
            // Searching finds eleven events: ten on the first page, the last one further down.
            app.click(R.id.search_button);
            assertTrue(app.settle(() -> names(results).size() > 2 && names(results).get(0).equals("Open Mic 1")));
            // Selecting the last adapter position scrolls to the end, which loads the next page.
            results.setSelection(results.getAdapter().getCount() - 1);
            assertTrue(app.settle(() -> names(results).contains("Open Mic 11")));
            // With eleven events and ten per page, the second page is asked for with $skip 10 and
            // holds the eleventh.
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> "10".equals(r.query.get("$skip"))));

            // Pulling the list down loads it again.
            addEvent(app, "Open Mic 0", 1, 13, Instant.now().plus(2, ChronoUnit.HOURS), false);
            // Back at the top, the gesture pulls the refresh layout instead of scrolling the list.
            results.setSelection(0);
            app.settle();
            pull(app, app.view(R.id.ptr_layout));
            assertTrue(app.settle(() -> names(results).size() > 0 && names(results).get(0).equals("Open Mic 0")));

            // A search that matches nothing says so.
            MenuItemCompat.expandActionView(searchItem(app));
            ((SearchView) MenuItemCompat.getActionView(searchItem(app))).setQuery("No such event", true);
            assertTrue(app.settle(() -> app.view(R.id.no_events_found).isShown()));
            assertTrue(app.texts().contains("No events found. Try a bigger search area."));
            assertTrue(names(results).isEmpty());
            // Prints the path of the screenshot of the empty result.
            System.out.println(app.screenshot("search"));
        }
    }

    @Test
    public void pickedRadiusAndCityCentreGoBackToTheSearch() throws Exception {
        try (Harness app = openAt(AMSTERDAM)) {
            allEvents(app);
            MenuItemCompat.expandActionView(searchItem(app));
            app.click(R.id.pick_radius_button);
            Activity picker = app.follow();
            // The radius button opens the picker screen with a map.
            assertTrue(picker instanceof PickRadiusFragmentActivity);
            GoogleMap map = ((SupportMapFragment) ((FragmentActivity) picker).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            // The bar starts at the search radius (10 km), drawn around the search centre.
            assertEquals(9960, map.getCircles().get(0).getRadius(), 0.1);
            ((SeekBar) app.view(R.id.pick_radius_location)).setProgress(25);
            app.settle();
            // Progress 25 gives a circle of 4500 metres, which the label shows as 4.5 km.
            assertEquals(4500, map.getCircles().get(0).getRadius(), 0.1);
            assertTrue(app.texts().contains("4.5 km"));

            // A city found through the places service moves the centre there.
            MenuItemCompat.expandActionView(searchItem(app));
            ((SearchView) MenuItemCompat.getActionView(searchItem(app))).setQuery("Rotte", false);
            ListView cities = (ListView) ((AddressSugestionsView) app.view(R.id.address_suggestions_view)).getListView();
            assertTrue(app.settle(() -> cities.getChildCount() > 0 && Harness.findText(cities, "Rotterdam, Netherlands") != null));
            app.tapRow(cities, "Rotterdam, Netherlands");
            // Compared exactly, so the centre must be the place's latitude as given, not a rounded
            // one.
            assertTrue(app.settle(() -> map.getCircles().get(0).getCenter().latitude == ROTTERDAM[0]));
            // Moving the centre keeps the picked radius.
            assertEquals(4500, map.getCircles().get(0).getRadius(), 0.1);

            // Saving is called on the picker directly with its menu item; popIfFinished then drops
            // the finished picker so the events screen is on top again.
            picker.onOptionsItemSelected(((Toolbar) app.view(R.id.action_bar)).getMenu().findItem(R.id.menu_save));
            app.popIfFinished();
            assertTrue(app.fragment() instanceof HappeningsFragment);
            assertTrue(app.texts().contains("4.5 km"));
            // The next search looks around Rotterdam within 4.5 km.
            tap(app, app.view(R.id.categories_list), AllCategories.getCategory(13).getName());
            app.follow();
            assertTrue(app.settle(() -> names((ListView) app.view(R.id.events_pull_listview)).contains("Philharmonic Evening")));
            String filter = lastEventsFilter(app);
            // The next filter uses the Rotterdam point, longitude first, and 4500.0 as its
            // distance.
            assertTrue(filter, filter.contains("POINT (4.477700 51.924400)') lt 4500.0"));
        }
    }

    @Test
    public void profilesListUpcomingAndPastEvents() throws Exception {
        try (Harness app = openAt(AMSTERDAM)) {
            // Emma also went to last week's gig; Sophie also goes to the open air cinema.
            String[][] attendances = {{"6", "1", Harness.RETURNING_FACEBOOK_ID}, {"2", "3", "1015000000000003"}};
            for (String[] a : attendances) {
                JsonObject went = new JsonObject();
                went.addProperty("EventId2", Integer.parseInt(a[0]));
                went.addProperty("EventId", a[0]);
                went.addProperty("EventProvider", "Clusterize");
                went.addProperty("UserId2", Integer.parseInt(a[1]));
                went.addProperty("UserId", a[2]);
                went.addProperty("UserProvider", "Facebook");
                went.addProperty("Type", "WillGo");
                app.servers.backend.store().insert("Attendances", went);
            }

            app.drawerRow("Emma de Vries");
            ListView events = profileEvents(app);
            assertTrue(app.settle(() -> names(events).contains("Open Air Cinema")));
            assertTrue(app.texts().contains("Future"));

            ((Spinner) app.view(R.id.spinner_nav)).setSelection(1);
            assertTrue(app.settle(() -> names(events).equals(Arrays.asList("Last Week's Gig"))));
            assertTrue(app.texts().contains("Past"));

            // Another user's events show once each.
            app.back();
            app.back();
            // The other profile is opened from the right drawer.
            app.drawerRow(GravityCompat.END, R.id.right_drawer, "Sophie Bakker");
            ListView hers = profileEvents(app);
            assertTrue(app.settle(() -> names(hers).contains("Open Air Cinema")));
            // An exact list, so each event shows once even with the added attendance.
            assertEquals(Arrays.asList("Jazz Night", "Open Air Cinema"), names(hers));
        }
    }

    /** Opens the profile the drawer row started, then its events. */
    private static ListView profileEvents(Harness app) {
        // The drawer row starts the profile screen; the wait lasts until that start is recorded.
        app.settle(() -> shadowOf(app.top()).peekNextStartedActivity() != null);
        app.follow();
        // The button only exists once the profile has loaded.
        assertTrue(app.settle(() -> app.top().findViewById(R.id.joined_events_button) != null));
        app.click(R.id.joined_events_button);
        assertTrue(app.follow() instanceof UsersEventsFragmentActivity);
        return (ListView) app.view(R.id.events_listview);
    }
}
