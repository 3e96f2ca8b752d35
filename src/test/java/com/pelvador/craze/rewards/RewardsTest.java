/*
 * Tests for the rewards screen, reached from the drawer, which shows the balance and the user's
 * invite code, shares the code and applies promo codes against the fake back-end. openRewards
 * waits until the balance and code fields both have text. apply types a code, taps apply, and
 * waits until the back-end has seen a request carrying that code and the button is clickable
 * again. Each test owns the Harness that openRewards returns and closes it with
 * try-with-resources.
 */
package com.pelvador.craze.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.pelvador.craze.Harness;
import com.pelvador.craze.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rewards jobs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardsTest {

    /**
     * The caller owns the returned Harness and must close it.
     */
    private static Harness openRewards() throws Exception {
        Harness app = Harness.open(true);
        app.drawerRow("Rewards");
        // The settle result is not asserted; a screen that never loads shows up in the test's
        // first assertion instead.
        app.settle(() -> app.fragment() instanceof RewardsFragment
                && app.text(R.id.current_balance).length() > 0
                && app.text(R.id.your_promo_code).length() > 0);
        return app;
    }

    private static void apply(Harness app, String code) {
        ((EditText) app.view(R.id.promo_code)).setText(code);
        app.click(R.id.apply_promo_code);
        // A request counts when its path ends in PromoCodes/Apply and its body contains the code;
        // the clickable button marks the reply as handled.
        app.settle(() -> app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("PromoCodes/Apply") && r.body.contains(code))
                && app.view(R.id.apply_promo_code).isClickable());
    }

    @Test
    public void creditsInviteCodeShareAndPromoCode() throws Exception {
        try (Harness app = openRewards()) {
            assertEquals("€5.00", app.text(R.id.current_balance));
            assertEquals("EMMA1", app.text(R.id.your_promo_code));
            // The balance of €5.00 and the invite text come from the seed user.
            assertTrue(app.texts().contains("each friend who joins with it gets €5.00"));

            app.click(R.id.share_promo_code_button);
            // Sharing starts a chooser; the real SEND intent travels inside it as EXTRA_INTENT.
            Intent chooser = shadowOf(app.top()).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("EMMA1"));

            apply(app, "WELCOME10");
            // The seed balance plus the code's credit: €5.00 + €10.00 = €15.00, and the stored
            // CreditBalance must match within 0.001.
            assertEquals("€15.00", app.text(R.id.current_balance));
            assertEquals("Code applied!", ShadowToast.getTextOfLatestToast());
            assertEquals(15.0, app.servers.backend.store().first("Users", "Id2", 1).get("CreditBalance").getAsDouble(), 0.001);
            app.screenshot("rewards");
        }
    }

    @Test
    public void rejectedCodesShowWhatTheErrorCodeSays() throws Exception {
        try (Harness app = openRewards()) {
            // Each row holds a code and the message its refusal must show.
            String[][] cases = {
                    {"NOSUCHCODE", "This code does not exist."},          // -101
                    {"LUCAS2", "Invite codes are for new users only."},  // -103
                    {"EMMA1", "You cannot use your own invite code."},   // -104
            };
            for (String[] c : cases) {
                apply(app, c[0]);
                ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
                // c[0] is the assertion message, so a failure names the code that broke.
                assertEquals(c[0], "Code not applied", dialog.getTitle().toString());
                assertEquals(c[0], c[1], dialog.getMessage().toString());
                // The dialog is dismissed so the next round's latest dialog is a new one.
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            }
            // The first WELCOME10 succeeds (€5.00 to €15.00), the second is refused, and the
            // balance stays at €15.00.
            apply(app, "WELCOME10");
            apply(app, "WELCOME10");
            assertEquals("This code was already used.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()); // -105
            assertEquals("€15.00", app.text(R.id.current_balance));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            // Leaving the screen before a slow server's refusal arrives shows no error.
            RewardsFragment rewards = (RewardsFragment) app.fragment();
            ((EditText) app.view(R.id.promo_code)).setText("NOSUCHCODE");
            // The tap and the back press both run while the test holds the store's monitor, and
            // the request count is checked only after the block releases it.
            synchronized (app.servers.backend.store()) {
                app.view(R.id.apply_promo_code).performClick();
                app.top().onBackPressed();
                assertTrue(app.settle(() -> rewards.getActivity() == null));
            }
            // The count is 2 because NOSUCHCODE was already sent once in the loop above.
            assertTrue(app.settle(() -> app.servers.backend.requests().stream().filter(r -> r.body.contains("NOSUCHCODE")).count() == 2));
            // The latest dialog is still the one dismissed earlier, so no new refusal dialog
            // appeared.
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
    }
}
