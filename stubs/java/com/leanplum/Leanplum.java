/*
 * Stand-in for Leanplum's static API. Nothing leaves the device: start, states, events and user
 * data are kept and logged locally. Start finishes on the main looper; the variables then stay at
 * their defaults, so each variables-changed handler runs once: when start finishes, or at once if
 * it has already finished.
 */
package com.leanplum;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.leanplum.callbacks.VariablesChangedCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Leanplum {

    private static final String TAG = "Leanplum";

    private static final List<VariablesChangedCallback> sPendingHandlers = new ArrayList<VariablesChangedCallback>();
    private static boolean sStarted;
    private static boolean sVerbose;
    private static String sUserId;
    private static Map<String, ?> sUserAttributes;

    private Leanplum() {
    }

    /**
     * The access key is ignored and the app id is only logged, while the library uses both to
     * authenticate its requests.
     */
    public static void setAppIdForProductionMode(String appId, String accessKey) {
        log("app id " + appId);
    }

    public static void enableVerboseLoggingInDevelopmentMode() {
        // Logging is turned on unconditionally here, since the stub has no development mode, and
        // without this call log() prints nothing.
        sVerbose = true;
    }

    public static void start(Context context) {
        start(context, null, null);
    }

    public static void start(Context context, String userId, Map<String, ?> attributes) {
        synchronized (Leanplum.class) {
            if (userId != null) {
                sUserId = userId;
            }
            if (attributes != null) {
                sUserAttributes = attributes;
            }
        }
        log("start for " + sUserId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<VariablesChangedCallback> handlers;
                synchronized (Leanplum.class) {
                    sStarted = true;
                    handlers = new ArrayList<VariablesChangedCallback>(sPendingHandlers);
                    sPendingHandlers.clear();
                }
                for (VariablesChangedCallback handler : handlers) {
                    handler.variablesChanged();
                }
            }
        });
    }

    public static void addVariablesChangedHandler(VariablesChangedCallback handler) {
        synchronized (Leanplum.class) {
            if (!sStarted) {
                sPendingHandlers.add(handler);
                return;
            }
        }
        handler.variablesChanged();
    }

    public static synchronized void removeVariablesChangedHandler(VariablesChangedCallback handler) {
        // Only a handler still waiting for start can be removed here, because each one is dropped
        // once it has run, whereas the library keeps handlers and calls them on every later
        // variables change.
        sPendingHandlers.remove(handler);
    }

    public static void advanceTo(String state) {
        advanceTo(state, null);
    }

    public static void advanceTo(String state, Map<String, ?> params) {
        log("state " + state + (params == null ? "" : " " + params));
    }

    public static void track(String event, double value, Map<String, ?> params) {
        log("event " + event + " value " + value + " " + params);
    }

    public static synchronized void setUserId(String userId) {
        sUserId = userId;
    }

    public static synchronized void setUserAttributes(Map<String, ?> attributes) {
        sUserAttributes = attributes;
        log("user attributes " + attributes);
    }

    private static void log(String message) {
        if (sVerbose) {
            Log.d(TAG, message);
        }
    }
}
