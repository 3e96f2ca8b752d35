/*
 * Read-only Gson target that groups an event with its creator, host and list of attending users.
 * The JSON member names live in private constants that only the annotations use, and the class has
 * no setters and no constructor beyond the default.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventPlan {

    private static final String CREATOR = "Creator";

    private static final String HOST = "Host";

    private static final String EVENT = "Event";

    private static final String ATTENDEES = "Attendees";

    @SerializedName(CREATOR)
    private User creator;

    @SerializedName(HOST)
    private User host;

    @SerializedName(EVENT)
    private Event event;

    @SerializedName(ATTENDEES)
    private List<User> attendees;

    public User getCreator() {
        return creator;
    }

    public User getHost() {
        return host;
    }

    public Event getEvent() {
        return event;
    }

    public List<User> getAttendees() {
        return attendees;
    }
}
