package com.pelvador.craze.profile;

import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class EventActivity extends ActivityItem {
    /**
     * User that initiated activity.
     */
    @Expose
    @SerializedName("Actor")
    private UserWrapper mActor;
    /**
     * Event affected by activity.
     */
    @Expose
    @SerializedName("Event")
    private EventWrapper mEvent;

    /**
     * Initializes activity item instance
     *
     * @param user user that initiated activity.
     * @param event event affected by activity.
     * @param activityType type of activity
     * @param activityDate date when activity occurred.
     * @param id unique identifier of activity.
     */
    public EventActivity(UserWrapper user, EventWrapper event, CategoryType categoryType,
            ActionType activityType, Date activityDate, long id) {
        // The base class keeps category, action type, date and id; this class adds only the actor
        // and the event.
        super(categoryType, activityType, activityDate, id);

        mEvent = event;
        mActor = user;
    }

    public UserWrapper getActor() {
        return mActor;
    }

    public EventWrapper getEvent() {
        return mEvent;
    }
}
