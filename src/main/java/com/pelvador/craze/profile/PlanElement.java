/*
 * Turns one plan activity into a row of a profile list and fills a list-item view with it. Each
 * constructor stores the activity and uses the row position to pick a layout with or without a
 * divider; hasDivider reports the same choice. createView inflates the layout and caches its child
 * views only when no recycled view is passed in. It then fills in the action name, activity date,
 * plan name, category tile, date range, attendee count, a finished-plan strike-through and guest
 * pictures. The background drawable is static, created on the first createView call and shared by
 * all instances.
 */
package com.pelvador.craze.profile;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.IntentWrapper;
import com.pelvador.craze.entities.PlanWrapper;
import com.pelvador.craze.utilities.Utils;
import com.pelvador.craze.widget.JoinedPeopleContainer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Element used to list Plans in UserProfile
 * 
 */
public class PlanElement extends ProfilePageElement {

	/**
	 * The flag and the layout id are always changed together in the constructors, so the inflated
	 * layout and hasDivider agree; by default a row has a divider.
	 */
	private boolean mHasDividder = true;
	private int mResourceId = R.layout.activity_list_item_plan;
	private static int sPicturesCount;
	private static ColorDrawable sMainBackgroundDrawable;

	/**
	 * Gson reads and writes this field under the key "PlanActivity"; Expose keeps it when the Gson
	 * instance only serializes annotated fields.
	 */
	@Expose
	@SerializedName("PlanActivity")
	private PlanActivity mPlanActivity;

	private PlanElement() {

	}

	public PlanElement(PlanWrapper plan, int position) {
		this();
		// A bare plan is wrapped as a CreatePlan action in the Plan category, dated by the plan's
		// creation date and credited to its creator.
		mPlanActivity = new PlanActivity(plan.getCreator(), plan, CategoryType.Plan, ActionType.CreatePlan, plan.getCreationDate(),
				-1L);
		// Only position 1 gets the no-divider layout; every other position, including 0, keeps the
		// divider.
		if (position == 1) {
			mHasDividder = false;
			mResourceId = R.layout.activity_list_item_plan_no_divider;
		}
	}

	public PlanElement(PlanActivity planActivity, int position) {
		this();
		mPlanActivity = planActivity;
		if (position == 1) {
			mHasDividder = false;
			mResourceId = R.layout.activity_list_item_plan_no_divider;
		}
	}

	public PlanActivity getPlanActivity() {
		return mPlanActivity;
	}

	@Override
	public View createView(View convertView, LayoutInflater inflater, ViewGroup root) {
		View view = convertView;

		ViewHolder holder;

		// A recycled view is expected to carry the ViewHolder tag set here, because the holder is
		// read back from the tag further down.
		if (view == null) {
			// Passing false uses root only for layout params; the list attaches the view itself.
			view = inflater.inflate(mResourceId, root, false);

			holder = new ViewHolder();
			holder.activityTypeName = (TextView) view.findViewById(R.id.activity_type_name);
			holder.activityTypeDate = (TextView) view.findViewById(R.id.activity_date);
			holder.nameView = (TextView) view.findViewById(R.id.plan_name);
			holder.dateView = (TextView) view.findViewById(R.id.plan_date);
			holder.joinedCountView = (TextView) view.findViewById(R.id.joined_count);
			holder.categoryImageView = (ImageView) view.findViewById(R.id.category_icon);
			holder.timeIndicator = (ImageView) view.findViewById(R.id.plan_indicator);
			holder.guestsContainer = (JoinedPeopleContainer) view.findViewById(R.id.guests_container);

			view.setTag(holder);
		}
		
		// Built once from the first view's resources and then shared by every element.
		if (sMainBackgroundDrawable == null) {
			sMainBackgroundDrawable = new ColorDrawable(view.getResources().getColor(R.color.main_background));
		}

		holder = (ViewHolder) view.getTag();
		final Context context = view.getContext();

		final String activityTypeName = mPlanActivity.getActionType().getName(view.getContext(), true);
		holder.activityTypeName.setText(activityTypeName);

		final String activityDateText = ProfilePageElement.formatActivityDate(context, mPlanActivity.getActivityDate());
		holder.activityTypeDate.setText(activityDateText);

		final String name = mPlanActivity.getPlan().getName();
		holder.nameView.setText(name);

		String imageUrl = mPlanActivity.getPlan().getCategory().getTileImageUrl();
		ImageLoader.getInstance().displayImage(imageUrl, holder.categoryImageView);

		final Date startDateTime = mPlanActivity.getPlan().getStartDate();
		final Date endDateTime = mPlanActivity.getPlan().getEndDate();

		final String value = EventWrapper.formatDateLong(startDateTime, endDateTime, view.getContext());

		holder.dateView.setText(value + " ");

		holder.joinedCountView.setText(String.valueOf(mPlanActivity.getPlan().getAttendeesCount()));

		Date now = Calendar.getInstance().getTime();

		// Both branches set or clear the strike-through flag, because a recycled view may still
		// carry it from a previous plan. For example, a plan that ended yesterday hides the
		// indicator and strikes through its date; a plan that ends tomorrow shows the indicator
		// and clears the flag.
		if (now.after(mPlanActivity.getPlan().getEndDate())) {
			holder.timeIndicator.setVisibility(View.INVISIBLE);
			holder.dateView.setPaintFlags(holder.dateView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			holder.timeIndicator.setVisibility(View.VISIBLE);
			holder.dateView.setPaintFlags(holder.dateView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
	    if (sPicturesCount <= 0){
	    	int screenWidth = Utils.getDisplayMetrics(context).first.intValue();
	    	screenWidth = screenWidth - (int)context.getResources().getDimension(R.dimen.margin_or_padding_normal) * 2;
	    	int adjustedWidth = ((int)context.getResources().getDimension(R.dimen.profile_picture_size) + 
	    			(int)context.getResources().getDimension(R.dimen.margin_or_padding_micro)); 
	    	sPicturesCount = (screenWidth / adjustedWidth) - 1;
	    }
	    
	    // Collects one picture URL per intent, in list order; an empty intent list passes an empty
	    // list to the container.
	    ArrayList<String> guestsPictures = new ArrayList<String>();
	    final java.util.List<IntentWrapper> guests = mPlanActivity.getPlan().getIntents();
	    
	    for (IntentWrapper guestWrapper : guests){
    		guestsPictures.add(guestWrapper.getUser().getPictureUrl());
	    }

	    holder.guestsContainer.setGuestIcons(inflater, guestsPictures);

		return view;
	}

	@Override
	public boolean hasDivider() {
		return mHasDividder;
	}

	/**
	 * Holds the row's child views so that a recycled row skips repeated findViewById lookups.
	 */
	private class ViewHolder {
		TextView activityTypeName;
		TextView activityTypeDate;
		TextView nameView;
		TextView dateView;
		TextView joinedCountView;
		ImageView categoryImageView;
		ImageView timeIndicator;
		JoinedPeopleContainer guestsContainer;
	}
}
