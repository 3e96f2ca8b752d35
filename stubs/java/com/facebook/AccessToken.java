/*
 * Stand-in for the Facebook SDK's access token: the token of the signed-in Facebook user. The
 * current token is kept in the stand-in's own SharedPreferences once FacebookSdk.sdkInitialize has
 * run, so a returning user is recognised after an activity or process restart.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static final String PREFS = "facebook_stand_in_access_token";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_EXPIRES = "expires";

    /** Used only while no context is known (sdkInitialize not called yet). */
    private static AccessToken sCurrentInMemory;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Date mExpires;

    public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        mToken = token;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        mExpires = expires;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public boolean isExpired() {
        return !new Date().before(mExpires);
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        Context context = FacebookSdk.getApplicationContext();
        if (context == null) {
            return sCurrentInMemory;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            return null;
        }
        return new AccessToken(token, prefs.getString(KEY_USER_ID, null),
                prefs.getStringSet(KEY_PERMISSIONS, Collections.<String>emptySet()),
                new Date(prefs.getLong(KEY_EXPIRES, 0L)));
    }

    /** A null token signs the user out. */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrentInMemory = token;
        Context context = FacebookSdk.getApplicationContext();
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (token == null) {
            editor.clear();
        } else {
            editor.putString(KEY_TOKEN, token.mToken)
                    .putString(KEY_USER_ID, token.mUserId)
                    .putStringSet(KEY_PERMISSIONS, new HashSet<String>(token.mPermissions))
                    .putLong(KEY_EXPIRES, token.mExpires.getTime());
        }
        editor.commit();
    }
}
