/*
 * Toggle button that shows a selected or unselected icon and can send a follow or
 * notification-subscription request when tapped. setButtonType picks the icon set and which
 * requests are sent, and setState redraws the icon and background. setOnSuccessAfteClickListener
 * installs a click handler that blocks further taps, flips the visual state as soon as the request
 * starts, and flips it back with a toast if the request fails. On success it runs the caller's
 * callback. Analytics events go to the tracker and screen name given by setTrackerInfo.
 */
package com.pelvador.craze.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.google.android.gms.analytics.Tracker;

public class ActionButton extends FrameLayout {

    public enum ButtonType {
        FOLLOW,
        PLUS,
        NOTIFICATION
    }

    /**
     * Static, so all ActionButton instances share one value, and each construction reloads it from
     * the accent color resource; it is the icon tint for the unselected state.
     */
    private static int mAccentColor;

    private ButtonType mType = ButtonType.FOLLOW;
    private ImageView mButtonPicture;
    private View mButtonBackground;
    private View.OnClickListener mOnClickListener;
    /**
     * False from the moment a click is accepted until the handler's onSuccess or onFailure runs;
     * taps in between are ignored, so each button has at most one request in flight.
     */
    private boolean mIsClickable = true;
    /**
     * The state currently drawn; a click flips it as soon as its request starts, before any
     * response arrives.
     */
    private boolean mIsSelected;
    private Tracker mTracker;
    private String mTrackerScreenName;

    public ActionButton(Context context) {
        super(context);
        initialize(context);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.action_button, this);

