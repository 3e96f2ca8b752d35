package com.pelvador.craze.utilities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.CalendarEvent;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.Provider;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.httpclients.ExponentialBackoffHandler;
import com.pelvador.craze.httpclients.PrivateServerRestClient;
import com.pelvador.craze.httpclients.odata.ODataClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers shared by many screens: login state, refresh stamps, dates, formatting, the device
 * calendar and the invite prompt.
 */
public class Utils {

	public enum Stores {
		GOOGLE_PLAY_STORE
	}

	private static final String TAG = "Utils";

	private final static int MAX_ATTEMPTS = 5;
	private final static int BACKOFF_MILLI_SECONDS = 2000;

	private static final long HOUR_IN_MILLIS = 1000L * 60 * 60;
	private static final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;

	/**
	 * A list is stale once its last update is older than this, or once the user is this far
	 * from the place it was loaded for (the same figures LocationUtils uses for a new fix).
	 */
	private static final long UPDATE_INTERVAL = LocationUtils.GPS_UPDATE_TIME;
	private static final float UPDATE_DISTANCE_METERS = LocationUtils.GPS_UPDATE_METERS;

	// Stamp keys are the caller's tag and distinctive string followed by one of these
	private static final String LAST_UPDATE_STAMP = "_last_update_stamp";
	private static final String LOCATION_STAMP = "_location_stamp";
	private static final String FORCE_UPDATE_STAMP = "_force_update_stamp";

	private static final String NEWEST_VERSION_KEY = "NewestVersion";

	// Facebook user ids of the team's own accounts, which may always create plans
	private static final String[] CRAZE_ADMIN_IDS = {};

	/******* LOGIN STATE *******/

	/**
	 * Forgets the stored user, the auth headers, the GCM id and the cached lists, and logs out of
	 * Facebook.
	 */
	public static void logout(Context context) {
		UserWrapper.clearUserData();
		PrivateServerRestClient.clearHeaders();
		GcmUtils.wipeRegistrationId(context);
		InitUtils.wipeData(context);
		LoginManager.getInstance().logOut();
	}

	/**
	 * Logs on again with the given Facebook token, and on success keeps the new auth token for the
	 * user and the request headers, and the Facebook token under Keys.FACEBOOK_TOKEN_KEY. A null
	 * token changes nothing. Off the main thread the request runs at once, so a caller can repeat
	 * its own request afterwards.
	 */
	public static void updateToken(final Context context, final String facebookToken) {
		if (facebookToken == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					updateTokenSynchronous(context, facebookToken);
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			updateTokenSynchronous(context, facebookToken);
		}
	}

	private static void updateTokenSynchronous(Context context, String facebookToken) {
		AtomicInteger statusCode = new AtomicInteger();
		String response = ODataClient.maintainFacebookTokenSynchronous(context, statusCode, facebookToken, Provider.FACEBOOK);
		if (response == null) {
			Log.w(TAG, "Token update failed with status " + statusCode.get());
			return;
		}
		try {
			String authToken = new JSONObject(response).getString(UserWrapper.AUTH_TOKEN_KEY);
			UserWrapper.getCurrentUser(context).setAuthToken(authToken);
			PrivateServerRestClient.setTokenHeader(authToken);
			UserWrapper.saveLoggedUserToStorage(context);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(Keys.FACEBOOK_TOKEN_KEY, facebookToken).apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static boolean checkFacebookPermission(String permission) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null && accessToken.getPermissions().contains(permission);
	}

	public static boolean isCrazeAdmin(String facebookUserId) {
		return Arrays.asList(CRAZE_ADMIN_IDS).contains(facebookUserId);
	}

	/******* PROMPTS *******/

	/**
	 * Invites friends to the app through the share chooser.
	 */
	public static void showInviteFriendsPrompt(Tracker tracker, String screenName, Activity activity, boolean afterCreatedPlan) {
		String message = activity.getString(R.string.sharing_invite_friends_message_body, activity.getString(R.string.sharing_craze_website));
		showInviteFriendsPrompt(tracker, screenName, activity, afterCreatedPlan, message, activity.getString(R.string.sharing_call_to_action_title));
	}

	/**
	 * Opens the share chooser with the message under the title. afterCreatedPlan only changes the
	 * label that is tracked.
	 */
	public static void showInviteFriendsPrompt(Tracker tracker, String screenName, Activity activity, boolean afterCreatedPlan,
			String message, String title) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, message);
		activity.startActivity(Intent.createChooser(share, title));

