/*
 * Holds one follow relation between two users as a Gson-mapped record. The follower side and the
 * followed side each carry a numeric id, a provider-specific id string and a provider name,
 * alongside a notifications flag, a date and the two expanded User objects. The public string
 * constants double as the JSON key names for those fields, so a key can be referenced elsewhere
 * without repeating the literal.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.pelvador.craze.entities.Id;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Friendship 
{
	/**
	 * Leaves every field at its default; Gson can build instances through this constructor before
	 * filling fields from JSON.
	 */
	public Friendship ()
	{
		super ();
	}
	
	/**
	 * Splits each Id into its three parts. The numeric parts are written straight to the fields
	 * because no setter exists for them. The date and both User objects stay null until they are
	 * set or deserialized.
	 */
	public Friendship(Id followerId, Id followedId, boolean notificationsEnabled)
	{
		this ();
		
		this.mFollowerId2 = followerId.getId2();
		setFollowerId(followerId.getIdFromProvider());
		setFollowerProvider(followerId.getProvider().toString());
		
		this.mFollowedId2 = followedId.getId2();
		setFollowedId(followedId.getIdFromProvider());
		setFollowedProvider(followedId.getProvider().toString());
		setNotificationsEnabled(notificationsEnabled);
	}
	
	public static final String FOLLOWER_ID2 = "FollowerId2";
	public static final String FOLLOWER_ID = "FollowerId";
	public static final String FOLLOWER_PROVIDER = "FollowerProvider";
	
	public static final String FOLLOWED_ID2 = "FollowedId2";
	public static final String FOLLOWED_ID = "FollowedId";
	public static final String FOLLOWED_PROVIDER = "FollowedProvider";
	public static final String NOTIFICATIONS_ENABLED = "NotificationsEnabled";
	
	@SerializedName("Date")
	private Date mDate;	
	
	@SerializedName(FOLLOWED_ID2)
	private Long mFollowedId2;
	

	@SerializedName(FOLLOWED_ID)
	private String mFollowedId;

	@SerializedName(FOLLOWED_PROVIDER)
	private String mFollowedProvider;
	
	@SerializedName(NOTIFICATIONS_ENABLED)
	private boolean mNotificationsEnabled;
	
	@SerializedName(FOLLOWER_ID2)
	private Long mFollowerId2;

	@SerializedName(FOLLOWER_ID)
	private String mFollowerId;

	@SerializedName(FOLLOWER_PROVIDER)
	private String mFollowerProvider;	
	
	/**
	 * Nested objects, filled only when the JSON carries them; the id fields above are set on their
	 * own and are not derived from these.
	 */
	@SerializedName("Follower")
	private User mFollower;
	
	@SerializedName("Followed")
	private User mFollowed;

	public Date getDate() 
	{
		return mDate;
	}

	public String getFollowedId() 
	{
		return mFollowedId;
	}

	public String getFollowedProvider() 
	{
		return mFollowedProvider;
	}

	public String getFollowerId() 
	{
		return mFollowerId;
	}

	public String getFollowerProvider() 
	{
		return mFollowerProvider;
	}

	public boolean getNotificationsEnabled() 
	{
		return mNotificationsEnabled;
	}
	
	public User getFollowed() 
	{
		return mFollowed;
	}

	public User getFollower() 
	{
		return mFollower;
	}

	public void setDate(Date date) 
	{
		this.mDate = date;
	}

	public void setFollowedId(String followedId) 
	{
		this.mFollowedId = followedId;
	}

	public void setFollowedProvider(String followedProvider) 
	{
		this.mFollowedProvider = followedProvider;
	}
	
	public void setNotificationsEnabled(boolean notificationsEnabled) 
	{
		this.mNotificationsEnabled = notificationsEnabled;
	}

	public void setFollowerId(String followerId) 
	{
		this.mFollowerId = followerId;
	}

	public void setFollowerProvider(String followerProvider) 
	{
		this.mFollowerProvider = followerProvider;
	}

	public void setFollowed(User followed) 
	{
		this.mFollowed = followed;
	}

	public void setFollower(User follower) 
	{
		this.mFollower = follower;
	}

	public Long getFollowedId2() 
	{
		return mFollowedId2;
	}

	public Long getFollowerId2() 
	{
		return mFollowerId2;
	}
}
