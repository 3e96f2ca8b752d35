/*
 * Application class for the whole process: it sets up crash reporting, Google Analytics and
 * remotely tunable Leanplum settings. The static Leanplum variables are defined when the class
 * loads, before onCreate runs, so their defaults exist for any later reader. onCreate stores the
 * application context, starts ACRA and installs CrazeSender. CrazeSender turns each crash report
 * into one text block and sends it as a fatal Analytics exception hit and as a Log through
 * ODataClient. The shared tracker is created on first request and reused after that.
 */
package com.pelvador.craze;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Log;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.leanplum.LeanplumApplication;
import com.leanplum.Var;

import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * In TOAST mode ACRA shows the referenced string as a toast when it reports a crash; the report
 * itself goes to the sender installed in onCreate.
 */
@ReportsCrashes(formKey = "",
                mode = ReportingInteractionMode.TOAST,
                resToastText = R.string.error_crash_toast_text)
public class CrazeApplication extends LeanplumApplication {

    /**
     * Process-wide flag shared by every caller; it starts false in each new process and is not
     * stored anywhere.
     */
    public static boolean sHomeScreenPromptsShown = false;
    // Leanplum vars.
    public static Var<Map<String, Object>> sFeedFeaturedTitle =
            LeanplumUtils.createLocalizableVar("Feed_Featured_Title", "Featured", "Препоръчани");
    /**
     * Each title var comes from LeanplumUtils.createLocalizableVar, given a Leanplum variable name
     * and two default texts, the first of them English.
     */
    public static Var<Map<String, Object>> sFeedFutureTitle =
            LeanplumUtils.createLocalizableVar("Feed_Future_Title", "Future", "Предстоящи");
    public static Var<Map<String, Object>> sFeedNearbyTitle =
            LeanplumUtils.createLocalizableVar("Feed_Nearby_Title", "Nearby", "Наблизо");
    public static Var<Map<String, Object>> sFeedPastTitle =
            LeanplumUtils.createLocalizableVar("Feed_Past_Title", "Past", "Минали");
    public static Var<Map<String, Object>> sFeedSearchTitle =
            LeanplumUtils.createLocalizableVar("Feed_Search_Title", "Search", "Търсене");
    public static Var<Map<String, Object>> sFeedSuggestedTitle =
            LeanplumUtils.createLocalizableVar("Feed_Suggested_Title", "Suggested", "Подбрани");
    public static Var<Map<String, Object>> sFeedTodayTitle =
            LeanplumUtils.createLocalizableVar("Feed_Today_Title", "Today", "Днес");
    public static Var<Map<String, Object>> sFeedTomorrowTitle =
            LeanplumUtils.createLocalizableVar("Feed_Tomorrow_Title", "Tomorrow", "Утре");
    public static Var<Map<String, Object>> sFeedWeekendTitle =
            LeanplumUtils.createLocalizableVar("Feed_Weekend_Title", "Weekend", "Уикенд");
    public static Var<Map<String, Object>> sFeedWeeklyDigestTitle =
            LeanplumUtils.createLocalizableVar("Feed_WeeklyDigest_Title", "Weekly Digest", "Седмичен бюлетин");
    public static Var<Map<String, Object>> sTabAllEventsTitle =
            LeanplumUtils.createLocalizableVar("Tab_AllEvents_Title", "All Events", "Всички събития");
    public static Var<Map<String, Object>> sTabMyProfileTitle =
            LeanplumUtils.createLocalizableVar("Tab_MyProfile_Title", "My Profile", "N/A");
    public static Var<Map<String, Object>> sTabPlansTitle =
            LeanplumUtils.createLocalizableVar("Tab_Plans_Title", "Plans", "Планове");
    public static Var<Map<String, Object>> sTabSettingsTitle =
            LeanplumUtils.createLocalizableVar("Tab_Settings_Title", "Settings", "Настройки");
    public static Var<Map<String, Object>> sTabUsersTitle =
            LeanplumUtils.createLocalizableVar("Tab_Users_Title", "Users", "Хора & места");
    /**
     * Var.define registers a named Leanplum variable with the given default, which readers get
     * until Leanplum supplies another value.
     */
    public static Var<Boolean> sWeAreFuckingBroke = Var.define("WeReFuckingBroke", false);
    public static Var<Boolean> sWeAreKindaBroke = Var.define("WeReKindaBroke", false);
    public static Var<Integer> sMinFeaturedEventsCount = Var.define("MinFeaturedEventsCount", 6);
    /**
     * Comma-separated section names; the default lists three sections whose names match the feed
     * title vars above.
     */
    public static Var<String> sRegularScreenSetup = Var.define("RegularScreenSetup", "Suggested,Nearby,Weekend");
    public static Var<String> sHandpickedScreenSetup = Var.define("HandpickedScreenSetup", "Featured,Suggested,Nearby");
    public static Var<Integer> sPromotedUsersCount = Var.define("PromotedUsersCount", 5);
    public static Var<Boolean> sShowWeeklyDigest = Var.define("ShowWeeklyDigest", true);
    public static Var<Boolean> sShowCreatePlanButton = Var.define("ShowCreatePlanButton", false);

