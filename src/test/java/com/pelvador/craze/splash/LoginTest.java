/*
 * Tests for the first screens. With no user, the app shows a splash pager with a log-in button.
 * Facebook log-in leads a new user into picking interests and an onboarded user to the home
 * screen. A returning user sees the home tabs and the left drawer. Harness.open(false) or
 * open(true) picks whether a user is logged in. Harness.start(true) leaves the launch and log-in
 * to the test.
 */
package com.pelvador.craze.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.pelvador.craze.Harness;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.home.HomeFragment;
import com.pelvador.craze.tutorial.PickInterestsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start and the log-in jobs. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void newUserSeesSplashPagerWithLogInButton() throws Exception {
        try (Harness app = Harness.open(false)) {
            assertTrue(app.top() instanceof MainFragmentActivity);
            assertTrue(app.fragment() instanceof SplashFragment);
            // The splash pager has exactly five pages.
            assertEquals(5, ((ViewPager) app.view(R.id.pager)).getAdapter().getCount());
            assertTrue(app.view(R.id.login_button).isShown());
        }
    }

    @Test
    public void newUserLogsInWithFacebookIntoTheTutorial() throws Exception {
        try (Harness app = Harness.open(false)) {
            app.logIn();
            assertTrue(app.settle(() -> app.fragment() instanceof PickInterestsFragment));
            // The user row is looked up by the token in the craze.facebook.token system property;
            // a missing row fails assertNotNull.
            JsonObject user = app.servers.backend.store().first("Users", "FacebookToken", System.getProperty("craze.facebook.token"));
            assertNotNull(user);
            // The new row is stored with HasCompletedOnboarding false.
            assertFalse(user.get("HasCompletedOnboarding").getAsBoolean());
        }
    }

    @Test
    public void onboardedUserLogsInWithFacebookIntoTheMainScreen() throws Exception {
        // start does not launch the app, so the test launches it and logs in itself.
        try (Harness app = Harness.start(true)) {
            app.launch();
            app.logIn();
            assertTrue(app.settle(() -> app.fragment() instanceof HomeFragment));
            // The back-end must have answered the login request with 200.
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("Users/Login") && r.status == 200));
            assertFalse(app.fragment() instanceof PickInterestsFragment);
        }
    }

    @Test
    public void returningUserSeesHomeTabsAndLeftDrawer() throws Exception {
        try (Harness app = Harness.open(true)) {
            assertTrue(app.fragment() instanceof HomeFragment);
            assertTrue(app.texts().contains("Plans\nNews\n"));
            DrawerLayout drawer = (DrawerLayout) app.view(R.id.drawer_layout);
            // false opens the drawer without animation, so it counts as open right after settle.
            drawer.openDrawer(GravityCompat.START, false);
            app.settle();
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            // More than five drawer rows.
            assertTrue(((ListView) app.view(R.id.left_drawer)).getAdapter().getCount() > 5);
        }
    }
}
