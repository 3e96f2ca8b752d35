/*
 * Tests the people screen and its three pager tabs: popular, trendsetters and friends. Each test
 * opens its own Harness and reaches the screen from the drawer's "Users" row. The tests work on
 * each tab's page view and check rows, button states, the backend's Friendships rows and the query
 * parameters in the request log. popularRequests counts first-page recommendation loads, which
 * lets the last test tell apart each tab's load and refresh.
 */
package com.pelvador.craze.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.pelvador.craze.Harness;
import com.pelvador.craze.R;
import com.pelvador.craze.event.BuyTicketsTest;
import com.pelvador.craze.utilities.LocationUtils;
import com.pelvador.craze.widget.ActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The people jobs: popular people and trendsetters, search, friends to add. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PeopleTest {


    /**
     * Opens the people screen from the drawer and waits until it is the current fragment.
     * Otherwise the cast below could see the previous screen.
     */
    static PeopleFragment people(Harness app) {
        app.drawerRow("Users");
        assertTrue(app.settle(() -> app.fragment() instanceof PeopleFragment));
        return (PeopleFragment) app.fragment();
    }

    /**
     * Goes through the pager's adapter to the tab's fragment and returns its root view.
     * Fragment.getView is null until that view has been created.
     */
    static View page(PeopleFragment people, int tab) {
        return ((BasePeopleFragment) ((PeopleToAddFragmentAdapter) people.mPager.getAdapter()).getItem(tab)).getView();
    }

    @Test
    public void popularPeopleAndTrendsettersPageAndFollow() throws Exception {
        try (Harness app = Harness.open(true)) {
            PeopleFragment people = people(app);
            ListView popular = (ListView) page(people, PeopleFragment.TAB_POPULAR).findViewById(R.id.popular_people_listview);
            assertTrue(app.settle(() -> app.row(popular, "Paradiso") != null));
            app.clickText("Trendsetters");
            ListView trendsetters = (ListView) page(people, PeopleFragment.TAB_TRENDSETTERS).findViewById(R.id.popular_people_listview);
            assertTrue(app.settle(() -> app.row(trendsetters, "Daan Visser") != null));
            assertTrue(app.settle(() -> app.row(trendsetters, "Lucas Jansen") != null));
            // userTypes=User belongs to the trendsetters list. A $skip of 3 shows it asked for a
            // further page after its first three rows.
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("Recommendations/Users")
                    && "User".equals(r.query.get("userTypes")) && "3".equals(r.query.get("$skip"))));

            assertTrue(app.settle(() -> app.row(trendsetters, "Sophie Bakker") != null));
            ActionButton follow = (ActionButton) app.row(trendsetters, "Sophie Bakker").findViewById(R.id.follow_button);
            follow.performClick();
            // User 1 now follows user 3. The button state is checked only after the backend row
            // exists, so it reflects the completed follow.
            assertTrue(app.settle(() -> app.servers.backend.store().first("Friendships", "FollowerId2", 1, "FollowedId2", 3) != null));
            assertTrue(follow.getState());
            app.screenshot("people-trendsetters");
        }
    }

    @Test
    public void searchUsersByNameAndFindNobody() throws Exception {
        try (Harness app = Harness.open(true)) {
            PeopleFragment people = people(app);
            app.clickText("Trendsetters");
            View page = page(people, PeopleFragment.TAB_TRENDSETTERS);
            app.click(R.id.menu_search);
            // Searches the window's view tree for the SearchView the menu item put in the action
            // bar.
            SearchView search = BuyTicketsTest.find(app.top().getWindow().getDecorView(), SearchView.class);
            ListView found = (ListView) page.findViewById(R.id.search_list_view);
            // Passing true submits the query, which starts the request.
            search.setQuery("Soph", true);
            assertTrue(app.settle(() -> app.row(found, "Sophie Bakker") != null));
            // While search results show, the page's pull-to-refresh list is hidden.
            assertEquals(View.GONE, page.findViewById(R.id.ptr_layout).getVisibility());
            // The name search reaches the backend as an OData substringof filter on v2/Users.
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("v2/Users")
                    && r.query.get("$filter").startsWith("substringof('Soph'")));

            search.setQuery("Nobody", true);
            // A search with no matches must empty the list yet keep it visible, with the loader
            // hidden, instead of leaving the old rows or a spinner.
            assertTrue(app.settle(() -> app.row(found, "Sophie Bakker") == null && found.getAdapter().getCount() == 0));
            assertEquals(View.VISIBLE, found.getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.loader_view).getVisibility());
        }
    }

    @Test
    public void friendsToAddFollowOneFollowAllAndInvite() throws Exception {
        try (Harness app = Harness.open(true)) {
            PeopleFragment people = people(app);
            app.clickText("Friends");
            View page = page(people, PeopleFragment.TAB_FRIENDS);
            ListView friends = (ListView) page.findViewById(R.id.contacts_listview);
            assertTrue(app.settle(() -> app.row(friends, "Daan Visser") != null));
            // A section header row that separates users already on the app from the others.
            assertNotNull(app.row(friends, "Friends on Craze"));
            assertNotNull(app.row(friends, "Sophie Bakker"));
            assertNull(app.row(friends, "Lucas Jansen"));

            app.row(friends, "Sophie Bakker").findViewById(R.id.follow_button).performClick();
            assertTrue(app.settle(() -> app.servers.backend.store().first("Friendships", "FollowerId2", 1, "FollowedId2", 3) != null));

            page.findViewById(R.id.invite_button).performClick();
            assertTrue(app.settle(() -> app.servers.backend.store().first("Friendships", "FollowerId2", 1, "FollowedId2", 5) != null));
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("$batch") && r.status == 202));
            // After follow-all, Daan Visser's row button also shows the followed state.
            assertTrue(((ActionButton) app.row(friends, "Daan Visser").findViewById(R.id.follow_button)).getState());

            app.clickText("Invite your friends to Craze");
            // getNextStartedActivity consumes the started intent. The share text sits inside the
            // chooser's EXTRA_INTENT.
            Intent chooser = shadowOf(app.top()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Find events"));
        }
    }

    /**
     * Counts first-page loads (a $skip of 0) of recommended users whose userTypes starts with the
     * given value. Counts add up over the whole test, refreshes included.
     */
    static long popularRequests(Harness app, String userTypes) {
        return app.servers.backend.requests().stream().filter(r -> r.path.endsWith("Recommendations/Users")
                && "0".equals(r.query.get("$skip")) && r.query.get("userTypes").startsWith(userTypes)).count();
    }

    /** A refresh of the popular tab leaves the trendsetters' list due when the user has moved. */
    @Test
    public void eachTabKeepsItsOwnRefreshStamp() throws Exception {
        try (Harness app = Harness.open(true)) {
            // The location is set before the screen opens, so both lists load for this starting
            // point.
            LocationUtils.setUserLocation(app.top(), new LatLng(52.3676, 4.9041));
            PeopleFragment people = people(app);
            // Both lists load, then both refresh once (no stamp yet).
            assertTrue(app.settle(() -> popularRequests(app, "User") == 2 && popularRequests(app, "Organizer") == 2));
            // Moves the user somewhere else, which should make both lists due for a refresh.
            LocationUtils.setUserLocation(app.top(), new LatLng(51.9225, 4.4792));
            ((PopularFragment) ((PeopleToAddFragmentAdapter) people.mPager.getAdapter()).getItem(PeopleFragment.TAB_POPULAR)).onRefresh();
            assertTrue(app.settle(() -> popularRequests(app, "Organizer") == 3));
            app.clickText("Trendsetters");
            // Showing the trendsetters tab brings the third "User" load. Its own stamp was not
            // renewed by the popular refresh, so it still counts as due.
            assertTrue(app.settle(() -> popularRequests(app, "User") == 3));
        }
    }
}
