/*
 * Logs app events to Facebook through a caller-supplied AppEventsLogger: viewing an event,
 * finishing the tutorial and changing an RSVP. Event items are identified by joining the id's
 * provider and provider id with transformAction. The RSVP event name is built the same way, from
 * ACTION_RSVP_CHANGED and the RSVP label.
 */
package com.pelvador.craze.utilities;

import android.os.Bundle;

import com.pelvador.craze.entities.Id;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.util.Locale;

public class FacebookUtils {

    private static final String CONTENT_TYPE_EVENT = "event";

    public static final String CURRENCY_BGN = "BGN";
    public static final String CURRENCY_EUR = "EUR";
    public static final String CURRENCY_USD = "USD";

    private static final String CONTENT_ID_TUTORIAL = "tutorial";
    public static final String ACTION_RSVP_CHANGED = "RSVP changed";
    public static final String JOIN_PATTERN = "%s - %s";

    public static final String LABEL_JOINED_RSVP = "Join";
    public static final String LABEL_MAY_BE_RSVP = "Maybe";
    public static final String LABEL_NOT_GOING_RSVP = "Not going";

    /**
     * Logs the standard viewed-content event with the ticket price as the value to sum, plus the
     * currency, the content type "event" and the joined item id as parameters.
     */
    public static void trackEventView(AppEventsLogger facebookLogger, double ticketPrice, Id eventId, String ticketCurrency) {
        Bundle params = new Bundle();
        String itemId = FacebookUtils.transformAction(eventId.getProvider().toString(), eventId.getIdFromProvider());
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, ticketCurrency);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, CONTENT_TYPE_EVENT);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, itemId);
        facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, ticketPrice, params);
    }

    /**
     * Reports tutorial completion as a success with a fixed content id and no value to sum.
     */
    public static void trackTutorialCompletion(AppEventsLogger facebookLogger) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, "1");
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, CONTENT_ID_TUTORIAL);
        facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, params);
    }

    /**
     * Same parameters as trackEventView, but the event name is custom, e.g. rsvp "Join" gives
     * "RSVP changed - Join", so each RSVP label is logged as its own event name.
     */
    public static void trackChangeRsvp(AppEventsLogger fbLoggger, double ticketPrice, Id eventId, String ticketCurrency, String rsvp) {
        Bundle params = new Bundle();
        String itemId = FacebookUtils.transformAction(eventId.getProvider().toString(), eventId.getIdFromProvider());
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, ticketCurrency);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, CONTENT_TYPE_EVENT);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, itemId);
        String event = FacebookUtils.transformAction(FacebookUtils.ACTION_RSVP_CHANGED, rsvp);
        fbLoggger.logEvent(event, ticketPrice, params);
    }

    /**
     * Joins the two strings with " - ", e.g. "RSVP changed" and "Maybe" give "RSVP changed -
     * Maybe".
     */
    public static String transformAction(String action, String label) {
        return String.format(FacebookUtils.JOIN_PATTERN, action, label, Locale.getDefault());
    }
}
