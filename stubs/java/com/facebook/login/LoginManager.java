/*
 * Stand-in for the Facebook SDK's log-in manager. There is no Facebook dialog here: a log-in
 * signs in the user that the settings name, the system properties craze.facebook.userId (default
 * "100001") and craze.facebook.token (default "token-" + the user id), grants the permissions asked
 * for (added to those of the same user's current token), makes that the current AccessToken and
 * hands a LoginResult, on the main looper, to the callback last registered (the registering
 * screen is the one in front when a log-in starts).
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class LoginManager {

    private static final String USER_ID_PROPERTY = "craze.facebook.userId";
    private static final String TOKEN_PROPERTY = "craze.facebook.token";
    private static final String DEFAULT_USER_ID = "100001";

    private static final long TOKEN_LIFETIME_MILLIS = TimeUnit.DAYS.toMillis(60);

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Activity activity, final Collection<String> permissions) {
        FacebookSdk.sdkInitialize(activity);
        final FacebookCallback<LoginResult> callback = mCallback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String userId = System.getProperty(USER_ID_PROPERTY, DEFAULT_USER_ID);
                String token = System.getProperty(TOKEN_PROPERTY, "token-" + userId);
                Set<String> granted = new HashSet<String>(permissions);
                AccessToken previous = AccessToken.getCurrentAccessToken();
                if (previous != null && userId.equals(previous.getUserId())) {
                    granted.addAll(previous.getPermissions());
                }
                AccessToken accessToken = new AccessToken(token, userId, granted,
                        new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS));
                AccessToken.setCurrentAccessToken(accessToken);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }
}
