/*
 * Robolectric tests that drive the app's background entry points through a Harness: an alarm
 * scheduled at startup, the boot broadcast, device registration on log-in, the crash reporter, the
 * install-referrer broadcast and view intents. Each test opens a Harness in try-with-resources so
 * it is always closed, acts, then waits with settle on the fake back-end's request log or store,
 * or on a screen, before it asserts. Two helpers return the Robolectric application and the shadow
 * of its AlarmManager. The digest test also uses PushMessagesTest's notification helpers.
 */
package com.pelvador.craze.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.EventsFragmentActivity;
import com.pelvador.craze.Harness;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.home.HomeFragment;
import com.pelvador.craze.tickets.ShowTicketActivity;
import com.pelvador.craze.utilities.GcmUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Background jobs the host starts: the weekly digest, device registration, crash reports, the install referrer and links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundJobsTest {

    /**
     * Returns the Robolectric application, so any system service fetched through it is the same
     * one the app under test uses.
     */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The shadow records every alarm the app sets, so a test can read its trigger time, interval
     * and PendingIntent instead of waiting for it to fire.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void weeklyDigestAlarmShowsTheWeeksEventsNearbyAndBootSetsItAgain() throws Exception {
        // The phone's last fix is in Rotterdam, outside the seed's featured city (which shows its own screen instead).
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix is set up before the Harness opens, so whatever last location the app reads at
        // startup is this one.
        fix.setLatitude(51.9244);
        fix.setLongitude(4.4777);
        // Stamped with the current time, so the fix is as recent as the test run.
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled and given its last fix on the shadow LocationManager that
        // the app also gets from the application context.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        try (Harness app = Harness.open(true)) {
            // settle returns whether its condition came true, so assertTrue fails the test if the
            // featured-cities request never gets a 200 answer; the alarm is read only after that.
            assertTrue(app.settle(() -> app.servers.backend.requests().stream().anyMatch(r -> r.path.endsWith("FeaturedCities") && r.status == 200)));
            // peekNextScheduledAlarm gives the earliest alarm, and the next line checks by its
            // action that this alarm is the digest.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
            assertEquals(GcmBroadcastReceiver.DIGEST_REMINDER_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
            Calendar at = Calendar.getInstance();
            // Calendar.getInstance uses the device's default time zone, so the day and hour checks
            // below are in local time.
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
            assertEquals(Calendar.FRIDAY, at.get(Calendar.DAY_OF_WEEK));
            // The hour check allows 14, 15 or 16 inclusive, a window rather than an exact minute.
            assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 14 && at.get(Calendar.HOUR_OF_DAY) <= 16);
            // Repeats weekly: 7 × INTERVAL_DAY = 7 × 86,400,000 = 604,800,000 ms.
            assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());

            // Firing the PendingIntent directly does what the alarm would do when it goes off.
            alarm.operation.send();
            // Exactly one notification must be shown, so the digest is the only one.
            assertTrue(app.settle(() -> PushMessagesTest.shown().size() == 1));
            Notification digest = PushMessagesTest.shown().get(0);
            assertEquals("Events this week", digest.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("See what is happening near you this week", digest.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
            // The body is the expanded big-text form, not the short text.
            String body = digest.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
            // Two events in the next week near Rotterdam, in categories 13 and 5 (named by the app).
            assertTrue(body, body.startsWith("2 events near you in the next 7 days:") && body.contains("\n1 Music")
                    && body.contains("\n1 Education and learning") && !body.contains("and more"));

            // The tap opens the last intent of the notification's task stack.
            PushMessagesTest.tap(app, digest);
            assertTrue(app.top() instanceof EventsFragmentActivity);
            // The two event titles come from the seed and are the two events the body counted.
            assertTrue(app.settle(() -> app.texts().contains("Philharmonic Evening\n") && app.texts().contains("Harbour History Talk\n")));
            app.screenshot("digest-events");

            // A restart clears the alarms; the boot broadcast sets the digest again for the logged-in user.
            ((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
            // An empty list after cancelling shows the digest was the only alarm scheduled, so the
            // next check cannot pass on a leftover alarm.
            assertTrue(alarms().getScheduledAlarms().isEmpty());
            // The boot broadcast goes to every receiver registered for it, and settle lets them
            // run.
            context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            app.settle();
            assertEquals(GcmBroadcastReceiver.DIGEST_REMINDER_ACTION,
                    shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        }
    }

    @Test
    public void logInRegistersTheDeviceAndPatchesOneTheBackEndKnows() throws Exception {
        try (Harness app = Harness.start(true)) {
            // This phone was Lucas's before: the back-end knows its registration id and answers 409 to a new one.
            String registrationId = GoogleCloudMessaging.getInstance(context()).register(GcmUtils.SENDER_ID);
            // The seeded row belongs to user 2 with app version 118, and it is stored before the
            // app runs.
            JsonObject known = new JsonObject();
            known.addProperty("NotificationsId", registrationId);
            known.addProperty("UserId2", 2);
            known.addProperty("AppVersion", "118");
            app.servers.backend.store().insert("UserDevices", known);

            // start leaves the app unlaunched, so the seed is in place before launch and log-in.
            app.launch();
            app.logIn();
            // The registration id is in the key segment of the PATCH path, and the PATCH must be
            // answered 200.
            assertTrue(app.settle(() -> app.servers.backend.requests().stream()
                    .anyMatch(r -> r.method.equals("PATCH") && r.path.endsWith("UserDevices(NotificationsId=" + registrationId + ")") && r.status == 200)));
            // The POST for the same id is answered 409, the conflict the seeded row causes.
            assertTrue(app.servers.backend.requests().stream().anyMatch(r -> r.method.equals("POST") && r.path.endsWith("/UserDevices") && r.status == 409));
            JsonObject device = app.servers.backend.store().first("UserDevices", "NotificationsId", registrationId);
            // After the PATCH the row belongs to user 1 with version 119, and it is still the only
            // row.
            assertEquals(1, device.get("UserId2").getAsInt());
            assertEquals("119", device.get("AppVersion").getAsString());
            assertEquals(1, app.servers.backend.store().all("UserDevices").size());
        }
    }

    @Test
    public void aCrashIsReportedToAnalyticsAndLoggedOnTheBackEnd() throws Exception {
        try (Harness app = Harness.open(true)) {
            // handleException hands the exception to ACRA, which passes its report to every sender
            // set up for it; both destinations are checked below.
            ACRA.getErrorReporter().handleException(new IllegalStateException("The digest could not be built"));
            String trace = "STACK_TRACE: java.lang.IllegalStateException: The digest could not be built";
            // The back-end's Logs table must get a Message that contains the trace line.
            assertTrue(app.settle(() -> app.servers.backend.store().all("Logs").stream()
                    .anyMatch(l -> l.get("Message").getAsString().contains(trace))));
            Map<String, String> hit = CrazeApplication.getTracker(context()).getHits().stream()
                    .filter(h -> "exception".equals(h.get("hitType"))).findFirst().get();
            assertTrue(hit.get("description").contains(trace));
            // The tracker keeps hit fields as strings, so the fatal flag is the text "true".
            assertEquals("true", hit.get("fatal"));
        }
    }

    @Test
    public void theInstallReferrerGoesWithTheAnalyticsHits() throws Exception {
        // A new process: the app's tracker is made afresh (tests share one JVM).
        Field tracker = CrazeApplication.class.getDeclaredField("sTracker");
        tracker.setAccessible(true);
        tracker.set(null, null);
        try (Harness app = Harness.open(true)) {
            String referrer = "utm_source=invite&utm_campaign=friends";
            // The install-referrer broadcast carries the raw query string, and settle lets the
            // receiver handle it before the restart.
            context().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
            app.settle();
            // Closing every activity and launching again gives hits from a fresh launch.
            app.closeAll();
            app.launch();
            app.settle(() -> app.fragment() instanceof HomeFragment);
            List<Map<String, String>> hits = CrazeApplication.getTracker(context()).getHits();
            // The last hit is the home screen's view, named "Plans Screen", and it carries the raw
            // referrer string as its campaign.
            assertEquals("Plans Screen", hits.get(hits.size() - 1).get("screenName"));
            assertEquals(referrer, hits.get(hits.size() - 1).get("campaign"));
        }
    }

    @Test
    public void eventAndTicketLinksOpenTheirScreensAndAnAppLinkStartsTheApp() throws Exception {
        try (Harness app = Harness.open(true)) {
            // An event URL with id 1 in its path opens the event screen.
            app.openIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://venue-service.example/event/1/Clusterize")));
            assertTrue(app.top() instanceof EventFragmentActivity);
            assertTrue(app.settle(() -> app.texts().contains("Jazz Night\n")));

            // A ticket URL whose path is the ticket purchase id tp-1 opens the ticket screen for
            // that purchase.
            app.openIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tickets.venue-service.example/tp-1")));
            assertTrue(app.top() instanceof ShowTicketActivity);
            assertTrue(app.settle(() -> app.texts().contains("2 tickets for Jazz Night\n")));

            // The same event URL, this time only as the target_url of an al_applink_data bundle on
            // the launcher intent; the asserts show it opens the main screen on the home tab, not
            // the event screen.
            Bundle appLink = new Bundle();
            appLink.putString("target_url", "https://venue-service.example/event/1/Clusterize");
            Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
            app.openIntent(launcher.putExtra("al_applink_data", appLink));
            assertTrue(app.top() instanceof MainFragmentActivity);
            assertTrue(app.settle(() -> app.fragment() instanceof HomeFragment));
        }
    }
}
