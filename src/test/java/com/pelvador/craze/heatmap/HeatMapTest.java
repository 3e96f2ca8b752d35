/*
 * Robolectric tests of the Explore map (HeatMap). openExplore simulates a GPS fix, opens the app,
 * follows the drawer's Explore row and waits for the first event search and its markers.
 * searches() filters the stub back-end's request log down to successful Events requests with $top
 * 30 and returns their $filter strings in request order. Tests count these searches and compare
 * their filters to see what a query, category pick, refresh, cluster toggle or camera move asked
 * for. The fields are set only by openExplore, so each test calls it first, and close releases the
 * harness after each test.
 */
package com.pelvador.craze.heatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelvador.craze.Harness;
import com.pelvador.craze.R;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.utilities.LocationUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** The Explore map jobs: the returning user opens Explore from the left drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HeatMapTest {

    /** Westergasfabriek, where the seed's Food Market starts in two hours. */
    private static final LatLng WESTERGAS = new LatLng(52.3867, 4.8745);

    /**
     * This stays null until openExplore runs, which close checks.
     */
    private Harness app;
    private HeatMap explore;
    private GoogleMap map;

    /** The device's GPS has a fix; the user opens Explore and the first events arrive. */
    private void openExplore() throws Exception {
        // The fix is simulated before the app opens, so the first search is centred on it.
        gpsFix(WESTERGAS);
        app = Harness.open(true);
        app.drawerRow("Explore");
        // This waits until the drawer row has started an activity before following it.
        app.settle(() -> shadowOf(app.top()).peekNextStartedActivity() != null);
        explore = (HeatMap) app.follow();
        // The tests read markers, overlays and the camera from the GoogleMap that the heat_map
        // fragment returns.
        map = ((SupportMapFragment) explore.getSupportFragmentManager().findFragmentById(R.id.heat_map)).getMap();
        // Ready means exactly one full search has been answered and at least one marker is drawn.
        app.settle(() -> searches().size() == 1 && !map.getMarkers().isEmpty());
    }

    private static void gpsFix(LatLng at) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(at.latitude);
        fix.setLongitude(at.longitude);
        // The fix has 10 m accuracy and the current time, so it reads as a fresh, precise fix.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /** The $filter of each full event search (top 30) the back-end answered. */
    private List<String> searches() {
        // Requests that failed, or that used another $top value, are left out. A matching request
        // without a $filter adds a null entry.
        return app.servers.backend.requests().stream()
                .filter(r -> r.path.endsWith("/Events") && "30".equals(r.query.get("$top")) && r.status == 200)
                .map(r -> r.query.get("$filter")).collect(Collectors.toList());
    }

    private List<String> markerTitles() {
        // Titles are listed in the map's marker order.
        return map.getMarkers().stream().map(Marker::getTitle).collect(Collectors.toList());
    }

    @After
    public void close() {
        // The guard covers a test that fails before openExplore has set app.
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void eventsAroundTheCameraShowAsMarkersAndSearchFilterAndRefreshReloadThem() throws Exception {
        openExplore();
        String around = searches().get(0);
        // The first filter is a geo.distance test around the fix, with longitude before latitude
        // inside POINT and six decimals each.
        assertTrue(around, around.contains("geo.distance(Venue/Coordinates,geography'SRID=4326;POINT (4.874500 52.386700)') lt "));
        // The distance bound after " lt " is parsed as a number and must be at most 3000.
        assertTrue(around, Double.parseDouble(around.replaceAll(".* lt ", "")) <= 3000);
        assertEquals(Arrays.asList("Food Market"), markerTitles());

        Menu menu = ((Toolbar) app.view(R.id.toolbar)).getMenu();
        MenuItemCompat.expandActionView(menu.findItem(R.id.menu_search));
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        // Passing true submits the query, which triggers the second search.
        search.setQuery("Jazz", true);
        app.settle(() -> searches().size() == 2);
        // The name test is appended to the geo filter. No Jazz event is near the fix, so the map
        // is left with no markers.
        assertTrue(searches().get(1).endsWith(" and substringof('Jazz', Name)"));
        assertEquals(Collections.emptyList(), markerTitles());

        MenuItemCompat.expandActionView(menu.findItem(R.id.menu_search));
        // Clearing the query without submitting and then picking Food and drink gives a search
        // whose only extra term is CategoryId eq 7.
        search.setQuery("", false);
        app.clickText("Food and drink");
        app.settle(() -> searches().size() == 3);
        assertTrue(searches().get(2).endsWith(" and (CategoryId eq 7)"));
        assertEquals(Arrays.asList("Food Market"), markerTitles());

        Marker before = map.getMarkers().get(0);
        explore.onOptionsItemSelected(menu.findItem(R.id.menu_refresh));
        app.settle(() -> searches().size() == 4 && !map.getMarkers().isEmpty());
        // Refresh repeats the previous search. Single-quoted runs of digits, dashes, T, colons and
        // plus signs are removed before comparing, so only such literals may differ between the
        // two.
        assertEquals(searches().get(2).replaceAll("'[-0-9T:+]+'", ""), searches().get(3).replaceAll("'[-0-9T:+]+'", ""));
        assertEquals(Arrays.asList("Food Market"), markerTitles());
        // Refresh rebuilds the markers rather than keeping the old objects.
        assertTrue(map.getMarkers().get(0) != before);

        // Searching all categories again drops the category filter.
        MenuItemCompat.expandActionView(menu.findItem(R.id.menu_search));
        app.clickText("All categories");
        app.settle(() -> searches().size() == 5 && !map.getMarkers().isEmpty());
        // All categories brings back the plain geo filter, ending with the same distance bound as
        // the first search.
        assertTrue(searches().get(4).endsWith("52.386700)') lt " + around.replaceAll(".* lt ", "")));
        assertEquals(Arrays.asList("Food Market"), markerTitles());
    }

    @Test
    public void infoWindowShowsTheEventAtItsVenueAndOpensTheEvent() throws Exception {
        openExplore();
        // A marker click opens its info window, which settle lets lay out.
        map.performMarkerClick(map.getMarkers().get(0));
        app.settle();
        View window = map.getInfoWindowView();
        assertEquals("Food Market", ((TextView) window.findViewById(R.id.title)).getText().toString());
        assertEquals("Westergasfabriek", ((TextView) window.findViewById(R.id.venue_name)).getText().toString());
        assertEquals("Food and drink", ((TextView) window.findViewById(R.id.category)).getText().toString());
        assertTrue(window.isShown());
        app.screenshot("explore-info-window");

        // Clicking the info window opens the event screen.
        map.performInfoWindowClick();
        assertTrue(app.follow() instanceof EventFragmentActivity);
        assertTrue(app.settle(() -> app.texts().contains("Westergasfabriek\nKlönneplein 1\n")));
        assertTrue(app.texts().contains("\nFood Market\n"));
    }

    @Test
    public void heatToggleLaysTheHeatBitmapOnTheMapAndTakesItOff() throws Exception {
        openExplore();
        // The user pans to the heat points (createDemoEntries) and turns the heat map on.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(42.69, 23.327), 14));
        // Turning the heat map on relabels the toggle "Heat map on", which is the text clicked to
        // turn it off.
        app.clickText("Heat map");
        app.settle(() -> !map.getGroundOverlays().isEmpty());
        GroundOverlay heat = map.getGroundOverlays().get(0);
        // The overlay is centred on the camera target.
        assertEquals(map.getCameraPosition().target, heat.getPosition());
        Bitmap image = heat.getImage().getBitmap();
        // Every fourth pixel in both directions is sampled, and a sample counts as hot when its
        // alpha (the top byte, read with >>> 24) is at least 100. For example, a 400 by 400 bitmap
        // gives 10,000 samples, of which more than 100 must be hot.
        int hot = 0;
        for (int x = 0; x < image.getWidth(); x += 4) {
            for (int y = 0; y < image.getHeight(); y += 4) {
                hot += image.getPixel(x, y) >>> 24 >= 100 ? 1 : 0;
            }
        }
        assertTrue("heat dots: " + hot, hot > 100);

        app.clickText("Heat map on");
        // Turning it off removes every ground overlay.
        assertEquals(Collections.emptyList(), map.getGroundOverlays());
    }

    @Test
    public void clusterToggleSwitchesToClusterModeAndBack() throws Exception {
        openExplore();
        app.clickText("Clusters");
        // The toggle triggers a second search, which is awaited before the markers are checked.
        app.settle(() -> searches().size() == 2);
        // Cluster mode reloads but adds no events (nothing asks for or parses clusters).
        assertEquals(Collections.emptyList(), markerTitles());
        // The create event button is gone while cluster mode is on.
        assertEquals(View.GONE, app.view(R.id.create_event_button).getVisibility());

        app.clickText("Clusters on");
        // Switching clusters off searches again, and the event's marker returns.
        app.settle(() -> searches().size() == 3 && !map.getMarkers().isEmpty());
        assertEquals(Arrays.asList("Food Market"), markerTitles());
    }

    @Test
    public void aLocationUpdateMovesTheCamera() throws Exception {
        openExplore();
        // The camera starts at the first fix.
        assertEquals(WESTERGAS, map.getCameraPosition().target);
        LatLng paradiso = new LatLng(52.3622, 4.8838);
        gpsFix(paradiso);
        // A new fix moves the camera to it at zoom 15 and is also stored as the user's location.
        assertTrue(app.settle(() -> paradiso.equals(map.getCameraPosition().target)));
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        assertEquals(paradiso, LocationUtils.getUserLocation(explore));
    }
}
