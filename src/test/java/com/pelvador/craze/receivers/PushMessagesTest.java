/*
 * Tests for push handling. push builds the ordered RECEIVE broadcast a GCM host sends. awaitShown
 * waits on the NotificationManager shadow and checks a notification's summary and large icon. tap
 * opens the last intent of its content PendingIntent. Each test pushes one or more messages into
 * an app opened by Harness, then checks which notifications appear, which screen a tap opens and
 * what the fake back-end stores. Notifications pile up within a test, so awaitShown's count n
 * includes every notification shown so far; BackgroundJobsTest reuses shown and tap.
 */
package com.pelvador.craze.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelvador.craze.Harness;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.intents.PlanDetailsFragmentActivity;
import com.pelvador.craze.people.PeopleFragment;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.tickets.ShowTicketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Push messages: the host hands GcmBroadcastReceiver a push, the app shows it and opens its screen on a tap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushMessagesTest {

    /** Delivers a push as the GCM host does: an ordered RECEIVE broadcast to the app's package with the message's extras (name, value, ...). */
    static void push(String... extras) {
        Context ctx = RuntimeEnvironment.getApplication();
        // The category is the app's package name, which is how the broadcast is addressed to this
        // app only.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(ctx.getPackageName());
        // Extras come in name, value pairs, all strings: ("Type", "User", "Id2", "3") gives
        // Type=User and Id2=3. An odd count makes the last extras[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        // Sent as an ordered broadcast with no receiver permission.
        ctx.sendOrderedBroadcast(push, null);
    }

    static String picture(Harness app, String name) {
        // The back-end base URL is joined with no separator: for "user-3" the result is the base
        // URL followed by pictures/user-3.png.
        return app.servers.backend.baseUrl() + "pictures/" + name + ".png";
    }

    static List<Notification> shown() {
        // Every notification currently posted through the app's NotificationManager, read from its
        // shadow.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Waits for the n-th notification, the one with this text, and checks its summary and large icon. */
    static Notification awaitShown(Harness app, int n, String text, String summary) {
        // The total must equal n exactly, so a notification that should have been suppressed shows
        // up here as a count mismatch.
        assertTrue(app.settle(() -> shown().size() == n));
        // Selects by EXTRA_TEXT, not by position; get() throws and fails the test if no
        // notification has that text.
        Notification shown = shown().stream().filter(s -> text.equals(s.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        assertEquals(summary, shown.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        // Every notification checked this way must carry a large icon.
        assertNotNull(shown.getLargeIcon());
        return shown;
    }

    /** Taps the notification: opens the screen its intent names (the last of its task stack). */
    static void tap(Harness app, Notification n) {
        // getSavedIntents returns the PendingIntent's whole task stack; the earlier intents form
        // the back stack, so only the last one is opened.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        app.openIntent(stack[stack.length - 1]);
    }

    @Test
    public void followPushOpensTheFollowerAndTheWatchActionFollowsBack() throws Exception {
        try (Harness app = Harness.open(true)) {
            // A Follow push about user 3, with a provider id and Id2, and FeedItemId naming the
            // feed item that the tap should mark read.
            push("LocalizedKey", "Follow", "Type", "User", "Id", "1015000000000003", "Provider", "Facebook", "Id2", "3",
                    "LocalizedArgs", "[\"Sophie Bakker\"]", "ImageUrl", picture(app, "user-3"), "FeedItemId", "2");
            Notification n = awaitShown(app, 1, "Sophie Bakker started following you", "New follower");

            tap(app, n);
            assertTrue(app.top() instanceof ProfileFragmentActivity);
            assertTrue(app.settle(() -> app.texts().contains("Sophie Bakker\n")));
            app.screenshot("push-follow-profile");
            // The push's feed item is marked read.
            assertTrue(app.settle(() -> app.servers.backend.store().first("Notifications", "FeedItemId", "2").get("Read").getAsBoolean()));

            // Emma does not follow Sophie yet, so the watch shows a Follow action.
            List<NotificationCompat.Action> actions = new NotificationCompat.WearableExtender(n).getActions();
            assertEquals("Follow", actions.get(0).getTitle().toString());
            // Sending the action's PendingIntent follows back without opening a screen, and the
            // back-end then holds a Friendships row from 1 to 3.
            actions.get(0).getActionIntent().send();
            assertTrue(app.settle(() -> app.servers.backend.store().first("Friendships", "FollowerId2", "1", "FollowedId2", "3") != null));
            assertFalse(ShadowToast.showedToast("awesome"));
        }
    }

    @Test
    public void eventAndPlanPushesOpenTheEventAndThePlan() throws Exception {
        try (Harness app = Harness.open(true)) {
            // LocalizedArgs is a JSON array string whose entries fill the message template in
            // order: the person first, then the event.
            push("LocalizedKey", "Join", "Type", "Event", "Id", "1", "Provider", "Clusterize", "Id2", "1",
                    "LocalizedArgs", "[\"Lucas Jansen\",\"Jazz Night\"]", "ImageUrl", picture(app, "user-2"));
            tap(app, awaitShown(app, 1, "Lucas Jansen is going to Jazz Night", "Activity update"));
            assertTrue(app.top() instanceof EventFragmentActivity);
            assertTrue(app.settle(() -> app.texts().contains("Jazz Night\n")));

            // A second push while the first notification is still shown, so the next awaitShown
            // waits for a count of 2.
            push("LocalizedKey", "PlanComment", "Type", "Plan", "Id", "1", "Provider", "Clusterize", "Id2", "1",
                    "LocalizedArgs", "[\"Sophie Bakker\",\"Drinks after work, anyone?\"]", "ImageUrl", picture(app, "user-3"));
            tap(app, awaitShown(app, 2, "Sophie Bakker commented on the plan Drinks after work, anyone?", "New comment"));
            assertTrue(app.top() instanceof PlanDetailsFragmentActivity);
            assertTrue(app.settle(() -> app.texts().contains("Drinks after work, anyone?\n") && app.texts().contains("Count me in!\n")));
        }
    }

    @Test
    public void ticketAndScreenPushesOpenTheTicketAndThePeopleTab() throws Exception {
        try (Harness app = Harness.open(true)) {
            // A ticket push has a string Id (the purchase id tp-1) and no Provider or Id2.
            push("LocalizedKey", "TicketPurchaseApproved", "Type", "TicketPurchase", "Id", "tp-1",
                    "LocalizedArgs", "[\"Jazz Night\"]", "ImageUrl", picture(app, "event-1"));
            tap(app, awaitShown(app, 1, "Your tickets for Jazz Night are ready", "Tickets ready"));
            assertTrue(app.top() instanceof ShowTicketActivity);
            assertTrue(app.settle(() -> app.texts().contains("Jazz Night\n")));

            // A popular-screen push may come without a LocalizedKey.
            push("Type", "PopularScreen", "ImageUrl", picture(app, "user-4"));
            // With no key, the notification's text and summary come from the PopularScreen type
            // alone.
            tap(app, awaitShown(app, 2, "Follow popular people and organizers near you", "Suggested for you"));
            assertTrue(app.top() instanceof MainFragmentActivity);
            assertTrue(app.settle(() -> app.fragment() instanceof PeopleFragment));
        }
    }

    @Test
    public void aUserPushWithoutKeyShowsNothingAndALeanplumPushWithoutTypeOpensTheApp() throws Exception {
        try (Harness app = Harness.open(true)) {
            // A User push with no LocalizedKey; after settle, no notification may exist.
            push("Type", "User", "Id", "1015000000000003", "Provider", "Facebook", "Id2", "3");
            app.settle();
            assertTrue(shown().isEmpty());
            // A push with only lp_message and no Type: its text becomes the notification text, and
            // the expected summary is read from the notif_msg_summary_suggestion string resource.
            push("lp_message", "New events near you");
            tap(app, awaitShown(app, 1, "New events near you", app.top().getString(com.pelvador.craze.R.string.notif_msg_summary_suggestion)));
            assertTrue(app.top() instanceof MainFragmentActivity);
        }
    }

    @Test
    public void aPushSwitchedOffInTheSettingsShowsNothing() throws Exception {
        try (Harness app = Harness.open(true)) {
            // The switch as Settings stores it, in the preferences the receiver reads.
            GcmBroadcastReceiver.getSharedPreferences(app.top()).edit().putBoolean(GcmBroadcastReceiver.NOTIFICATION_FOLLOWED, false).apply();
            push("LocalizedKey", "Follow", "Type", "User", "Id", "1015000000000003", "Provider", "Facebook", "Id2", "3",
                    "LocalizedArgs", "[\"Sophie Bakker\"]", "ImageUrl", picture(app, "user-3"));
            // The first push is fully handled before the second is sent, so the count below cannot
            // pick up a late follow notification.
            app.settle();
            push("LocalizedKey", "Join", "Type", "Event", "Id", "1", "Provider", "Clusterize", "Id2", "1",
                    "LocalizedArgs", "[\"Lucas Jansen\",\"Jazz Night\"]", "ImageUrl", picture(app, "user-2"));
            awaitShown(app, 1, "Lucas Jansen is going to Jazz Night", "Activity update");
            app.settle();
            // After one more settle the count is still 1, so the switched-off follow push never
            // showed.
            assertEquals(1, shown().size());
        }
    }

    @Test
    public void aLoggedOutPhoneShowsOnlyTheNewVersionPush() throws Exception {
        // open(false) opens the app with no user logged in.
        try (Harness app = Harness.open(false)) {
            push("LocalizedKey", "Follow", "Type", "User", "Id", "1015000000000003", "Provider", "Facebook", "Id2", "3",
                    "LocalizedArgs", "[\"Sophie Bakker\"]", "ImageUrl", picture(app, "user-3"));
            app.settle();
            // A NewVersion push has only a key and its version argument: no type, id or image.
            push("LocalizedKey", "NewVersion", "LocalizedArgs", "[\"120\"]");
            Notification n = awaitShown(app, 1, "A new version of Craze is available", "A new version of Craze is available");
            app.settle();
            assertEquals(1, shown().size());
            // The tap opens the app's own store page, not a screen inside the app.
            assertEquals("market://details?id=com.pelvador.craze", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        }
    }
}
