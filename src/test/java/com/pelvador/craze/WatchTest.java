/*
 * Drives the watch side of the app through a Harness opened on the phone at Utrecht, logged in or
 * not. Each test opens the watch's Recommendations screen and checks three things: its
 * GridViewPager, the stub back end's recorded requests, and the activities that the watch and
 * phone start. The confirmation helper removes the watch activity's started intents in order. So
 * it runs last in a test, after the phone activity has been followed.
 */
package com.pelvador.craze;

import static com.pelvador.craze.WatchStart.UTRECHT;
import static com.pelvador.craze.WatchStart.openPhoneAt;
import static com.pelvador.craze.WatchStart.openWatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.GridViewPager;

import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.splash.SplashFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Watch jobs: recommendations on the watch, open on the phone, event details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class WatchTest {

    @Test
    public void watchShowsTheNextBusyEventsNearThePhoneAsCardsWithTheirImages() throws Exception {
        // The second argument chooses whether a user is logged in. The last test passes false and
        // gets the log-in prompt instead of cards.
        try (Harness app = openPhoneAt(UTRECHT, true)) {
            openWatch(app);
            GridViewPager pager = (GridViewPager) app.view(R.id.pager);
            // The two Utrecht events starting within 12 hours, busiest first, one card row each.
            assertEquals(2, pager.getAdapter().getRowCount());
            assertTrue(app.texts(), app.texts().contains("Lantern Festival\nLanterns along the canals, with music on every bridge.\n"));
            // The cards must come from an Events request ordered by ZScore descending and limited
            // to three. The two rows above are fewer than that limit.
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("/Events")
                    && "ZScore desc".equals(r.query.get("$orderby")) && "3".equals(r.query.get("$top"))));
            // The row's background is the event's picture, loaded on the phone and sent as an asset.
            assertTrue(app.settle(() -> pager.getBackground() instanceof TransitionDrawable
                    && ((BitmapDrawable) ((TransitionDrawable) pager.getBackground()).getDrawable(1)).getBitmap() != null));
            // setCurrentItem takes a row and then a column. Row 1, column 0 is the second event's
            // card, whose text is checked next.
            pager.setCurrentItem(1, 0);
            app.settle();
            assertTrue(app.texts().contains("Street Food Evening\n"));
        }
    }

    @Test
    public void openOnPhoneOpensTheCardsEventOnThePhone() throws Exception {
        try (Harness app = openPhoneAt(UTRECHT, true)) {
            // Below, the pager moves to row 0, column 2, the first event's row. The test finds the
            // Open on phone action there.
            Recommendations watch = openWatch(app);
            ((GridViewPager) app.view(R.id.pager)).setCurrentItem(0, 2);
            app.settle();
            app.clickText("Open on phone");
            // Restores the phone-sized qualifiers from the class's @Config before follow() builds
            // the phone activity.
            RuntimeEnvironment.setQualifiers("w360dp-h640dp");
            Activity phone = app.follow();
            assertTrue(phone instanceof EventFragmentActivity);
            // The default 0 would mean the extra is missing. 9 is the id of the event on row 0.
            assertEquals(9, phone.getIntent().getLongExtra("id2", 0));
            assertTrue(app.settle(() -> app.texts().contains("Lantern Festival")));
            app.screenshot("watch-opened-on-phone");
            // The watch also recorded the phone's start, and confirmation() skips it to reach the
            // ConfirmationActivity intent.
            assertEquals("Opened on phone", confirmation(watch));
        }
    }

    @Test
    public void withNobodyLoggedInTheWatchAsksToLogInAndOpensThePhoneApp() throws Exception {
        try (Harness app = openPhoneAt(UTRECHT, false)) {
            Recommendations watch = openWatch(app);
            assertTrue(app.texts().contains("Log in on your phone first"));
            // The action view starts the phone's main activity, which first shows its splash
            // fragment.
            app.click(R.id.action_view);
            RuntimeEnvironment.setQualifiers("w360dp-h640dp");
            assertTrue(app.follow() instanceof MainFragmentActivity);
            assertTrue(app.settle(() -> app.fragment() instanceof SplashFragment));
            assertEquals("Opened on phone", confirmation(watch));
        }
    }

    @Test
    public void tappingACardShowsTheEventsDetails() throws Exception {
        try (Harness app = openPhoneAt(UTRECHT, true)) {
            openWatch(app);
            // Tapping the card's title opens EventDetails on the watch. An action page is not used
            // here.
            app.clickText("Lantern Festival");
            assertTrue(app.follow() instanceof EventDetails);
            assertEquals("Lantern Festival\nLanterns along the canals, with music on every bridge.\n", app.texts());
        }
    }

    /** The message of the confirmation the watch started (the phone's start is recorded too). */
    private static String confirmation(Activity watch) {
        Intent started;
        // getNextStartedActivity removes intents oldest first, so the loop discards every start
        // before the ConfirmationActivity one. If none is left it returns null, and the test fails
        // with a NullPointerException.
        do {
            started = shadowOf(watch).getNextStartedActivity();
        } while (!started.getComponent().getClassName().equals(ConfirmationActivity.class.getName()));
        return started.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE);
    }
}
