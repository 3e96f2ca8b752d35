/*
 * Links an event's Id to the calendar event and reminder ids created for it, and stores that link
 * as JSON in a private SharedPreferences file. Each entry is keyed by the string form of the event
 * Id's getId2() value, so saving, deleting, lookup and the presence check all address the same
 * entry. Saving again for the same event overwrites its entry.
 */
package com.pelvador.craze.entities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * A Wrapper class for an event added to the user's
 * calendar.
 */
public class CalendarEvent {

	/** The event's {@link Id} */
	private Id mEventId;
	/** The generated calendar event id */
	private long mCalendarId;
	/** The generated calendar reminder id */
	private long mReminderId;
	
	private final static String SHARED_PREFS_FILENAME = CalendarEvent.class.getSimpleName();

	public CalendarEvent(Id eventId, long calendarId, long reminderId) {

		this.mEventId = eventId;
		this.mCalendarId = calendarId;
		this.mReminderId = reminderId;
		

	}

	public Id getEventId() {
		return mEventId;
	}

	public long getCalendarId() {
		return mCalendarId;
	}

	public long getReminderId() {
		return mReminderId;
	}
	
	
	/**
	 * apply() writes to disk asynchronously, but the in-memory preferences reflect the change at
	 * once, so a following lookup already sees it.
	 */
	public void saveCalendarEvent(Context context) {
		
		getPrefs(context).edit().putString(String.valueOf(mEventId.getId2()), getGson().toJson(this)).apply();		
	}
	
	public void deleteCalendarEvent(Context context) {
		
		getPrefs(context).edit().remove(String.valueOf(mEventId.getId2())).apply();
		
	}
	
	/**
	 * Returns null when eventId is null or no entry exists for it; otherwise it rebuilds the
	 * stored object from its JSON.
	 */
	public static CalendarEvent getCalendarEventById(Context context, Id eventId) {
		
		CalendarEvent calendarEvent = null;
		if (checkIfEventIsInCalendar(context, eventId)) {
			SharedPreferences prefs = getPrefs(context);
			calendarEvent = getGson().fromJson(prefs.getString(String.valueOf(eventId.getId2()), null), CalendarEvent.class);
			
		}
		
		return calendarEvent;
	}
	
	public static boolean checkIfEventIsInCalendar(Context context, Id eventId) {
		
		if (eventId == null)
			return false;
		
		return getPrefs(context).contains(String.valueOf(eventId.getId2()));
	}
	
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
	}
	
	private static Gson getGson() {
		return new GsonBuilder()
        .serializeNulls()
        .create();
	}
}
