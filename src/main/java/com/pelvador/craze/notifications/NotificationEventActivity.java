/*
 * Event notification record: an EventActivity plus the read flag that Gson maps from the JSON
 * "Read" field, which the event row uses to pick its read or unread background.
 */
package com.pelvador.craze.notifications;

import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.profile.ActionType;
import com.pelvador.craze.profile.CategoryType;
import com.pelvador.craze.profile.EventActivity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class NotificationEventActivity extends EventActivity {
    
    @Expose @SerializedName("Read")
    private boolean mIsRead;

    /**
     * isRead sets the same flag that Gson fills when parsing, for items built in code.
     */
    public NotificationEventActivity(UserWrapper actor, EventWrapper eventWrapper, CategoryType category, ActionType actionType, Date activityDate, boolean isRead, long activityId) {
        super(actor, eventWrapper, category, actionType, activityDate, activityId);
        mIsRead = isRead;
    }
    
    public void setIsRead(boolean value){
        mIsRead = value;
    }
    
    public boolean getIsRead(){
        return mIsRead;
    }
}
