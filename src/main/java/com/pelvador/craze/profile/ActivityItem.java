/*
 * Turns a server response listing activities into ActivityItem objects and holds the fields common
 * to every activity. parseActivityItems extracts the payload, then Gson hands the whole array to
 * SkipNullsListDeserializer, which parses each element by hand through parseWrappedActivityItem.
 * Plain elements become event, follow or plan activities according to their TargetType. Elements
 * carrying a FeedItem are parsed the same way and then rewrapped as notification items with a read
 * flag. Elements that cannot be mapped come back as null and are dropped.
 */
package com.pelvador.craze.profile;

import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.PlanWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.notifications.NotificationEventActivity;
import com.pelvador.craze.notifications.NotificationFollowActivity;
import com.pelvador.craze.notifications.NotificationPlanActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ActivityItem {
	public static final String ID = "Id";
	private static final String ACTION = "Action";
	private static final String CATEGORY = "Category";
	/**
	 * "User" doubles as the key of the acting user's object and as the TargetType value for user
	 * targets.
	 */
	public static final String TARGET_USER = "User";
	public static final String TARGET_EVENT = "Event";
	public static final String TARGET_PLAN = "Plan";
	private static final String TARGET_TYPE = "TargetType";
	private static final String TARGET = "Target";
	private static final String FEED_ITEM = "FeedItem";
	private static final String DATE = "Date";
	private static final String READ = "Read";
	
	/**
	 * These SerializedName annotations play no part in parsing here, because the registered
	 * deserializer builds every item by hand from the keys above.
	 */
	@Expose @SerializedName("Id") private long mActivityId;
	@Expose @SerializedName("ActivityDate") private Date mActivityDate;
	@Expose @SerializedName("CategoryType") private CategoryType mCategoryType;
	@Expose @SerializedName("ActionType") private ActionType mActionType;
	
	public ActivityItem(CategoryType categoryType, ActionType actionType, Date date, long activityId) {
		mActivityDate = date;
		mCategoryType = categoryType;
		mActionType = actionType;
		mActivityId = activityId;
	}
	
	public long getActivityId() {
		return mActivityId;
	}
	
	public ActionType getActionType() {
		return mActionType;
	}
	
	public CategoryType getCategoryType() {
		return mCategoryType;
	}

	/**
	 * Obtains the activity date.
	 * @return Activity date.
	 */
	public Date getActivityDate() {
		return mActivityDate;
	}
	
	private static ActivityItem parseWrappedActivityItem(JsonObject jActivity) {
		ActivityItem item;
		// An element with a FeedItem object is a notification wrapper around an ordinary activity;
		// anything else is the activity itself.
		if (!jActivity.has(FEED_ITEM)) {
			item = parseActivityItem(jActivity);
		} else {
			item = parseNotificationItem(jActivity);
		}
		return item;
	}
	
	private static ActivityItem parseNotificationItem(JsonObject jActivity) {
		ActivityItem feedActivity = null;
		
		JsonObject jFeedItem = jActivity.getAsJsonObject(FEED_ITEM);
		ActivityItem notification = ActivityItem.parseActivityItem(jFeedItem);
		// The wrapper must carry a boolean Read; the inner FeedItem supplies every other field.
		boolean isRead = jActivity.get(READ).getAsBoolean();
		// The inner item's type picks the notification class. If the inner item parsed to null or
		// to another type, null is returned and the element is skipped.
		if (notification instanceof EventActivity) {
			EventActivity eventActivity = (EventActivity) notification;
			feedActivity = new NotificationEventActivity(eventActivity.getActor(), 
					eventActivity.getEvent(), eventActivity.getCategoryType(), eventActivity.getActionType(), 
					eventActivity.getActivityDate(), isRead, eventActivity.getActivityId());
		} else if (notification instanceof FollowedActivity) {
			FollowedActivity followActivity = (FollowedActivity) notification;
			feedActivity = new NotificationFollowActivity(followActivity.getActor(), 
					followActivity.getUser(), followActivity.getCategoryType(), followActivity.getActionType(), 
					followActivity.getActivityDate(), isRead, followActivity.getActivityId());
		} else if (notification instanceof PlanActivity) {
			PlanActivity planActivity = (PlanActivity) notification;
			feedActivity = new NotificationPlanActivity(planActivity.getActor(), 
					planActivity.getPlan(), planActivity.getCategoryType(), planActivity.getActionType(), 
					planActivity.getActivityDate(), isRead, planActivity.getActivityId());
		}
		
		return feedActivity;
	}
	
	/**
	 * Decodes an activity
	 * @param jActivity Json format of the activity
	 * @return Activity decoded
	 */
	private static ActivityItem parseActivityItem(JsonObject jActivity) {
		ActivityItem feedActivity = null;
		
		// Date, Category, Action and TargetType are required on every element; a missing key makes
		// get() return null and the getAs call throws.
		String date = jActivity.get(DATE).getAsString();
	    Date activityDate = null;
	    try {
			// A date that EventWrapper.inputFormat cannot parse is logged and leaves the activity
			// date null rather than dropping the item.
			activityDate = EventWrapper.inputFormat.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    CategoryType categoryType = CategoryType.getValue(jActivity.get(CATEGORY).getAsString());
	    ActionType actionType = ActionType.getValue(jActivity.get(ACTION).getAsString());
	    String targetType = jActivity.get(TARGET_TYPE).getAsString();
	    // Without a Target no item is built and null is returned; Id is read only once a Target
	    // exists.
	    if (jActivity.has(TARGET)) {
	    	// toString() re-serializes the nested object as JSON text for the parseDto helpers.
	    	String data = jActivity.get(TARGET).toString();
		    long id = jActivity.get(ID).getAsLong();
		    // Event and plan activities require a User object for the actor. For user targets the
		    // actor is optional and stays null when User is absent. Any other TargetType value
		    // yields null.
		    if (targetType.equals(TARGET_EVENT)) {
		    	EventWrapper event = EventWrapper.parseDtoEvent(data);
		    	String dtoUser = jActivity.get(TARGET_USER).toString();
		    	UserWrapper user = UserWrapper.parseDtoUser(dtoUser);
		    	feedActivity = new EventActivity(user, event, categoryType, actionType, activityDate, id);
		    } else if (targetType.equals(TARGET_USER)) {
		    	UserWrapper target = UserWrapper.parseDtoUser(data);
		    	UserWrapper user = null;
		    	if (jActivity.has(TARGET_USER)) {
		    		String dtoUser = jActivity.get(TARGET_USER).toString();
		    		user = UserWrapper.parseDtoUser(dtoUser);
		    	}
		    	feedActivity = new FollowedActivity(user, target, categoryType, actionType, activityDate, id);
		    } else if (targetType.equals(TARGET_PLAN)) {
		    	PlanWrapper plan = PlanWrapper.parseDtoPlan(data);
		    	UserWrapper user = UserWrapper.parseDtoUser(jActivity.get(TARGET_USER).toString());
		    	feedActivity = new PlanActivity(user, plan, categoryType, actionType, activityDate, id);
		    }
	    }
	    
	    return feedActivity;
	}
	
	public static ArrayList<ActivityItem> parseActivityItems(String dtoActivities) {
		ArrayList<ActivityItem> activities;
		// Only the part returned by EventWrapper.getValuesFromResponse is parsed, and it must be a
		// JSON array for the list deserializer.
		String jsonDataItems = EventWrapper.getValuesFromResponse(dtoActivities);
		
		Gson gson = new GsonBuilder()
        .serializeNulls()
        .registerTypeHierarchyAdapter(Collection.class, new SkipNullsListDeserializer())
        .create();
		Type listType = new TypeToken<ArrayList<ActivityItem>>(){}.getType();
		activities = gson.fromJson(jsonDataItems, listType);
				
		// Gson yields null for null or empty input, so an empty list is returned instead and
		// callers never get null; removeAll strips any null entries.
		if (activities != null) {
			activities.removeAll(Collections.singleton(null));
		} else {
			activities = new ArrayList<ActivityItem>();
		}
		
		return activities;
	}
	
	public static class SkipNullsListDeserializer implements JsonDeserializer<List<ActivityItem>>
	{
	  @Override
	  public List<ActivityItem> deserialize(JsonElement object, Type typeofT, JsonDeserializationContext context) throws JsonParseException
	  {
	    // The input and each of its elements must be a JSON array and JSON objects respectively;
	    // otherwise the getAs call throws and the whole list parse fails.
	    JsonArray array = object.getAsJsonArray();

	    List<ActivityItem> list = new ArrayList<ActivityItem>();
	    for(JsonElement element : array)
	    {
	    //Skips if item is null
	      ActivityItem item = ActivityItem.parseWrappedActivityItem(element.getAsJsonObject());
	      if (item != null) {
	    	  list.add(item);
	      }
	      
	    }
	    return list;
	  }
	}
}
