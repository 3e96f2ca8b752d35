/*
 * Wraps the Leanplum SDK for analytics and push notifications: it names the events, labels and
 * user attributes sent, starts the SDK and customizes how its pushes are shown. initializeTracking
 * does the setup: it registers the app keys, enables the GCM receiver, installs a customizer that
 * styles each push and turns its "Type" field into extras telling MainFragmentActivity which
 * screen and tab to open, then starts a session, with the user's id and profile attributes when
 * the full profile is loaded. The track methods flatten alternating key/value arguments through
 * normalizeParams into a map and send it with a numeric event value. The Var helpers keep English
 * and Bulgarian text keyed by language code.
 */
package com.pelvador.craze.utilities;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.happanings.HappeningsEventsFragmentAdapter;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.leanplum.GcmBroadcastReceiver;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;
import com.leanplum.Var;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * All members are static and no state is kept here; the session itself lives in the SDK.
 */
public class LeanplumUtils {

    public static final String PRODUCTION_KEY = "YOUR_LEANPLUM_PRODUCTION_KEY";
    public static final String DEBUG_KEY = "YOUR_LEANPLUM_DEBUG_KEY";
    public static final String APP_ID = "YOUR_LEANPLUM_APP_ID";


    //ACTIONS IN THE HAPPANINGS SCREEN TOP BAR =======================================================
    public static final String ACTION_DROPDOWN_CHANGED = "Dropdown navigation";
    public static final String ACTION_SEARCH = "Search";
    public static final String ACTION_SCROLL = "Scroll";
    public static final String ACTION_REFRESH = "Refresh";


    //LABELS TO ALL ACTIONS
    public static final String JOIN_PATTERN = "%s: %s";

    //ONBOARDING
    public static final String ACTION_ONBOARDING_COMPLETED = "Completed onboarding";
    public static final String ACTION_ONBOARDING_COMPLETED_MISSPELLED = "Copmpleted onboarding";
    public static final String ACTION_SELECT_INTERESTS = "Select interests";
    private static final String ALL_CATEGORIES_LABEL = "All categories";
    public static final String LABEL_SHARE_INVITE_CODE_SHARE_DIALOG = "Share dialog";

    private static final String ACTION_CHANGE_INTENT = "Change intent: ";
    /**
     * This is a constant expression. The qualified name LeanplumUtils.LABEL_INTERESTED makes the
     * forward reference to the later private label legal, and because every part is a compile-time
     * constant the value is "Change intent: Interested".
     */
    public static final String ACTION_CHANGE_INTENT_INTERESTED =
            ACTION_CHANGE_INTENT + LeanplumUtils.LABEL_INTERESTED;
    public static final String ACTION_CHANGE_INTENT_NOT_INTERESTED =
            ACTION_CHANGE_INTENT + LeanplumUtils.LABEL_NOT_INTERESTED;

    //REFER A FRIEND
    public static final String ACTION_APPLY_INVITE_CODE = "Apply invite code";
    public static final String SOCIAL_ACTION_SHARE = "Share";
    public static final String LABEL_APPLY_INVITE_CODE_SUCCESS = "Success";
    public static final String ACTION_SHARE_INVITE_CODE = "Share invite code";

    //ACTIONS IN THE PROFILE
    public static final String ACTION_COMMENT_ON_PLAN = "Comment on plan";
    public static final String ACTION_CHANGE_FRIENDSHIP = "Change friendship";
    public static final String ACTION_FOLLOW_USER = "Follow user";
    public static final String ACTION_UNFOLLOW_USER = "Unfollow user";
    public static final String ACTION_FOLLOW_ALL_USERS = "Follow all";
    private static final String LABEL_NOT_INTERESTED = "Not interested";
    private static final String LABEL_INTERESTED = "Interested";
    public static final String ACTION_SUBSCRIBE_USER = "Subscribe notifications";
    public static final String ACTION_UNSUBSCRIBE_USER = "Unsubscribe notifications";

    public static final String LABEL_NOTIFICATION_ON = "On";
    public static final String LABEL_NOTIFICATION_OFF = "Off";
    public static final String LABEL_SOURCE_POPULAR_SCREEN = "Source: Popular Screen";
    public static final String LABEL_SOURCE_OTHER_SCREEN = "Source: Other Screen";


