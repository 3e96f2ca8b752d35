package com.pelvador.craze.profile;

import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.UserWrapper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FollowedActivity extends ActivityItem {
    /**
     * User that initiated activity.
     */
    @Expose
    @SerializedName("Actor")
    private UserWrapper mActor;
    /**
     * User that is affected by activity (eg. followed).
     */
    @Expose
    @SerializedName("User")
    private UserWrapper mUser;

    /**
     * Initializes activity item instance
     *
     * @param actor user that initiated activity.
     * @param someUser user affected by activity.
     * @param activityType type of activity
     * @param activityDate date when activity occurred.
     * @param id unique identifier of activity.
     */
    public FollowedActivity(UserWrapper actor, UserWrapper someUser, CategoryType categoryType,
            ActionType activityType, Date activityDate, long id) {
        super(categoryType, activityType, activityDate, id);

        mUser = someUser;
        mActor = actor;
    }

    public UserWrapper getActor() {
        return mActor;
    }

    public UserWrapper getUser() {
        return mUser;
    }

    public void setUser(UserWrapper user) {
        mUser = user;
    }

    public void setActor(UserWrapper actor) {
        mActor = actor;
    }

    /**
     * Returns the affected user's id, not the activity id passed to the base class. This and the
     * two getters below fail if User is null.
     */
    public Id getId() {
        return mUser.getUserId();
    }

    public String getDisplayName() {
        return mUser.getDisplayName();
    }

    public String getPictureUrl() {
        return mUser.getPictureUrl();
    }
}
