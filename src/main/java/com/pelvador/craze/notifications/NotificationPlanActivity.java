/*
 * Plan notification record: a PlanActivity plus a read flag that Gson maps from the JSON "Read"
 * field and that can be changed later through the setter to mark the item read or unread.
 */
package com.pelvador.craze.notifications;

import com.pelvador.craze.entities.PlanWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.profile.ActionType;
import com.pelvador.craze.profile.CategoryType;
import com.pelvador.craze.profile.PlanActivity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class NotificationPlanActivity extends PlanActivity {

    @Expose @SerializedName("Read")
    private boolean mIsRead;
    
    /**
     * isRead sets the same flag that Gson fills when parsing, for items built in code.
     */
    public NotificationPlanActivity(UserWrapper actor, PlanWrapper planWrapper, CategoryType category,
            ActionType actionType, Date activityDate, boolean isRead, long activityId) {
        super(actor, planWrapper, category, actionType, activityDate, activityId);
        mIsRead = isRead;
    }
    
    public void setIsRead(boolean value){
        mIsRead = value;
    }
    
    public boolean getIsRead(){
        return mIsRead;
    }

}