    //ACTIONS IN THE PLANS SCREEN
    public static final String ACTION_CREATE_PLAN = "Create plan";
    public static final String ACTION_DELETE_PLAN = "Delete plan";
    public static final String ACTION_UPDATE_PLAN = "Update plan";

    //ACTIONS IN THE PLAN DETAILS
    public static final String ACTION_INVITE_ALL_USERS = "Invite many";
    public static final String ACTION_CHANGE_SEARCH_END_DATE = "Change search end date";
    public static final String ACTION_CHANGE_SEARCH_START_DATE = "Change search start date";
    public static final String ACTION_RSVP_CHANGED = "RSVP changed";
    public static final String ACTION_MAP_OPENED = "Opened map for event location";
    public static final String ACTION_TICKETS_PURCHASED = "Tickets purchased";
    public static final String LABEL_TICKETS_COUNT = "Tickets count";
    public static final String ACTION_PROMPT_EXTERNAL_TICKETS_SHOWN = "External tickets prompt shown";
    public static final String ACTION_PROMPT_EXTERNAL_TICKETS_DISMISSED = "External tickets prompt dismissed";
    public static final String ACTION_PROMPT_EXTERNAL_TICKETS_USED = "External tickets prompt used";
    public static final String ACTION_MODIFY_RSVP = "Modify RSVP";
    public static final String LABEL_JOINED_RSVP = "Join";
    public static final String LABEL_MAY_BE_RSVP = "Maybe";
    public static final String LABEL_NOT_GOING_RSVP = "Not going";
    public static final String ACTION_BOOK_TICKETS = "Book tickets pressed";
    public static final String ACTION_BOOK_CANCELED = "Booking canceled";

    //ACTIONS IN THE INVITES SCREEN ===================================================================
    public static final String ACTION_INVITE = "Invite";
    public static final String LABEL_INVITE_AFTER_PLAN = "Invite after created plan";
    public static final String LABEL_SEARCH_USERS = "Search for users";
    public static final String ACTION_PROMPT_INVITE_FRIENDS_DISMISSED = "Invite friends prompt dismissed";
    public static final String ACTION_PROMPT_INVITE_FRIENDS_USED = "Invite friends prompt used";

    public static final String ACTION_PROMPT_RATE_APP_SHOWN = "Rate app prompt shown";

    // ACTIONS ON NOTIFICATION RECEIVED AND OPENED
    public static final String ACTION_NOTIFICATION_RECEIVED = "Notification received";
    public static final String ACTION_NOTIFICATION_OPENED = "Notification opened";
    /**
     * trackNotificationEvent fills this in, so a type of "PopularScreen" becomes the parameter key
     * "Type: PopularScreen".
     */
    public static final String LABEL_NOTIFICATION_TYPE = "Type: %s";

    //OTHER
    public static final String ACTION_PROMPT_INVITE_FRIENDS_SHOWN = "Invite friends prompt shown";
    public static final String LABEL_INVITE_FROM_DRAWER = "Invite from drawer";
    public static final String ACTION_PROMPT_RATE_APP_USED = "Rate app prompt used";
    public static final String ACTION_PROMPT_RATE_APP_DISMISSED = "Rate app prompt dismissed";
    public static final String ACTION_CONTACT = "Contact";
    public static final String ACTION_PROMPT_RATE_APP_DEACTIVATED = "Rate app prompt deactivated";
    public static final String ACTION_PROMPT_INVITE_FRIENDS_DEACTIVATED = "Invite friends prompt deactivated";
    public static final String LABEL_VIA_MESSENGER = "Messenger";
    public static final String NETWORK_FACEBOOK = "Facebook";
    public static final String NETWORK_TWITTER = "Twitter";
    public static final String NETWORK_UNKNOWN = "Unknown";

    public static final String ACTION_SUGGEST_CATEGORY = "Suggest category";

    // Key of the message text in Leanplum push payloads
    public static final String KEY_LEANPLUM_MSG = "lp_message";


