/*
 * Renders one plan activity as a reusable list row for the home feed. Either constructor fills
 * mPlanActivity, and a bare plan is wrapped as a creation activity by its creator. createView
 * inflates the layout once and keeps its subviews in a ViewHolder stored as the view tag. On every
 * call it binds the actor, the action label, the optional activity date, the plan details,
 * past-plan styling and guest icons. Tapping the activity area opens the actor's profile, and
 * getActivityDate returns the same date the row uses.
 */
package com.pelvador.craze.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.PlanWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.profile.ActionType;
import com.pelvador.craze.profile.CategoryType;
import com.pelvador.craze.profile.PlanActivity;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.profile.ProfilePageElement;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.widget.JoinedPeopleContainer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.Date;

public class HomePlanElement extends ProfilePageElement implements IHaveActivityDate {
	/**
	 * Holds the findViewById results so a recycled row is bound again without looking its subviews
	 * up.
	 */
	private class ViewHolder {
		public View activityContainer;
		public TextView dateView;
		public TextView nameView;
		public ImageView categoryImageView;
		public TextView activityTypeName;
		public ImageView activityTypeIcon;
		public TextView activityTypeDate;		
		public TextView joinedCountView;
		public ImageView timeIndicator;
		public JoinedPeopleContainer guestsContainer;
	}
	private int mResourceId = R.layout.activity_list_item_plan_no_divider;
	/**
	 * True outside the plans screen; only then is the activity date text filled in.
	 */
	private boolean mShouldShowActivityDate;
	@SerializedName("PlanActivity") @Expose
	private PlanActivity mPlanActivity;

	private HomePlanElement() {
		super();
	}
	
	public HomePlanElement(PlanWrapper plan, boolean isNotInPlansScreen) {
		this();
		// A plain plan is shown as its creator's CreatePlan action, dated at the plan's creation
		// date; the last argument is passed as -1.
		mPlanActivity = new PlanActivity(plan.getCreator(), plan, CategoryType.Plan, ActionType.CreatePlan, plan.getCreationDate(), -1L);
		mShouldShowActivityDate = isNotInPlansScreen;
	}
	
	public HomePlanElement(PlanActivity planActivity, boolean isNotInPlansScreen) {
		this();
		mPlanActivity = planActivity;
		mShouldShowActivityDate = isNotInPlansScreen;
	}
	
	public PlanActivity getPlanActivity() {
		return mPlanActivity;
	}
	
	@Override
	public View createView(View convertView, LayoutInflater inflater,
			ViewGroup parent) {
		View resultView = convertView;
		if (resultView == null) {
			// attachToRoot is false because the adapter view adds the returned row itself.
			resultView = inflater.inflate(mResourceId, parent, false); 
			ViewHolder holder = new ViewHolder();
			holder.activityContainer = resultView.findViewById(R.id.activity_container);
			holder.activityTypeIcon = (ImageView)resultView.findViewById(R.id.activity_type_icon);
			holder.activityTypeName = (TextView)resultView.findViewById(R.id.activity_type_name);
			holder.activityTypeDate = (TextView)resultView.findViewById(R.id.activity_date);
			holder.nameView = (TextView)resultView.findViewById(R.id.plan_name);
			holder.dateView = (TextView)resultView.findViewById(R.id.plan_date);
			holder.joinedCountView = (TextView)resultView.findViewById(R.id.joined_count);
			holder.categoryImageView = (ImageView)resultView.findViewById(R.id.category_icon);	
			holder.timeIndicator = (ImageView)resultView.findViewById(R.id.plan_indicator);
			holder.guestsContainer = (JoinedPeopleContainer)resultView.findViewById(R.id.guests_container);
			resultView.setTag(holder);
		}
		
		// A recycled convertView must come from this same layout, since its tag is cast to this
		// ViewHolder without a check.
		ViewHolder holder = (ViewHolder)resultView.getTag();
		final UserWrapper actor = mPlanActivity.getActor();
		final Context context = resultView.getContext();
		// The listener is set on every bind so a recycled row never keeps the previous row's
		// actor; the actor is serialized only on tap and sent under the SerializedUser extra.
		holder.activityContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String serialiazedActor  = UserWrapper.serializeUser(actor);
				Intent intent = new Intent(context, ProfileFragmentActivity.class);
				intent.putExtra("SerializedUser", serialiazedActor);
				context.startActivity(intent);	
			}
		});
		
		ImageUtils.loadRoundedPictureImage(actor.getPictureUrl(), holder.activityTypeIcon, R.drawable.ic_user);
		
		String label = mPlanActivity.getActionType().getName(resultView.getContext(), false, actor.getDisplayName());
		holder.activityTypeName.setText(label);
		
		// If the flag is off or there is no date, the activity date view is cleared.
		if (mShouldShowActivityDate && mPlanActivity.getActivityDate() != null) {
			String activityDateText = formatActivityDate(context, mPlanActivity.getActivityDate());
			holder.activityTypeDate.setText(activityDateText);
		} else {
			holder.activityTypeDate.setText("");
		}
		
		holder.nameView.setText(mPlanActivity.getPlan().getName());				
		String imageUrl = mPlanActivity.getPlan().getCategory().getTileImageUrl();
		ImageLoader.getInstance().displayImage(imageUrl, holder.categoryImageView);
		
		Date startDateTime = mPlanActivity.getPlan().getStartDate();
		Date endDateTime = mPlanActivity.getPlan().getEndDate();
		String value = EventWrapper.formatDateLong(startDateTime, endDateTime, resultView.getContext());
		holder.dateView.setText(value + " ");
		holder.joinedCountView.setText(String.valueOf(mPlanActivity.getPlan().getAttendeesCount()));
		
		
		// A plan whose end date is already past hides the time indicator and strikes its date
		// through, so a plan that ended an hour ago gets both. Each branch sets this state
		// explicitly because a recycled row may carry the opposite styling. The OR and AND-NOT
		// change only the strike-through bit and keep the other paint flags.
		Date now = Calendar.getInstance().getTime();
		if (now.after(mPlanActivity.getPlan().getEndDate())) {
			holder.timeIndicator.setVisibility(View.INVISIBLE);
			holder.dateView.setPaintFlags(holder.dateView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			holder.timeIndicator.setVisibility(View.VISIBLE);	
			holder.dateView.setPaintFlags(holder.dateView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		// Guest icons are built from the plan's intents with the same inflater on each bind.
		holder.guestsContainer.setGuestIcons(inflater, mPlanActivity.getPlan().getIntents());
		
		return resultView;
	}

	@Override
	public boolean hasDivider() {
		return false;
	}
	
	@Override
	public Date getActivityDate() {
		return mPlanActivity.getActivityDate();
	}	
}
