/*
 * Links one event to one tag with a priority, keyed by the event's numeric id2 and the tag's id.
 * The two-argument constructor builds such a link from the keys alone, leaving priority at 0 and
 * the nested Event and Tag null.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

public class EventTag {

    @SerializedName("Event")
    private Event event;

    /**
     * The event is referenced only by its numeric id2, not by the provider id string and provider
     * name that other models use as a key.
     */
    @SerializedName("EventId2")
    private long eventId2;

    @SerializedName("Priority")
    private int priority;

    @SerializedName("Tag")
    private Tag tag;

    @SerializedName("TagId")
    private long tagId;

    public EventTag() {}

    public EventTag(long eventId2, long tagId) {
        this();
        this.eventId2 = eventId2;
        this.tagId = tagId;
    }

    public long getEventId2() {
        return eventId2;
    }

    public int getPriority() {
        return priority;
    }

    public long getTagId() {
        return tagId;
    }

    public Event getEvent() {
        return event;
    }

    public Tag getTag() {
        return tag;
    }

    public void setEventId2(long eventId2) {
        this.eventId2 = eventId2;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }
}