    /**
     * buildUserAttributes sends these names. Counts go as strings; the birth year and the favorite
     * category ids go as integers.
     */
    private static final String ATTR_GENDER = "gender";
    private static final String ATTR_BIRTHDAY = "birthday";
    private static final String ATTR_EVENTS_COUNT = "events count";
    private static final String ATTR_FOLLOWING_COUNT = "following count";
    private static final String ATTR_FOLLOWERS_COUNT = "followers count";
    private static final String ATTR_FOLLOWED_VENUES_COUNT = "followed venues count";
    private static final String ATTR_FOLLOWED_ORGANIZERS_COUNT = "followed organizers count";
    private static final String ATTR_FOLLOWED_USERS_COUNT = "followed users count";
    private static final String ATTR_FIRST_FAVORITE_CATEGORY = "first favorite category";
    private static final String ATTR_SECOND_FAVORITE_CATEGORY = "second favorite category";
    private static final String ATTR_THIRD_FAVORITE_CATEGORY = "third favorite category";


    /**
     * Records that the user reached the SDK state named screenName.
     */
    public static void trackScreen(String screenName) {
        Leanplum.advanceTo(screenName);
    }

    /**
     * The source is sent as the parameter key with a constant value of 0. Popular and other
     * sources therefore appear as two separate parameters of the same state.
     */
    public static void trackProfileScreen(String screenName, boolean openedFromPopularScreen) {
        String paramName = openedFromPopularScreen ?
                LeanplumUtils.LABEL_SOURCE_POPULAR_SCREEN :
                LeanplumUtils.LABEL_SOURCE_OTHER_SCREEN;
        HashMap<String, Integer> params = new HashMap<>();
        params.put(paramName, 0);
        Leanplum.advanceTo(screenName, params);
    }

    /**
     * Attributes are sent before the user id, and the map is null when the profile is not fully
     * loaded. The id is set whenever a current user exists, even if that profile is only partly
     * loaded.
     */
    public static void updateUserAttributes(Context context) {
        Map<String, Object> attributes = buildUserAttributes(context);

        Leanplum.setUserAttributes(attributes);

        UserWrapper loggedUser = UserWrapper.getCurrentUser(context);
        if (loggedUser != null) {
            Leanplum.setUserId(buildUserId(loggedUser.getUserId()));
        }
    }

    /**
     * Returns null, not an empty map, unless a current user exists and allUserInfoIsLoaded is
     * true, so callers must handle null. Optional values that come back as -1 are left out instead
     * of being sent.
     */
    public static Map<String, Object> buildUserAttributes(Context context) {
        Map<String, Object> attributes = null;

        UserWrapper loggedUser = UserWrapper.getCurrentUser(context);
        if (loggedUser != null && loggedUser.allUserInfoIsLoaded()) {
            attributes = new HashMap<>();

            // getEnum maps the stored gender to the enum, and the enum's toString is what gets
            // sent.
            String gender = UserWrapper.Gender.getEnum(loggedUser.getGender()).toString();
            attributes.put(ATTR_GENDER, gender);
            int birthDate = getBirthYear(loggedUser);
            if (birthDate != -1) {
                attributes.put(ATTR_BIRTHDAY, birthDate);
            }
            attributes.put(ATTR_EVENTS_COUNT, String.valueOf(loggedUser.getJoinedEventsCount()));
            attributes.put(ATTR_FOLLOWING_COUNT, String.valueOf(loggedUser.getFollowingCount()));
            attributes.put(ATTR_FOLLOWERS_COUNT, String.valueOf(loggedUser.getFollowersCount()));
            attributes.put(ATTR_FOLLOWED_VENUES_COUNT, String.valueOf(loggedUser.getFollowedVenuesCount()));
            attributes.put(ATTR_FOLLOWED_ORGANIZERS_COUNT, String.valueOf(loggedUser.getFollowedOrganizersCount()));
            attributes.put(ATTR_FOLLOWED_USERS_COUNT, String.valueOf(loggedUser.getFollowedUsersCount()));

            // Each favorite is looked up by position. With favorites [12, 7], the first and second
            // attributes get 12 and 7, and the third is left out because index 2 yields -1.
            int fav1 = getCategoryName(loggedUser.getFavoriteCategoriesParsed(), 0);
            if (fav1 != -1) {
                attributes.put(ATTR_FIRST_FAVORITE_CATEGORY, fav1);
            }
            int fav2 = getCategoryName(loggedUser.getFavoriteCategoriesParsed(), 1);
            if (fav2 != -1) {
                attributes.put(ATTR_SECOND_FAVORITE_CATEGORY, fav2);
            }
            int fav3 = getCategoryName(loggedUser.getFavoriteCategoriesParsed(), 2);
            if (fav3 != -1) {
                attributes.put(ATTR_THIRD_FAVORITE_CATEGORY, fav3);
            }
        }

        return attributes;
    }

