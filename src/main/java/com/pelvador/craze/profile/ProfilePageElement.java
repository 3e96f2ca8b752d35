/*
 * Base type for the rows of ProfilePageAdapter: each subclass builds its own view and reports
 * whether it draws a divider, and the adapter injects a StartActivityHandler before each bind. The
 * static helpers turn loaded plan and activity data into row elements, choosing profile or home
 * variants by ActivityAdapterType, and format an activity date as elapsed minutes, hours or days
 * or as a short date.
 */
package com.pelvador.craze.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.EventPlanWrapper;
import com.pelvador.craze.home.HomeEventElement;
import com.pelvador.craze.home.HomeEventPlanElement;
import com.pelvador.craze.home.HomeFollowedElement;
import com.pelvador.craze.home.HomePlanElement;
import com.pelvador.craze.profile.ProfilePageAdapter.ActivityAdapterType;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public abstract class ProfilePageElement 
{
    @SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat sListItemActivityDateFormat = new SimpleDateFormat("d MMM");
	protected StartActivityHandler mStartacActivityHandler;
	
	public abstract View createView(View convertView, LayoutInflater inflater, ViewGroup parent);

	public void setStartActivityHandler(StartActivityHandler startActivityHandler) {
		this.mStartacActivityHandler = startActivityHandler;
	}
	
	public abstract boolean hasDivider();
	
	/**
	 * An entry with an event becomes a HomeEventPlanElement over the whole wrapper; otherwise its
	 * plan becomes a HomePlanElement, flagged when the list type is NEWS.
	 */
	public static ArrayList<ProfilePageElement> transformPlans(ArrayList<EventPlanWrapper> eventPlanActivities, ActivityAdapterType type) {
		
		ArrayList<ProfilePageElement> newElements = new ArrayList<ProfilePageElement>();
		
		for(EventPlanWrapper activity : eventPlanActivities) {
			
			if(activity.getEvent() != null) {
				HomeEventPlanElement newPlan = new HomeEventPlanElement(activity);
				newElements.add(newPlan);
			} else {
				HomePlanElement planElement = new HomePlanElement(activity.getPlan(), type == ActivityAdapterType.NEWS);		
				newElements.add(planElement);
			}
			
		}
		
		return newElements;
	}
	
	/**
	 * A null activity list gives an empty result. Profile rows are numbered from 1 after
	 * activityNumber, so activityNumber 20 makes the first item 21. Items matching none of the
	 * three kinds add null.
	 */
	public static ArrayList<ProfilePageElement> transformActivityItems(Tracker tracker, String trackerName, ArrayList<ActivityItem> activities, int activityNumber, ActivityAdapterType type) {
		
		ArrayList<ProfilePageElement> newElements = new ArrayList<ProfilePageElement>();
		
		for(int i = 0 ; activities != null && i < activities.size(); i++) {
			
			ActivityItem activity = activities.get(i);
			
			ProfilePageElement newElement = null;
			if(activity instanceof EventActivity) {
				if(type == ActivityAdapterType.PROFILE) {
					newElement = new EventActivityElement((EventActivity) activity, activityNumber + i + 1);
				} else 
					newElement = new HomeEventElement((EventActivity)activity);
			} else if(activity instanceof FollowedActivity) {
				if(type == ActivityAdapterType.PROFILE)
					newElement = new FollowActivityElement(tracker, trackerName, (FollowedActivity)activity, activityNumber + i + 1);
				else
					newElement = new HomeFollowedElement(tracker, trackerName, (FollowedActivity)activity);
			} else if(activity instanceof PlanActivity) {
				if(type == ActivityAdapterType.PROFILE)
					newElement = new PlanElement((PlanActivity)activity, activityNumber + i + 1);
				else
					newElement = new HomePlanElement((PlanActivity)activity, type == ActivityAdapterType.NEWS);
			}
			
			newElements.add(newElement);
		}
		
		return newElements;
	}
	
	public static String formatActivityDate(Context context, Date activityDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(activityDate);
		
		Calendar now = Calendar.getInstance();
		long miliSecs1 = now.getTimeInMillis();
		long miliSecs2 = cal.getTimeInMillis();
		
		// Integer division happens before the double assignment, so diff holds whole elapsed
		// minutes.
		double diff = (miliSecs1 - miliSecs2) / (60 * 1000);
		String formatedDate;
		
		if(diff <= 60) 
			formatedDate = context.getString(R.string.format_elapsed_minutes, (int) diff);
		else {
			// Example: 3000 minutes is 50 hours, which is over 24, so it becomes about 2.08 days
			// and shows as 2 days; past 7 days the short date is used.
			diff = (double)diff / 60;
			
			if(diff <= 24) 
				formatedDate = context.getString(R.string.format_elapsed_hours, (int) diff);
			else {
				diff = (double)diff / 24;
				
				if (diff <= 7)
					formatedDate = context.getString(R.string.format_elapsed_days, (int) diff);
				else
					formatedDate = sListItemActivityDateFormat.format(activityDate);
			}
		}
		return formatedDate;
	}
}
