/*
 * Tests for the settings screen, a PreferenceActivity that the drawer starts for a result.
 * openSettings checks the request code and follows into the started activity. tap finds a row by
 * title in the list adapter and clicks it, choose taps a list row and then picks an entry in the
 * AlertDialog it opens, and viewed reads the data of the next started activity. The tests check
 * the rows shown, values kept across reopening under the keys the app reads, the info rows and
 * log-out. The 2000dp height qualifier lets every row exist at once.
 */
package com.pelvador.craze.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.AccessToken;
import com.pelvador.craze.Harness;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.home.HomeFragment;
import com.pelvador.craze.receivers.GcmBroadcastReceiver;
import com.pelvador.craze.splash.SplashFragment;
import com.pelvador.craze.utilities.GcmUtils;
import com.pelvador.craze.utilities.GeoUtils;
import com.pelvador.craze.utilities.Keys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings jobs; a tall screen shows every settings row at once. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp")
public class SettingsTest {

    /** Taps the drawer's Settings row and follows the activity it starts for its result. */
    private static SettingsFragmentActivity openSettings(Harness app) {
        app.drawerRow("Settings");
        // Waits until the top activity has started something for a result; the next line requires
        // that request to carry REQUEST_CODE_SETTINGS.
        app.settle(() -> shadowOf(app.top()).peekNextStartedActivityForResult() != null);
        assertEquals(Keys.REQUEST_CODE_SETTINGS, shadowOf(app.top()).peekNextStartedActivityForResult().requestCode);
        // follow returns the activity that was started, cast to the settings activity.
        return (SettingsFragmentActivity) app.follow();
    }