    /**
     * Produces "provider - id", so a provider that prints as P with id 42 gives "P - 42".
     * initializeTracking builds the same string inline, and the two must stay identical or one
     * person would be tracked under two ids.
     */
    public static String buildUserId(Id userId) {
        return userId.getProvider() + " - " + userId.getIdFromProvider();
    }

    /**
     * Keys, receiver, sender id and customizer are all registered before Leanplum.start. The
     * context passed in is kept by the customizer and used for every later push, not just during
     * this call.
     */
    public static void initializeTracking(final Context context) {
        Leanplum.setAppIdForProductionMode(APP_ID, PRODUCTION_KEY);

        UserWrapper loggedUser = UserWrapper.getCurrentUser(context.getApplicationContext());

        Leanplum.enableVerboseLoggingInDevelopmentMode();
        // PUSH NOTIFICATIONS SETUP
        ComponentName receiver = new ComponentName(context, GcmBroadcastReceiver.class);
        // Enables the SDK's GcmBroadcastReceiver component at runtime. DONT_KILL_APP keeps the app
        // process alive while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        LeanplumPushService.setGcmSenderId(GcmUtils.SENDER_ID);


        // The customizer runs once for each incoming push, styling the notification and deciding
        // where a tap leads.
        LeanplumPushService.setCustomizer(
                new LeanplumPushNotificationCustomizer() {
                    @Override
                    public void customize(NotificationCompat.Builder builder, Bundle bundle) {
                        // Change the small icon.
                        String notificationMessage = bundle.getString(LeanplumUtils.KEY_LEANPLUM_MSG);
                        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.logo);

                        builder
                                .setSmallIcon(R.drawable.ic_stat_logo)
                                .setLargeIcon(icon)
                                .setContentText(notificationMessage);
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        String notificationSummaryText = context.getString(R.string.notif_msg_summary_suggestion);
                        bigTextStyle.bigText(notificationMessage);
                        bigTextStyle.setSummaryText(notificationSummaryText);
                        builder.setStyle(bigTextStyle);

                        // "Type" holds the screen to open, optionally followed by a tab after the separator
                        String desiredFragment = bundle.getString("Type", "");
                        Intent intent = new Intent(context, MainFragmentActivity.class);
                        intent.putExtras(bundle);
                        intent.putExtra(Keys.OPENED_FROM_NOTIFICATION, true);
                        int desiredTab = -1;
                        // For example, "PopularScreen-Trendsetters" splits into "PopularScreen"
                        // and "Trendsetters", which gives tab 1 here and screen 3 below. Any tab
                        // name not in the switch leaves TAB_TO_OPEN_KEY unset.
                        if(desiredFragment.contains(Keys.SEPARATOR_FRAGMENT_TAB)){
                            String [] fragmentAndTab = desiredFragment.trim().split(Keys.SEPARATOR_FRAGMENT_TAB);
                            desiredFragment = fragmentAndTab[0];
                            String tab = fragmentAndTab[1];

                            if(tab!=null){
                                switch(tab){
                                    case "Trendsetters":
                                        desiredTab =1;
                                        break;
                                }
                            }

                            if(desiredTab!=-1){
                                intent.putExtra(Keys.TAB_TO_OPEN_KEY,desiredTab);
                            }
                        }
                        // Screen numbers are PlansScreen 1, PopularScreen 3 and InviteCodeScreen
                        // 5. HandpickedScreen, an empty Type and any unknown name all give 2.
                        int fragment = 2;
                        switch(desiredFragment){
                            case "PlansScreen":
                                fragment = 1;
                                break;
                            case "PopularScreen":
                                fragment = 3;
                                break;
                            case "InviteCodeScreen":
                                fragment = 5;
                                break;
                            case "HandpickedScreen":
                                fragment = 2;
                                // When a location is known, this starts an asynchronous
                                // featured-cities request, and on success the response goes to
                                // HappeningsEventsFragmentAdapter. The notification is built
                                // without waiting for it. With no location, no request is made.
                                com.google.android.gms.maps.model.LatLng currentLocation = LocationUtils.getUserLocation(context);

                                if(currentLocation!=null){
                                    ODataClient.getFeaturedCities(context, currentLocation).execute(new AsyncHttpResponseHandler(){
                                        @Override
                                        public void onSuccess(String response) {
                                            super.onSuccess(response);
                                            HappeningsEventsFragmentAdapter.updateFeaturedCity(response);
                                        }
                                    });
                                }

                                break;
                            default:
                                fragment =2;
                        }
                        intent.putExtra(Keys.FRAGMENT_TO_OPEN_KEY, fragment);

                        // A random request code keeps each PendingIntent distinct. With a fixed
                        // code, FLAG_UPDATE_CURRENT would overwrite the extras of earlier
                        // notifications, so tapping an older one would open the newest one's
                        // screen.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(Integer.MAX_VALUE), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(pendingIntent);
                        // Adds the wearable actions for the generic Leanplum notification type,
                        // passing the push bundle along.
                        com.pelvador.craze.receivers.GcmBroadcastReceiver.addWearableActions(context, builder,
                                com.pelvador.craze.receivers.GcmBroadcastReceiver.NotificationsAction.GenericLeanplumNotification, bundle);

                        //Apply notification defaults
                        SharedPreferences notificationPreferences = com.pelvador.craze.receivers.GcmBroadcastReceiver.getSharedPreferences(context);
                        // Sound and vibration follow the stored preferences and default to on when
                        // unset; lights are added every time. For example, sound off and vibrate
                        // on gives DEFAULT_VIBRATE | DEFAULT_LIGHTS.
                        int defaults = 0;

                        boolean playSound = notificationPreferences.getBoolean("playSoundOnNotification", true);
                        if (playSound) {
                            defaults |= Notification.DEFAULT_SOUND;
                        }
                        boolean vibrate = notificationPreferences.getBoolean("vibrateOnNotification", true);
                        if (vibrate) {
                            defaults |= Notification.DEFAULT_VIBRATE;
                        }
                        defaults |= Notification.DEFAULT_LIGHTS;

                        builder.setDefaults(defaults);
                        // Blinks the accent color for 1700 ms on and 900 ms off.
                        builder.setLights(context.getResources().getColor(R.color.accent_color), 1700, 900);
                    }
                });

