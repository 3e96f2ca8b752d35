/*
 * Robolectric tests of the home screen. Each one opens the app with Harness.open(true), seeds the
 * stub back-end's store with plans, feed items and notifications through the static helpers, and
 * checks what the drawer, the tab lists and the notifications drawer load and open. The helpers
 * insert JSON rows straight into the store, so the app sees them only on a later request; tests
 * therefore refresh, page or open a list before waiting. tab finds a loaded Plans or News
 * fragment, list unwraps its sticky-header list, and started consumes the intent the top activity
 * launched last.
 */
package com.pelvador.craze.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelvador.craze.Harness;
import com.pelvador.craze.R;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.happanings.HappeningsEventsFragmentAdapter;
import com.pelvador.craze.happanings.HappeningsFragment;
import com.pelvador.craze.heatmap.HeatMap;
import com.pelvador.craze.home.HomeActivitiesFragment.HomeActivitiesFragmentType;
import com.pelvador.craze.intents.PlanDetailsFragmentActivity;
import com.pelvador.craze.people.PeopleFragment;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.rewards.RewardsFragment;
import com.pelvador.craze.stubs.Store;
import com.pelvador.craze.tickets.TicketsFragment;
import com.pelvador.craze.utilities.Utils;
import com.pelvador.craze.widget.ActionButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The main screen's jobs: left drawer, Plans and News tabs, notifications drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HomeScreenTest {

    /** The featured city is kept in a static field, which outlives the test. */
    @After
    public void forgetFeaturedCity() {
        // An empty value array resets the city, so the next test starts with the default event
        // tabs.
        HappeningsEventsFragmentAdapter.updateFeaturedCity("{\"value\":[]}");
    }

    @Test
    public void leftDrawerRowsOpenTheirScreensAndTheFeaturedCitySetsTheEventTabs() throws Exception {
        try (Harness app = Harness.open(true)) {
            // With no city saved, All Events shows the three tabs checked next.
            HappeningsEventsFragmentAdapter.loadLastFeaturedCity(app.top());
            app.drawerRow("All Events");
            assertTrue(app.settle(() -> app.fragment() instanceof HappeningsFragment));
            assertEquals("[Suggested, Nearby, Weekend]", pageTitles(app).toString());
            app.drawerRow("Users");
            assertTrue(app.settle(() -> app.fragment() instanceof PeopleFragment));
            app.drawerRow("My tickets");
            assertTrue(app.settle(() -> app.fragment() instanceof TicketsFragment));
            app.drawerRow("Rewards");
            assertTrue(app.settle(() -> app.fragment() instanceof RewardsFragment));
            app.drawerRow("Plans");
            assertTrue(app.settle(() -> app.fragment() instanceof HomeFragment));
            app.drawerRow("Explore");
            // Explore and the profile start new activities instead of swapping fragments, so their
            // intents are read with started.
            assertEquals(HeatMap.class.getName(), started(app).getComponent().getClassName());
            app.drawerRow("Emma de Vries");
            Intent profile = started(app);
            assertEquals(ProfileFragmentActivity.class.getName(), profile.getComponent().getClassName());
            // The profile receives the user serialized into the SerializedUser extra.
            assertTrue(profile.getStringExtra("SerializedUser").contains("Emma"));

            // A location fix in Amsterdam, inside the seed's featured city.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.37);
            fix.setLongitude(4.9);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.top().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            // The fix triggers a FeaturedCities request. After it is answered, All Events shows
            // the featured set of tabs.
            assertTrue(app.settle(() -> app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("FeaturedCities"))));
            app.drawerRow("All Events");
            assertTrue(app.settle(() -> app.fragment() instanceof HappeningsFragment));
            assertEquals("[Featured, Today, Tomorrow, Nearby]", pageTitles(app).toString());
        }
    }

    @Test
    public void plansTabLoadsFurtherPagesAsItScrollsAndRefreshesOnPull() throws Exception {
        try (Harness app = Harness.open(true)) {
            HomeActivitiesFragment plans = tab(app, HomeActivitiesFragmentType.PLANS);
            ListView list = list(plans);
            assertTrue(app.settle(() -> app.row(list, "Drinks after work, anyone?") != null));
            // The 14 plans are added after the first page has loaded, so they appear only once
            // onRefresh reloads the list.
            addPlansOfLucas(app, 14);

            plans.onRefresh();
            assertTrue(app.settle(() -> list.getCount() >= 16));
            assertTrue(app.settle(() -> app.row(list, "Plan number 14") != null));
            // A request with $skip 15 and $top 15 shows that a second page of 15 rows was fetched.
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("FeedItems/Plans")
                    && "15".equals(r.query.get("$skip")) && "15".equals(r.query.get("$top"))));
            app.screenshot("home-plans-second-page");
        }
    }

    @Test
    public void newsTabLoadsFurtherPagesAndItsFollowButtonFollowsThatUser() throws Exception {
        try (Harness app = Harness.open(true)) {
            addPlansOfLucas(app, 14);
            // This is a Friendship feed item about user 3, back-dated on the next line to 30 hours
            // ago. Thirty hours show as "1 d ago".
            feedItem(app, 200, "Friendship", "FollowedUser", "User", 3);
            app.servers.backend.store().first("FeedItems", "Id", 200).addProperty("Date", Store.DATE.format(Instant.now().minus(30, ChronoUnit.HOURS)));
            app.clickText("News");
            HomeActivitiesFragment news = tab(app, HomeActivitiesFragmentType.NEWS);
            ListView list = list(news);
            // The refresh makes the news tab load the rows inserted above.
            news.onRefresh();
            assertTrue(app.settle(() -> app.row(list, "Sophie Bakker") != null));
            // News of 30 hours ago.
            assertTrue(app.texts().contains("1 d ago"));

            ActionButton follow = (ActionButton) app.row(list, "Sophie Bakker").findViewById(R.id.follow_button);
            follow.performClick();
            // Following stores a Friendships row from user 1 to user 3, and the button turns on.
            assertTrue(app.settle(() -> app.servers.backend.store().first("Friendships", "FollowerId2", 1, "FollowedId2", 3) != null));
            assertTrue(follow.getState());

            assertTrue(app.settle(() -> app.row(list, "Drinks after work, anyone?") != null));
            // News also asks for a second page at $skip 15.
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("FeedItems/Activities")
                    && "15".equals(r.query.get("$skip"))));
        }
    }

    @Test
    public void notificationsDrawerPagesClearsTheUnreadMarkAndOpensWhatATapNames() throws Exception {
        try (Harness app = Harness.open(true)) {
            addPlansOfLucas(app, 14);
            // Notification 50 points at feed item 1.
            notification(app, 50, 1);
            ListView plans = list(tab(app, HomeActivitiesFragmentType.PLANS));
            assertTrue(app.settle(() -> app.row(plans, "Drinks after work, anyone?") != null));

            // A push counts one unread notification: the bell turns yellow.
            Utils.increaseUnreadNotificationsCount(PreferenceManager.getDefaultSharedPreferences(app.top()));
            // invalidateOptionsMenu rebuilds the menu, so the bell is redrawn with the new unread
            // count.
            app.top().invalidateOptionsMenu();
            app.settle();
            assertEquals(0xFFFFD54F, bellColour(app));

            ((DrawerLayout) app.view(R.id.drawer_layout)).openDrawer(GravityCompat.END, false);
            // Opening the notifications drawer clears the unread mark, and the bell colour changes
            // to the second value checked.
            ListView drawer = (ListView) app.view(R.id.right_drawer);
            assertTrue(app.settle(() -> app.row(drawer, "Lucas Jansen") != null));
            assertEquals(0xFFC5E1A5, bellColour(app));
            assertTrue(app.settle(() -> app.row(drawer, "Sophie Bakker") != null));
            // A request with $skip 10 shows the drawer fetched a second page after the first 10
            // notifications.
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("Notifications")
                    && "10".equals(r.query.get("$skip"))));

            // Tapping a notification opens its target and marks it Read. Notification 1 opens a
            // profile, and notification 50 opens the event.
            app.tapRow(drawer, "Sophie Bakker");
            assertEquals(ProfileFragmentActivity.class.getName(), started(app).getComponent().getClassName());
            assertTrue(app.servers.backend.store().first("Notifications", "Id", 1).get("Read").getAsBoolean());
            app.tapRow(drawer, "Jazz Night");
            assertEquals(EventFragmentActivity.class.getName(), started(app).getComponent().getClassName());
            assertTrue(app.servers.backend.store().first("Notifications", "Id", 50).get("Read").getAsBoolean());

            // A plan below the drawer's first row; coming back leaves the home list as it was.
            drawer.setSelection(0);
            app.settle();
            app.tapRow(drawer, "Plan number 12");
            assertTrue(app.follow() instanceof PlanDetailsFragmentActivity);
            assertTrue(app.settle(() -> app.texts().contains("Plan number 12")));
            app.back();
            // After coming back, the plans list still shows its earlier row and has not gained
            // plan 12.
            assertNotNull(app.row(plans, "Drinks after work, anyone?"));
            assertNull(app.row(plans, "Plan number 12"));
        }
    }

    /** Plans of Lucas (followed by Emma), each with its feed item and a notification to Emma. */
    public static void addPlansOfLucas(Harness app, int count) {
        // Plan i gets id 100 + i, starts 100 + i hours from now and is owned by user 2; its feed
        // item and notification reuse that id. For example, plan 1 has id 101 and starts in 101
        // hours.
        for (int i = 1; i <= count; i++) {
            addPlan(app, 100 + i, 2, "Plan number " + i, 100 + i);
            feedItem(app, 100 + i, "Plan", "CreatePlan", "Plan", 100 + i);
            notification(app, 100 + i, 100 + i);
        }
    }

    /** An unread notification to Emma about a feed item. */
    static void notification(Harness app, long id, long feedItemId) {
        // The notification is for user 1 and starts unread.
        JsonObject note = new JsonObject();
        note.addProperty("Id", id);
        note.addProperty("UserId2", 1);
        note.addProperty("FeedItemId", feedItemId);
        note.addProperty("Read", false);
        app.servers.backend.store().insert("Notifications", note);
    }

    /**
     * Id is Id2 as a string, the plan lasts three hours and the category is 2.
     */
    public static void addPlan(Harness app, long id2, int ownerId2, String name, int hoursFromNow) {
        JsonObject plan = new JsonObject();
        plan.addProperty("Id2", id2);
        plan.addProperty("Id", String.valueOf(id2));
        plan.addProperty("Provider", "Clusterize");
        plan.addProperty("Name", name);
        plan.addProperty("CategoryId", 2);
        plan.addProperty("OwnerId2", ownerId2);
        plan.addProperty("OwnerId", "101500000000000" + ownerId2);
        plan.addProperty("OwnerProvider", "Facebook");
        plan.addProperty("DateStart", Store.DATE.format(Instant.now().plus(hoursFromNow, ChronoUnit.HOURS)));
        plan.addProperty("DateEnd", Store.DATE.format(Instant.now().plus(hoursFromNow + 3, ChronoUnit.HOURS)));
        plan.addProperty("DateCreation", Store.now());
        app.servers.backend.store().insert("Plans", plan);
    }

    /** A feed item of Lucas. */
    static void feedItem(Harness app, long id, String category, String action, String targetType, long targetId2) {
        JsonObject item = new JsonObject();
        item.addProperty("Id", id);
        // Date is now, and callers may overwrite it afterwards.
        item.addProperty("Date", Store.now());
        item.addProperty("Category", category);
        item.addProperty("Action", action);
        item.addProperty("TargetType", targetType);
        item.addProperty("TargetId2", targetId2);
        item.addProperty("UserId2", 2);
        app.servers.backend.store().insert("FeedItems", item);
    }

    /** The Plans or News tab of the home screen, once the tabs are built. */
    public static HomeActivitiesFragment tab(Harness app, HomeActivitiesFragmentType type) {
        // The one-element array lets the lambda pass out its result. If several fragments match,
        // the last one wins, and a fragment whose view is not yet built is skipped.
        HomeActivitiesFragment[] found = new HomeActivitiesFragment[1];
        app.settle(() -> {
            for (Fragment f : app.fragment().getChildFragmentManager().getFragments()) {
                if (f instanceof HomeActivitiesFragment && ((HomeActivitiesFragment) f).getType() == type && f.getView() != null) {
                    found[0] = (HomeActivitiesFragment) f;
                }
            }
            return found[0] != null;
        });
        // If settle gives up, the assertion fails and names the missing type.
        assertNotNull("no tab " + type, found[0]);
        return found[0];
    }

    public static ListView list(HomeActivitiesFragment tab) {
        // Rows are searched in the plain ListView that sits inside the sticky-header list.
        return ((StickyListHeadersListView) tab.getView().findViewById(R.id.profile_pull_listview)).getWrappedList();
    }

    /** The activity the top one started last (taken off both of Robolectric's lists). */
    static Intent started(Harness app) {
        // started waits until an intent is queued and then removes it from both of Robolectric's
        // lists, so the next call sees only later starts.
        app.settle(() -> shadowOf(app.top()).peekNextStartedActivity() != null);
        shadowOf(app.top()).getNextStartedActivityForResult();
        return shadowOf(app.top()).getNextStartedActivity();
    }

    static List<String> pageTitles(Harness app) {
        ViewPager pager = (ViewPager) app.view(R.id.pager);
        List<String> titles = new ArrayList<>();
        // Each page title is read from the pager's adapter, in page order.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    static int bellColour(Harness app) {
        ActionMenuItemView bell = (ActionMenuItemView) app.view(R.id.menu_notifications);
        // The bell icon is a GradientDrawable, and its fill's default colour is what the tests
        // compare.
        return ((GradientDrawable) bell.getItemData().getIcon()).getColor().getDefaultColor();
    }
}
