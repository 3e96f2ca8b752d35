/*
 * Exercises the create-event and edit-event forms end to end against the stub back end held by
 * Harness. @Before puts a returning user on the main screen with GPS enabled and a last-known
 * location near Leidseplein. Each test reaches a form through openForm or openEditForm, fills it
 * through the small helpers and submits it with menu items built by item(). Results are checked on
 * screen through app.texts() and in the stub store and its recorded requests. The Geocoder shadow
 * registered in @Config lets a test decide what reverse geocoding returns.
 */
package com.pelvador.craze.createevent;

import static com.pelvador.craze.event.BuyTicketsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvador.craze.Harness;
import com.pelvador.craze.R;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Create and edit an event, and the place and picture pickers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = CreateEventTest.DeviceGeocoder.class)
public class CreateEventTest {

    /** The device's geocoder service (a host service): answers with the addresses a test sets. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so a test can set it before the shadow is called. It starts empty, so reverse
         * geocoding finds nothing unless a test sets a list.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The same list is returned whatever coordinates or maxResults are passed.
            return addresses;
        }
    }

    /**
     * Opened in open() and closed in close() for each test. Every helper works on it.
     */
    private Harness app;

    /** A returning user on the main screen, whose device knows it is at Leidseplein. */
    @Before
    public void open() throws Exception {
        app = Harness.open(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.3630);
        here.setLongitude(4.8830);
        // Stamped with the current time. pickVenue later reads this same location back through
        // getLastKnownLocation to simulate a fix.
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both steps go to the Robolectric shadow of the application's LocationManager. The
        // provider is enabled before its last known location is set.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void createEvent() throws Exception {
        Activity form = openForm();
        // A category is chosen first, so the first save stops on the missing name. The form checks
        // the name before the place.
        pickCategory("Music");
        save(form);
        assertEquals(form.getString(R.string.pick_event_name_warning), ShadowToast.getTextOfLatestToast());
        ((EditText) app.view(R.id.event_name)).setText("Canal Concert");
        ((EditText) app.view(R.id.event_description)).setText("Music on a boat.");
        // With name and description filled in, the next missing field reported is the place.
        save(form);
        assertEquals(form.getString(R.string.pick_place_warning), ShadowToast.getTextOfLatestToast());
        app.click(R.id.start_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The start time is set before the date. The end shown below is 21:30, two hours after the
        // 19:30 start.
        time.updateTime(19, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.click(R.id.start_date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 5 is June. This matches the shown 6/20/31 and
        // LocalDateTime.of(2031, 6, 20) below.
        date.updateDate(2031, 5, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertTrue(app.texts().contains("Starts\n6/20/31\n19:30\nEnds\n6/20/31\n21:30\n"));
        Activity picker = openPicker();
        // venues() is read without switching tabs, so the picker opens on tab 0, the venues list.
        app.tapRow(venues(), "Paradiso");
        done(picker);

        save(form);
        // Saving does not finish at once. settle waits until the form is finishing, and the result
        // code must then be RESULT_OK.
        assertTrue(app.settle(form::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JsonObject event = app.servers.backend.store().first("Events", "Name", "Canal Concert");
        assertEquals("Music on a boat.", event.get("Description").getAsString());
        // 1 is the same user id that attendance() in BuyTicketsTest queries.
        assertEquals(1, event.get("OwnerId2").getAsInt());
        assertEquals(1, event.get("VenueId").getAsInt()); // the back-end's Paradiso
        // The picked 19:30 is local device time, so it is converted with the system zone. The
        // stored start is truncated to minutes, so any seconds in it are ignored.
        assertEquals(LocalDateTime.of(2031, 6, 20, 19, 30).atZone(ZoneId.systemDefault()).toInstant(),
                Instant.parse(event.get("DateStart").getAsString()).truncatedTo(ChronoUnit.MINUTES));
        // Pops the finished form first, so the search starts from the screen below it.
        app.popIfFinished();
        ListView found = search("Canal");
        assertTrue(app.settle(() -> app.texts().contains("Canal Concert\n")));
        assertTrue(found.getCount() > 0);
        app.screenshot("created-event-found");
    }

    @Test
    public void pickVenue() throws Exception {
        Activity form = openForm();
        app.clickText("Venues near me");
        LocationManager lm = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        // Delivers the stored last-known location to listeners as a new fix. The second tap below
        // therefore runs with a location present.
        shadowOf(lm).simulateLocation(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        app.settle();
        app.clickText("Venues near me"); // a fix has arrived: neither location button may crash
        Activity picker = openPicker();
        app.clickText("My location");
        ListView venues = venues();
        // Near the @Before location the stub back end lists eight venues, with Paradiso in the
        // first row.
        assertEquals(8, venues.getCount());
        assertEquals("Paradiso", ((TextView) venues.getChildAt(0).findViewById(R.id.venue_name)).getText().toString());
        // false filters without submitting. The list must shrink to the single venue matching
        // "melk".
        searchView(picker).setQuery("melk", false);
        assertTrue(app.settle(() -> venues.getCount() == 1));
        app.tapRow(venues, "Melkweg");
        // Tapping the row shows the venue's address, city and name in venue_container. The form
        // later shows the same three lines.
        assertTrue(app.view(R.id.venue_container).isShown());
        assertTrue(app.texts().startsWith("Lijnbaansgracht 234A\nAmsterdam, Netherlands\nMelkweg\n"));
        app.screenshot("pick-venue");
        done(picker);
        // done() must leave the form itself on top.
        assertEquals(form, app.top());
        assertTrue(app.texts().contains("Lijnbaansgracht 234A\nAmsterdam, Netherlands\nMelkweg\n"));
    }

    @Test
    public void searchAddress() throws Exception {
        Activity form = openForm();
        pickCategory("Social");
        ((EditText) app.view(R.id.event_name)).setText("Square Picnic");
        Activity picker = openPicker();
        GoogleMap map = mapTab(picker);
        // In the map tab the search view fills address_sugestions with address suggestions, not
        // venues.
        searchView(picker).setQuery("Leidse", false);
        ListView suggestions = (ListView) app.view(R.id.address_sugestions);
        assertTrue(app.settle(() -> suggestions.getCount() == 1));
        app.tapRow(suggestions, "Leidseplein 12, 1017 PT Amsterdam, Netherlands");
        assertTrue(app.settle(() -> app.view(R.id.address_container).isShown()));
        // Picking a suggestion puts exactly one marker at its coordinates. The saved venue later
        // carries the same latitude.
        assertEquals(1, map.getMarkers().size());
        assertEquals(new LatLng(52.3636, 4.8828), map.getMarkers().get(0).getPosition());
        done(picker);
        assertTrue(app.texts().contains("Leidseplein 12\nAmsterdam, Netherlands\n"));

        save(form);
        assertTrue(app.settle(form::isFinishing));
        JsonObject event = app.servers.backend.store().first("Events", "Name", "Square Picnic");
        // The event refers to its venue by VenueId. That id is looked up in Venues to check the
        // venue's GoogleId and coordinates.
        JsonObject venue = app.servers.backend.store().first("Venues", "Id", event.get("VenueId").getAsString());
        assertEquals("ref-leidseplein12", venue.get("GoogleId").getAsString());
        assertEquals(52.3636, venue.getAsJsonObject("Coordinates").get("Latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void pickPointByLongPress() throws Exception {
        openForm();
        Activity picker = openPicker();
        // This first mapTab call creates the map fragment. Switching to tab 0 and back below makes
        // it again.
        mapTab(picker);
        // Back from the venues tab, the map tab's view is made again; its map replaces the old one.
        ((FragmentTabHost) app.view(android.R.id.tabhost)).setCurrentTab(0);
        GoogleMap map = mapTab(picker);
        // Exactly one SupportMapFragment must remain, so the map from the second mapTab call is
        // the one that gets the long press.
        assertEquals(1, ((FragmentActivity) picker).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SupportMapFragment).count());
        Address geocoded = new Address(Locale.US);
        geocoded.setFeatureName("Museumplein");
        geocoded.setThoroughfare("Museumplein");
        geocoded.setLocality("Amsterdam");
        geocoded.setCountryName("Netherlands");
        geocoded.setLatitude(52.3579);
        geocoded.setLongitude(4.8817);
        // Set before the long press, because the shadow returns whatever list is current when the
        // app reverse-geocodes the pressed point.
        DeviceGeocoder.addresses = Collections.singletonList(geocoded);
        map.performMapLongClick(new LatLng(52.3579, 4.8817));
        assertTrue(app.settle(() -> app.view(R.id.picked_address_container).isShown()));
        // The first marker sits at the pressed point, which is also the geocoded address's
        // position.
        Marker marker = map.getMarkers().get(0);
        assertEquals(new LatLng(52.3579, 4.8817), marker.getPosition());
        assertTrue(app.texts().contains("Museumplein, Amsterdam, Netherlands\nAmsterdam, Netherlands\n"));
        app.screenshot("pick-long-press");
        // Tapping the picked address confirms it as the place, which then shows in
        // address_container.
        app.click(R.id.picked_address_container);
        assertTrue(app.view(R.id.address_container).isShown());
        done(picker);
        assertTrue(app.texts().contains("Museumplein, Amsterdam, Netherlands\nAmsterdam, Netherlands\n"));
    }

    @Test
    public void pickBackgroundPicture() throws Exception {
        Activity form = openForm();
        // A 64 by 32 solid red bitmap encoded as PNG, which is lossless. Pixel (10, 10) lies
        // inside it, so it is red in every decoded copy.
        Bitmap picture = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // What the system picker's content provider serves for the picked picture.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The supplier builds a new stream over the same bytes on each open, so the app can read
        // the content URI more than once.
        shadowOf(form.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        app.click(R.id.change_picture_button_container);
        Activity pickImage = app.follow();
        // The image-picking activity must have started a system ACTION_GET_CONTENT request for a
        // result. The test answers it directly with the content URI.
        ShadowActivity.IntentForResult system = shadowOf(pickImage).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, system.intent.getAction());
        shadowOf(pickImage).receiveResult(system.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // After the result the picking activity finishes and the form is on top again. Its header
        // shows the picture decoded from the URI.
        assertEquals(form, app.popIfFinished());
        Bitmap header = ((BitmapDrawable) ((ImageView) app.view(R.id.event_header_image)).getDrawable()).getBitmap();
        assertEquals(Color.RED, header.getPixel(10, 10));

        pickCategory("Social");
        ((EditText) app.view(R.id.event_name)).setText("Red Party");
        Activity picker = openPicker();
        app.tapRow(venues(), "Paradiso");
        done(picker);
        save(form);
        assertTrue(app.settle(form::isFinishing));
        // The final POST to Events carries the cover as base64 text in CoverPictureData. That text
        // is decoded back into a bitmap here.
        BackendServer.Recorded post = lastRequest("POST", "/api/v2/Events");
        byte[] cover = Base64.decode(JsonParser.parseString(post.body).getAsJsonObject().get("CoverPictureData").getAsString(), Base64.DEFAULT);
        int pixel = BitmapFactory.decodeByteArray(cover, 0, cover.length).getPixel(10, 10);
        // The pixel is checked within a tolerance rather than as equal to Color.RED, so small
        // colour changes in the posted image still pass.
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16);
        JsonObject event = app.servers.backend.store().first("Events", "Name", "Red Party");
        // The stored event's CoverPictureUrl must point under the stub back end's pictures/ path.
        assertTrue(event.get("CoverPictureUrl").getAsString().startsWith(app.servers.backend.baseUrl() + "pictures/"));
    }

    @Test
    public void editEvent() throws Exception {
        Activity edit = openEditForm();
        assertTrue(app.texts().contains("Techno All Night\nSix DJs until sunrise.\n"));
        assertTrue(app.texts().contains("Lijnbaansgracht 234A\nAmsterdam, Netherlands\nMelkweg\n"));
        ((EditText) app.view(R.id.event_name)).setText("Techno Till Noon");
        save(edit);
        assertTrue(app.settle(edit::isFinishing));
        // The first ten characters of the PATCH body are exactly {"Id2":"4", so the body must open
        // with the Id2 property, written as a string.
        assertEquals("{\"Id2\":\"4\"", lastRequest("PATCH", "/api/v2/Events(Id2=4)").body.substring(0, 10));
        assertEquals("Techno Till Noon", app.servers.backend.store().first("Events", "Id2", "4").get("Name").getAsString());
        // The edit form finishes back to the event screen, which must then show the new name.
        assertTrue(app.popIfFinished() instanceof EventFragmentActivity);
        assertTrue(app.settle(() -> app.texts().contains("Techno Till Noon\n")));
        app.screenshot("edited-event");
    }

    /** The edited event is kept in a static field; a create form opened afterwards must not start from it. */
    @Test
    public void createFormAfterAnEditStartsEmpty() throws Exception {
        Activity edit = openEditForm();
        // The up item is in no menu resource, so item() adds it. Selecting it leaves the edit form
        // without saving.
        edit.onOptionsItemSelected(item(edit, R.menu.menu_create_event, android.R.id.home));
        app.popIfFinished();
        // launch() starts the app again, so the create form below is reached afresh after the
        // edit.
        app.launch();
        openForm();
        assertEquals("", app.text(R.id.event_name));
        // The default start date is today, in the device's short date format.
        String today = android.text.format.DateFormat.getDateFormat(app.top()).format(new java.util.Date());
        assertEquals(today, app.text(R.id.start_date));
    }

    /** From the main screen's drawer to All events, then its Create event menu item. */
    private Activity openForm() {
        app.drawerRow("All Events");
        Activity main = app.top();
        // Waits for the events list before the add item is sent.
        app.settle(() -> main.findViewById(R.id.happenings_events_pull_listview) != null);
        // onMenuItemSelected with FEATURE_OPTIONS_PANEL also hands the item to the activity's
        // fragments. The add-event item comes from menu_happenings_fragment.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(main, R.menu.menu_happenings_fragment, R.id.menu_add_event));
        Activity form = app.follow();
        assertTrue(form instanceof CreateEventFragmentActivity);
        return form;
    }

    /** Searches "Techno" from the main screen, opens the user's own event and its edit menu item. */
    private Activity openEditForm() {
        ListView results = search("Techno");
        app.tapRow(results, "Techno All Night");
        Activity event = app.follow();
        // Waits for the description, so the event has loaded before its edit item is chosen.
        app.settle(() -> app.texts().contains("Six DJs"));
        event.onOptionsItemSelected(item(event, R.menu.menu_event_activity, R.id.edit_event));
        Activity edit = app.follow();
        // The edit form has filled in the event once its venue container is shown.
        app.settle(() -> app.view(R.id.venue_container).isShown());
        return edit;
    }

    private ListView search(String query) {
        app.settle(() -> app.top().findViewById(R.id.menu_search) != null);
        app.click(R.id.menu_search);
        // true submits the query. follow() then moves to the results screen, whose list is
        // returned.
        searchView(app.top()).setQuery(query, true);
        app.settle();
        app.follow();
        return (ListView) app.view(R.id.events_pull_listview);
    }

    private void pickCategory(String name) {
        // Opens the category chooser. The category is then tapped by its visible name.
        app.click(R.id.category_picture_container);
        app.clickText(name);
    }

    private Activity openPicker() {
        // The place row opens the location picker, which follow() brings to the top.
        app.click(R.id.place_container);
        return app.follow();
    }

    private ListView venues() {
        ListView venues = (ListView) app.view(R.id.venues_list);
        // Waits for at least one venue row. The list is returned even if the wait gave up.
        app.settle(() -> venues.getCount() > 0);
        return venues;
    }

    /** Robolectric's TabHost draws no tab strip; this selects the map tab as its tap would. */
    private GoogleMap mapTab(Activity picker) {
        ((FragmentTabHost) app.view(android.R.id.tabhost)).setCurrentTab(1);
        app.settle();
        // The fragment in fragment_container belongs to the current tab, which after
        // setCurrentTab(1) is the map fragment.
        return ((SupportMapFragment) ((FragmentActivity) picker).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getMap();
    }

    private void done(Activity picker) {
        // The picker's save item hands the chosen place back to the form. popIfFinished then drops
        // the finished picker.
        picker.onOptionsItemSelected(item(picker, R.menu.menu_pick_location, R.id.menu_save));
        app.popIfFinished();
    }

    private void save(Activity form) {
        form.onOptionsItemSelected(item(form, R.menu.menu_create_event, R.id.menu_save));
        // settle only lets the save start. Callers wait for the form to finish themselves.
        app.settle();
    }

    private BackendServer.Recorded lastRequest(String method, String path) {
        BackendServer.Recorded last = null;
        // Every match overwrites the last one, so the most recent matching request wins. It is
        // null if none matched.
        for (BackendServer.Recorded r : app.servers.backend.requests()) {
            if (r.method.equals(method) && r.path.equals(path)) {
                last = r;
            }
        }
        return last;
    }

    private static MenuItem item(Activity activity, int menu, int id) {
        RoboMenu roboMenu = new RoboMenu(activity);
        activity.getMenuInflater().inflate(menu, roboMenu);
        // android.R.id.home is not in the inflated menu, so it is added with a plain title. Other
        // ids come from the resource, and findItem gives null for an id missing from it.
        return id == android.R.id.home ? roboMenu.add(0, id, 0, "Up") : roboMenu.findItem(id);
    }

    private static SearchView searchView(Activity activity) {
        // Searches the whole window depth-first, so the first SearchView in view order is used.
        return find(activity.getWindow().getDecorView(), SearchView.class);
    }
}
