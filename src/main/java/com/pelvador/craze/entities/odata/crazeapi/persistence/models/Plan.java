/*
 * Represents a plan as a Gson-mapped record: its identity (Id and Id2 plus provider), category,
 * name, owner ids, start and end dates, and optional nested comments, intents, owner and category.
 * The constructors cover a date-only stub, a full new plan built from a category wrapper and an
 * owner Id, and an id/provider reference. The public constants name JSON keys and slash-separated
 * navigation paths such as Intents/User, so other code can refer to fields and nested paths
 * without literals.
 */
package com.pelvador.craze.entities.odata.crazeapi.persistence.models;

import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.utilities.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Plan 
{

	public static final String OWNER_ID2 = "OwnerId2";
	public static final String OWNER_ID = "OwnerId";
	public static final String OWNER_PROVIDER = "OwnerProvider";
	public static final String CATEGORY_ID = "CategoryId";
	public static final String ID2 = "Id2";
	public static final String ID = "Id";
	public static final String NAME = "Name";
	public static final String DATE_END = "DateEnd";
	public static final String DATE_START = "DateStart";
	public static final String INTERESTED = "Plan.Interested";
	public static final String COMMENTS = "Comments";
	public static final String PROVIDER = "Provider";
	public static final String COMMENTS_OWNER = "Comments/Owner";
	public static final String INTENTS = "Intents";
	public static final String OWNER = "Owner";
	public static final String INTENTS_USER = "Intents/User";
	public static final String INTENTS_USER_PICTURES = "Intents/User/PictureUrl";

	/**
	 * Only the start date is set, after passing through Utils.convertDateToUtc; the end date stays
	 * null.
	 */
	public Plan (Date dateStart)
	{
		super ();
		setDateStart(Utils.convertDateToUtc(dateStart));
	}

	/**
	 * Copies the category's provider id, the name and the owner's three id parts, then derives the
	 * end as one calendar day after the start.
	 */
	public Plan (CategoryWrapper category, String name, Id ownerId, Date dateStart)
	{
		super ();
		setCategoryId(category.getCategoryId().getIdFromProvider());
		setName(name);

		this.ownerId2 = ownerId.getId2();
		setOwnerId(ownerId.getIdFromProvider());
		setOwnerProvider(ownerId.getProvider().toString());

		setDateStart(Utils.convertDateToUtc(dateStart));
		// The Calendar is seeded with the unconverted dateStart, so the day is added to the local
		// time before conversion. A start at 20:00 yields an end at 20:00 the next day. Across a
		// daylight-saving change the gap stays one calendar day rather than 24 hours.
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateStart);                                    
		cal.add(Calendar.DATE, 1);
		setDateEnd(Utils.convertDateToUtc(cal.getTime()));
	}

	public Plan ()
	{
		super ();
	}

	public Plan(String id, String provider) 
	{
		this();
		setId(id);
		setProvider(provider);
	}

	@SerializedName("CategoryId")
	private String mCategoryId;

	@SerializedName("Provider")
	private String mProvider;

	/**
	 * This field, coordinates and dateModified have no SerializedName, so Gson uses the field name
	 * as the JSON key unless a naming policy is configured.
	 */
	private Category category;

	@SerializedName("Comments")
	private List<Comment> comments;

	private Object coordinates;

	@SerializedName("DateCreation")
	private Date dateCreation;

	@SerializedName("DateEnd")
	private Date dateEnd;

	/**
	 * The key is the dotted name Plan.Interested, matching the INTERESTED constant; a missing key
	 * reads as false.
	 */
	@SerializedName("Plan.Interested")
	private boolean interested;

	private Date dateModified;

	@SerializedName("DateStart")
	private Date dateStart;

	/**
	 * Boxed so that absence shows as null; getId2 maps that null to 0.
	 */
	@SerializedName("Id2")
	private Long id2;

	@SerializedName("Id")
	private String id;

	@SerializedName("Intents")
	private List<Intent> intents;

	@SerializedName("Name")
	private String name;	

	@SerializedName("OwnerId2")
	private Long ownerId2;

	@SerializedName(OWNER_ID)
	private String ownerId;

	@SerializedName(OWNER_PROVIDER)
	private String ownerProvider;	

	@SerializedName("Owner")
	private User owner;



	public String getCategoryId() 
	{
		return mCategoryId;
	}

	public Object getCoordinates() {
		return coordinates;
	}

	public Date getDateCreation() {
		return dateCreation;
	}

	public boolean isInterested() {
		return interested;
	}

	public Date getDateEnd() 
	{
		return dateEnd;
	}

	public Date getDateModified() 
	{
		return dateModified;
	}

	public Date getDateStart() 
	{
		return dateStart;
	}

	public long getId2() 
	{
		// Returns 0 when no Id2 was set or deserialized, so callers get a primitive without
		// unboxing a null.
		return (id2 == null) ? 0 : id2;
	}

	public String getId() 
	{
		return id;
	}

	public String getName() 
	{
		return name;
	}

	public String getOwnerId() 
	{
		return ownerId;
	}

	public String getOwnerProvider() {
		return ownerProvider;
	}

	public List<Comment> getComments() 
	{
		return comments;
	}

	public String getProvider() 
	{
		return mProvider;
	}

	//gets category of plan
	public Category getCategory() 
	{
		return category;
	}

	public List<Intent> getIntents() 
	{
		return intents;
	}

	public User getOwner() 
	{
		return owner;
	}

	public void setCategoryId(String categoryId) 
	{
		this.mCategoryId = categoryId;
	}

	public void setComments(List<Comment> comments) 
	{
		this.comments = comments;
	}

	public void setCoordinates(Object coordinates) 
	{
		this.coordinates = coordinates;
	}

	public void setDateCreation(Date dateCreation) 
	{
		this.dateCreation = dateCreation;
	}

	public void setDateEnd(Date dateEnd) 
	{
		this.dateEnd = dateEnd;
	}

	public void setDateModified(Date dateModified) 
	{
		this.dateModified = dateModified;
	}

	public void setDateStart(Date dateStart) 
	{
		this.dateStart = dateStart;
	}


	public void setId(String id) 
	{
		this.id = id;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	public void setOwnerId(String ownerId) 
	{
		this.ownerId = ownerId;
	}

	public void setOwnerProvider(String ownerProvider) 
	{
		this.ownerProvider = ownerProvider;
	}

	//sets provider
	public void setProvider(String provider) 
	{
		this.mProvider = provider;
	}

	//sets category
	public void setCategory(Category category) 
	{
		this.category = category;
	}

	public void setIntents(List<Intent> intents) 
	{
		this.intents = intents;
	}

	public void setOwner(User owner) 
	{
		this.owner = owner;
	}
}
