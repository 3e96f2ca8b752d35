/*
 * Represents an item that targets either an event or a plan, together with its creator, host and
 * attendee picture URLs. Gson parses responses through EventPlanDeserializer, which passes each
 * JSON object to parseEventWrappedItem; that method builds the users from their own JSON and
 * chooses an event or a plan by the TargetType field. parseDtoPlans first takes the "value" array
 * out of the response object, then deserializes the list and drops items that matched no target
 * type. The constructor that takes a DTO is a separate path, and it always wraps an event.
 */
package com.pelvador.craze.entities;

import com.pelvador.craze.entities.odata.crazeapi.persistence.models.EventPlan;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPlanWrapper {

	private static final String ATTENDEES = "Attendees";

	private static final String CREATOR = "Creator";

	private static final String HOST = "Host";

	private static final String EVENT = "Event";
	
	private static final String TARGET_TYPE = "TargetType";
	
	private static final String TARGET_TYPE_EVENT = "Event";
	private static final String TARGET_TYPE_PLAN = "Plan";
	
	@Expose @SerializedName(EVENT)
	private EventWrapper mEvent;
	
	@Expose @SerializedName("Plan")
	private PlanWrapper mPlan;
	
	@Expose @SerializedName(CREATOR)
	private UserWrapper mCreator;

	@Expose @SerializedName(HOST)
	private UserWrapper mHost;
	
	/**
	 * Keeps only each attendee's picture URL, not the user objects.
	 */
	@Expose @SerializedName(ATTENDEES)
	private List<String> mAttendeesPictures;
	
	
	/**
	 * Base constructor; each overload below sets either the event or the plan, so an item built
	 * through them never holds both.
	 */
	public EventPlanWrapper(UserWrapper creator, UserWrapper host, List<String> attendeesPictures) {
		mCreator = creator;
		mHost = host;
		mAttendeesPictures = attendeesPictures;
	}
	
	public EventPlanWrapper(UserWrapper creator, UserWrapper host, EventWrapper event, List<String> attendeesPictures) {
		this(creator, host, attendeesPictures);
		mEvent = event;
	}
	
	public EventPlanWrapper(UserWrapper creator, UserWrapper host, PlanWrapper plan, List<String> attendeesPictures) {
		this(creator, host, attendeesPictures);
		mPlan = plan;
	}
	
	/**
	 * Creator and host stay null when the DTO lacks them, and the attendee list stays null rather
	 * than empty when the DTO has none; the event is wrapped in every case.
	 */
	public EventPlanWrapper(EventPlan dtoPlan) {
		if(dtoPlan.getCreator() != null) {
			mCreator = new UserWrapper(dtoPlan.getCreator());
		}
		
		if(dtoPlan.getHost() != null) {
			mHost = new UserWrapper(dtoPlan.getHost());
		}

		mEvent = new EventWrapper(dtoPlan.getEvent());
		
		if(dtoPlan.getAttendees() != null) {
			mAttendeesPictures = new ArrayList<String>();
			for (User user : dtoPlan.getAttendees()) {
				mAttendeesPictures.add(user.getPictureUrl());
			}
		}
	}

	public UserWrapper getCreator() {
		return mCreator;
	}

	public UserWrapper getHost() {
		return mHost;
	}

	public EventWrapper getEvent() {
		return mEvent;
	}

	public PlanWrapper getPlan() {
		return mPlan;
	}
	
	public List<String> getAttendeesPictures() {
		return mAttendeesPictures;
	}


	/**
	 * Parses a single JSON object through the custom deserializer; the result is null when its
	 * TargetType is neither Event nor Plan.
	 */
	public static EventPlanWrapper parseDtoPlan(final String response) {
		Gson gsonLoader = new GsonBuilder()
			.serializeNulls()
			.registerTypeAdapter(EventPlanWrapper.class, new EventPlanDeserializer())
			.create();
		
		EventPlanWrapper newPlan = gsonLoader.fromJson(response, EventPlanWrapper.class);
		
		return newPlan;
	}

	
	/**
	 * Expects a JSON object whose "value" field is an array of items.
	 */
	public static ArrayList<EventPlanWrapper> parseDtoPlans(final String response) {
		
		String serializedPlans = getValuesFromResponse(response);
		
		Gson gsonLoader = new GsonBuilder()
			.serializeNulls()
			.registerTypeAdapter(EventPlanWrapper.class, new EventPlanDeserializer())
			.create();
		
		Type typeToken = new TypeToken<List<EventPlanWrapper>>(){}.getType();
		ArrayList<EventPlanWrapper> plans = gsonLoader.fromJson(serializedPlans, typeToken);
		// getValuesFromResponse returns null when the response has no "value" array, and Gson
		// returns null for null input, so that case gives an empty list.
		if (plans == null) {
			return new ArrayList<EventPlanWrapper>();
		}
		// Items whose TargetType matched neither branch deserialize to null, and this line removes
		// them so callers see only parsed items.
		plans.removeAll(Collections.singleton(null));
		
		return plans;
	}

	
	/**
	 * Returns the "value" array serialized back to a JSON string, or null when the response is not
	 * an object or has no such array.
	 */
	public static String getValuesFromResponse(final String response) {

		String value = null;

		try {
			value = new JSONObject(response).getJSONArray("value").toString();

		} catch (JSONException e) {

			e.printStackTrace();
		}

		return value;
	}
	
	public static class EventPlanDeserializer implements JsonDeserializer<EventPlanWrapper> {

		@Override
		public EventPlanWrapper deserialize(JsonElement object, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {

			EventPlanWrapper parsedItem = parseEventWrappedItem(object.getAsJsonObject());
			
			return parsedItem;
		}
		
	}
	
	/**
	 * Absent sections leave the creator, host or attendee URLs null. TargetType is read without a
	 * presence check, so every item must carry it.
	 */
	private static EventPlanWrapper parseEventWrappedItem(JsonObject object) {
        UserWrapper creator = null;
        UserWrapper host = null;
        List<String> attendeesUrls = null;
		EventPlanWrapper parsedObject = null;
		Type typeToken;
        Gson gsonLoader = new GsonBuilder()
        	.serializeNulls()
        	.create();
        
        if (object.has(ATTENDEES)) {
        	typeToken = new TypeToken<List<User>>(){}.getType();
        	String serializedAttendees = object.get(ATTENDEES).toString();
			List<User> dtoUsers = gsonLoader.fromJson(serializedAttendees, typeToken);
			attendeesUrls = new ArrayList<String>();
			// Reduces each attendee to a picture URL and keeps the array's order.
			for (User user : dtoUsers) {
				attendeesUrls.add(user.getPictureUrl());
			}
        }
        
        if (object.has(CREATOR)) {
        	typeToken = new TypeToken<User>(){}.getType();
        	User dtoUser = gsonLoader.fromJson(object.get(CREATOR).toString(), typeToken);
        	creator = new UserWrapper(dtoUser);
        }
        
        if (object.has(HOST)) {
        	typeToken = new TypeToken<User>(){}.getType();
        	User dtoUser = gsonLoader.fromJson(object.get(HOST).toString(), typeToken);
        	host = new UserWrapper(dtoUser);
        }
        
        String targetType = object.get(TARGET_TYPE).getAsString();
        
        // Both targets carry their payload under the "Event" key
        if(targetType.equals(TARGET_TYPE_EVENT)) {
        	EventWrapper event = EventWrapper.parseDtoEvent(object.get(EVENT).toString());
        	parsedObject = new EventPlanWrapper(creator, host, event, attendeesUrls);
        } else if (targetType.equals(TARGET_TYPE_PLAN)) {
        	PlanWrapper plan = PlanWrapper.parseDtoPlan(object.get(EVENT).toString());
        	parsedObject = new EventPlanWrapper(creator, host, plan, attendeesUrls);
        }
        
        return parsedObject;
	}
}
