/*
 * Follow notification record: a FollowedActivity plus the read flag that Gson maps from the JSON
 * "Read" field, which the follow row uses to choose its read or unread colours.
 */
package com.pelvador.craze.notifications;

import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.profile.ActionType;
import com.pelvador.craze.profile.CategoryType;
import com.pelvador.craze.profile.FollowedActivity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class NotificationFollowActivity extends FollowedActivity {
    
    @Expose @SerializedName("Read")
    private boolean mIsRead;

    /**
     * isRead sets the same flag Gson fills, for items built in code.
     */
    public NotificationFollowActivity(UserWrapper actor, UserWrapper user, CategoryType category, ActionType actionType, Date activityDate, boolean isRead, long activityId) {
        super(actor, user, category, actionType, activityDate, activityId);
        mIsRead = isRead;
    }
    
    public void setIsRead(boolean value){
        mIsRead = value;
    }
    
    public boolean getIsRead(){
        return mIsRead;
    }
}
