/*
 * Builds and sends Google Analytics hits (events, social interactions and screen views) through a
 * caller-supplied Tracker, attaching the same block of user-profile custom dimensions to each hit
 * whenever a current user is available. The public String constants supply the category, action,
 * label, network and social-action text that callers pass in. trackEvent is the core event path;
 * trackSelectInterests and trackSearch expand a category list into one event per category and
 * delegate to it. getBirthYear and getCategoryName turn user fields into dimension strings,
 * returning null when there is nothing to send so that dimension is left off the hit.
 */
package com.pelvador.craze.utilities;

import android.content.Context;

import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AnalyticsUtils {
    /**
     * Index numbers passed to setCustomDimension; each user attribute goes under its own fixed
     * index from 1 to 11 in all three hit types, so changing a number moves that attribute to a
     * different dimension slot everywhere.
     */
    private static final int CUSTOM_GENDER_DIMENSION = 1;
    private static final int CUSTOM_BIRTHYEAR_DIMENSION = 2;
    private static final int CUSTOM_EVENTS_COUNT_DIMENSION = 3;
    private static final int CUSTOM_FOLLOWING_COUNT_DIMENSION = 4;
    private static final int CUSTOM_FOLLOWERS_COUNT_DIMENSION = 5;
    private static final int CUSTOM_FIRST_FAVORITE_CATEGORY_DIMENSION = 6;
    private static final int CUSTOM_SECOND_FAVORITE_CATEGORY_DIMENSION = 7;
    private static final int CUSTOM_THIRD_FAVORITE_CATEGORY_DIMENSION = 8;
    private static final int CUSTOM_FOLLOWED_VENUES_COUNT_DIMENSION = 9;
    private static final int CUSTOM_FOLLOWED_ORGANIZERS_COUNT_DIMENSION = 10;
    private static final int CUSTOM_FOLLOWED_USERS_COUNT_DIMENSION = 11;

    /**
     * Network names for the network argument of trackSocial; SOCIAL_ACTION_SHARE below is the
     * matching socialAction value.
     */
    public static final String NETWORK_FACEBOOK = "Facebook";
    public static final String NETWORK_TWITTER = "Twitter";
    public static final String NETWORK_UNKNOWN = "Unknown";

    public static final String SOCIAL_ACTION_SHARE = "Share";

    /**
     * Event action strings for the action argument of trackEvent; the LABEL_ constants that follow
     * are the matching label arguments.
     */
    public static final String ACTION_CREATE_PLAN = "Create plan";
    public static final String ACTION_INVITE = "Invite";
    public static final String ACTION_INVITE_TO_EVENT = "Invite to event";
    public static final String ACTION_BOOK_TICKETS = "Book tickets pressed";
    public static final String ACTION_TICKETS_PURCHASED = "Tickets purchased";
    public static final String ACTION_BOOK_CANCELED = "Booking canceled";
    public static final String ACTION_RSVP_CHANGED = "RSVP changed";
    public static final String ACTION_SELECT_INTERESTS = "Select interests";
    public static final String ACTION_CHANGE_INTENT = "Change intent";
    public static final String ACTION_FACEBOOK_OPT = "Facebook sync";
    public static final String ACTION_CALENDAR_OPT = "Calendar sync";
    public static final String ACTION_NOTIFICATIONS = "Notifications";
    public static final String ACTION_COMMENT = "Comment";
    public static final String ACTION_DELETE = "Delete";
    public static final String ACTION_CHANGE_FRIENDSHIP = "Change friendship";
    public static final String ACTION_SCROLL = "Scroll";
    public static final String ACTION_PROMPT_SHOWN = "Prompt shown";
    public static final String ACTION_PROMPT_DISMISSED = "Prompt dismissed";
    public static final String ACTION_PROMPT_USED = "Prompt used";
    public static final String ACTION_PROMPT_DEACTIVATED = "Prompt deactivated";
    public static final String ACTION_REFRESH = "Refresh";
    public static final String ACTION_SEARCH = "Search";
    public static final String ACTION_DROPDOWN_CHANGED = "Dropdown navigation";
    public static final String ACTION_UPDATE_PLAN = "Update plan";
    public static final String ACTION_ONBOARDING_COMPLETED = "Completed onboarding";
    public static final String ACTION_SUGGEST_CATEGORY = "Suggest category";
    public static final String ACTION_APPLY_INVITE_CODE = "Apply invite code";
    public static final String ACTION_SHARE_INVITE_CODE = "Share invite code";
    public static final String ACTION_MODIFY_RSVP = "Modify RSVP";
    public static final String ACTION_CHANGE_DATE = "Change date";
    public static final String ACTION_CONTACT = "Contact";
    public static final String ACTION_MAP_OPENED = "Opened map for event location";

    public static final String LABEL_JOINED_RSVP = "Join";
    /**
     * These four are format patterns, not plain labels: with String.format, %04d zero-pads the
     * count to four digits, e.g. 37 becomes "Loaded items count: 0037".
     */
    public static final String LABEL_LOADED_EVENTS_COUNT = "Loaded items count: %04d";
    public static final String LABEL_LOADED_ACTIVITIES_COUNT = "Loaded items count: %04d";
    public static final String LABEL_LOADED_TICKETS_COUNT = "Loaded items count: %04d";
    public static final String LABEL_LOADED_POPULAR_PEOPLE_COUNT = "Loaded items count: %04d";
    public static final String LABEL_SELECTED_INTERESTS_COUNT = "Selected interests count";
    public static final String LABEL_FOLLOW = "Follow";
    public static final String LABEL_FOLLOW_ALL = "FollowAll";
    public static final String LABEL_UNFOLLOW = "Unfollow";
    public static final String LABEL_NOT_INTERESTED = "Not interested";
    public static final String LABEL_INTERESTED = "Interested";
    public static final String LABEL_MAY_BE_RSVP = "Maybe";
    public static final String LABEL_NOT_GOING_RSVP = "Not going";
    public static final String LABEL_REQUEST_INFORMATION = "Request event information";
    public static final String LABEL_REQUEST_TICKETS = "Request tickets";
    public static final String LABEL_UNREQUEST_INFORMATION = "Unrequest event information";
    public static final String LABEL_UNREQUEST_TICKETS = "Unrequest tickets";
    public static final String LABEL_OPT_IN = "Opted in";
    public static final String LABEL_OPT_OUT = "Opted out";
    public static final String LABEL_SUBSCRIBE = "Subscribe";
    public static final String LABEL_UNSUBSCRIBE = "Unsubscribe";
    public static final String LABEL_NOTIFICATIONS_ON = "On";
    public static final String LABEL_NOTIFICATIONS_OFF = "Off";
    public static final String LABEL_DISMISSED = "Dismissed";
    public static final String LABEL_USED = "Used";
    public static final String LABEL_SEARCH_START_DATE = "Search start date";
    public static final String LABEL_SEARCH_END_DATE = "Search end date";
    public static final String LABEL_SEARCH_USERS = "Search for users";
    public static final String LABEL_DIALOG = "Prompt";
    public static final String LABEL_BUTTON = "Button";

    public static final String LABEL_PROMPT_EVENT_INFO_EXTERNAL = "External tickets prompt";
    public static final String LABEL_PROMPT_INVITE_FRIENDS = "Invite friends prompt";
    public static final String LABEL_PROMPT_RATE_APP = "Rate app prompt";
    public static final String LABEL_PROMPT_ENABLE_LOCATION = "Enable location prompt";
    public static final String LABEL_PROMPT_GET_NEW_VERSION = "Get new version prompt";
    public static final String LABEL_JOIN_DIALOG = ":Join Dialog";
    public static final String LABEL_MAYBE_DIALOG = ":Maybe Dialog";

    public static final String LABEL_INVITE_FROM_DRAWER = "From drawer";
    public static final String LABEL_INVITE_ALL = "InviteMany";
    public static final String LABEL_INVITE_AFTER_PLAN = "After created plan";
    public static final String LABEL_VIA_MESSENGER = "Messenger";

    public static final String LABEL_SHARE_INVITE_CODE_SHARE_DIALOG = "Share dialog";
    public static final String LABEL_APPLY_INVITE_CODE_SUCCESS = "Success";
    public static final String LABEL_SETTINGS = "Settings";

    /**
     * Label trackSearch sends when no categories were chosen, in place of per-category ids.
     */
    private static final String ALL_CATEGORIES_LABEL = "All categories";
    /**
     * Sentinel meaning "no event value"; trackEvent compares against it to decide whether to call
     * setValue, so a real value of -1 cannot be sent.
     */
    private static final int NO_VALUE = -1;

    /**
     * Overload for events without a numeric value; passing NO_VALUE makes the five-argument form
     * skip setValue.
     */
    public static void trackEvent(Tracker tracker, String category, String action, String label) {
        trackEvent(tracker, category, action, label, NO_VALUE);
    }

    /**
     * Category and action are set unconditionally, label and value only when supplied; then the
     * current user's profile is copied into custom dimensions and the finished hit is sent through
     * the tracker. Screens call it directly, and trackSelectInterests and trackSearch reach it
     * indirectly.
     */
    public static void trackEvent(Tracker tracker, String category, String action, String label, long value) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category)
                .setAction(action);
        // A null label is skipped, so the hit carries no label field.
        if (label != null) {
            builder.setLabel(label);
        }
        // Only the -1 sentinel is filtered, so 0 is sent as a real value, which
        // trackSelectInterests and single-category searches depend on.
        if (value != NO_VALUE) {
            builder.setValue(value);

        }

        // With no current user the hit is still sent, only without any custom dimensions.
        UserWrapper user = UserWrapper.getCurrentUser(null);
        if (user != null) {
            String gender = UserWrapper.Gender.getEnum(user.getGender()).toString();
            builder.setCustomDimension(CUSTOM_GENDER_DIMENSION, gender);
            // Birth year is optional: getBirthYear returns null when the user has no birthday, and
            // then dimension 2 is left off rather than set.
            String year = getBirthYear(user);
            if (year != null) {
                builder.setCustomDimension(CUSTOM_BIRTHYEAR_DIMENSION, year);
            }
            // Counts are sent as decimal strings because setCustomDimension takes text, e.g. 12
            // joined events becomes "12".
            builder.setCustomDimension(CUSTOM_EVENTS_COUNT_DIMENSION, String.valueOf(user.getJoinedEventsCount()));
            builder.setCustomDimension(CUSTOM_FOLLOWING_COUNT_DIMENSION, String.valueOf(user.getFollowingCount()));
            builder.setCustomDimension(CUSTOM_FOLLOWERS_COUNT_DIMENSION, String.valueOf(user.getFollowersCount()));

            builder.setCustomDimension(CUSTOM_FOLLOWED_VENUES_COUNT_DIMENSION, String.valueOf(user.getFollowedVenuesCount()));
            builder.setCustomDimension(CUSTOM_FOLLOWED_ORGANIZERS_COUNT_DIMENSION, String.valueOf(user.getFollowedOrganizersCount()));
            builder.setCustomDimension(CUSTOM_FOLLOWED_USERS_COUNT_DIMENSION, String.valueOf(user.getFollowedUsersCount()));

            // Up to three favourite category ids fill dimensions 6, 7 and 8 by list position; e.g.
            // favourites [3, 7] set dimension 6 to "3" and dimension 7 to "7", while position 2 is
            // out of range, getCategoryName returns null and dimension 8 is left off.
            String favCategory = getCategoryName(user.getFavoriteCategoriesParsed(), 0);
            if (favCategory != null) {
                builder.setCustomDimension(CUSTOM_FIRST_FAVORITE_CATEGORY_DIMENSION, favCategory);
            }
            favCategory = getCategoryName(user.getFavoriteCategoriesParsed(), 1);
            if (favCategory != null) {
                builder.setCustomDimension(CUSTOM_SECOND_FAVORITE_CATEGORY_DIMENSION, favCategory);
            }
            favCategory = getCategoryName(user.getFavoriteCategoriesParsed(), 2);
            if (favCategory != null) {
                builder.setCustomDimension(CUSTOM_THIRD_FAVORITE_CATEGORY_DIMENSION, favCategory);
            }
        }
        // Sending comes last so the built hit includes every dimension set above.
        tracker.send(builder.build());
    }

    /**
     * Social-interaction counterpart of trackEvent: network and action are always set, target only
     * when non-null, and the same user dimensions are attached before sending.
     */
    public static void trackSocial(Tracker tracker, String network, String socialAction, String target) {
        HitBuilders.SocialBuilder builder = new HitBuilders.SocialBuilder();
        builder.setNetwork(network)
                .setAction(socialAction);
        if (target != null) {
            builder.setTarget(target);
        }

        // Same user-dimension block as trackEvent, with identical indexes and the same null
        // handling for birth year and favourite categories.
        UserWrapper user = UserWrapper.getCurrentUser(null);
        if (user != null) {
            String gender = UserWrapper.Gender.getEnum(user.getGender()).toString();
            builder.setCustomDimension(CUSTOM_GENDER_DIMENSION, gender);
            String year = getBirthYear(user);
            if (year != null) {
                builder.setCustomDimension(CUSTOM_BIRTHYEAR_DIMENSION, year);
            }
            builder.setCustomDimension(CUSTOM_EVENTS_COUNT_DIMENSION, String.valueOf(user.getJoinedEventsCount()));
            builder.setCustomDimension(CUSTOM_FOLLOWING_COUNT_DIMENSION, String.valueOf(user.getFollowingCount()));
            builder.setCustomDimension(CUSTOM_FOLLOWERS_COUNT_DIMENSION, String.valueOf(user.getFollowersCount()));

            builder.setCustomDimension(CUSTOM_FOLLOWED_VENUES_COUNT_DIMENSION, String.valueOf(user.getFollowedVenuesCount()));
            builder.setCustomDimension(CUSTOM_FOLLOWED_ORGANIZERS_COUNT_DIMENSION, String.valueOf(user.getFollowedOrganizersCount()));
            builder.setCustomDimension(CUSTOM_FOLLOWED_USERS_COUNT_DIMENSION, String.valueOf(user.getFollowedUsersCount()));

            String favCategory = getCategoryName(user.getFavoriteCategoriesParsed(), 0);
            if (favCategory != null) {
                builder.setCustomDimension(CUSTOM_FIRST_FAVORITE_CATEGORY_DIMENSION, favCategory);
            }
            favCategory = getCategoryName(user.getFavoriteCategoriesParsed(), 1);
            if (favCategory != null) {
                builder.setCustomDimension(CUSTOM_SECOND_FAVORITE_CATEGORY_DIMENSION, favCategory);
            }
            favCategory = getCategoryName(user.getFavoriteCategoriesParsed(), 2);
            if (favCategory != null) {
                builder.setCustomDimension(CUSTOM_THIRD_FAVORITE_CATEGORY_DIMENSION, favCategory);
            }
        }
        tracker.send(builder.build());
    }

    /**
     * Sends one event per selected category, labelled with the category's provider id and value 0,
     * then a summary event whose value is the list size; e.g. two categories produce three hits,
     * the last with value 2. The list must be non-null, since it is iterated and sized without a
     * check.
     */
    public static void trackSelectInterests(Tracker tracker, String screenName, List<CategoryWrapper> selectedCategories) {
        for (CategoryWrapper categoryWrapper : selectedCategories) {
            trackEvent(tracker, screenName, AnalyticsUtils.ACTION_SELECT_INTERESTS, categoryWrapper.getCategoryId().getIdFromProvider(), 0L);
        }
        // The summary is sent after the loop, so it is the last of the hits for one selection.
        AnalyticsUtils.trackEvent(tracker, screenName, AnalyticsUtils.ACTION_SELECT_INTERESTS, LABEL_SELECTED_INTERESTS_COUNT, selectedCategories.size());
    }

    /**
     * A null or empty list counts as a search over all categories and sends one hit labelled
     * ALL_CATEGORIES_LABEL with value 1; otherwise each selected category gets its own hit,
     * labelled by its provider id.
     */
    public static void trackSearch(Tracker tracker, String screenName, List<CategoryWrapper> selectedCategories, boolean showLabel) {
        boolean allCategories = selectedCategories == null || selectedCategories.size() == 0;
        if (allCategories) {
            trackEvent(tracker, screenName, AnalyticsUtils.ACTION_SEARCH, AnalyticsUtils.ALL_CATEGORIES_LABEL, 1L);
        } else {
            // value 0 marks a single-category search, 1 a multi-category one
            boolean onlyOneCategory = selectedCategories.size() == 1;
            for (CategoryWrapper categoryWrapper : selectedCategories) {
                // E.g. a search over three categories sends three hits, each with value 1, while a
                // search over one category sends a single hit with value 0.
                trackEvent(tracker, screenName, AnalyticsUtils.ACTION_SEARCH, categoryWrapper.getCategoryId().getIdFromProvider(), onlyOneCategory ? 0 : 1);
            }
        }
    }

    /**
     * Shorthand for the four-argument trackSearch with showLabel set to true.
     */
    public static void trackSearch(Tracker tracker, String screenName, ArrayList<CategoryWrapper> categories) {
        trackSearch(tracker, screenName, categories, true);
    }

    /**
     * Records a screen view: the screen name is stored on the tracker, then an app-view hit
     * carrying the user dimensions is sent.
     */
    public static void trackScreen(Context context, Tracker tracker, String screenName) {
        // Must come before send because the app-view builder has no screen field of its own; the
        // name set on the tracker goes with this hit and with later hits from the same tracker
        // until it is changed.
        tracker.setScreenName(screenName);

        HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();
        // Unlike the event and social paths, the caller's context is passed on to getCurrentUser
        // here.
        UserWrapper user = UserWrapper.getCurrentUser(context);
        if (user != null) {
            String gender = UserWrapper.Gender.getEnum(user.getGender()).toString();
            builder.setCustomDimension(CUSTOM_GENDER_DIMENSION, gender);
            String year = getBirthYear(user);
            if (year != null) {
                builder.setCustomDimension(CUSTOM_BIRTHYEAR_DIMENSION, year);
            }
            builder.setCustomDimension(CUSTOM_EVENTS_COUNT_DIMENSION, String.valueOf(user.getJoinedEventsCount()));
            builder.setCustomDimension(CUSTOM_FOLLOWING_COUNT_DIMENSION, String.valueOf(user.getFollowingCount()));
            builder.setCustomDimension(CUSTOM_FOLLOWERS_COUNT_DIMENSION, String.valueOf(user.getFollowersCount()));

            builder.setCustomDimension(CUSTOM_FOLLOWED_VENUES_COUNT_DIMENSION, String.valueOf(user.getFollowedVenuesCount()));
            builder.setCustomDimension(CUSTOM_FOLLOWED_ORGANIZERS_COUNT_DIMENSION, String.valueOf(user.getFollowedOrganizersCount()));
            builder.setCustomDimension(CUSTOM_FOLLOWED_USERS_COUNT_DIMENSION, String.valueOf(user.getFollowedUsersCount()));

            String favCategory = getCategoryName(user.getFavoriteCategoriesParsed(), 0);
            if (favCategory != null) {
                builder.setCustomDimension(CUSTOM_FIRST_FAVORITE_CATEGORY_DIMENSION, favCategory);
            }
            favCategory = getCategoryName(user.getFavoriteCategoriesParsed(), 1);
            if (favCategory != null) {
                builder.setCustomDimension(CUSTOM_SECOND_FAVORITE_CATEGORY_DIMENSION, favCategory);
            }
            favCategory = getCategoryName(user.getFavoriteCategoriesParsed(), 2);
            if (favCategory != null) {
                builder.setCustomDimension(CUSTOM_THIRD_FAVORITE_CATEGORY_DIMENSION, favCategory);
            }
        }
        tracker.send(builder.build());
    }

    /**
     * Returns null when the user has no birthday; otherwise the year is read through the default
     * Calendar, so it follows the device's time zone and calendar system, e.g. a birthday stored
     * near midnight on New Year can yield an adjacent year in another zone.
     */
    private static String getBirthYear(UserWrapper user) {
        String year = null;
        if (user.getBirthday() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(user.getBirthday());
            int birthYear = calendar.get(Calendar.YEAR);
            year = String.valueOf(birthYear);
        }
        return year;
    }

    /**
     * Returns the category id at position i as a decimal string, or null when the list is null or
     * has fewer than i + 1 entries; the result is the numeric id, not a display name.
     */
    private static String getCategoryName(ArrayList<Integer> categories, int i) {
        String name = null;
        if (categories != null && i < categories.size()) {
            int categoryId = categories.get(i);
            name = String.valueOf(categoryId);
        }
        return name;
    }
}