        // With a fully loaded profile, the session starts with the same "provider - id" format as
        // buildUserId plus the full attributes. Otherwise it starts with no user id or attributes,
        // and updateUserAttributes can attach them later.
        if (loggedUser != null && loggedUser.allUserInfoIsLoaded()) {
            String userId = loggedUser.getUserId().getProvider() + " - " + loggedUser.getUserId().getIdFromProvider();
            Map<String, Object> attributes = buildUserAttributes(context.getApplicationContext());
            Leanplum.start(context, userId, attributes);
        } else {
            Leanplum.start(context);
        }
    }

    /**
     * Returns -1 when there is no birthday. The year is read in the default calendar and time
     * zone, so a birthday close to a year boundary can yield different years on devices in
     * different zones.
     */
    private static int getBirthYear(UserWrapper loggedUser) {
        int birthDate = -1;
        if (loggedUser.getBirthday() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(loggedUser.getBirthday());
            birthDate = cal.get(Calendar.YEAR);
        }
        return birthDate;
    }

    /**
     * Returns the category id at index, or -1 when the list is null or has no element at that
     * position.
     */
    private static int getCategoryName(ArrayList<Integer> favoriteCategories, int index) {
        int categoryId = -1;
        if (favoriteCategories != null && index < favoriteCategories.size()) {
            categoryId = favoriteCategories.get(index);
        }
        return categoryId;
    }

    /**
     * Sends an event value of 1.0 and one parameter whose key carries the type; type "Plans" gives
     * {"Type: Plans"=1}.
     */
    public static void trackNotificationEvent(String eventAction, String type) {
        String notificationType = String.format(LeanplumUtils.LABEL_NOTIFICATION_TYPE, type);
        trackEvent(eventAction, 1.0, notificationType, 1);
    }

    /**
     * params alternate key and value, and value is the event's numeric value.
     * trackEvent(ACTION_SEARCH, 1.0, "All categories", 1) sends {"All categories"=1}.
     */
    public static void trackEvent(String eventAction, double value, Object... params) {
        HashMap<String, Object> normalizedParams = normalizeParams(params);
        Leanplum.track(eventAction, value, normalizedParams);
    }

    public static void trackSocial(String action, Object... params) {
        HashMap<String, Object> normalizedParams = normalizeParams(params);
        // The value sent is the number of distinct keys, one per network. Four arguments make two
        // pairs, so the value is 2.
        int socialNetworksCount = normalizedParams.size();
        Leanplum.track(action, socialNetworksCount, normalizedParams);
    }

    /**
     * Each category id becomes a key with value 1, and the event value is the list size. An id
     * repeated in the list collapses to one key, while the value still counts every entry. The
     * list must not be null; an empty list sends value 0 and no parameters.
     */
    public static void trackSelectedInterests(List<CategoryWrapper> categoriesToBeSaved) {
        Object[] params = new Object[categoriesToBeSaved.size() * 2];
        for (int i = 0; i < categoriesToBeSaved.size(); ++i) {
            params[2 * i] = categoriesToBeSaved.get(i).getCategoryId().getIdFromProvider();
            params[2 * i + 1] = 1;
        }
        LeanplumUtils.trackEvent(LeanplumUtils.ACTION_SELECT_INTERESTS, categoriesToBeSaved.size(), params);
    }

    /**
     * A null or empty list is reported as one search over all categories with value 1.0. Otherwise
     * it works like trackSelectedInterests, with the value set to the number of categories.
     */
    public static void trackSearch(List<CategoryWrapper> categories) {
        boolean searchForAllCategories = categories == null || categories.size() == 0;
        if (searchForAllCategories) {
            LeanplumUtils.trackEvent(LeanplumUtils.ACTION_SEARCH, 1.0, LeanplumUtils.ALL_CATEGORIES_LABEL, 1);
        } else {
            Object[] params = new Object[categories.size() * 2];
            for (int i = 0; i < categories.size(); ++i) {
                params[2 * i] = categories.get(i).getCategoryId().getIdFromProvider();
                params[2 * i + 1] = 1;
            }
            LeanplumUtils.trackEvent(LeanplumUtils.ACTION_SEARCH, categories.size(), params);
        }
    }

    /**
     * Pairs each even position, cast to String as the key, with the position after it. A trailing
     * key with no value is dropped, so ("a", 1, "b") gives {a=1}. A non-String key throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    private static HashMap<String, Object> normalizeParams(Object... params) {
        HashMap<String, Object> normalizedParams = new HashMap<>();
        for (int i = 0; i + 1 < params.length; i += 2) {
            String key = (String) params[i];
            Object val = params[i + 1];

            normalizedParams.put(key, val);
        }

        return normalizedParams;
    }

    /**
     * Joins action and label with JOIN_PATTERN; ("Invite", "Messenger") gives "Invite: Messenger".
     */
    public static String transformAction(String action, String label) {
        return String.format(JOIN_PATTERN, action, label, Locale.getDefault());
    }

    /**
     * Defines an SDK variable whose default value maps language codes to text. The double-brace
     * initializer creates an anonymous HashMap subclass that captures engValue and bgVal, so both
     * must be effectively final.
     */
    public static Var<Map<String, Object>> createLocalizableVar(String varName, String engValue, String bgVal) {
        Map<String, Object> localizedMessages = new HashMap<String, Object>() {{
            put("en", engValue);
            put("bg", bgVal);

        }};
        return Var.define(varName, localizedMessages);
    }

    /**
     * Looks up the device language code, such as "bg", in the variable's current map and falls
     * back to the "en" entry. The result is null if neither key exists, and a non-String value
     * throws ClassCastException.
     */
    public static String getLocalizedValue(Var<Map<String, Object>> localizedVar) {
        String locale = Locale.getDefault().getLanguage();
        Object result = localizedVar.value().get(locale);
        if (result == null) {
            result = localizedVar.value().get("en");
        }

        return (String) result;
    }
}