        mButtonBackground = findViewById(R.id.dark_accent_button_background);
        mButtonPicture = (ImageView) findViewById(R.id.follow_button_picture);
        mAccentColor = context.getResources().getColor(R.color.accent_color);
    }

    /**
     * Only stores the type and does not redraw, so call it before setState or the icon shown will
     * still belong to the previous type.
     */
    public void setButtonType(final ButtonType type) {
        mType = type;
    }

    public void setTrackerInfo(Tracker tracker, String trackerScreenName) {
        mTracker = tracker;
        mTrackerScreenName = trackerScreenName;
    }

    public boolean getState() {
        return mIsSelected;
    }

    /**
     * Redraws immediately but sends no request and does not invoke the click listener; callers use
     * it to show a known state, and the click handler uses it to flip the state.
     */
    public void setState(final boolean isSelected) {
        mIsSelected = isSelected;
        handleStateChange(mIsSelected);
    }

    private void handleStateChange(final boolean isSelected) {

        int imageResourceId = 0;
        if (isSelected) {

            if (mType == ButtonType.FOLLOW) {
                imageResourceId = R.drawable.ic_following;
            } else if (mType == ButtonType.PLUS) {
                imageResourceId = R.drawable.joined_button;
            } else if (mType == ButtonType.NOTIFICATION) {
                imageResourceId = R.drawable.ic_notifications;
            }

            // Selected look: opaque white icon over the visible accent background. The unselected
            // branch tints the icon with the accent color and sets the background to GONE, so it
            // takes no space.
            mButtonPicture.setColorFilter(0xffffffff);
            mButtonBackground.setVisibility(View.VISIBLE);

        } else {
            if (mType == ButtonType.FOLLOW) {
                imageResourceId = R.drawable.ic_follow;
            } else if (mType == ButtonType.PLUS) {
                imageResourceId = R.drawable.join_button;
            } else if (mType == ButtonType.NOTIFICATION) {
                imageResourceId = R.drawable.ic_notifications;
            }

            mButtonPicture.setColorFilter(mAccentColor);
            mButtonBackground.setVisibility(View.GONE);
        }

        mButtonPicture.setImageResource(imageResourceId);
    }

    /**
     * The callback may be null and runs only after a successful request; targetId is the user or
     * item the follow or subscription request is sent for.
     */
    public void setOnSuccessAfteClickListener(final Runnable callback, final Id targetId) {
        mOnClickListener = new OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Clears the flag before building the handler, so a second tap made while the
                // request is pending does nothing.
                if (mIsClickable) {
                    mIsClickable = false;
                    // This handler has the abillity to check the status
                    // of the request and switch the buttons as a callback
                    // on success or failure.
                    AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            super.onStart();
                            // Optimistic flip when the request begins, so the icon changes before
                            // the server answers; the choice of request below was made from the
                            // value before this flip.
                            setState(!mIsSelected);
                        }

                        @Override
                        public void onSuccess(final String content) {
                            // The state was already flipped in onStart, so success only runs the
                            // callback and re-enables clicks.
                            if (callback != null) {
                                callback.run();
                            }
                            mIsClickable = true;
                        }

                        @Override
                        public void onFailure(final Throwable error, final String content) {
                            Toast.makeText(v.getContext(), R.string.error_something_went_wrong,
                                    Toast.LENGTH_SHORT).show();
                            // Reverts the optimistic flip. For example, a FOLLOW button that went
                            // from ic_follow to ic_following returns to ic_follow, and a short
                            // error toast is shown.
                            setState(!mIsSelected);
                            mIsClickable = true;
                        }
                    };

                    // Chooses the request from the state at tap time: a selected button sends
                    // unfollow or unsubscribe, an unselected one sends follow or subscribe.
                    if (mIsSelected) {
                        // Do unfollow.
                        trackSelectedState(v.getContext(), handler, targetId);
                    } else {
                        // Do follow.
                        trackUnselectedState(v.getContext(), handler, targetId);
                    }
                }
            }

        };

        // Kept in a field and registered as this view's click listener, replacing any listener set
        // before.
        setOnClickListener(mOnClickListener);
    }

    /**
     * Handles a tap on a button that is currently selected: it logs the undo action to both
     * analytics services, then sends the request with the shared handler.
     */
    private void trackSelectedState(final Context context, final AsyncHttpResponseHandler handler,
            final Id targetId) {

        // The current user's id is the subject of every request; targetId is the object.
        UserWrapper currentUser = UserWrapper.getCurrentUser(context);
        if (mType == ButtonType.FOLLOW) {
            LeanplumUtils.trackEvent("Unfollow user", 1, mTrackerScreenName, 1);
            AnalyticsUtils.trackEvent(
                    mTracker,
                    mTrackerScreenName,
                    "Change friendship",
                    "Unfollow",
                    -1);
            ODataClient.unfollowUser(context, currentUser.getUserId(), targetId).execute(handler);
        } else if (mType == ButtonType.NOTIFICATION) {
            AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Notifications", "Unsubscribe",
                    -1);
            LeanplumUtils.trackEvent("Unsubscribe notifications", 1,
                        mTrackerScreenName, 1);
            ODataClient.updateNotificationSubscription(context, false,
                currentUser.getUserId(), targetId)
                .execute(handler);
        } else if (mType == ButtonType.PLUS) {
            // No request is sent and onStart is never called, so the shown state is not changed
            // here; this runs the callback and re-enables clicks at once, on the same thread.
            handler.onSuccess("");
        }
    }

    /**
     * Mirror of trackSelectedState for a tap on an unselected button: it logs a follow or
     * subscribe event and sends the matching request.
     */
    private void trackUnselectedState(final Context context, final AsyncHttpResponseHandler handler,
            final Id targetId) {

        UserWrapper currentUser = UserWrapper.getCurrentUser(context);
        if (mType == ButtonType.FOLLOW) {
            LeanplumUtils.trackEvent("Follow user", 1, mTrackerScreenName, 1);
            AnalyticsUtils.trackEvent(
                    mTracker,
                    mTrackerScreenName,
                    "Change friendship",
                    "Follow",
                    -1);
            ODataClient.followUser(context, currentUser.getUserId(), targetId, false).execute(
                    handler);
        } else if (mType == ButtonType.NOTIFICATION) {
            LeanplumUtils.trackEvent("Subscribe notifications", 1,
                        mTrackerScreenName, 1);
            AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Notifications", "Subscribe",
                    -1);
            ODataClient.updateNotificationSubscription(context, true,
                currentUser.getUserId(), targetId)
                .execute(handler);
        } else if (mType == ButtonType.PLUS) {
            // As in the selected case, PLUS only calls onSuccess directly, with an empty body.
            handler.onSuccess("");
        }
    }

}
