package com.pelvador.craze.profile;

import com.pelvador.craze.entities.PlanWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PlanActivity extends ActivityItem {
    /**
     * User that initiated activity.
     */
    @Expose
    @SerializedName("Actor")
    private UserWrapper mActor;
    /**
     * Plan affected by activity.
     */
    @Expose
    @SerializedName("Plan")
    private PlanWrapper mPlan;

    /**
     * Initializes activity item instance
     *
     * @param user user that initiated activity.
     * @param plan plan affected by activity.
     * @param activityType type of activity
     * @param activityDate date when activity occurred.
     * @param id unique identifier of activity.
     */
    public PlanActivity(UserWrapper user, PlanWrapper plan, CategoryType categoryType,
                        ActionType activityType, Date activityDate, long id) {
        // The base class keeps category, action type, date and id; this class adds only the actor
        // and the plan.
        super(categoryType, activityType, activityDate, id);

        mPlan = plan;
        mActor = user;
    }

    public UserWrapper getActor() {
        return mActor;
    }

    public PlanWrapper getPlan() {
        return mPlan;
    }
}