		AnalyticsUtils.trackEvent(tracker, screenName, AnalyticsUtils.ACTION_INVITE,
				afterCreatedPlan ? AnalyticsUtils.LABEL_INVITE_AFTER_PLAN : null, -1L);
		LeanplumUtils.trackEvent(LeanplumUtils.ACTION_INVITE, 1.0,
				afterCreatedPlan ? LeanplumUtils.LABEL_INVITE_AFTER_PLAN : screenName, 1);
	}

	/**
	 * True when a push announced a version (pref NewestVersion) newer than the installed one.
	 */
	public static boolean checkForNewVersions(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int newestVersion = prefs.getInt(NEWEST_VERSION_KEY, 0);
		try {
			int installedVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			return newestVersion > installedVersion;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/******* UNREAD COUNTER *******/

	public static void increaseUnreadNotificationsCount(SharedPreferences prefs) {
		int count = prefs.getInt(Keys.UNREAD_NOTIFICATIONS, 0);
		prefs.edit().putInt(Keys.UNREAD_NOTIFICATIONS, count + 1).apply();
	}

	// Never goes below zero
	public static void decreaseUnreadNotificationsCount(SharedPreferences prefs) {
		int count = prefs.getInt(Keys.UNREAD_NOTIFICATIONS, 0);
		prefs.edit().putInt(Keys.UNREAD_NOTIFICATIONS, Math.max(0, count - 1)).apply();
	}

	/******* NETWORKING *******/

	/**
	 * Runs the handler's request, then its update request if that failed, up to MAX_ATTEMPTS
	 * times, sleeping 2, 4, 8 … seconds between attempts. Must run off the main thread. Returns
	 * the last status code; a 2xx ends the attempts.
	 */
	public static int performExponentialBackoff(ExponentialBackoffHandler handler) {
		long backoff = BACKOFF_MILLI_SECONDS;
		for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
			handler.run();
			if (isSuccess(handler.getStatusCode())) {
				break;
			}
			handler.runUpdate();
			if (isSuccess(handler.getStatusCode()) || attempt == MAX_ATTEMPTS) {
				break;
			}
			try {
				Thread.sleep(backoff);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
			backoff *= 2;
		}
		return handler.getStatusCode();
	}

	private static boolean isSuccess(int statusCode) {
		return statusCode >= 200 && statusCode < 300;
	}

	/******* REFRESH STAMPS *******/

	public static void saveLastUpdateStamp(Context context, String tag, String distinctiveString) {
		getPrefs(context).edit().putLong(tag + distinctiveString + LAST_UPDATE_STAMP, System.currentTimeMillis()).apply();
	}

	/**
	 * An update is needed when a forced update is pending, when the list was never stamped or
	 * its stamp is older than UPDATE_INTERVAL, or when the location is UPDATE_DISTANCE_METERS or
	 * more from the one the list was loaded for. A null location skips the distance test.
	 */
	public static boolean checkIfUpdateIsNeeded(Context context, String tag, String distinctiveString, LatLng location) {
		SharedPreferences prefs = getPrefs(context);
		String prefix = tag + distinctiveString;
		if (prefs.getBoolean(prefix + FORCE_UPDATE_STAMP, false)) {
			return true;
		}
		long lastUpdate = prefs.getLong(prefix + LAST_UPDATE_STAMP, 0);
		if (System.currentTimeMillis() - lastUpdate >= UPDATE_INTERVAL) {
			return true;
		}
		return isFarFromLocationStamp(prefs, prefix, location);
	}

	/**
	 * Records the location the list was just loaded for and clears a pending forced update.
	 */
	public static void changeForceLocationUpdateStamp(Context context, String tag, String distinctiveString, LatLng location) {
		String prefix = tag + distinctiveString;
		SharedPreferences.Editor editor = getPrefs(context).edit();
		if (location != null) {
			editor.putString(prefix + LOCATION_STAMP, GeoUtils.LatLngToWKT(location));
		}
		editor.remove(prefix + FORCE_UPDATE_STAMP);
		editor.apply();
	}

	/**
	 * Forces the next check to ask for an update when the new location is UPDATE_DISTANCE_METERS
	 * or more from the one the list was loaded for, or the list has no location yet.
	 */
	public static void addForceLocationUpdateStamp(Context context, String tag, String distinctiveString, LatLng location) {
		SharedPreferences prefs = getPrefs(context);
		String prefix = tag + distinctiveString;
		if (location != null && (!prefs.contains(prefix + LOCATION_STAMP) || isFarFromLocationStamp(prefs, prefix, location))) {
			prefs.edit().putBoolean(prefix + FORCE_UPDATE_STAMP, true).apply();
		}
	}

	private static boolean isFarFromLocationStamp(SharedPreferences prefs, String prefix, LatLng location) {
		String stampedLocation = prefs.getString(prefix + LOCATION_STAMP, null);
		if (location == null || stampedLocation == null) {
			return false;
		}
		LatLng loadedFor = GeoUtils.parseWKTPoint(stampedLocation);
		float distance = GeoUtils.distanceBetween(location.latitude, location.longitude, loadedFor.latitude, loadedFor.longitude);
		return distance >= UPDATE_DISTANCE_METERS;
	}

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/******* DATES *******/

	// Hours from the second time to the first, e.g. (now, an hour ago) gives 1.0
	public static double measureHourDifference(long firstMillis, long secondMillis) {
		return (firstMillis - secondMillis) / (double) HOUR_IN_MILLIS;
	}

	/**
	 * Calendar days from the second date to the first: 0 for the same day, 1 when the first is
	 * tomorrow, negative when it has passed.
	 */
	public static int measureDayDifference(Date first, Date second) {
		Calendar firstDay = Calendar.getInstance();
		firstDay.setTime(first);
		clearAllLessThanDay(firstDay);
		Calendar secondDay = Calendar.getInstance();
		secondDay.setTime(second);
		clearAllLessThanDay(secondDay);
		// Rounded, as a day across a daylight-saving change is an hour longer or shorter
		return (int) Math.round((firstDay.getTimeInMillis() - secondDay.getTimeInMillis()) / (double) DAY_IN_MILLIS);
	}

	// Moves the calendar to midnight of its day
	public static void clearAllLessThanDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Shifts the date by the device's offset from UTC, so that printed in the device's time zone it
	 * shows the UTC time, e.g. 20:00 in UTC+2 prints as 18:00.
	 */
	public static Date convertDateToUtc(Date date) {
		return new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
	}

	/******* FORMATTING *******/

	/**
	 * The price with two decimals, formatted with the ticket's PriceFormat: a format pattern taking
	 * the amount as %1$s and the currency as %2$s, e.g. "%2$s %1$s". Without a format the amount
	 * comes first: "12.50 EUR".
	 */
	public static String getPriceString(BigDecimal price, String currency, String priceFormat) {
		String amount = price.setScale(2, RoundingMode.HALF_EVEN).toPlainString();
		String format = (priceFormat == null || priceFormat.isEmpty()) ? "%1$s %2$s" : priceFormat;
		return String.format(format, amount, currency);
	}

	// Null when the text is null or not a number
	public static Double tryParseDouble(String value) {
		if (value == null) {
			return null;
		}
		try {
			return Double.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// 999 and below as they are, larger counts in whole thousands, e.g. 1500 gives "1k"
	public static CharSequence getDisplayGuestsCount(int count) {
		if (count < 1000) {
			return String.valueOf(count);
		}
		return (count / 1000) + "k";
	}

	/**
	 * Screen width (first) and height (second) in pixels.
	 */
	public static Pair<Integer, Integer> getDisplayMetrics(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Pair<Integer, Integer>(metrics.widthPixels, metrics.heightPixels);
	}

	/******* DEVICE CALENDAR *******/

	/**
	 * Adds the event to the first visible calendar the user may write to, unless it was added
	 * before, with a reminder at the calendar's default time when addReminder is set. The ids are
	 * kept as a CalendarEvent so removeEventFromCalendar can delete it. Nothing is added without a
	 * start date, a writable calendar or the calendar permission.
	 */
	public static void addEventToCalendarIfNeeded(Activity activity, EventWrapper event, String location, boolean addReminder) {
		if (event.getStartDate() == null || CalendarEvent.checkIfEventIsInCalendar(activity, event.getEventId())) {
			return;
		}
		ContentResolver resolver = activity.getContentResolver();
		try {
			long calendarId = findWritableCalendarId(resolver);
			if (calendarId < 0) {
				return;
			}
			long start = event.getStartDate().getTime();
			// An event without an end ends when it starts
			long end = event.getEndDate() != null ? event.getEndDate().getTime() : start;

			ContentValues values = new ContentValues();
			values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
			values.put(CalendarContract.Events.TITLE, event.getName());
			values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
			values.put(CalendarContract.Events.EVENT_LOCATION, location);
			values.put(CalendarContract.Events.DTSTART, start);
			values.put(CalendarContract.Events.DTEND, end);
			values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
			if (eventUri == null) {
				return;
			}
			long calendarEventId = ContentUris.parseId(eventUri);

			long reminderId = -1;
			if (addReminder) {
				ContentValues reminder = new ContentValues();
				reminder.put(CalendarContract.Reminders.EVENT_ID, calendarEventId);
				reminder.put(CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.MINUTES_DEFAULT);
				reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
				Uri reminderUri = resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
				if (reminderUri != null) {
					reminderId = ContentUris.parseId(reminderUri);
				}
			}

			new CalendarEvent(event.getEventId(), calendarEventId, reminderId).saveCalendarEvent(activity);
		} catch (SecurityException e) {
			Log.w(TAG, "No permission to write the calendar");
		}
	}

	private static long findWritableCalendarId(ContentResolver resolver) {
		long calendarId = -1;
		Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
				new String[] {CalendarContract.Calendars._ID},
				CalendarContract.Calendars.VISIBLE + " = ? AND " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?",
				new String[] {"1", String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)},
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				calendarId = cursor.getLong(0);
			}
			cursor.close();
		}
		return calendarId;
	}

	/**
	 * Deletes the reminder and the calendar entry added for the event, if any.
	 */
	public static void removeEventFromCalendar(Context context, Id eventId) {
		CalendarEvent calendarEvent = CalendarEvent.getCalendarEventById(context, eventId);
		if (calendarEvent == null) {
			return;
		}
		ContentResolver resolver = context.getContentResolver();
		try {
			if (calendarEvent.getReminderId() >= 0) {
				resolver.delete(ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, calendarEvent.getReminderId()), null, null);
			}
			resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEvent.getCalendarId()), null, null);
		} catch (SecurityException e) {
			Log.w(TAG, "No permission to write the calendar");
		}
		calendarEvent.deleteCalendarEvent(context);
	}

	/******* OTHER *******/

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	public static String getStackTrace(Exception exception) {
		StringWriter writer = new StringWriter();
		exception.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