    /** Taps the settings row with this title. */
    private static void tap(Harness app, String title) {
        ListView list = ((PreferenceActivity) app.top()).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item is a Preference, and contentEquals compares the String with the
            // CharSequence title by its characters.
            if (title.contentEquals(((Preference) adapter.getItem(i)).getTitle())) {
                // performItemClick needs the row's view, position and id, so the view is built
                // from the adapter.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                app.settle();
                return;
            }
        }
        // Fails with the title when no row has it, instead of doing nothing.
        throw new AssertionError("no setting " + title);
    }

    /** Taps a list setting and picks the entry in its dialog. */
    private static void choose(Harness app, String title, String entry) {
        tap(app, title);
        // The list row's dialog is the latest dialog, and its entries are the items of its
        // ListView.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their displayed text, such as "Miles".
            if (entry.equals(list.getAdapter().getItem(i).toString())) {
                // The position is passed again as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                app.settle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static String viewed(Harness app) {
        // getNextStartedActivity removes the intent it returns, so each call reads the activity
        // started by the tap before it.
        return shadowOf(app.top()).getNextStartedActivity().getDataString();
    }

    @Test
    public void settingsOpenFromTheDrawerAndCloseBackToTheMainScreen() throws Exception {
        try (Harness app = Harness.open(true)) {
            openSettings(app);
            // texts joins visible texts with newlines, so this checks "Sound" directly after the
            // "Notifications" header.
            assertTrue(app.texts().contains("Notifications\nSound\n"));
            assertTrue(app.texts().contains("Log out\n"));
            app.screenshot("settings");
            app.back();
            assertTrue(app.top() instanceof MainFragmentActivity);
            assertTrue(app.fragment() instanceof HomeFragment);
        }
    }

    @Test
    public void preferencesKeepTheirValuesForTheCodeThatReadsThem() throws Exception {
        try (Harness app = Harness.open(true)) {
            openSettings(app);
            // Each tap toggles a checkbox; the assertFalse checks after reopening show both were
            // on before.
            tap(app, "Sound");
            tap(app, "A plan is updated");
            choose(app, "Distance unit", "Miles");
            choose(app, "Add joined events to my calendar", "Never");
            choose(app, "Share joined events on Facebook", "Never");
            choose(app, "Payment method", "Credit card");
            // Settings is closed and opened again, so the values checked below come from storage.
            app.back();

            SettingsFragmentActivity settings = openSettings(app);
            assertFalse(((CheckBoxPreference) settings.findPreference("playSoundOnNotification")).isChecked());
            assertFalse(((CheckBoxPreference) settings.findPreference("updateOfPlan")).isChecked());
            assertTrue(app.texts().contains("Distance unit\nMiles\nAdd joined events to my calendar\nNever\n"
                    + "Share joined events on Facebook\nNever\nPayment method\nCredit card\n"));
            app.screenshot("settings-kept");

            // Each value under the key and in the form its reader uses.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
            // setIndicators is given a blank Notification; with sound off, its DEFAULT_SOUND bit
            // must be clear.
            assertEquals(0, GcmBroadcastReceiver.setIndicators(settings, prefs, new Notification()).defaults & Notification.DEFAULT_SOUND);
            // The default passed is true, so false can only come from a stored value.
            assertFalse(prefs.getBoolean(GcmBroadcastReceiver.NOTIFICATION_UPDATE_OF_PLAN, true));
            // The distance unit is stored as the string form of the MILES_DISTANCE_UNIT constant.
            assertEquals(String.valueOf(GeoUtils.MILES_DISTANCE_UNIT), prefs.getString(GeoUtils.DISTANCE_UNIT_KEY, null));
            // "Never" is stored as PREF_NEVER_SHARE for both the calendar row and the sharing row.
            assertEquals(EventFragmentActivity.PREF_NEVER_SHARE, prefs.getString("addJoinedEventsToCalendar", null));
            assertEquals(EventFragmentActivity.PREF_NEVER_SHARE, prefs.getString("shareFacebookAction", null));
            // The "Credit card" entry is stored as PAYMENT_PREF_BRAINTREE.
            assertEquals(SettingsFragmentActivity.PAYMENT_PREF_BRAINTREE, prefs.getString("paymentPreference", null));
        }
    }

    @Test
    public void aboutTermsPrivacyChangelogLicencesAndFeedback() throws Exception {
        try (Harness app = Harness.open(true)) {
            openSettings(app);
            tap(app, "About us");
            // Each info row starts a view intent whose data is the URL held in the matching string
            // resource.
            assertEquals(app.top().getString(R.string.sharing_craze_website), viewed(app));
            tap(app, "Terms and conditions");
            assertEquals(app.top().getString(R.string.craze_website_terms), viewed(app));
            tap(app, "Privacy policy");
            assertEquals(app.top().getString(R.string.craze_website_privacy_policy), viewed(app));

            tap(app, "What is new");
            // The dialog shows its title, then the version header, then a bulleted entry.
            assertTrue(app.texts().contains("What's new\nVersion 1.1.9\n\u2022 Buy tickets"));
            ShadowDialog.getLatestDialog().dismiss();

            tap(app, "Open source licences");
            AlertDialog licences = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(app.texts().contains("Open source licences\nOK\n"));
            assertEquals("file:///android_asset/open_source_licenses.html",
                    shadowOf((WebView) shadowOf(licences).getView()).getLastLoadedUrl());
            licences.dismiss();

            tap(app, "Send feedback");
            // Send feedback only shows a toast here, checked by its full text.
            assertEquals("Feedback forum is not reachable here (feedback-site.example, for Emma de Vries)", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void logOutClearsTheUserAndShowsTheSplash() throws Exception {
        try (Harness app = Harness.open(true)) {
            openSettings(app);
            tap(app, "Log out");
            app.popIfFinished();
            assertTrue(app.settle(() -> app.fragment() instanceof SplashFragment));
            assertTrue(app.view(R.id.login_button).isShown());
            // After log-out the user is not logged on, the Facebook token is gone and the
            // registration id is the empty string.
            assertFalse(UserWrapper.getCurrentUser(app.top()).isLoggedOnCraze());
            assertNull(AccessToken.getCurrentAccessToken());
            assertEquals("", GcmUtils.getRegistrationId(app.top()));
            app.screenshot("settings-logged-out");

            // A full restart still lands on the splash, so the log-out was stored, not just shown.
            app.closeAll();
            app.launch();
            assertTrue(app.settle(() -> app.fragment() instanceof SplashFragment));
            assertTrue(app.view(R.id.login_button).isShown());
        }
    }
}
