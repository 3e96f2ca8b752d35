/*
 * Robolectric tests that drive the event screen through a Harness: each test opens the app at
 * Amsterdam, reaches an event from the Nearby tab of All Events with openEvent, then clicks views
 * or calls menu items. After each action it waits with settle until the stub back-end's store, its
 * request log or the screen text shows the outcome. DeviceCalendar is registered under the
 * calendar authority in the two tests that touch the calendar, and records inserted rows so adds
 * and removals can be checked by title. The helpers rsvp, chosen, refreshedGuestCount and menuItem
 * all act on whatever screen is on top, so they assume an event screen is showing.
 */
package com.pelvador.craze.event;

import static com.pelvador.craze.EventsTest.AMSTERDAM;
import static com.pelvador.craze.EventsTest.allEvents;
import static com.pelvador.craze.EventsTest.names;
import static com.pelvador.craze.EventsTest.openAt;
import static com.pelvador.craze.EventsTest.searchItem;
import static com.pelvador.craze.EventsTest.tab;
import static com.pelvador.craze.EventsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelvador.craze.EventsFragmentActivity;
import com.pelvador.craze.Harness;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.AllCategories;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.profile.PictureActivity;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.stubs.Store;
import com.pelvador.craze.widget.ActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** The event screen's jobs: details, RSVP, guests, the menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class EventTest {

    /** The device calendar: one writable calendar whose entries are kept here. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Rows are keyed by the Uri that insert hands back, in insertion order. Because delete
         * looks up that exact Uri, only a row Uri returned by insert can be removed.
         */
        final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
        /**
         * Row ids start at 1 and grow by one per insert and are never reused, so inserting the
         * same event twice gives two distinct Uris.
         */
        private long next = 1;

        @Override
        public boolean onCreate() {
            // Nothing needs setting up, and returning true marks the provider as ready.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the uri, projection or selection, the answer is a single row with _ID 1.
            // Any calendar lookup therefore finds exactly one calendar, with id 1.
            MatrixCursor calendars = new MatrixCursor(new String[] {CalendarContract.Calendars._ID});
            calendars.addRow(new Object[] {1L});
            return calendars;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // For example, the first insert into a given uri returns uri/1 and the next one
            // returns uri/2.
            Uri row = ContentUris.withAppendedId(uri, next++);
            rows.put(row, values);
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // This returns 1 when that exact Uri was stored and 0 otherwise. The selection is
            // ignored, so a delete by selection on the table Uri removes nothing.
            return rows.remove(uri) != null ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        boolean has(String title) {
            // Only TITLE is compared, so any stored row with that title counts. A row without a
            // title never matches, because title.equals(null) is false.
            return rows.values().stream().anyMatch(v -> title.equals(v.getAsString(CalendarContract.Events.TITLE)));
        }
    }

    /** Opens the event from the Nearby tab of All Events and waits until its venue shows. */
    static EventFragmentActivity openEvent(Harness app, String name, String venue) {
        // The Nearby tab's list comes from tab(app, "Nearby", name), tapRow taps the row with that
        // name, and follow switches to the activity it started.
        allEvents(app);
        app.tapRow(tab(app, "Nearby", name), name);
        EventFragmentActivity event = (EventFragmentActivity) app.follow();
        // The boolean from settle is not checked here. A venue that never appears shows up as a
        // failure in the caller's later assertions.
        app.settle(() -> app.texts().contains(venue));
        return event;
    }

    static MenuItem menuItem(Harness app, int id) {
        // Items are read from the Toolbar with id action_bar. findItem gives null for an id the
        // menu lacks.
        return ((Toolbar) app.view(R.id.action_bar)).getMenu().findItem(id);
    }

    @Test
    public void detailsShowTheEventAndOpenItsCreatorAndPicture() throws Exception {
        try (Harness app = openAt(AMSTERDAM)) {
            openEvent(app, "Food Market", "Westergasfabriek");
            LinearLayout guests = (LinearLayout) app.view(R.id.guest_icons_container);
            // The address and the single guest icon arrive after the venue name, so both are
            // awaited before the texts are compared.
            assertTrue(app.settle(() -> app.texts().contains("Klönneplein 1") && guests.getChildCount() == 1));
            // Name, ticket state, the venue with its address and city, the guest count, the description.
            assertTrue(app.texts(), app.texts().contains("Food Market\nTickets at the door\n"));
            assertTrue(app.texts().contains("Westergasfabriek\nKlönneplein 1\nAmsterdam, Netherlands\n16 GUESTS\n"
                + "Thirty stalls of street food from around the world."));
            // The expected start time is taken from the store's Events row with Id2 3, parsed with
            // Store.DATE and formatted by the app's own formatTimeOnly against the top activity.
            // This makes the check independent of the time zone.
            Date start = Date.from(Instant.from(Store.DATE.parse(app.servers.backend.store().first("Events", "Id2", "3").get("DateStart").getAsString())));
            assertEquals(EventWrapper.formatTimeOnly(start, app.top()), app.text(R.id.start_time));
            // The header's third page names the category.
            ViewPager header = (ViewPager) app.view(R.id.pager);
            // Index 2 is the third page. The settle call lets the pager build that page before its
            // views are searched.
            header.setCurrentItem(2);
            app.settle();
            assertNotNull(Harness.findText(header, "Food and drink"));

            // The header's first page opens the picture, the second the creator's profile.
            header.setCurrentItem(0);
            app.settle();
            ((EventHeaderFragmentAdapter) header.getAdapter()).getItem(0).getView().performClick();
            // A click on the first page's fragment view starts PictureActivity, and follow returns
            // it.
            Activity picture = app.follow();
            assertTrue(picture instanceof PictureActivity);
            // Only the end of the URL is checked, so the stub server's host does not matter.
            assertTrue(picture.getIntent().getStringExtra("pictureUrl").endsWith("/pictures/event-cover-3.png"));
            // Going back returns to the event screen so the header can be used again.
            app.back();
            header.setCurrentItem(1);
            app.settle();
            app.click(R.id.profile_picture_view_container);
            assertTrue(app.follow() instanceof ProfileFragmentActivity);
            assertTrue(app.settle(() -> app.texts().contains("Sophie Bakker")));
        }
    }

    static boolean chosen(Harness app, int button) {
        // A button counts as chosen when its background was created from the filled rounded
        // rectangle drawable. Any other background reads as not chosen.
        return shadowOf(app.view(button).getBackground()).getCreatedFromResId() == R.drawable.rounded_rectangle_filled_clickable;
    }

    /** Answers the RSVP dialog with Yes and waits until the store holds the attendance type. */
    static void rsvp(Harness app, int button, String type) {
        // The click opens the confirmation dialog, and Yes confirms it.
        app.click(button);
        app.clickText("Yes");
        // The wait is on the Attendances row for event 3 and user 1, until its Type equals type.
        // For example, the may-be button waits for "Maybe".
        app.settle(() -> type.equals(app.servers.backend.store().first("Attendances", "EventId2", "3", "UserId2", "1").get("Type").getAsString()));
    }

    /** Refreshes the event from the menu and returns the guest count it shows. */
    static String refreshedGuestCount(Harness app, String before) {
        // The refresh item is passed straight to onOptionsItemSelected instead of tapping the
        // toolbar.
        app.top().onOptionsItemSelected(menuItem(app, R.id.menu_refresh));
        // This waits until the count text differs from before and then returns it. If the text
        // never changes, the old value comes back and the caller's assertEquals fails.
        app.settle(() -> !before.equals(app.text(R.id.guest_count)));
        return app.text(R.id.guest_count);
    }

    @Test
    public void joinMaybeAndCancelAreStoredAndTheCountButtonsAndCalendarFollow() throws Exception {
        // setupContentProvider registers DeviceCalendar under CalendarContract.AUTHORITY before
        // the app opens, so the app's calendar writes land in calendar.rows.
        DeviceCalendar calendar = Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        try (Harness app = openAt(AMSTERDAM)) {
            openEvent(app, "Food Market", "Westergasfabriek");
            // Cancel stays hidden while the user has no attendance.
            assertFalse(app.view(R.id.button_cancel).isShown());

            // Joining asks first and, as ticked there, adds the event to the calendar.
            app.click(R.id.button_join);
            assertTrue(app.texts(), app.texts().contains("Join Food Market ?"));
            app.clickText("Yes");
            // Joining creates the attendance row with a POST, which the next line checks in the
            // request log.
            assertTrue(app.settle(() -> app.servers.backend.store().first("Attendances", "EventId2", "3", "UserId2", "1") != null));
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.method.equals("POST") && r.path.endsWith("/Attendances")));
            assertTrue(chosen(app, R.id.button_join) && app.view(R.id.button_cancel).isShown());
            assertTrue(calendar.has("Food Market"));
            // Joining adds one guest, so the count goes from 16 to 17.
            assertEquals("17 GUESTS", refreshedGuestCount(app, "16 GUESTS"));

            // Switching to Maybe patches the same row, addressed by its two-part key. The count
            // drops back from 17 to 16, so a Maybe answer is not counted as a guest.
            rsvp(app, R.id.button_may_be, "Maybe");
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.method.equals("PATCH") && r.path.endsWith("/Attendances(EventId2=3,UserId2=1)")));
            assertTrue(chosen(app, R.id.button_may_be) && !chosen(app, R.id.button_join));
            assertEquals("16 GUESTS", refreshedGuestCount(app, "17 GUESTS"));

            // NotGoing hides cancel, clears both choices and removes the calendar row that the
            // join added.
            rsvp(app, R.id.button_cancel, "NotGoing");
            assertFalse(app.view(R.id.button_cancel).isShown());
            assertFalse(chosen(app, R.id.button_may_be) || chosen(app, R.id.button_join));
            assertFalse(calendar.has("Food Market"));
        }
    }

    @Test
    public void guestsListTheAttendeesAndOneGetsFollowed() throws Exception {
        try (Harness app = openAt(AMSTERDAM)) {
            openEvent(app, "Jazz Night", "Weteringschans 6-8");
            // Tapping the guest info container opens the guest list.
            app.click(R.id.guests_info_container);
            assertTrue(app.follow() instanceof GuestsFragmentActivity);
            ListView guests = (ListView) app.view(R.id.guests_listview);
            // Both rows must be loaded before a follow button is read from one of them.
            assertTrue(app.settle(() -> app.row(guests, "Lucas Jansen") != null && app.row(guests, "Sophie Bakker") != null));

            View sophie = app.row(guests, "Sophie Bakker");
            ActionButton follow = (ActionButton) sophie.findViewById(R.id.follow_button);
            // The button starts off. A click stores a Friendships row from user 1 to user 3, and
            // the button then turns on.
            assertFalse(follow.getState());
            follow.performClick();
            assertTrue(app.settle(() -> app.servers.backend.store().first("Friendships", "FollowerId2", "1", "FollowedId2", "3") != null));
            assertTrue(follow.getState());
        }
    }

    @Test
    public void menuSuggestsACategorySharesAddsToTheCalendarAndDeletesOwnEvent() throws Exception {
        // This test gets its own fresh provider, so it starts with no calendar rows.
        DeviceCalendar calendar = Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        try (Harness app = openAt(AMSTERDAM)) {
            EventFragmentActivity event = openEvent(app, "Food Market", "Westergasfabriek");
            // Someone else's event cannot be edited or deleted.
            assertFalse(menuItem(app, R.id.edit_event).isVisible() || menuItem(app, R.id.delete_event).isVisible());

            // suggest_category opens a dialog with a category spinner, and settle lets the dialog
            // appear before it is looked up.
            event.onOptionsItemSelected(menuItem(app, R.id.suggest_category));
            app.settle();
            ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.select_category_spinner)).setSelection(6);
            // Spinner position 6, once confirmed with OK, is stored as CategoryId 7 in the
            // RecategorizationRequests row checked below.
            app.clickText("OK");
            assertTrue(app.settle(() -> app.servers.backend.store().first("RecategorizationRequests", "EventId2", "3", "UserId2", "1") != null));
            assertEquals(7, app.servers.backend.store().first("RecategorizationRequests", "EventId2", "3").get("CategoryId").getAsInt());
            assertEquals("Thanks for your suggestion!", ShadowToast.getTextOfLatestToast());

            event.onOptionsItemSelected(menuItem(app, R.id.share_event));
            // Sharing starts a chooser. The real ACTION_SEND intent travels inside the chooser's
            // EXTRA_INTENT.
            Intent chooser = shadowOf(event).getNextStartedActivity();
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            // The shared text carries the event's link, which contains its id, 3.
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://venue-service.example/event/3/"));

            event.onOptionsItemSelected(menuItem(app, R.id.add_to_calendar));
            // The menu's add-to-calendar writes the row with no dialog in between.
            assertTrue(calendar.has("Food Market"));

            // Her own event, found by a search, is deleted and leaves the results.
            app.back();
            // The search action view is expanded and given "Techno" without submitting. Tapping
            // the category named by AllCategories.getCategory(4) then opens the results screen.
            MenuItemCompat.expandActionView(searchItem(app));
            ((SearchView) MenuItemCompat.getActionView(searchItem(app))).setQuery("Techno", false);
            tap(app, app.view(R.id.categories_list), AllCategories.getCategory(4).getName());
            app.follow();
            ListView results = (ListView) app.view(R.id.events_pull_listview);
            // The results list fills asynchronously, so it is awaited before its row is tapped.
            assertTrue(app.settle(() -> names(results).contains("Techno All Night")));
            app.tapRow(results, "Techno All Night");
            EventFragmentActivity own = (EventFragmentActivity) app.follow();
            app.settle();
            // Delete is visible on the user's own event, unlike on the event checked at the start
            // of this test.
            assertTrue(menuItem(app, R.id.delete_event).isVisible());
            own.onOptionsItemSelected(menuItem(app, R.id.delete_event));
            app.clickText("Yes");
            // Confirming with Yes deletes the event and finishes the event screen.
            assertTrue(app.settle(() -> own.isFinishing()));
            assertEquals(210, shadowOf(own).getResultCode());
            // popIfFinished drops the finished activity from the harness so that top() is the
            // results screen again.
            app.popIfFinished();
            assertTrue(app.top() instanceof EventsFragmentActivity);
            // The row has left the results list without a new search, and the store no longer has
            // Events row Id2 4.
            assertFalse(names(results).contains("Techno All Night"));
            assertEquals(null, app.servers.backend.store().first("Events", "Id2", "4"));
        }
    }
}
