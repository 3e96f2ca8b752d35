/*
 * Feeds a sticky-header list with ProfilePageElement rows for the profile, news and plans screens:
 * each element builds its own row view, while the adapter picks the recycle type, animates rows
 * and supplies headers. The element list passed in is shared with ArrayAdapter, so add(element,
 * index) and clear() change the caller's list directly. In PLANS mode, getHeaderId and
 * getHeaderView group plan rows by start day, with mUsedDates handing out one id per day in
 * first-seen order; clear() resets that map. The static helpers decide whether to prepend or drop
 * the single call-to-action row at index 0.
 */
package com.pelvador.craze.profile;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.EventPlanWrapper;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.PlanWrapper;
import com.pelvador.craze.home.CallToActionWholeElement;
import com.pelvador.craze.home.HomeEventElement;
import com.pelvador.craze.home.HomeEventPlanElement;
import com.pelvador.craze.home.HomeFollowedElement;
import com.pelvador.craze.home.HomePlanElement;
import com.pelvador.craze.home.ICallToActionItem;
import com.pelvador.craze.home.IHaveActivityDate;
import com.pelvador.craze.home.StartFragmentHandler;
import com.pelvador.craze.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ProfilePageAdapter extends ArrayAdapter<ProfilePageElement> implements StickyListHeadersAdapter {
    private static final String TAG = "ProfilePageAdapter";

	private static final int CALL_TO_ACTION_WHOLE = 7;
	private static final int EVENT_PLAN_CREATOR = 8;
	private static final int EVENT_PLAN_CREATOR_ATTENDEES = 9;
	private static final int EVENT_PLAN_ATTENDEES = 10;
	private static final int PLAN_NO_DIVIDER = 11;
	private static final int PLAN_ATTENDEES_NO_DIVIDER = 12;
	private static final int PLAN = 13;
	private static final int PLAN_ATTENDEES = 14;
	/**
	 * Must stay greater than every value getItemViewType can return (0 through 14), because the
	 * list keeps one recycle pool per type index.
	 */
	private static final int TYPE_MAX_COUNT = 15;

	public static final int CALL_TO_ACTIONS_COUNT = 1;

	private List<ProfilePageElement> mProfilePageElements;
	private Context mContext;
	private ActivityAdapterType mType;
	private StartActivityHandler mStartActivityHandler;
	private LayoutInflater mInflater;

	/**
	 * Furthest position animated so far; only rows past it slide in, so scrolling back up shows no
	 * animation.
	 */
	private int mLastPosition = -1;
	/**
	 * Maps each trimmed start day to its header id, with ids 1, 2, 3 and so on given in the order
	 * days are first seen.
	 */
	HashMap<Date, Long> mUsedDates;
	/**
	 * Id returned by the latest getHeaderId call; it stays 0 until a PLANS row has been seen.
	 */
	private long mLastHeaderId;

	private static final int USER_FOLLOW_ACTIVITY = 1;
	private static final int USER_FOLLOW_ACTIVITY_NO_DIVIDER = 2;
	private static final int USER_ATTENDANCE_ACTIVITY = 3;
	private static final int USER_ATTENDANCE_ACTIVITY_NO_DIVIDER = 4;
	private static final int HOME_FOLLOW_ACTIVITY = 5;
	private static final int HOME_EVENT_ACTIVITY = 6;
	private static final int USER_INFO = 0;
	private SwipeRefreshLayout mPullToRefreshView;

	public static enum ActivityAdapterType {
		PROFILE,
		NEWS,
		PLANS
	}

	/**
	 * The same list goes to ArrayAdapter and mProfilePageElements, so getItem and getCount read
	 * the elements that getView reads.
	 */
	public ProfilePageAdapter(Context context, List<ProfilePageElement> objects, ActivityAdapterType type) {
		super(context, 0, objects);
		this.mType = type;
		this.mProfilePageElements = objects;
		mContext = context;

		mUsedDates = new HashMap<Date, Long>();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setStartActivityHandler(StartActivityHandler startActivityHandler) {
		this.mStartActivityHandler = startActivityHandler;
	}


	@Override
	public void clear() {
		// Clears the day-to-id map before the rows, so a reload numbers header days again from 1.
		mUsedDates.clear();
		super.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		ProfilePageElement profilePageElement = mProfilePageElements.get(position);
		// The handler is pushed on every bind, so elements added after setStartActivityHandler
		// still receive it.
		profilePageElement.setStartActivityHandler(mStartActivityHandler);
		View rowView = profilePageElement.createView(convertView, mInflater, parent);

		// Slide in newly shown rows further down the profile list
		if(mType != ActivityAdapterType.NEWS && mType != ActivityAdapterType.PLANS && position > mLastPosition && position > 4) {
			// Slides the row up from a quarter of its own height over 500 ms; only PROFILE lists
			// animate, and only for rows past the fifth that lie beyond any row animated before.
			TranslateAnimation animateTranslate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.25f, Animation.RELATIVE_TO_SELF, 0.0f);
			animateTranslate.setDuration(500);
			rowView.startAnimation(animateTranslate);
			mLastPosition = position;
		}

		return rowView;
	}

	@Override
	public boolean isEnabled(int position) {
		ProfilePageElement element = getItem(position);
		
		// Call-to-action rows cannot be clicked or selected.
		if(element instanceof CallToActionWholeElement)
			return false;
		
		return true;
	}
	@Override
	public int getCount() {

		return mProfilePageElements != null ? mProfilePageElements.size() : 0;
	}


	@Override
	public int getItemViewType(int position) {
		// Falls back to USER_INFO (0) when the position is out of range or the element matches
		// none of the branches.
		int type = 0;
		if(getCount() > position) {
			ProfilePageElement element = getItem(position);
			if(element instanceof FollowActivityElement  ) {
				if(element.hasDivider()) type = USER_FOLLOW_ACTIVITY;
				else type = USER_FOLLOW_ACTIVITY_NO_DIVIDER;
			}
			else if(element instanceof EventActivityElement) {
				if(element.hasDivider()) type = USER_ATTENDANCE_ACTIVITY;
				else type = USER_ATTENDANCE_ACTIVITY_NO_DIVIDER;
			} else if(element instanceof HomeEventElement)
				type = HOME_EVENT_ACTIVITY;
			else if(element instanceof HomeFollowedElement)
				type = HOME_FOLLOW_ACTIVITY;
			else if(element instanceof UserInfoElement)
				type = USER_INFO;
			else if(element instanceof CallToActionWholeElement)
				type = CALL_TO_ACTION_WHOLE;
			else if (element instanceof HomeEventPlanElement) {
				// Event plans are split by creator and attendee pictures: a null creator gives
				// EVENT_PLAN_ATTENDEES whatever the pictures, and a null or empty picture list
				// gives EVENT_PLAN_CREATOR.
				EventPlanWrapper eventActivity = ((HomeEventPlanElement)element).getPlanActivity();
				if(eventActivity.getCreator() != null) {
					if (eventActivity.getAttendeesPictures() != null
							&& eventActivity.getAttendeesPictures().size() != 0)
						type = EVENT_PLAN_CREATOR_ATTENDEES;
					else
						type = EVENT_PLAN_CREATOR;
				} else {
					type = EVENT_PLAN_ATTENDEES;
				}

			} 
			else if (element instanceof HomePlanElement) {
				// A HomePlanElement always gets a no-divider type; a zero attendee count picks
				// PLAN_NO_DIVIDER.
				PlanWrapper planActivity = ((HomePlanElement)element).getPlanActivity().getPlan();
				if(planActivity.getAttendeesCount() == 0)
					type = PLAN_NO_DIVIDER;	
				else 
					type = PLAN_ATTENDEES_NO_DIVIDER;
			}
			else if (element instanceof PlanElement) {
				// A PlanElement picks one of four types from two tests: whether any attendees
				// exist and whether it has a divider.
				PlanWrapper planActivity = ((PlanElement)element).getPlanActivity().getPlan();
				if(planActivity.getAttendeesCount() == 0) {
					if(element.hasDivider()) 
						type = PLAN;
					else
						type = PLAN_NO_DIVIDER;	

				}
				else {
					if(element.hasDivider()) 
						type = PLAN_ATTENDEES;	
					else
						type = PLAN_ATTENDEES_NO_DIVIDER;	
				}
			}

		}


		return type;   // returns what kind of object you got
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	public void add(ProfilePageElement profilePageElement, int index) {
		// Inserts into the shared list, so an index outside 0..size fails as List.add does; the
		// notify call redraws the list.
		mProfilePageElements.add(index, profilePageElement);
		notifyDataSetChanged();
	}

	/**
	 * Returns true when the call-to-action at index 0 should go. In NEWS, this happens when the
	 * next item's activity date is under 48 hours old. In PLANS, it happens when the count plus
	 * mCustomCount exceeds 1.
	 */
	public static boolean checkIfCallToActionShouldBeRemoved(Adapter adapter, int mCustomCount, ActivityAdapterType adapterType) {
		boolean removeCTA = false;

		if(adapter.getCount() > 1)
			if(adapter.getItem(0) instanceof ICallToActionItem) {
				Object item = adapter.getItem(1);

				if(item instanceof IHaveActivityDate && adapterType == ActivityAdapterType.NEWS) {
					IHaveActivityDate activitDateItem = (IHaveActivityDate) item;
					if(activitDateItem.getActivityDate() != null) {
						long lastActivityDate = activitDateItem.getActivityDate().getTime();
						long now = Calendar.getInstance().getTimeInMillis();

						if(Utils.measureHourDifference(now, lastActivityDate) < 48)
							removeCTA = true;
					}
				}
			}

		// Example: PLANS with only the call-to-action row (count 1) and mCustomCount 1 gives 2 >
		// 1, so the row is removed.
		if(adapter.getCount() + mCustomCount > 1 && adapterType == ActivityAdapterType.PLANS)	
			if(adapter.getCount() > 0)
				if(adapter.getItem(0) instanceof ICallToActionItem) {
					removeCTA = true;				
				}

		return removeCTA;
	}

	/**
	 * Needed only when mCustomCount is 0: an empty list always needs it, and in NEWS a dated first
	 * item needs it when that item is over 48 hours old or fewer than 10 items exist. Non-empty
	 * PROFILE and PLANS lists never need it.
	 */
	public static boolean checkIsCallToActionItemNeeded(ArrayList<ProfilePageElement> items, int mCustomCount, ActivityAdapterType adapterType) {
		boolean isCallToActionNeeded = false;

		if(mCustomCount == 0) {
			if(items.size() == 0)
				isCallToActionNeeded = true;

			if(items.size() > 0)
				if(!(items.get(0) instanceof ICallToActionItem))
					if(items.get(0) instanceof IHaveActivityDate && adapterType == ActivityAdapterType.NEWS) {
						IHaveActivityDate activitDateItem = (IHaveActivityDate) items.get(0);
						if(activitDateItem.getActivityDate() != null) {
							long lastActivityDate = activitDateItem.getActivityDate().getTime();
							long now = Calendar.getInstance().getTimeInMillis();

							if(Utils.measureHourDifference(now, lastActivityDate) > 48
									|| items.size() < 10)
								isCallToActionNeeded = true;
						}
					}
		}

		return isCallToActionNeeded;
	}

	/**
	 * Changes the given list in place, prepending one CallToActionWholeElement at index 0 when the
	 * check passes, and returns the check's result.
	 */
	public static boolean addCallToActionItemsIfNecessary(ArrayList<ProfilePageElement> items, int mCustomCount, StartFragmentHandler handler, ActivityAdapterType adapterType) {
		boolean isCallToActionNeeded = checkIsCallToActionItemNeeded(items, mCustomCount, adapterType);

		if(isCallToActionNeeded) {
			List<ProfilePageElement> callToActionItems = Arrays.asList(
					new ProfilePageElement[] 
							{
							new CallToActionWholeElement(handler)
							}
							);
			items.addAll(0, callToActionItems);
		}

		return isCallToActionNeeded;
	}

	public void setPullToRefreshView(SwipeRefreshLayout mPullToRefreshView) {
		this.mPullToRefreshView = mPullToRefreshView;
	}
	
	public SwipeRefreshLayout getPullToRefreshView() {
		return mPullToRefreshView;
	}

	private class HeaderViewHolder {
		public TextView dateView;
	}	

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
	    View returnView;
	    // Positions past the end get an empty View so the header list never reads a missing item.
	    if(position >= getCount())
	    	returnView = new View(mContext);
	    else {
			HeaderViewHolder holder;
			// A view is reused only when it carries a holder tag; outside PLANS mode a plain
			// untagged View is made each time.
			if (convertView == null || convertView.getTag() == null) {
				if(mType == ActivityAdapterType.PLANS) {
					holder = new HeaderViewHolder();
					convertView = mInflater.inflate(R.layout.list_item_header, parent, false);
					holder.dateView = (TextView) convertView.findViewById(R.id.group_header_label);
					convertView.setTag(holder);
				}
				else
					convertView = new View(mContext);
			}
	
			ProfilePageElement pageItem = getItem(position);
			// Only plan rows in PLANS mode get a dated header; every other row gets an empty View
			// in place of convertView.
			if(mType == ActivityAdapterType.PLANS 
					&& (pageItem instanceof HomeEventPlanElement 
							|| pageItem instanceof HomePlanElement)) {
				holder = (HeaderViewHolder) convertView.getTag();
				Date currentDate;
				
				if(pageItem instanceof HomeEventPlanElement) {
					HomeEventPlanElement plan = (HomeEventPlanElement)getItem(position);
						currentDate = plan.getPlanActivity().getEvent().getStartDate();
				}
	    		else {
					HomePlanElement plan = (HomePlanElement)getItem(position);
						currentDate = plan.getPlanActivity().getPlan().getStartDate();
				}
	    		
	    		String dateFormat;
	    		
	    		// A day difference of 0 shows the today string and 1 the tomorrow string; anything
	    		// else, negatives included, falls through to the list date format.
	    		int diff = Utils.measureDayDifference(currentDate, Calendar.getInstance().getTime());
	    		if(diff >= 0 && diff < 1)
	    			dateFormat = mContext.getString(R.string.today_string);
	    		else
	    			if(diff >= 0 && diff < 2)
	    			dateFormat = mContext.getString(R.string.tomorrow_string);
	    		else
	    			dateFormat = EventWrapper.sListItemDateFormat.format(currentDate);
	    			
	    			dateFormat = dateFormat.toUpperCase(Locale.getDefault());
					
	    		holder.dateView.setText(dateFormat);
			}
			else
				convertView = new View(mContext);
			returnView = convertView;
	    }
	    return returnView;
	}

	@Override
	public long getHeaderId(int position) {
		// Only plan rows in PLANS mode compute an id; every other position returns mLastHeaderId
		// unchanged from the previous call.
		if(mType == ActivityAdapterType.PLANS && position < getCount() 
				&& (getItem(position) instanceof HomeEventPlanElement 
						|| getItem(position) instanceof HomePlanElement)) {
			Date currentDate = null;

			if(getItem(position) instanceof HomeEventPlanElement) {
				HomeEventPlanElement plan = (HomeEventPlanElement)getItem(position);
					currentDate = plan.getPlanActivity().getEvent().getStartDate();
				
				} else if(getItem(position) instanceof HomePlanElement) {
					HomePlanElement plan = (HomePlanElement)getItem(position);
						currentDate = plan.getPlanActivity().getPlan().getStartDate();
					
				}

			// Items on the same day share one header id
			Calendar trimmedDate = Calendar.getInstance();
			trimmedDate.setTime(currentDate);
			Utils.clearAllLessThanDay(trimmedDate);

			// Example: the first row on day A gets id 1 (map size 0 + 1), a row on day B gets 2,
			// and a later row on day A reads back 1.
			if(mUsedDates.containsKey(trimmedDate.getTime())) 
				mLastHeaderId = mUsedDates.get(trimmedDate.getTime());
			else {	
				mLastHeaderId = mUsedDates.size() + 1;
				mUsedDates.put(trimmedDate.getTime(), mLastHeaderId);
			}
		}

		return mLastHeaderId;
	}
}
