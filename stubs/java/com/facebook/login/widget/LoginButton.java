/*
 * Stand-in for the Facebook SDK's log-in button: a plain button that, when clicked, runs the
 * click listener the app set and then a log-in with the read permissions set on it, through
 * LoginManager (see there for the user it signs in).
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Every click runs the app's click listener and then a read-permission log-in, even when a user is
 * already signed in, whereas the SDK's button offers to log out then; the label never changes to a
 * log-out text.
 */
public class LoginButton extends Button {

    private List<String> mReadPermissions = new ArrayList<String>();
    private OnClickListener mExternalOnClickListener;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mExternalOnClickListener != null) {
                    mExternalOnClickListener.onClick(v);
                }
                LoginManager.getInstance().logInWithReadPermissions(findActivity(), mReadPermissions);
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        mReadPermissions = new ArrayList<String>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        mExternalOnClickListener = listener;
    }

    private Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
