/*
 * Represents one user's attendance at an event, as exchanged with the API through Gson. Both the
 * event and the user are keyed by three values: a provider-specific id string, a numeric id2 and a
 * provider name. The public constants hold the same JSON member names the annotations use, so
 * other code can refer to those properties by constant. The two-argument constructor fills the six
 * key fields from Id objects. The rest, including the nested Event, User and inviter, is filled by
 * deserialization or by setters.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.pelvador.craze.entities.Id;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Attendance {
    public static final String EVENT_ID = "EventId";
    public static final String EVENT_ID2 = "EventId2";
    public static final String EVENT_PROVIDER = "EventProvider";

    public static final String USER_ID = "UserId";
    public static final String USER_ID2 = "UserId2";
    public static final String USER_PROVIDER = "UserProvider";

    public static final String TYPE = "Type";

    public static final String EVENT = "Event";

    @SerializedName("Date")
    private Date date;

    @SerializedName(USER_ID)
    private String userId;

    @SerializedName(EVENT_ID)
    private String eventId;

    /**
     * eventId2 and userId2 are primitives that default to 0, and they have no getter or setter.
     * Only the Id constructor or Gson ever sets them.
     */
    @SerializedName(EVENT_ID2)
    private long eventId2;

    @SerializedName(USER_ID2)
    private long userId2;

    @SerializedName(TYPE)
    private String type;

    @SerializedName(USER_PROVIDER)
    private String userProvider;

    @SerializedName(EVENT_PROVIDER)
    private String eventProvider;

    @SerializedName("InviterId")
    private String inviterId;

    @SerializedName("InviterProvider")
    private String inviterProvider;

    @SerializedName(EVENT)
    private Event event;

    @SerializedName("Inviter")
    private User inviter;

    @SerializedName("User")
    private User user;



    public Attendance() {}

    /**
     * Both Ids, and the provider of each, must be non-null, or this throws NullPointerException.
     * The provider is stored as its toString text, not as the object.
     */
    public Attendance(Id eventId, Id userId) {
        this();
        this.eventId2 = eventId.getId2();
        this.eventId = eventId.getIdFromProvider();
        this.eventProvider = eventId.getProvider().toString();
        this.userId2 = userId.getId2();
        this.userId = userId.getIdFromProvider();
        this.userProvider = userId.getProvider().toString();
    }

    public Date getDate() {
        return date;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventProvider() {
        return eventProvider;
    }

    public String getInviterId() {
        return inviterId;
    }

    public String getInviterProvider() {
        return inviterProvider;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserProvider() {
        return userProvider;
    }

    public Event getEvent() {
        return event;
    }

    public User getInviter() {
        return inviter;
    }

    public User getUser() {
        return user;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setEventProvider(String eventProvider) {
        this.eventProvider = eventProvider;
    }

    public void setInviterId(String inviterId) {
        this.inviterId = inviterId;
    }

    public void setInviterProvider(String inviterProvider) {
        this.inviterProvider = inviterProvider;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserProvider(String userProvider) {
        this.userProvider = userProvider;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public void setInviter(User inviter) {
        this.inviter = inviter;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
