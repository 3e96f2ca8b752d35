/*
 * Pairs a user and an event, each named by an id and a provider string, with a numeric category id
 * and optional nested Category, Event and User objects, for Gson mapping.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.google.gson.annotations.SerializedName;

public class RecategorizationRequest 
{
	public RecategorizationRequest()
	{
		super();
	}
	
	/**
	 * Sets only the four id strings; the category id stays 0 and the nested objects stay null
	 * until set.
	 */
	public RecategorizationRequest(String userId, String userProvider, String eventId, String eventProvider)
	{
		this();
		setUserId(userId);
		setUserProvider(userProvider);
		setEventId(eventId);
		setEventProvider(eventProvider);
	}
		
	@SerializedName("UserId")
	private String mUserId;
	
	@SerializedName("UserProvider")
	private String mUserProvider;
	
	@SerializedName("EventId")
	private String mEventId;
	
	@SerializedName("EventProvider")
	private String mEventProvider;

	/**
	 * Primitive long, so an absent key reads as 0.
	 */
	@SerializedName("CategoryId")
	private long mCategoryId;	
	
	/**
	 * The JSON keys CategoryWrapper and EventWrapper differ from the field names, and renaming the
	 * keys would stop these objects from being filled.
	 */
	@SerializedName("CategoryWrapper")
	private Category mCategory;
	
	@SerializedName("EventWrapper")
	private Event mEvent;
	
	/**
	 * Nested user, independent of the UserId and UserProvider strings; nothing here keeps the two
	 * consistent.
	 */
	@SerializedName("User")
	private User mUser;

	public long getCategoryId() 
	{
		return mCategoryId;
	}

	public String getEventId() 
	{
		return mEventId;
	}

	public String getEventProvider() 
	{
		return mEventProvider;
	}

	public String getUserId() 
	{
		return mUserId;
	}

	public String getUserProvider() 
	{
		return mUserProvider;
	}

	public Category getCategory() 
	{
		return mCategory;
	}

	public Event getEvent() {
		return mEvent;
	}

	public User getUser() {
		return mUser;
	}

	public void setCategoryId(long categoryId) 
	{
		this.mCategoryId = categoryId;
	}

	public void setEventId(String eventId) 
	{
		this.mEventId = eventId;
	}

	public void setEventProvider(String eventProvider) 
	{
		this.mEventProvider = eventProvider;
	}

	public void setUserId(String userId) 
	{
		this.mUserId = userId;
	}

	public void setUserProvider(String userProvider) 
	{
		this.mUserProvider = userProvider;
	}

	public void setCategory(Category category) 
	{
		this.mCategory = category;
	}

	public void setEvent(Event event) 
	{
		this.mEvent = event;
	}

	public void setUser(User user) 
	{
		this.mUser = user;
	}
	
	
}
