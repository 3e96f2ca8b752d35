/*
 * Records that a user has marked interest in a plan, mapped to JSON through Gson. The plan and the
 * user are each stored as a numeric id, a provider id string and a provider name, and the record
 * can carry the expanded Plan and User objects. The constants name the JSON keys of the id fields.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.pelvador.craze.entities.Id;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Intent 
{
	public static final String USER_ID2 = "UserId2";
	public static final String USER_ID = "UserId";
	public static final String USER_PROVIDER = "UserProvider";

	public static final String PLAN_ID2 = "PlanId2";
	public static final String PLAN_ID = "PlanId";
	public static final String PLAN_PROVIDER = "PlanProvider";

	public Intent ()
	{
		super ();
	}

	//Plan id and user id
	public Intent(Id planId, Id userId)
	{
		// Argument order is plan first, then user. Each Id is split into id2, provider id and
		// provider name, with id2 written directly because it has no setter.
		this ();
		this.mPlanId2 = planId.getId2();
		setPlanId(planId.getIdFromProvider());
		setPlanProvider(planId.getProvider().toString());
		this.mUserId2 = userId.getId2();
		setUserId(userId.getIdFromProvider());
		setUserProvider (userId.getProvider().toString());
	}

	/**
	 * Not set by either constructor, so it is null until setDate or deserialization.
	 */
	@SerializedName("Date")
	private Date mDate;	

	@SerializedName(PLAN_ID)
	private String mPlanId;

	/**
	 * Primitive long, so a missing key deserializes to 0 rather than null.
	 */
	@SerializedName(PLAN_ID2)
	private long mPlanId2;

	@SerializedName(PLAN_PROVIDER)
	private String mPlanProvider;

	@SerializedName(USER_ID)
	private String mUserId;

	@SerializedName(USER_ID2)
	private long mUserId2;

	@SerializedName(USER_PROVIDER)
	private String mUserProvider;	

	@SerializedName("Plan")
	private Plan mPlan;	

	@SerializedName("User")
	private User mUser;	

	public Date getDate() 
	{
		return mDate;
	}

	public String getPlanId() 
	{
		return mPlanId;
	}

	public String getPlanProvider() 
	{
		return mPlanProvider;
	}

	public String getUserId() 
	{
		return mUserId;
	}

	public String getUserProvider() 
	{
		return mUserProvider;
	}

	public long getPlanId2() 
	{
		return mPlanId2;
	}

	public long getUserId2() 
	{
		return mUserId2;
	}

	public Plan getPlan() 
	{
		return mPlan;
	}

	public User getUser() 
	{
		return mUser;
	}

	public void setDate(Date date) 
	{
		this.mDate = date;
	}

	public void setPlanId(String planId) 
	{
		this.mPlanId = planId;
	}

	public void setPlanProvider(String planProvider) 
	{
		this.mPlanProvider = planProvider;
	}

	public void setUserId(String userId) 
	{
		this.mUserId = userId;
	}

	public void setUserProvider(String userProvider) 
	{
		this.mUserProvider = userProvider;
	}

	public void setPlan(Plan plan) 
	{
		this.mPlan = plan;
	}

	public void setUser(User user) 
	{
		this.mUser = user;
	}
}
