/*
 * Builds the app's settings screen from an XML preference resource and attaches a listener to each
 * preference it uses in onCreate. Notification checkboxes report their on/off changes to Google
 * Analytics and Leanplum. List preferences show the chosen entry as their summary, and some of
 * them log sync opt-in or opt-out events. Choosing Facebook sharing without publish permission
 * starts a Facebook login; its result comes back through onActivityResult to mCallbackManager and
 * then to mCallback. Other entries open feedback, the licenses dialog, web pages or the changelog,
 * or end the screen with a logout result code.
 */
package com.pelvador.craze.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.PickRadiusFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.CustomLeanplumPreferenceActivity;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.Utils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.inscription.ChangeLogDialog;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.Arrays;
import java.util.HashMap;

public class SettingsFragmentActivity extends CustomLeanplumPreferenceActivity {

    /**
     * String codes for payment choices, plus the key used to find the payment list; the listener
     * below parses a stored value as a position in that list's entries.
     */
    public static final String PAYMENT_PREF_NONE = "0";
    public static final String PAYMENT_PREF_BRAINTREE = "1";
    public static final String PAYMENT_PREF_IDEAL = "2";
    public static final String PAYMENT_PREF = "paymentPreference";
    Preference sendFeedbackPref;
    private Tracker mTracker;
    private String mTrackerScreenName;
    /**
     * Kept so onDestroy can dismiss a licenses dialog that is still showing.
     */
    private AlertDialog mAlertDialog;
    /**
     * All listeners are attached here, after the preference XML has been added, because
     * findPreference returns nothing before that. mCallbackManager must exist before a share
     * change can start a login. mCallback and mTrackedSettings are field initializers, so they are
     * already set when this runs. Each key looked up must be in settings_activity with the type it
     * is cast to, or the listener calls fail.
     */
    @SuppressWarnings("deprecation")

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_activity);
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, mCallback);
        mTracker = ((CrazeApplication) getApplication()).getTracker();
        mTrackerScreenName = getResources().getString(R.string.analytics_settings_screen_name);

        // Maps each tracked key to its analytics action, so the shared listener code can find the
        // action from preference.getKey().
        final HashMap<String, String> analyticsKeys = new HashMap<String, String>();

        for (final NotificationSetting setting : mTrackedSettings) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(setting.key);
            analyticsKeys.put(setting.key, setting.action);
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // The listener runs before the new value is saved, and returning true lets it
                    // be saved. For example, switching vibrateOnNotification on sends action
                    // "Changed Vibrate On Notification" with label "On" and value 1.
                    boolean set = (Boolean) value;

                    String analyticsActionName = analyticsKeys.get(preference.getKey());
                    String gaLabel, leanplumAction;

                    gaLabel = set ? "On" : "Off";
                    leanplumAction = LeanplumUtils.transformAction(analyticsActionName, set ? "On" : "Off");

                    AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, analyticsActionName, gaLabel, 1L);
                    LeanplumUtils.trackEvent(leanplumAction, 1.0);
                    return true;
                }
            });
        }

        final ListPreference distancePref = (ListPreference) findPreference("distanceTypePref");
        // getEntry gives the label of the value already saved, so the summary is right on first
        // display.
        CharSequence distanceType = distancePref.getEntry();
        distancePref.setSummary(distanceType);
        distancePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value is read as an index into getEntries, so the list's values must be
                // "0", "1", … in entry order. A value of "1" shows entries[1]. A value that is not
                // a number throws.
                int distanceTypeIndex = Integer.valueOf((String) newValue);
                CharSequence distanceType = distancePref.getEntries()[distanceTypeIndex];
                distancePref.setSummary(distanceType);
                return true;
            }
        });

        final ListPreference calendarPref = (ListPreference) findPreference("addJoinedEventsToCalendar");
        CharSequence addToCalendar = calendarPref.getEntry();
        calendarPref.setSummary(addToCalendar);
        calendarPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int calendarPrefIndex = Integer.valueOf((String) newValue);
                CharSequence addToCalendar = calendarPref.getEntries()[calendarPrefIndex];
                calendarPref.setSummary(addToCalendar);
                // Index 0 is logged as opted in and index 1 as opted out. Any other index updates
                // only the summary.
                if (calendarPrefIndex == 0) {
                    EventFragmentActivity.trackSyncEvent(mTracker, mTrackerScreenName, "Opted in", "Calendar sync", "Settings");
                } else if (calendarPrefIndex == 1) {
                    EventFragmentActivity.trackSyncEvent(mTracker, mTrackerScreenName, "Opted out", "Calendar sync", "Settings");
                }
                return true;
            }
        });

        final ListPreference sharePref = (ListPreference) findPreference("shareFacebookAction");
        CharSequence facebookShare = sharePref.getEntry();
        sharePref.setSummary(facebookShare);
        sharePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int sharePrefIndex = Integer.valueOf((String) newValue);
                CharSequence facebookShare = sharePref.getEntries()[sharePrefIndex];
                sharePref.setSummary(facebookShare);
                // Index 0 without publish_actions starts a login for that permission, and the
                // outcome reaches mCallback. Index 0 with the permission already granted logs
                // nothing here.
                if ((sharePrefIndex == 0) && (!Utils.checkFacebookPermission("publish_actions"))) {
                    LoginManager.getInstance().logInWithPublishPermissions(SettingsFragmentActivity.this, Arrays.asList("publish_actions"));
                } else if (sharePrefIndex == 1) {
                    EventFragmentActivity.trackSyncEvent(mTracker, mTrackerScreenName, "Opted out", "Facebook sync", "Settings");
                }
                return true;
            }
        });
        
        final ListPreference paymentPref = (ListPreference) findPreference(PAYMENT_PREF);
        paymentPref.setSummary(paymentPref.getEntry());
        paymentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int paymentPrefIndex = Integer.valueOf((String) newValue);
                paymentPref.setSummary(paymentPref.getEntries()[paymentPrefIndex]);
                return true;
            }
        });
       
        // UserVoice is set up with the current user once, here, so the feedback click only has to
        // launch it.
        UserWrapper user = UserWrapper.getCurrentUser(this);
        InitUtils.initUserVoice(this, user);
        sendFeedbackPref = findPreference("sendFeedback");
        
        sendFeedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                UserVoice.launchUserVoice(SettingsFragmentActivity.this);
                return true;
            }
        });

        Preference attributionPref = findPreference("attribution");
        attributionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                displayLicensesAlertDialog();
                return true;
            }
        });

        Preference aboutUsPref = findPreference("aboutUsPref");
        aboutUsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each of the three links reads its address from a string resource and hands it to
                // any app that can view it.
                String url = getResources().getString(R.string.sharing_craze_website);
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                return true;
            }
        });

        Preference termsPref = findPreference("termsPref");
        termsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = getResources().getString(R.string.craze_website_terms);
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                return true;
            }
        });
        
        Preference privacyPref = findPreference("privacyPref");
        privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = getResources().getString(R.string.craze_website_privacy_policy);
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                return true;
            }
        });

        final Preference changeLogPref = findPreference("changelogPref");
        changeLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog is built with the preference's own context.
                ChangeLogDialog changelogDialog = new ChangeLogDialog(changeLogPref.getContext());
                changelogDialog.show();
                return true;
            }
        });

        Preference logoutPref = findPreference("logout");
        logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Result code that tells the calling activity to log the user out
                SettingsFragmentActivity.this.setResult(240);
                SettingsFragmentActivity.this.finish();
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen from another activity counts as a new
        // screen view.
        AnalyticsUtils.trackScreen(this, mTracker, mTrackerScreenName);
        LeanplumUtils.trackScreen(mTrackerScreenName);
        // The start and stop calls in onStart and onStop are kept in pairs, so Google Analytics
        // sees when the activity is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first and the reference is then cleared.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = null;
        super.onDestroy();
    }

    /**
     * Pairs a preference key with the analytics action name reported when that checkbox changes.
     */
    private class NotificationSetting {
        public String key;
        public String action;

        public NotificationSetting(String key, String action) {
            this.key = key;
            this.action = action;
        }
    }

    /**
     * Each of these keys must name a CheckBoxPreference in settings_activity, because onCreate
     * casts every lookup.
     */
    private NotificationSetting[] mTrackedSettings = new NotificationSetting[]{
        new NotificationSetting("playSoundOnNotification", "Changed Sound On Notification"),
        new NotificationSetting("vibrateOnNotification", "Changed Vibrate On Notification"),
        new NotificationSetting("newVersionAvailable", "Changed New Version Notification"),
        new NotificationSetting("digestNotification", "Changed Digest Notification"),
        new NotificationSetting("friendJoinsCraze", "Changed Friend Joins Craze Notification"),
        new NotificationSetting("followNotification", "Changed Follow Notification"),
        new NotificationSetting("followedUserJoinedEvent", "Changed Followed Joins Event Notification"),
        new NotificationSetting("someoneCommentsOnPlan", "Changed Someone Comments On Plan Notification"),
        new NotificationSetting("someoneJoinsMyPlan", "Changed Someone Joins My Plan Notification"),
        new NotificationSetting("updateOfPlan", "Changed Updates A Plan Notification"),
        new NotificationSetting("followedUserCreatedEvent", "Changed Followed Creates Event Notification"),
        new NotificationSetting("promotionGeneral", "Changed Interesting Local Offers Notification"),
        new NotificationSetting("promotionFromOrganizer", "Changed Special Offers From Organizers Notification")
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result on is the only way a Facebook login started from the share preference
        // reaches mCallback.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes a View so it can serve as a click handler, and opens the radius picker as a separate
     * activity.
     */
    public void pickRadius(View view) {
        Intent intent = new Intent(this, PickRadiusFragmentActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

         // getActionBar exists only from Honeycomb on, so older devices get no up arrow. This runs
         // each time the menu is prepared.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
             getActionBar().setDisplayHomeAsUpEnabled(true);
         }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {   
        boolean result;

        // The up arrow closes this screen. Every other item goes to the default handling.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    CallbackManager mCallbackManager;

    /**
     * Handles the result of the publish-permission login started by the share preference.
     */
    FacebookCallback<LoginResult> mCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // Keeps the current user's Facebook token up to date before the opt-in is logged.
            UserWrapper.getCurrentUser(SettingsFragmentActivity.this).maintainFacebookToken(SettingsFragmentActivity.this);
            EventFragmentActivity.trackSyncEvent(mTracker, mTrackerScreenName, "Opted in", "Facebook sync", "Settings");
        }

        @Override
        public void onCancel() {
            final ListPreference sharePref = (ListPreference) findPreference("shareFacebookAction");
            // On cancel the share list is set to index 2 and its summary refreshed, so it no
            // longer shows the sharing choice the user picked.
            sharePref.setValueIndex(2);
            CharSequence facebookShare = sharePref.getEntry();
            sharePref.setSummary(facebookShare);
        }

        @Override
        public void onError(FacebookException e) {

        }
    };

    /**
     * Shows the bundled open-source licenses page in a WebView inside a dialog with one OK button
     * that just closes it.
     */
    private void displayLicensesAlertDialog() {
        // Add the webview
        WebView webView = (WebView) LayoutInflater.from(this).inflate(R.layout.dialog_licenses, null);
        // Loads from the app's assets folder, so no network is needed.
        webView.loadUrl("file:///android_asset/open_source_licenses.html");

        // Show the dialog containing the webview and the button
        mAlertDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog).
                setTitle(getString(R.string.action_licenses)).
                setView(webView).
                setPositiveButton(R.string.ok, null).
                show();
    }
}
