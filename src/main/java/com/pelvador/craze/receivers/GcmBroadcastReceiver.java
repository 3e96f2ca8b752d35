/*
 * Turns incoming push broadcasts and a weekly alarm broadcast into system notifications. onReceive
 * caches the context and default preferences, then createNotificationIfWanted maps the
 * LocalizedKey extra, or the digest alarm action, to a NotificationsAction and filters it by login
 * state and user preferences. The digest goes to pullSummaryFromBackend; everything else goes to
 * getDataAndCreateNotification. That method may first fetch the referenced user, event, featured
 * city or ticket purchase and collects the results in a Bundle. extractDataAndAssets then formats
 * text from the enum, picks a tap target with createPendingIntent and loads a large icon before
 * buildNotificationUI posts it.
 */
package com.pelvador.craze.receivers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.DisplayMetrics;
import android.util.EventLog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.EventsFragmentActivity;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.AllCategories;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.Provider;
import com.pelvador.craze.entities.Summary;
import com.pelvador.craze.entities.TicketPurchaseWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.Plan;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.User;
import com.pelvador.craze.event.EventFragmentActivity;
import com.pelvador.craze.happanings.HappeningsEventsFragmentAdapter;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.intents.PlanDetailsFragmentActivity;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.receivers.wearable.WearableReceiver;
import com.pelvador.craze.tickets.ShowTicketActivity;
import com.pelvador.craze.utilities.DateTimeUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.LocationUtils;
import com.pelvador.craze.utilities.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Instances keep mContext and mNotificationManager for the current broadcast, while sPrefs is
 * static and shared with getSharedPreferences.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    public static final String GCM_RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Keys read from the push extras: Type selects the fetch branch in
     * getDataAndCreateNotification, ImageUrl supplies the large icon, LocalizedKey names a
     * NotificationsAction constant, and LocalizedArgs holds a JSON array of format arguments.
     */
    public static final String NOTIFICATION_TYPE_KEY = "Type";
    public static final String NOTIFICATION_IMAGE_URL = "ImageUrl";
    public static final String NOTIFICATION_ACTION_KEY = "LocalizedKey";
    public static final String NOTIFICATION_LOCALIZED_ARGS = "LocalizedArgs";
    /**
     * Values of the Type extra that name a screen rather than an entity; entity types are compared
     * against class simple names such as User and Plan instead.
     */
    public static final String NOTIFICATION_TYPE_INVITE_CODE_SCREEN = "InviteCodeScreen";
    public static final String NOTIFICATION_TYPE_PLANS_SCREEN = "PlansScreen";
    public static final String NOTIFICATION_TYPE_POPULAR_SCREEN = "PopularScreen";
    public static final String NOTIFICATION_TYPE_HANDPICKED_SCREEN = "HandpickedScreen";
    public static final String NOTIFICATION_TYPE_TICKET_PURCHASE = "TicketPurchase";


    /**
     * Default title that getTitle returns for every action except CreatePlan.
     */
    public static final String NOTIFICATION_TITLE = "Craze";

    // Notification keys and defaults
    public static final String NOTIFICATION_FOLLOWED = "followNotification";
    public static final String REMINDER_KEY = "reminderNotification";
    /**
     * Serves as the action of the digest alarm broadcast, which createNotificationIfWanted checks
     * to force DigestReminder. It is also the action of the activity intent that the digest
     * notification opens.
     */
    public static final String DIGEST_REMINDER_ACTION = "com.pelvador.craze.digestAction";
    /**
     * Preference key for the digest opt-out; also put as a true extra on the digest tap intent.
     */
    public static final String DIGEST_REMINDER_KEY = "digestNotification";
    public static final String NEW_VERSION_AVAILABLE_KEY = "newVersionAvailable";
    public static final String FRIEND_JOINED_CRAZE = "friendJoinsCraze";
    /**
     * Preference keys read in checkIfNotificationIsWanted; each defaults to true when the user
     * never changed the setting.
     */
    public static final String NOTIFICATION_PROMOTION_GENERAL = "promotionGeneral";
    public static final String NOTIFICATION_PROMOTION_FROM_ORGANIZER = "promotionFromOrganizer";
    public static final String NOTIFICATION_COMMENT_ON_A_PLAN = "someoneCommentsOnPlan";
    public static final String NOTIFICATION_JOINS_MY_PLAN = "someoneJoinsMyPlan";
    public static final String NOTIFICATION_UPDATE_OF_PLAN = "updateOfPlan";
    public static final String ACTIVITY_MY_EVENTS_KEY = "activityOnMyEvents";
    public static final String ACTIVITY_JOINED_EVENTS_KEY = "activityOnJoinedEvents";

    /**
     * Preference keys that gate Create, Host and Update (first) and Join (second).
     */
    public static final String NOTIFICATION_FOLLOWED_USER_CREATES_EVENT = "followedUserCreatedEvent";
    public static final String NOTIFICATION_FOLLOWED_USER_JOINS_EVENT = "followedUserJoinedEvent";

    /**
     * A new Id is built only when both the Id and Provider extras are present; Id2 is then parsed
     * as a long.
     */
    public static final String NOTIFICATION_ID_FROM_PROVIDER = "Id";
    public static final String NOTIFICATION_PROVIDER = "Provider";
    public static final String NOTIFICATION_ID2 = "Id2";

    /**
     * Preference keys read by setIndicators; missing values leave sound and vibration on.
     */
    public static final String NOTIFICATION_SOUND_KEY = "playSoundOnNotification";
    public static final String NOTIFICATION_VIBRATE_KEY = "vibrateOnNotification";
    public static final String SERIALIZED_FILTERS = "serializedFilters";
    public static final String NOTIFICATION_TAB_TRENDSETTERS = "Trendsetters";

    /**
     * When this extra is present, the message only initializes tracking and no notification is
     * built from it here.
     */
    public static final String LEANPLUM_NOTIFICATION_VERSION = "lp_version";

    /**
     * When present, its string value is parsed as a long and stored under notification_id in the
     * tap intent extras.
     */
    public static final String NOTIFICATION_ID_KEY = "FeedItemId";
    static final String TAG = "GcmBroadcastReceiver";

    /**
     * Fetched from the system service before each post, in getDataAndCreateNotification and
     * createDigestNotification, and used later by buildNotificationUI.
     */
    private NotificationManager mNotificationManager;
    /**
     * Context captured in onReceive; the network and image callbacks below keep using it after
     * onReceive has returned.
     */
    private Context mContext;
    /**
     * Lazily created default preferences, shared between onReceive and the static
     * getSharedPreferences.
     */
    private static SharedPreferences sPrefs;
    /**
     * Fixed id for the weekly digest, so each new digest replaces the previous one instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Fixed id for plan comment notifications. It is also used as the tap intent request code, so
     * the newest comment replaces both the notification and its intent.
     */
    public static final int NOTIFICATION_ID_COMMENT = 2;
    /**
     * Length of the digest window in days; also passed to Summary.buildNotificationString.
     */
    private static final int DEFAULT_DIGEST_DAYS_COUNT = 7;
    private static final int NUMBER_OF_DIGESTED_CATEGORIES = 4;

    /**
     * Fixed request code for the digest alarm broadcast and the digest tap intent, so that
     * rescheduling or a newer digest replaces the earlier pending intent rather than adding
     * another.
     */
    public static final int REPEATING_NOTIFICATION_REQUEST_CODE = 20389123;

    /**
     * Lists the actions that can be performed on Notifications for analytics purposes
     */
    public static enum NotificationsAction {

        /**
         * Each constant carries a numeric id returned by getActionId. All ids are distinct, so the
         * id comparisons in getMessage give the same result as comparing constants. getValue
         * resolves LocalizedKey by the constant name, not by the id.
         */
        OrgEventPromo(1999982),
        GeneralEventPromo(1999983),
        PlanRemind(1999984),
        EventRemind(1999985),
        EventPrompt(1999986),
        FollowPopular(1999987),
        SuggestedEvent(1999988),
        SuggestedEventLoc(1999989),
        Follow(1999990),
        Create(1999991),
        Join(1999992),
        DigestReminder(1999993),
        NewVersion(1999994), // versionCode
        FriendJoined(1999995),
        CreatePlan(1999996),
        PlanComment(1999997),
        PlanJoin(1999998),
        PlanUpdate(1999999),

        // used when the received action name is not recognized
        Unknown(0),

        TicketStatusFree(2),

        TicketStatusInHouseTickets(3),

        TicketStatusExternal(4),

        TicketStatusTicketsAtDoor(5),

        TicketStatusResellingTickets(6),

        AttendWillGo(21),

        AttendMaybe(22),

        AttendRequestInfo(23),

        AttendRequestTicket(24),

        AttendBuyTicket(25),

        Update(31),

        Host(32),

        HandpickedPromo(33),

        RewardsScreenGeneric(40),

        InviterCreditsConfirmed(41),

        GenericLeanplumNotification(42),

        TicketPurchaseApproved(43),

        TicketPurchasePendingPurchase(44),

        TicketPurchaseRefunded(45);

        private int mNotificationAction;
        /**
         * Only getMessage reads this, for FriendJoined: the value 1 selects the female wording and
         * any other value the default wording.
         */
        private int mGender;

        private NotificationsAction(int action) {
            mNotificationAction = action;
        }

        public int getActionId() {
            return mNotificationAction;
        }

        /**
         * Called from the user fetch callbacks before extractDataAndAssets, so the value is in
         * place before getMessage formats the text.
         */
        public void setGender(int gender) {
            mGender = gender;
        }

        /**
         * Picks a string resource per constant and formats it with args. CreatePlan, both promos,
         * HandpickedPromo and RewardsScreenGeneric use one argument verbatim instead.
         * DigestReminder, Unknown and GenericLeanplumNotification match no branch and get null.
         */
        public String getMessage(Context context, Object... args) {
            String message = null;
            if (this.getActionId() == Follow.getActionId()) {
                message = context.getString(R.string.notif_msg_followed_by, args);
            } else if (this.getActionId() == Create.getActionId()) {
                message = context.getString(R.string.notif_msg_created_event, args);
            } else if (this.getActionId() == Join.getActionId()) {
                message = context.getString(R.string.notif_msg_joined_event, args);
            } else if (this == FriendJoined) {
                if (mGender == 1) {
                    message = context.getString(R.string.notif_msg_friend_joined_female, args);
                } else {
                    message = context.getString(R.string.notif_msg_friend_joined, args);
                }
            } else if (this == NewVersion) {
                message = context.getString(R.string.notif_msg_new_version_available);
            } else if (this == CreatePlan) {
                // CreatePlan takes its body from the second argument and its title from the first
                // (see getTitle). For args ["Dinner", "Who is coming?"], the title is Dinner and
                // the message is Who is coming?.
                message = String.valueOf(args[1]);
            } else if (this == PlanComment) {
                message = context.getString(R.string.notif_msg_comment_on_plan, args);
            } else if (this == PlanJoin) {
                message = context.getString(R.string.notif_msg_interested_in_plan, args);
            } else if (this == PlanUpdate) {
                message = context.getString(R.string.notif_msg_plan_updated, args);
            } else if (this == FollowPopular) {
                message = context.getString(R.string.notif_msg_follow_popular_people);
            } else if (this == SuggestedEvent) {
                message = context.getString(R.string.notif_msg_suggested_event, args);
            } else if (this == SuggestedEventLoc) {
                message = context.getString(R.string.notif_msg_suggested_event_by_location, args);
            } else if (this == EventRemind || this == PlanRemind) {
                message = context.getString(R.string.notif_msg_reminder, args);
            } else if (this == EventPrompt) {
                message = context.getString(R.string.notif_msg_prompt_follow_organizer, args);
            } else if (this == GeneralEventPromo) {
                message = String.valueOf(args[0]);
            } else if (this == OrgEventPromo) {
                message = String.valueOf(args[0]);
            } else if (this == TicketStatusExternal) {
                // The ticket status strings take only the first argument, so any further
                // LocalizedArgs entries are ignored.
                message = context.getString(R.string.notif_msg_tickets_external, args[0]);
            } else if (this == TicketStatusFree) {
                message = context.getString(R.string.notif_msg_tickets_free, args[0]);
            } else if (this == TicketStatusInHouseTickets || this == TicketStatusResellingTickets) {
                message = context.getString(R.string.notif_msg_tickets_inhouse, args[0]);
            } else if (this == TicketStatusTicketsAtDoor) {
                message = context.getString(R.string.notif_msg_tickets_at_door, args[0]);
            } else if (this == AttendWillGo) {
                message = context.getString(R.string.notif_msg_friend_will_go, args);
            } else if (this == AttendMaybe) {
                message = context.getString(R.string.notif_msg_friend_may_go, args);
            } else if (this == AttendRequestInfo) {
                message = context.getString(R.string.notif_msg_friend_requested_info, args);
            } else if (this == AttendRequestTicket) {
                message = context.getString(R.string.notif_msg_friend_requested_ticket, args);
            } else if (this == AttendBuyTicket) {
                message = context.getString(R.string.notif_msg_friend_bought_ticket, args);
            } else if (this == Update) {
                message = context.getString(R.string.notif_msg_event_updated, args);
            } else if (this == Host) {
                message = context.getString(R.string.notif_msg_host_event, args);
            } else if (this == HandpickedPromo) {
                message = String.valueOf(args[0]);
            } else if (this == InviterCreditsConfirmed) {
                message = context.getString(R.string.notif_msg_inviter_credits_confirmed, args);
            } else if (this == RewardsScreenGeneric) {
                message = String.valueOf(args[0]);
            } else if (this == TicketPurchaseApproved) {
                message = context.getString(R.string.tickets_notification_text, args);
            } else if (this == TicketPurchasePendingPurchase) {
                message = context.getString(R.string.notif_msg_ticket_pending_purchase);
            } else if (this == TicketPurchaseRefunded) {
                message = context.getString(R.string.notif_msg_ticket_refunded, args);
            }
            return message;
        }

        /**
         * Short line shown as the big-text summary, with several constants sharing one category
         * string. The three constants that get no message also get null here.
         */
        public String getSummaryMessage(Context context) {
            String message = null;
            if (this == Follow) {
                message = context.getString(R.string.notif_msg_summary_new_follower);
            } else if (this == Create) {
                message = context.getString(R.string.notif_msg_summary_activity_update);
            } else if (this == Join) {
                message = context.getString(R.string.notif_msg_summary_activity_update);
            } else if (this == FriendJoined) {
                message = context.getString(R.string.notif_msg_summary_new_friend_on_craze);
            } else if (this == NewVersion) {
                message = context.getString(R.string.notif_msg_new_version_available);
            } else if (this == CreatePlan) {
                message = context.getString(R.string.notif_msg_summary_new_plan);
            } else if (this == PlanComment) {
                message = context.getString(R.string.notif_msg_summary_new_comment);
            } else if (this == PlanJoin) {
                message = context.getString(R.string.notif_msg_summary_new_interested_in_plan);
            } else if (this == PlanUpdate) {
                message = context.getString(R.string.notif_msg_summary_new_plan_update);
            } else if (this == FollowPopular) {
                message = context.getString(R.string.notif_msg_summary_personalized_suggestion);
            } else if (this == SuggestedEvent) {
                message = context.getString(R.string.notif_msg_summary_personalized_suggestion);
            } else if (this == SuggestedEventLoc) {
                message = context.getString(R.string.notif_msg_summary_personalized_suggestion);
            } else if (this == EventRemind || this == PlanRemind) {
                message = context.getString(R.string.notif_msg_summary_reminder);
            } else if (this == EventPrompt) {
                message = context.getString(R.string.notif_msg_summary_personalized_suggestion);
            } else if (this == GeneralEventPromo) {
                message = context.getString(R.string.notif_msg_summary_special_offer);
            } else if (this == OrgEventPromo) {
                message = context.getString(R.string.notif_msg_summary_special_offer);
            } else if (this == TicketStatusExternal) {
                message = context.getString(R.string.notif_msg_summary_tickets_available);
            } else if (this == TicketStatusFree) {
                message = context.getString(R.string.notif_msg_summary_tickets_free);
            } else if (this == TicketStatusInHouseTickets || this == TicketStatusResellingTickets) {
                message = context.getString(R.string.notif_msg_summary_tickets_available);
            } else if (this == TicketStatusTicketsAtDoor) {
                message = context.getString(R.string.notif_msg_summary_tickets_available);
            } else if (this == AttendWillGo) {
                message = context.getString(R.string.notif_msg_summary_new_friend_activity);
            } else if (this == AttendMaybe) {
                message = context.getString(R.string.notif_msg_summary_new_friend_activity);
            } else if (this == AttendRequestInfo) {
                message = context.getString(R.string.notif_msg_summary_new_friend_activity);
            } else if (this == AttendRequestTicket) {
                message = context.getString(R.string.notif_msg_summary_new_friend_activity);
            } else if (this == AttendBuyTicket) {
                message = context.getString(R.string.notif_msg_summary_new_friend_activity);
            } else if (this == Update) {
                message = context.getString(R.string.notif_msg_summary_activity_update);
            } else if (this == Host) {
                message = context.getString(R.string.notif_msg_summary_activity_update);
            } else if (this == HandpickedPromo) {
                message = context.getString(R.string.notif_msg_summary_handpicked_promo);
            } else if (this == InviterCreditsConfirmed) {
                message = context.getString(R.string.notif_msg_summary_new_friend_on_craze);
            } else if (this == RewardsScreenGeneric) {
                message = context.getString(R.string.notif_msg_summary_suggestion);
            } else if (this == TicketPurchaseApproved) {
                message = context.getString(R.string.tickets_notification_summary_msg);
            } else if (this == TicketPurchasePendingPurchase) {
                message = context.getString(R.string.ticket_processing_payment_label);
            } else if (this == TicketPurchaseRefunded) {
                message = context.getString(R.string.ticket_refunded_label);
            }
            return message;
        }

        /**
         * Only CreatePlan overrides the default title, using String.valueOf(args[0]).
         */
        public String getTitle(Context context, Object... args) {
            String title = NOTIFICATION_TITLE;
            if (this == CreatePlan) {
                title = String.valueOf(args[0]);
            }
            return title;
        }

        /**
         * Matches LocalizedKey by exact constant name, so case matters. An unrecognised name such
         * as planComment is printed and mapped to Unknown, which checkIfNotificationIsWanted then
         * rejects.
         */
        public static NotificationsAction getValue(String stringId) {
            NotificationsAction notificationsAction;
            try {
                notificationsAction = valueOf(stringId);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                notificationsAction = Unknown;
            }
            return notificationsAction;
        }
    }

    /**
     * Runs for each push or digest alarm broadcast. It caches the context and preferences before
     * anything reads sPrefs, and reports RESULT_OK once the synchronous part is done; fetches and
     * image loads finish later in callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        if (sPrefs == null) {
            sPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        }

        createNotificationIfWanted(intent);
        setResultCode(Activity.RESULT_OK);

    }

    /**
     * Static accessor for callers outside a broadcast; whichever caller runs first creates the
     * shared instance.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        if (sPrefs == null) {
            sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sPrefs;
    }

    /**
     * Schedules a weekly repeating wake-up alarm whose broadcast comes back to this receiver
     * through createPendingIntent(context).
     */
    public static void startWeeklyDigestNotification(Context context) {

        Log.d(TAG, "creating weekly digest notification");
        Calendar calendar = Calendar.getInstance();

        // Friday, random time between 2pm and 4:59:59pm

        calendar.setTimeInMillis(System.currentTimeMillis());
        // Moves the date to the Friday of the calendar's current week, then randomizes the time to
        // between 14:00:00 and 16:59:59; milliseconds keep their current value.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        Random rng = new Random();
        calendar.set(Calendar.HOUR_OF_DAY, 14 + rng.nextInt(3));
        calendar.set(Calendar.MINUTE, rng.nextInt(60));
        calendar.set(Calendar.SECOND, rng.nextInt(60));
        // If that Friday moment has already passed, the first trigger moves one week ahead.
        // Example: on a Saturday the computed Friday is yesterday, so the alarm starts next
        // Friday; on a Wednesday morning it fires two days later.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 7);
        }

        // The pending intent has a fixed request code and action, so calling this again replaces
        // the previous alarm instead of adding a second one.
        PendingIntent pendingIntent = createPendingIntent(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY * 7, pendingIntent);
    }

    /**
     * Builds the broadcast that the digest alarm delivers back here; createNotificationIfWanted
     * recognises its action. The Type extra carries the DigestReminder id as text, and
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
     */
    public static PendingIntent createPendingIntent(Context context) {

        Intent intent = new Intent(context, GcmBroadcastReceiver.class);
        intent.setAction(DIGEST_REMINDER_ACTION);
        intent.putExtra(NOTIFICATION_TYPE_KEY,
                String.valueOf(NotificationsAction.DigestReminder.getActionId()));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                REPEATING_NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Decides whether to post. Without a stored user id, only NewVersion can pass. Otherwise a
     * null action stays true, preference-backed actions read their toggle, mandatory ones are
     * always true, and Unknown and GenericLeanplumNotification reach default and are rejected.
     */
    private boolean checkIfNotificationIsWanted(NotificationsAction notificationAction) {

        boolean isWanted = true;
        // if user is logged out, do not show notifications from backend
        if (notificationAction == NotificationsAction.NewVersion
                || UserWrapper.getCurrentUser(mContext).getUserId() != null) {

            // A null action skips the switch and stays true. Messages without a LocalizedKey
            // therefore still reach getDataAndCreateNotification, where the screen types
            // substitute a default action.
            if (notificationAction != null) {
                switch (notificationAction) {
                    case Follow:
                        isWanted = sPrefs.getBoolean(NOTIFICATION_FOLLOWED, true);
                        break;

                    case NewVersion:
                        isWanted = sPrefs.getBoolean(NEW_VERSION_AVAILABLE_KEY, true);
                        break;

                    case FriendJoined:
                        isWanted = sPrefs.getBoolean(FRIEND_JOINED_CRAZE, true);
                        break;

                    case DigestReminder:
                        isWanted = sPrefs.getBoolean(DIGEST_REMINDER_KEY, true);
                        // Even with its preference on, the digest is suppressed while the promoted
                        // screen is active.
                        if (HappeningsEventsFragmentAdapter.showPromotedScreen(mContext)) {
                            isWanted = false;
                        }
                        break;

                    // Host and Update share the followed-user-creates-event toggle with Create.
                    case Create:
                    case Host:
                    case Update:
                        isWanted = sPrefs.getBoolean(NOTIFICATION_FOLLOWED_USER_CREATES_EVENT, true);
                        break;

                    case Join:
                        isWanted = sPrefs.getBoolean(NOTIFICATION_FOLLOWED_USER_JOINS_EVENT, true);
                        break;

                    case OrgEventPromo:
                        isWanted = sPrefs.getBoolean(NOTIFICATION_PROMOTION_FROM_ORGANIZER, true);
                        break;

                    case GeneralEventPromo:
                        isWanted = sPrefs.getBoolean(NOTIFICATION_PROMOTION_GENERAL, true);
                        break;

                    case PlanComment:
                        isWanted = sPrefs.getBoolean(NOTIFICATION_COMMENT_ON_A_PLAN, true);
                        break;

                    case PlanJoin:
                        isWanted = sPrefs.getBoolean(NOTIFICATION_JOINS_MY_PLAN, true);
                        break;

                    case PlanUpdate:
                        isWanted = sPrefs.getBoolean(NOTIFICATION_UPDATE_OF_PLAN, true);
                        break;

                    case CreatePlan:
                    case FollowPopular:
                    case SuggestedEvent:
                    case SuggestedEventLoc:
                    case EventRemind:
                    case PlanRemind:
                    case EventPrompt:
                    case TicketStatusExternal:
                    case TicketStatusFree:
                    case TicketStatusInHouseTickets:
                    case TicketStatusResellingTickets:
                    case TicketStatusTicketsAtDoor:
                    case AttendWillGo:
                    case AttendMaybe:
                    case AttendRequestInfo:
                    case AttendRequestTicket:
                    case AttendBuyTicket:
                    case HandpickedPromo:
                    case InviterCreditsConfirmed:
                    case RewardsScreenGeneric:
                    case TicketPurchaseApproved:
                    case TicketPurchasePendingPurchase:
                    case TicketPurchaseRefunded:
                        // mandatory notifications
                        isWanted = true;
                        break;

                    default:
                        isWanted = false;
                        break;
                }
            }
        } else {
            isWanted = false;
        }
        return isWanted;
    }

    /**
     * The LocalizedKey action is read first and then overridden by the digest alarm action, so an
     * alarm broadcast is always treated as DigestReminder, whatever its extras say.
     */
    private void createNotificationIfWanted(Intent intent) {

        NotificationsAction notificationAction = null;
        Bundle extras = intent.getExtras();

        // Messages carrying the tracking version key only initialize tracking and never produce a
        // notification here.
        if (extras.containsKey(LEANPLUM_NOTIFICATION_VERSION)) {
            LeanplumUtils.initializeTracking(mContext);
        } else {

            if (extras.containsKey(NOTIFICATION_ACTION_KEY)) {
                notificationAction = NotificationsAction.getValue(
                        extras.getString(NOTIFICATION_ACTION_KEY));
            }

            if (DIGEST_REMINDER_ACTION.equals(intent.getAction())) {
                notificationAction = NotificationsAction.DigestReminder;
            }

            if (checkIfNotificationIsWanted(notificationAction)) {

                UserWrapper.getCurrentUser(mContext);
                // Categories are loaded from storage first because pullSummaryFromBackend does
                // nothing while the category list is empty.
                AllCategories.loadCategoriesFromStorage(mContext);

                // The id comparison matches only DigestReminder; every other action, including
                // null, goes to the data fetch.
                if (notificationAction != null
                        && notificationAction.getActionId() ==
                        NotificationsAction.DigestReminder.getActionId()) {

                    // The digest is requested only while this application-level flag is on;
                    // otherwise the alarm passes without a notification.
                    if (CrazeApplication.sShowWeeklyDigest.value()) {
                        pullSummaryFromBackend(mContext);
                    }

                } else {
                    getDataAndCreateNotification(notificationAction, intent);
                }
            }
        }

    }

    /**
     * Mutates and returns the same notification: auto-cancel on tap, and an LED in the accent
     * colour blinking 1700 ms on and 900 ms off. Default sound and vibration are added when their
     * preferences allow. The flags are OR-ed in, so bits already set by the builder are kept.
     */
    public static Notification setIndicators(Context context, SharedPreferences prefs,
            Notification notification) {

        boolean playSound = prefs.getBoolean(NOTIFICATION_SOUND_KEY, true);
        boolean vibrate = prefs.getBoolean(NOTIFICATION_VIBRATE_KEY, true);

        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = context.getResources().getColor(R.color.accent_color);
        notification.ledOnMS = 1700;
        notification.ledOffMS = 900;
        if (playSound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if (vibrate) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        return notification;
    }

    /**
     * Fetches the entity that the Type extra names and collects its data in a Bundle for
     * extractDataAndAssets. The fetching branches call it from their success and failure
     * callbacks. A Type value that matches no branch posts nothing.
     */
    private void getDataAndCreateNotification(final NotificationsAction action, final Intent intent) {
        Bundle extras = intent.getExtras();
        mNotificationManager = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // This is where the data for the notification is retrieved
        final String notificationType = extras.getString(NOTIFICATION_TYPE_KEY);

        // if this is user-related, get user, if event get event, etc.
        if (notificationType == null) {

            extractDataAndAssets(action, intent, new Bundle());

        } else {
            Id newId = null;
            // The provider name is upper-cased with the default locale before Provider.getValue;
            // for example, abc becomes ABC.
            if (extras.containsKey(NOTIFICATION_ID_FROM_PROVIDER)
                    && extras.containsKey(NOTIFICATION_PROVIDER)) {

                String idFromProvider = extras.getString(NOTIFICATION_ID_FROM_PROVIDER);
                String provider = extras.getString(NOTIFICATION_PROVIDER).toUpperCase(
                        Locale.getDefault());
                // Once Id and Provider are present, Id2 is expected as a numeric string, since
                // Long.valueOf parses it.
                long id2 = Long.valueOf(extras.getString(NOTIFICATION_ID2));
                newId = new Id(id2, Provider.getValue(provider), idFromProvider);
            }

            final Bundle data = new Bundle();
            // Entity types are matched against class simple names, so the Type values are User,
            // Event and Plan; the event branch uses EventLog.Event, whose simple name is also
            // Event.
            if (notificationType.equals(User.class.getSimpleName())) {

                // The Id data is written under user-specific keys before the null-action check,
                // but nothing is posted when the action is null.
                Id.addIdDataToBundle(newId, data, NOTIFICATION_ID2,
                        "user_id_from_provider",
                        "user_provider");
                if (action == null) {
                    return;
                }
                // Both outcomes continue to extractDataAndAssets, so a failed fetch still shows
                // the notification, only without SerializedUser. That absence makes
                // addWearableActions offer the follow action.
                ODataClient.getUser(mContext, newId)
                .execute(new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        UserWrapper responseUser = UserWrapper.parseDtoUser(content);
                        String serializedUser = UserWrapper.serializeUser(responseUser);
                        data.putString("SerializedUser", serializedUser);

                        // log only user-related events that should appear on timeline
                        if (action != NotificationsAction.EventPrompt) {
                            Utils.increaseUnreadNotificationsCount(sPrefs);
                        }

                        // The gender is kept on the shared enum constant and is reset when a user
                        // fetch fails.
                        action.setGender(responseUser.getGender());
                        // Posting waits for the fetch, so the tap intent and the wearable action
                        // both see SerializedUser.
                        extractDataAndAssets(action, intent, data);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        Utils.increaseUnreadNotificationsCount(sPrefs);
                        action.setGender(0);
                        extractDataAndAssets(action, intent, data);
                    }
                });

            } else if (notificationType.equals(EventLog.Event.class.getSimpleName())) {

                // Event ids use the lower-case keys id2, id and provider, unlike the user and plan
                // branches.
                Id.addIdDataToBundle(newId, data, "id2",
                        "id", "provider");
                if (action == null) {
                    return;
                }
                ODataClient.getEventSingle(mContext, newId)
                .execute(new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        EventWrapper responseEvent = EventWrapper.parseDtoEvent(content);
                        String serializedEvent = EventWrapper.gsonSerializeEvent(responseEvent);
                        data.putString("serialized_event", serializedEvent);

                        // Suggestions, event reminders and promotions do not count as unread when
                        // the event loads, but every event action counts on failure.
                        if (action != NotificationsAction.SuggestedEvent
                                && action != NotificationsAction.SuggestedEventLoc
                                && action != NotificationsAction.EventRemind
                                && action != NotificationsAction.OrgEventPromo
                                && action != NotificationsAction.GeneralEventPromo) {
                            Utils.increaseUnreadNotificationsCount(sPrefs);
                        }
                        extractDataAndAssets(action, intent, data);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        Utils.increaseUnreadNotificationsCount(sPrefs);
                        extractDataAndAssets(action, intent, data);
                    }
                });

            } else if (notificationType.equals(Plan.class.getSimpleName())) {

                // Plans are not fetched: only their ids travel in the Bundle, and only CreatePlan
                // raises the unread counter.
                if (action == NotificationsAction.CreatePlan) {
                    Utils.increaseUnreadNotificationsCount(sPrefs);
                }
                Id.addIdDataToBundle(newId, data, NOTIFICATION_ID2,
                        NOTIFICATION_ID_FROM_PROVIDER, NOTIFICATION_PROVIDER);
                extractDataAndAssets(action, intent, data);

            } else if (notificationType.equals(NOTIFICATION_TYPE_POPULAR_SCREEN)) {
                // Without a LocalizedKey the action is null, so FollowPopular stands in.
                extractDataAndAssets(action == null ? NotificationsAction.FollowPopular : action, intent, data);
            } else if (notificationType.equals(NOTIFICATION_TYPE_HANDPICKED_SCREEN)) {

                // Handpicked messages default to HandpickedPromo. With a known location, the
                // featured city is refreshed first and onFinish posts only if the promoted screen
                // is shown. Without a location, the notification is posted unconditionally.
                final NotificationsAction useAction = action == null ?
                        NotificationsAction.HandpickedPromo : action;
                if (LocationUtils.getUserLocation(mContext) != null) {
                    ODataClient.getFeaturedCities(mContext,
                            LocationUtils.getUserLocation(mContext)).execute(
                            new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(String content) {
                                    super.onSuccess(content);
                                    HappeningsEventsFragmentAdapter.updateFeaturedCity(content);
                                }

                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    if (HappeningsEventsFragmentAdapter.showPromotedScreen(mContext)) {
                                        extractDataAndAssets(useAction, intent, data);
                                    }
                                }
                            }
                    );
                } else {
                    extractDataAndAssets(useAction, intent, data);
                }
            } else if (notificationType.equals(NOTIFICATION_TYPE_INVITE_CODE_SCREEN)) {

                // Invite code screens default to RewardsScreenGeneric when LocalizedKey is
                // missing.
                NotificationsAction useAction = action == null ?
                        NotificationsAction.RewardsScreenGeneric : action;
                extractDataAndAssets(useAction, intent, data);

            } else if (notificationType.equals(NOTIFICATION_TYPE_TICKET_PURCHASE)) {

                // Only an approved purchase is fetched, using the Id extra as the purchase id. The
                // serialized purchase lets createPendingIntent open the ticket itself. On failure
                // or a missing id, the tap falls back to the main screen.
                if (action == NotificationsAction.TicketPurchaseApproved) {
                    String id = extras.getString(NOTIFICATION_ID_FROM_PROVIDER);
                    if (id != null) {
                        ODataClient.getTicketPurchase(mContext, id).execute(
                                new AsyncHttpResponseHandler() {

                                    @Override
                                    public void onSuccess(int statusCode, String content) {
                                        super.onSuccess(statusCode, content);
                                        TicketPurchaseWrapper ticketPurchase =
                                                TicketPurchaseWrapper.parse(content);
                                        String serializedPurchase =
                                                TicketPurchaseWrapper.gsonSerializeTicketPurchase(ticketPurchase);
                                        data.putString("serialized_ticket_purchase",
                                                serializedPurchase);
                                        extractDataAndAssets(action, intent, data);
                                    }

                                    @Override
                                    public void onFailure(Throwable error, String content) {
                                        super.onFailure(error, content);
                                        extractDataAndAssets(action, intent, data);
                                    }
                                }
                        );
                    } else {
                        extractDataAndAssets(action, intent, data);
                    }
                } else {
                    extractDataAndAssets(action, intent, data);
                }
            }
        }

    }

    /**
     * Turns the action, extras and collected data into text and a tap intent, then obtains a large
     * icon. NewVersion uses the bundled logo; every other action loads the image from ImageUrl.
     */
    private void extractDataAndAssets(final NotificationsAction action, Intent intent, final Bundle data) {
        if (action == null) {
            return;
        }
        Bundle extras = intent.getExtras();

        // LocalizedArgs is a JSON array whose items are read as strings; for ["5", "Jazz night"],
        // args becomes {"5", "Jazz night"}. A missing or malformed value leaves args null, and the
        // exception is only printed.
        String serializedArguments = extras.getString(NOTIFICATION_LOCALIZED_ARGS);
        Object[] args = null;
        try {

            JSONArray jArgs = new JSONArray(serializedArguments);
            args = new Object[jArgs.length()];
            for (int i = 0; i < jArgs.length(); i++) {
                args[i] = jArgs.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The feed item id has to be in data before createPendingIntent runs, because the tap
        // intent copies the Bundle's entries at that point.
        if (extras.containsKey(NOTIFICATION_ID_KEY)) {
            long id = Long.valueOf(extras.getString(NOTIFICATION_ID_KEY));
            data.putLong("notification_id", id);
        }

        final PendingIntent contentIntent = createPendingIntent(action, data);

        final String msg = action.getMessage(mContext, args);
        final String summary = action.getSummaryMessage(mContext);
        final String title = action.getTitle(mContext, args);

        // for NewVersion notification we don't need a big image
        if (action == NotificationsAction.NewVersion) {

            Bitmap largeImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo);

            int newVersionCode = 119;
            try {
                // The advertised version is stored under NewestVersion, so other code can read the
                // newest code seen even when no notification is shown.
                SharedPreferences.Editor editor = sPrefs.edit();
                if (sPrefs.contains("NewestVersion")) {
                    editor.remove("NewestVersion");
                }
                newVersionCode = Integer.valueOf(args[0].toString());
                editor.putInt("NewestVersion", newVersionCode);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // different notification key for each update, so that it doesn't replace a
            // previous update notification
            int notifKey = new Random().nextInt(Integer.MAX_VALUE);

            // The preference check runs again here; for NewVersion it reads the same toggle and
            // skips the login test.
            if (checkIfNotificationIsWanted(action)) {
                // version code of the installed build
                int versionCode = 119;
                try {
                    versionCode = mContext.getPackageManager()
                            .getPackageInfo(mContext.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // When args[0] is missing or not a number, newVersionCode keeps the fallback 119,
                // so nothing is shown on builds from 119 on and the stored NewestVersion is
                // left unchanged because apply() is never reached.
                if (versionCode < newVersionCode) {
                    // Posted only when the installed code is lower. With 130 installed, an
                    // advertised 131 is shown and an advertised 130 is not.
                    buildNotificationUI(notifKey, action, title, msg, summary, largeImage,
                            contentIntent, data);
                }
            }
        } else {
            // image for the large icon of the notification
            String imageUri = extras.getString(NOTIFICATION_IMAGE_URL);
            // The requested icon size depends on screen density; see chooseImageSize.
            ImageSize sizeDp = chooseImageSize();

            // Initialized here because ImageLoader.getInstance().loadImage below needs a
            // configured loader.
            InitUtils.initializeImageLoader(mContext);

            // PlanComment reuses one fixed id, so a newer comment replaces the older notification.
            // All other actions get a random id and stack.
            final int notificationId = action == NotificationsAction.PlanComment ?
                    NOTIFICATION_ID_COMMENT : new Random().nextInt(Integer.MAX_VALUE);

            // Load image, decode it to Bitmap and use it in notification builder
            ImageLoader.getInstance().loadImage(imageUri, sizeDp, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                // A failed image load still posts, with the bundled logo as the large icon.
                @Override
                public void onLoadingFailed(String imageUri, View view,
                        FailReason failReason) {

                    Bitmap largeImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo);
                    buildNotificationUI(notificationId, action, title, msg, summary, largeImage,
                            contentIntent, data);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                        Bitmap loadedImage) {

                    buildNotificationUI(notificationId, action, title, msg, summary, loadedImage,
                            contentIntent, data);
                }

                // A cancelled load posts nothing.
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });

        }
    }

    /**
     * Builds and posts one notification: the collapsed view shows title and msg, and the expanded
     * big-text view adds the summary line. Wearable actions, the tap intent and the indicators are
     * applied before notify, and receipt is tracked under the constant's name.
     */
    private void buildNotificationUI(int notificationId, NotificationsAction action, String title,
            String msg, String summary, Bitmap image, PendingIntent contentIntent, Bundle data) {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_stat_logo)
                .setLargeIcon(image)
                .setContentTitle(title)
                .setContentText(msg);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(msg);
        bigTextStyle.setSummaryText(summary);
        notificationBuilder.setStyle(bigTextStyle);

        // Runs before build so that the follow action becomes part of the built notification.
        addWearableActions(mContext, notificationBuilder, action, data);

        notificationBuilder.setContentIntent(contentIntent);
        Notification notification = notificationBuilder.build();
        // Indicators are applied to the built object because setIndicators edits Notification
        // fields rather than the builder.
        notification = setIndicators(mContext, sPrefs, notification);

        mNotificationManager.notify(notificationId, notification);
        LeanplumUtils.trackNotificationEvent("Notification received",
                action.toString());
    }

    /**
     * Adds a wearable-only follow action for Follow and FriendJoined when the user is unknown or
     * not yet followed. Its broadcast to WearableReceiver carries the same data Bundle that the
     * tap intent got.
     */
    public static void addWearableActions(Context context,
            final NotificationCompat.Builder notificationBuilder,
            NotificationsAction notificationAction, Bundle data) {

        Intent wearableActionIntent = new Intent(context, WearableReceiver.class);
        wearableActionIntent.putExtras(data);

        if (NotificationsAction.Follow == notificationAction
                || NotificationsAction.FriendJoined == notificationAction) {
            wearableActionIntent.setAction("com.pelvador.craze.receivers.wearable.FOLLOW_USER");
        }

        // A random request code keeps each notification's wearable intent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite an earlier one's extras.
        PendingIntent wearableActionPendingIntent =
                PendingIntent.getBroadcast(context, new Random().nextInt(Integer.MAX_VALUE),
                        wearableActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (NotificationsAction.Follow == notificationAction
                || NotificationsAction.FriendJoined == notificationAction) {

            // SerializedUser exists only after a successful user fetch. If it is missing or cannot
            // be parsed, serverUser is null and the follow action is still offered.
            String serializedUser = data.getString("SerializedUser");
            UserWrapper serverUser = UserWrapper.parseUser(serializedUser);
            boolean isUserFollowed = serverUser == null ?
                    false : serverUser.getIsFollowedByYou();
            if (serverUser == null || !isUserFollowed) {

                NotificationCompat.Action wearableAction =
                        new NotificationCompat.Action.Builder(
                                R.drawable.wearable_ic_follow,
                                context.getString(R.string.button_follow),
                                wearableActionPendingIntent)
                                .build();
                notificationBuilder.extend(
                        new NotificationCompat.WearableExtender().addAction(wearableAction));
            }
        }
    }

    /**
     * Requests an event summary for the next seven days around the user's location and posts the
     * digest whether or not the request succeeds. Nothing happens while no categories are loaded.
     */
    private void pullSummaryFromBackend(final Context context) {

        if (AllCategories.getAllCategories().size() > 0) {

            final LatLng userLocation = LocationUtils.getUserLocation(mContext);
            final Date now = DateTimeUtils.now();
            final Date endOfSummaryPeriod = DateTimeUtils.getNDaysFromNowTimeDate(
                    DEFAULT_DIGEST_DAYS_COUNT);
            // Radius and dates are held as finals, so the callback puts the same values into the
            // tap intent that the request used.
            final double searchRadius = 15000.0d;

            ODataRequest request = ODataClient.getEventsSummary(mContext, "Events/$summary",
                    EventWrapper.FILTERS[0], -1,
                    -1, null, null,
                    userLocation, searchRadius, now, endOfSummaryPeriod, null);

            request.execute(new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(String content) {

                            // Only fields marked with Expose are read into Summary.
                            Gson gsonLoader =
                                    new GsonBuilder().serializeNulls()
                                            .excludeFieldsWithoutExposeAnnotation().create();
                            Type type = new TypeToken<Summary>() {}.getType();
                            final Summary summary =
                                    (Summary) gsonLoader.fromJson(content, type);

                            createDigestNotification(summary, userLocation, "",
                                    searchRadius, now, endOfSummaryPeriod);
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);
                            // A failed request still posts a plain digest, without the big-text
                            // breakdown.
                            createDigestNotification(null, userLocation, "",
                                    searchRadius, now, endOfSummaryPeriod);
                        }
                    }
            );

        }
    }

    /**
     * Posts the digest when the summary is missing or lists at least one event; a summary with
     * zero events posts nothing. The tap intent opens the events screen with the search window,
     * radius and location as extras.
     */
    private void createDigestNotification(Summary summary, LatLng userLocation,
            String lastSentQuery, double searchRadius, Date startDate, Date endDate) {

        if (summary == null || summary.getTotalEventsCount() > 0) {
            mNotificationManager = (NotificationManager) mContext.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            Bundle data = new Bundle();
            // Without a known location, latitude and longitude are left out, and the tap intent
            // carries only query, radius, dates and the action key.
            if (userLocation != null) {
                data.putDouble("latitude", userLocation.latitude);
                data.putDouble("longitude", userLocation.longitude);
            }
            data.putString("query", lastSentQuery);
            data.putDouble("Radius", searchRadius);
            data.putLong("dateStart", startDate.getTime());
            data.putLong("dateEnd", endDate.getTime());
            // String.valueOf on the constant yields its name, DigestReminder.
            data.putString(NOTIFICATION_ACTION_KEY, String.valueOf(NotificationsAction.DigestReminder));

            PendingIntent contentIntent = createPendingIntent(
                    NotificationsAction.DigestReminder, data);

            // decode logo image to set it as icon on the left
            Bitmap image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo);

            String title = mContext.getResources().getString(R.string.notification_weekly_digest);
            String summaryMsg = mContext.getResources().getString(
                    R.string.notification_weekly_digest_msg);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.ic_stat_logo)
                    .setLargeIcon(image)
                    .setContentTitle(title)
                    .setContentText(summaryMsg);

            notificationBuilder.setContentIntent(contentIntent);
            // Only an actual summary gets the expanded text, built by passing
            // NUMBER_OF_DIGESTED_CATEGORIES and DEFAULT_DIGEST_DAYS_COUNT to
            // buildNotificationString.
            if (summary != null) {
                // Set the "big text" style with the summary when it is available
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(title);
                String msg = summary.buildNotificationString(mContext, NUMBER_OF_DIGESTED_CATEGORIES,
                        DEFAULT_DIGEST_DAYS_COUNT);
                bigTextStyle.bigText(msg);
                bigTextStyle.setSummaryText(summaryMsg);
                notificationBuilder.setStyle(bigTextStyle);
            }
            Notification notification = notificationBuilder.build();
            notification = setIndicators(mContext, sPrefs, notification);

            // The fixed NOTIFICATION_ID makes each week's digest replace the last one. Unlike
            // buildNotificationUI, this path adds no wearable action.
            mNotificationManager.notify(NOTIFICATION_ID, notification);
            LeanplumUtils.trackNotificationEvent("Notification received",
                    NotificationsAction.DigestReminder.toString());
        }
    }

    /**
     * Requests twice the base size for the density bucket: 36x36 up to 120 dpi, 48x48 up to 160,
     * 72x72 up to 240, and 96x96 for anything denser. Example: a 320 dpi screen falls through to
     * 96x96.
     */
    private ImageSize chooseImageSize() {
        // Image size decision
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        ImageSize sizeDp;
        if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
            sizeDp = new ImageSize(18 * 2, 18 * 2);
        } else if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            sizeDp = new ImageSize(24 * 2, 24 * 2);
        } else if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            sizeDp = new ImageSize(36 * 2, 36 * 2);
        } else {
            sizeDp = new ImageSize(48 * 2, 48 * 2);
        }
        return sizeDp;
    }

    /**
     * Chooses the screen that a tap opens, by action. Ticket, profile, event, digest and plan
     * targets are wrapped in a TaskStackBuilder so Back goes through the declared parent
     * activities. Every intent except the ticket and store ones carries the data Bundle and
     * openedFromNotification.
     */
    private PendingIntent createPendingIntent(NotificationsAction notificationAction, Bundle data) {

        PendingIntent pendingIntent;
        // An approved purchase opens its ticket only if the fetch stored it; otherwise
        // TicketPurchaseApproved falls through to the main-screen branch below with fragmentToOpen
        // 4.
        if (notificationAction == NotificationsAction.TicketPurchaseApproved
                && data.containsKey("serialized_ticket_purchase")) {

            Intent intent = new Intent(mContext, ShowTicketActivity.class);
            intent.putExtra("SerializedTicketPurchase",
                    data.getString("serialized_ticket_purchase"));

            pendingIntent = TaskStackBuilder.create(mContext)
                    .addParentStack(ShowTicketActivity.class)
                    .addNextIntent(intent)
                    .getPendingIntent(new Random().nextInt(), PendingIntent.FLAG_UPDATE_CURRENT);

        } else if (notificationAction == NotificationsAction.Follow
                || notificationAction == NotificationsAction.FriendJoined
                || notificationAction == NotificationsAction.EventPrompt) {

            Intent intent = new Intent(mContext, ProfileFragmentActivity.class);
            intent.putExtras(data);
            intent.putExtra("openedFromNotification", true);
            intent.putExtra("notificationAction",
                    notificationAction.name());
            // Random request codes keep the pending intents of separate notifications distinct, so
            // FLAG_UPDATE_CURRENT cannot overwrite an earlier notification's extras.
            pendingIntent = TaskStackBuilder.create(mContext)
                    .addParentStack(ProfileFragmentActivity.class)
                    .addNextIntent(intent)
                    .getPendingIntent(new Random().nextInt(Integer.MAX_VALUE),
                            PendingIntent.FLAG_UPDATE_CURRENT);

        } else if (notificationAction == NotificationsAction.Join
                || notificationAction == NotificationsAction.SuggestedEvent
                || notificationAction == NotificationsAction.SuggestedEventLoc
                || notificationAction == NotificationsAction.EventRemind
                || notificationAction == NotificationsAction.Create
                || notificationAction == NotificationsAction.OrgEventPromo
                || notificationAction == NotificationsAction.GeneralEventPromo
                || notificationAction == NotificationsAction.TicketStatusFree
                || notificationAction == NotificationsAction.TicketStatusInHouseTickets
                || notificationAction == NotificationsAction.TicketStatusResellingTickets
                || notificationAction == NotificationsAction.TicketStatusExternal
                || notificationAction == NotificationsAction.TicketStatusTicketsAtDoor
                || notificationAction == NotificationsAction.AttendWillGo
                || notificationAction == NotificationsAction.AttendMaybe
                || notificationAction == NotificationsAction.AttendRequestInfo
                || notificationAction == NotificationsAction.AttendRequestTicket
                || notificationAction == NotificationsAction.AttendBuyTicket
                || notificationAction == NotificationsAction.Update
                || notificationAction == NotificationsAction.Host) {
            Intent intent = new Intent(mContext, EventFragmentActivity.class);
            intent.putExtras(data);
            intent.putExtra("openedFromNotification", true);
            intent.putExtra("notificationAction",
                    notificationAction.name());
            pendingIntent = TaskStackBuilder.create(mContext)
                    .addParentStack(EventFragmentActivity.class)
                    .addNextIntent(intent)
                    .getPendingIntent(new Random().nextInt(Integer.MAX_VALUE),
                            PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (notificationAction == NotificationsAction.FollowPopular
                || notificationAction == NotificationsAction.HandpickedPromo
                || notificationAction == NotificationsAction.InviterCreditsConfirmed
                || notificationAction == NotificationsAction.RewardsScreenGeneric
                || notificationAction == NotificationsAction.TicketPurchaseApproved
                || notificationAction == NotificationsAction.TicketPurchasePendingPurchase
                || notificationAction == NotificationsAction.TicketPurchaseRefunded) {

            Intent intent = new Intent(mContext, MainFragmentActivity.class);
            intent.putExtras(data);
            intent.putExtra("openedFromNotification", true);
            intent.putExtra("notificationAction", notificationAction.name());

            // The screen index is passed as the fragmentToOpen extra: 3 for FollowPopular, 2 for
            // HandpickedPromo, 5 for the rewards actions, 4 for ticket purchases, and 0 otherwise.
            int fragmentToOpen = 0;
            switch (notificationAction) {
                case FollowPopular:
                    fragmentToOpen = 3;
                    break;
                case HandpickedPromo:
                    fragmentToOpen = 2;
                    break;
                case InviterCreditsConfirmed:
                case RewardsScreenGeneric:
                    fragmentToOpen = 5;
                    break;
                case TicketPurchaseApproved:
                case TicketPurchasePendingPurchase:
                case TicketPurchaseRefunded:
                    fragmentToOpen = 4;
                    break;
                default:
                    break;
            }
            intent.putExtra("fragmentToOpen", fragmentToOpen);
            // The main screen gets a plain activity pending intent, with no synthetic back stack.
            pendingIntent = PendingIntent.getActivity(mContext,
                    new Random().nextInt(Integer.MAX_VALUE), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        } else if (notificationAction == NotificationsAction.DigestReminder) {
            Intent intent = new Intent(mContext, EventsFragmentActivity.class);
            intent.putExtras(data);
            intent.putExtra("openedFromNotification", true);
            intent.putExtra("notificationAction",
                    notificationAction.name());
            // The digest tap intent reuses the alarm's action and the fixed request code, so a
            // newer digest's extras replace those of the old pending intent.
            intent.setAction(DIGEST_REMINDER_ACTION);
            intent.putExtra(DIGEST_REMINDER_KEY, true);
            pendingIntent = TaskStackBuilder.create(mContext)
                    .addParentStack(EventsFragmentActivity.class)
                    .addNextIntent(intent)
                    .getPendingIntent(REPEATING_NOTIFICATION_REQUEST_CODE,
                            PendingIntent.FLAG_UPDATE_CURRENT);

        } else if (notificationAction == NotificationsAction.NewVersion) {

            // Opens the app's store listing through the market URI; it carries no data extras and
            // a fixed request code of 0.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.pelvador.craze"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        } else if (notificationAction == NotificationsAction.CreatePlan
                || notificationAction == NotificationsAction.PlanComment
                || notificationAction == NotificationsAction.PlanJoin
                || notificationAction == NotificationsAction.PlanUpdate
                || notificationAction == NotificationsAction.PlanRemind) {

            Intent intent = new Intent(mContext, PlanDetailsFragmentActivity.class);
            intent.putExtras(data);
            intent.putExtra("openedFromNotification", true);
            intent.putExtra("notificationAction",
                    notificationAction.name());

            // PlanComment uses the same fixed code as its notification id, so its pending intent
            // is updated in place to point at the latest comment's plan.
            int code = new Random().nextInt(Integer.MAX_VALUE);
            if (notificationAction == NotificationsAction.PlanComment) {
                code = NOTIFICATION_ID_COMMENT;
            }
            pendingIntent = TaskStackBuilder.create(mContext)
                    .addParentStack(PlanDetailsFragmentActivity.class)
                    .addNextIntent(intent)
                    .getPendingIntent(code, PendingIntent.FLAG_UPDATE_CURRENT);

        } else {

            // Reached only by Unknown, GenericLeanplumNotification or null; the main screen then
            // opens without a fragmentToOpen extra.
            Intent intent = new Intent(mContext, MainFragmentActivity.class);
            intent.putExtras(data);
            intent.putExtra("openedFromNotification", true);
            // name() would throw on a null action, hence the check.
            if (notificationAction != null) {
                intent.putExtra("notificationAction",
                        notificationAction.name());
            }
            pendingIntent = PendingIntent.getActivity(mContext,
                    new Random().nextInt(Integer.MAX_VALUE), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }
}
