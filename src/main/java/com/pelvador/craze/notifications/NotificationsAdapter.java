/*
 * Feeds a list of NotificationElement objects to a list view and lets each element build its own
 * row. getView hands the adapter's StartActivityHandler to the element just before createView, so
 * listeners inside the row can start screens. getItemViewType sorts elements by class into three
 * types, so the list reuses a row only for an element of the same class.
 */
package com.pelvador.craze.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelvador.craze.profile.StartActivityHandler;

import java.util.List;

public class NotificationsAdapter extends ArrayAdapter<NotificationElement> {

    /**
     * Must cover every value getItemViewType returns (0 to 2); the list rejects a type at or above
     * this count.
     */
    private static final int TYPE_MAX_COUNT = 3;

    private static final int EVENT_NOTIFICATION = 0;
    private static final int FOLLOWED_NOTIFICATION = 1;
    private static final int PLAN_NOTIFICATION = 2;

    private static final String TAG = NotificationsAdapter.class.getSimpleName();

    private Context mContext;
    private List<NotificationElement> mNotificationElements;
    private StartActivityHandler mStartActivityHandler;
    private LayoutInflater mInflater;

    public NotificationsAdapter(Context context, List<NotificationElement> objects) {
        super(context, 0, objects);
        // getView indexes this list directly, while getItemViewType goes through ArrayAdapter's
        // getItem.
        mNotificationElements = objects;
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Whatever is set here, null included, goes to each element the next time its row is bound.
     */
    public void setStartActivityHandler(StartActivityHandler startActivityHandler) {
        this.mStartActivityHandler = startActivityHandler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationElement notificationElement = mNotificationElements.get(position);
        // Set on every bind, so a handler replaced later reaches the elements already on screen
        // once their rows rebind.
        notificationElement.setStartActivityHandler(mStartActivityHandler);
        View rowView = notificationElement.createView(convertView, mInflater, parent);
        return rowView;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end, and elements of any other class, fall back to type 0.
        int type = EVENT_NOTIFICATION;
        if (getCount() > position) {
            NotificationElement element = getItem(position);

            if (element instanceof NotificationEventElement) {
                type = EVENT_NOTIFICATION;
            } else if (element instanceof NotificationFollowElement) {
                type = FOLLOWED_NOTIFICATION;
            } else if (element instanceof NotificationPlanElement) {
                type = PLAN_NOTIFICATION;
            }
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }
}
