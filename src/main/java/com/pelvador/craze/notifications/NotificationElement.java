/*
 * Base for notification list rows: each subclass wraps one parsed activity item and inflates or
 * rebinds its own row view in createView. The static factory maps parsed ActivityItems to the
 * matching element subclass, and the shared handler lets a row start another screen.
 */
package com.pelvador.craze.notifications;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvador.craze.profile.ActivityItem;
import com.pelvador.craze.profile.StartActivityHandler;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public abstract class NotificationElement {
    
    /**
     * Shared formatter for the day and short month name, such as "5 Mar".
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat sListItemActivityDateFormat = new SimpleDateFormat("d MMM");
    
    protected StartActivityHandler mStartActivityHandler;
    
    public void setStartActivityHandler(StartActivityHandler startActivityHandler){
        mStartActivityHandler = startActivityHandler;
    }
    
    public static ArrayList<NotificationElement> transformActivityImtes(Tracker tracker, String trackerScreenName, ArrayList<ActivityItem> activityItems){
        ArrayList<NotificationElement> notificationElements = new ArrayList<NotificationElement>();
        // A null list yields an empty result. Items are matched on their notification subclass; an
        // item of any other type still adds a null entry, so the output is always as long as the
        // input.
        for(int i = 0; activityItems != null && i< activityItems.size(); i++){
            NotificationElement notificationElement = null;
            ActivityItem item = activityItems.get(i);
            if(item instanceof NotificationEventActivity){
                notificationElement = new NotificationEventElement((NotificationEventActivity)item);
            }else if(item instanceof NotificationFollowActivity){
                notificationElement = new NotificationFollowElement(tracker, trackerScreenName, (NotificationFollowActivity)item);
            }else if(item instanceof NotificationPlanActivity){
                notificationElement = new NotificationPlanElement((NotificationPlanActivity)item);
            }
            
            notificationElements.add(notificationElement);
        }
        return notificationElements;
    }
    
    /**
     * view is a recycled row or null, and the implementation returns the bound row.
     */
    public abstract View createView(View view, LayoutInflater inflater, ViewGroup parent);
}