    /**
     * Holds the application context rather than an activity, so keeping it static does not hold on
     * to any screen; it is null until onCreate runs.
     */
    private static Context mContext;

    /**
     * Single tracker for the process, created lazily by getTracker(Context).
     */
    private static Tracker sTracker;

    @Override
    public void onCreate() {
        // Stored first so CrazeSender, which reads mContext, has it for any crash reported once
        // ACRA is running.
        mContext = this.getApplicationContext();
        // ACRA starts before super.onCreate(), so crashes during the parent's own setup are also
        // reported.
        ACRA.init(this);
        CrazeSender sender = new CrazeSender();
        // From here on, every report ACRA collects is handed to CrazeSender.send.
        ACRA.getErrorReporter().setReportSender(sender);
        super.onCreate();
    }

    public static Context getContext() {
        return mContext;
    }

    public Tracker getTracker() {
        return getTracker(this);
    }

    /**
     * Synchronized so two threads asking at once cannot each build a tracker; the context passed
     * on the first call is the only one used.
     */
    public static synchronized Tracker getTracker(Context context) {
        if (sTracker == null) {
            sTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
        }
        return sTracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed this early, before onCreate, so classes in secondary dex
        // files can load.
        MultiDex.install(this);
    }

    /**
     * Inner, non-static class: it uses the enclosing application's getTracker() and the shared
     * mContext.
     */
    private class CrazeSender implements ReportSender {

        private static final String APP_VERSION_CODE = "APP_VERSION_CODE: ";
        private static final String APP_VERSION_NAME = "APP_VERSION_NAME: ";
        private static final String ANDROID_VERSION = "ANDROID_VERSION: ";
        private static final String PHONE_MODEL = "PHONE_MODEL: ";
        private static final String CUSTOM_DATA = "CUSTOM_DATA: ";
        private static final String STACK_TRACE = "STACK_TRACE: ";
        private static final String LOGCAT = "LOGCAT: ";

        @Override
        public void send(CrashReportData report) throws ReportSenderException {
            String logString = createCrashLog(report);
            // The whole crash text becomes the description of one fatal exception hit.
            getTracker().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(logString)
                    .setFatal(true)
                    .build());

            // The same text is also wrapped in a Log and passed to ODataClient.addLog, whose
            // result is started with execute.
            Log log = new Log(logString);
            ODataClient.addLog(mContext, log).execute(null);
        }

        private String createCrashLog(CrashReportData report) {
            // Each field gives a line such as "PHONE_MODEL: <model>;\n"; if get returns null for a
            // field, Java string concatenation writes "null" in its place.
            String appVersionCodeLine = APP_VERSION_CODE + report.get(ReportField.APP_VERSION_CODE) + ";\n";
            String appVersionNameLine = APP_VERSION_NAME + report.get(ReportField.APP_VERSION_NAME) + ";\n";
            String androidVersionLine = ANDROID_VERSION + report.get(ReportField.ANDROID_VERSION) + ";\n";
            String phoneModelLine = PHONE_MODEL + report.get(ReportField.PHONE_MODEL) + ";\n";
            // Custom data and the stack trace end with an extra newline, leaving a blank line
            // before the next label.
            String customDataLine = CUSTOM_DATA + report.get(ReportField.CUSTOM_DATA) + ";\n\n";
            String stackTraceLine = STACK_TRACE + report.get(ReportField.STACK_TRACE) + ";\n\n";
            String logcatLine = LOGCAT + report.get(ReportField.LOGCAT) + ";\n";
            return appVersionCodeLine +
                    appVersionNameLine +
                    androidVersionLine +
                    phoneModelLine +
                    customDataLine +
                    stackTraceLine +
                    logcatLine;
        }
    }
}
