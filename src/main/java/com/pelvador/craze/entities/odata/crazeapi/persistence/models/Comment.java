/*
 * Models a text comment by a user on a plan. Like the other models, it identifies both owner and
 * plan by a provider-specific id, a numeric id2 and a provider name. The three-argument
 * constructor builds a new comment from two Ids and the text, leaving id and date unset. The
 * String constructor makes a reference that carries only the comment's id.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.pelvador.craze.entities.Id;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Comment {

    public static final String OWNER_ID = "OwnerId";

    public static final String OWNER_ID2 = "OwnerId2";

    public static final String OWNER_PROVIDER = "OwnerProvider";

    public static final String PLAN_ID = "PlanId";

    public static final String PLAN_ID2 = "PlanId2";

    public static final String PLAN_PROVIDER = "PlanProvider";

    @SerializedName("Id")
    private String id;

    /**
     * The member names OwnerId2 and PlanId2 are written as literals here, not through OWNER_ID2
     * and PLAN_ID2. They must stay equal to those constants, or queries built from the constants
     * name a different member.
     */
    @SerializedName("OwnerId2")
    private long ownerId2;

    @SerializedName(OWNER_ID)
    private String ownerId;

    @SerializedName(OWNER_PROVIDER)
    private String ownerProvider;

    @SerializedName("PlanId2")
    private long planId2;

    /**
     * planId and planProvider have no getters; of the plan key, only planId2 can be read back.
     */
    @SerializedName(PLAN_ID)
    private String planId;

    @SerializedName(PLAN_PROVIDER)
    private String planProvider;

    @SerializedName("Text")
    private String text;

    @SerializedName("Date")
    private Date date;

    @SerializedName("Owner")
    private User owner;

    /**
     * Both Ids, and the provider of each, must be non-null, because getProvider().toString() is
     * called on each one.
     */
    public Comment(Id ownerId, Id planId, String text) {
        this.ownerId2 = ownerId.getId2();
        this.ownerId = ownerId.getIdFromProvider();
        this.ownerProvider = ownerId.getProvider().toString();
        this.planId2 = planId.getId2();
        this.planId = planId.getIdFromProvider();
        this.planProvider = planId.getProvider().toString();
        this.text = text;
    }

    public Comment() {}

    public Comment(String id) {
        this();
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerProvider() {
        return ownerProvider;
    }

    public String getText() {
        return text;
    }

    public User getOwner() {
        return owner;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setOwnerProvider(String ownerProvider) {
        this.ownerProvider = ownerProvider;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public long getOwnerId2() {
        return ownerId2;
    }

    public long getPlanId2() {
        return planId2;
    }
}
