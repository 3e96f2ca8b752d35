/*
 * Tests the profile screens: another user's profile, the signed-in user's own profile, the
 * followers and following lists, and the cover picture full screen. Profiles are reached from the
 * drawers through openFromDrawer, which clears stale started intents before tapping. friendship
 * reads the backend's Friendships row for a follower and followed pair, returning null when there
 * is none. The tests check the backend row and the button text together after each tap, and also
 * that a change made in a profile reaches the notifications drawer row once back on the main
 * screen.
 */
package com.pelvador.craze.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelvador.craze.Harness;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.widget.ActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The profile jobs: a user's profile, following and followers, a picture full screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ProfileTest {

    /** Taps the row of a drawer list that shows the text and opens what it starts. */
    static void openFromDrawer(Harness app, int gravity, int listId, String text) {
        // Drains every intent already queued as started, so the peek below sees only the one this
        // tap starts. The empty body is all the loop needs.
        while (shadowOf(app.top()).getNextStartedActivity() != null) {
            // forgets what was started (and followed) before
        }
        app.drawerRow(gravity, listId, text);
        // Waits without consuming the intent, so follow can still open it.
        assertTrue(app.settle(() -> shadowOf(app.top()).peekNextStartedActivity() != null));
        app.follow();
    }

    public static JsonObject friendship(Harness app, int follower, int followed) {
        return app.servers.backend.store().first("Friendships", "FollowerId2", follower, "FollowedId2", followed);
    }

    @Test
    public void profileFollowNotificationsResultAndOwnProfile() throws Exception {
        try (Harness app = Harness.open(true)) {
            openFromDrawer(app, GravityCompat.END, R.id.right_drawer, "Sophie Bakker");
            assertTrue(app.top() instanceof ProfileFragmentActivity);
            assertTrue(app.settle(() -> app.texts().contains("Emma de Vries")));
            assertTrue(app.texts().contains("Sophie Bakker"));
            // The profile loads its feed for user 3.
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("FeedItems(UserId2=3)")));

            // On a user not yet followed, this tap both creates the friendship and turns
            // notifications on, as the next two checks show.
            app.click(R.id.notifications_button);
            assertTrue(app.settle(() -> friendship(app, 1, 3) != null && "Following".equals(app.text(R.id.following_status))));
            assertTrue(friendship(app, 1, 3).get("NotificationsEnabled").getAsBoolean());
            assertEquals("On", app.text(R.id.notifications_button_text));
            // The second tap only switches notifications off. The friendship row stays.
            app.click(R.id.notifications_button);
            assertTrue(app.settle(() -> !friendship(app, 1, 3).get("NotificationsEnabled").getAsBoolean()));
            assertEquals("Off", app.text(R.id.notifications_button_text));
            // Unfollowing deletes the Friendships row instead of flagging it.
            app.click(R.id.follow_button);
            assertTrue(app.settle(() -> friendship(app, 1, 3) == null && "Follow".equals(app.text(R.id.following_status))));
            app.click(R.id.follow_button);
            assertTrue(app.settle(() -> friendship(app, 1, 3) != null && "Following".equals(app.text(R.id.following_status))));
            app.screenshot("profile-sophie");

            app.back();
            assertTrue(app.top() instanceof MainFragmentActivity);
            ListView notifications = (ListView) app.view(R.id.right_drawer);
            // The main screen's notifications drawer row picks up the follow state that the
            // profile left.
            assertTrue(app.settle(() -> ((ActionButton) app.row(notifications, "Sophie Bakker").findViewById(R.id.follow_button)).getState()));
            // Opened again, the profile hands back the user as its last change left it.
            openFromDrawer(app, GravityCompat.END, R.id.right_drawer, "Sophie Bakker");
            app.click(R.id.follow_button);
            assertTrue(app.settle(() -> friendship(app, 1, 3) == null && "Follow".equals(app.text(R.id.following_status))));
            app.click(R.id.follow_button);
            assertTrue(app.settle(() -> friendship(app, 1, 3) != null && "Following".equals(app.text(R.id.following_status))));
            app.back();
            assertTrue(app.settle(() -> ((ActionButton) app.row(notifications, "Sophie Bakker").findViewById(R.id.follow_button)).getState()));

            openFromDrawer(app, GravityCompat.START, R.id.left_drawer, "Emma de Vries");
            assertTrue(app.settle(() -> app.texts().contains("Sophie Bakker")));
            // On the signed-in user's own profile, the follow and notification buttons are hidden.
            assertEquals(View.GONE, app.view(R.id.action_buttons_container).getVisibility());
        }
    }

    @Test
    public void followersAndFollowingListsFollowFromTheList() throws Exception {
        try (Harness app = Harness.open(true)) {
            openFromDrawer(app, GravityCompat.START, R.id.left_drawer, "Emma de Vries");
            assertTrue(app.settle(() -> app.texts().contains("Followers")));
            app.click(R.id.followers_button);
            app.follow();
            ListView followers = (ListView) app.view(R.id.contacts_listview);
            assertTrue(app.settle(() -> app.row(followers, "Sophie Bakker") != null && app.row(followers, "Lucas Jansen") != null));
            // The followers list asks for friendships where user 1 is followed and expands the
            // follower, so each row can show who follows.
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("Friendships")
                    && r.query.get("$filter").contains("FollowedId2 eq 1") && "Follower".equals(r.query.get("$expand"))));
            ActionButton follow = (ActionButton) app.row(followers, "Sophie Bakker").findViewById(R.id.follow_button);
            // User 1 does not yet follow this follower, so the button starts off.
            assertFalse(follow.getState());
            follow.performClick();
            assertTrue(app.settle(() -> friendship(app, 1, 3) != null));
            assertTrue(follow.getState());

            app.back();
            app.click(R.id.followed_people_button);
            app.follow();
            ListView following = (ListView) app.view(R.id.contacts_listview);
            // Sophie Bakker appears under following only because the follow tap above created that
            // row.
            assertTrue(app.settle(() -> app.row(following, "Paradiso") != null && app.row(following, "Sophie Bakker") != null));
            assertTrue(app.texts().contains("Lucas Jansen"));
        }
    }

    @Test
    public void coverPictureFullScreen() throws Exception {
        try (Harness app = Harness.open(true)) {
            openFromDrawer(app, GravityCompat.START, R.id.left_drawer, "Emma de Vries");
            assertTrue(app.settle(() -> app.texts().contains("Followers")));
            app.click(R.id.cover_picture);
            app.follow();
            assertTrue(app.top() instanceof PictureActivity);
            // The picture screen receives the cover's address through the PICTURE_URL extra.
            assertTrue(app.top().getIntent().getStringExtra(PictureActivity.PICTURE_URL).endsWith("pictures/user-cover-1.png"));
            // The progress indicator disappears once the picture has loaded, and only then is the
            // drawable checked.
            assertTrue(app.settle(() -> app.view(R.id.progress_indicator).getVisibility() == View.GONE));
            assertNotNull(((ImageView) app.view(R.id.picture)).getDrawable());
            // Full screen means the action bar is hidden.
            assertFalse(((PictureActivity) app.top()).getSupportActionBar().isShowing());
        }
    }
}
