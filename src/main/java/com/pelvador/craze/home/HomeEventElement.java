package com.pelvador.craze.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.profile.EventActivity;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.profile.ProfilePageElement;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.utilities.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.Date;

/**
 * List row for an event activity: who acted, when, and the event card. Sorted by the activity's
 * date through IHaveActivityDate.
 */
public class HomeEventElement extends ProfilePageElement implements IHaveActivityDate {
	
	  //************************************************************************//
	  // Private const																		//
	  //************************************************************************//
	
	  private static final String TAG="EventNotificationElement";
      
      //************************************************************************//
      // Members
      //************************************************************************//

      // Layout resource used for this element
      private int mResourceId = R.layout.activity_list_item_event_no_divider;

      // The event activity shown by this element
      @Expose
      @SerializedName("EventActivity")
      private EventActivity mEventActivity;

      // Share the main background drawable among all element views
      private static ColorDrawable sMainBackgroundDrawable;
      
      //************************************************************************//
      // Methods																  //
      //************************************************************************//
      private HomeEventElement() {
      }

      /**
       * The activity is not checked here. getActivityDate and createView both dereference it, so a
       * null activity fails there.
       */
      public HomeEventElement(EventActivity eventActivity) {

          this();
          mEventActivity = eventActivity;
      }

      // The date to order this element by
      @Override
      public Date getActivityDate() {
          // The sort key comes straight from the wrapped activity.
          return mEventActivity.getActivityDate();
      }
      
      public EventActivity getEventActivity() {
    	  return mEventActivity;
      }

      /**
       * Reuses a recycled view when one is given. Its tag must be this class's private ViewHolder,
       * so a view created by another element type would fail the cast. The static background
       * drawable is built from the first view's resources and then shared by every row.
       */
      @Override
      public View createView(View view, final LayoutInflater inflater, ViewGroup parent) {

          // Check that we have a view to use
          if (view == null) {

              // Set the resource ID
              view = inflater.inflate(mResourceId, parent, false);

              // Create the view holder
              ViewHolder holder = new ViewHolder();

              // Remember the top level view
              holder.activityContainer = view.findViewById(R.id.activity_container);

              // Remember the activity type view
              holder.activityTypeIcon = (ImageView)view.findViewById(R.id.activity_type_icon);
              holder.activityTypeName = (TextView)view.findViewById(R.id.activity_type_name);
              
              holder.activityTypeDate = (TextView)view.findViewById(R.id.activity_date);
              
              // Remember the event views
              holder.eventNameView = (TextView)view.findViewById(R.id.event_name);
              holder.eventDateView = (TextView)view.findViewById(R.id.event_date);
              holder.joinedCountView = (TextView)view.findViewById(R.id.joined_count);
              holder.ticketPrice = (TextView)view.findViewById(R.id.event_price);
              holder.eventCategoryImageView = (ImageView)view.findViewById(R.id.category_icon);
              holder.eventCoverImageView = (ImageView)view.findViewById(R.id.cover_picture);
              
              holder.eventIndicator = (ImageView)view.findViewById(R.id.event_indicator);

              // Save the holder reference
              view.setTag(holder);
          }

          // Create a shared background drawable once
          if (sMainBackgroundDrawable == null) {

              // Calculate the background using the resources of this view
              sMainBackgroundDrawable = new ColorDrawable(
            		  view.getResources().getColor(R.color.main_background));
          }      

          // Get the data holder for quick access
          ViewHolder holder = (ViewHolder)view.getTag();
          
          // Actor
          final UserWrapper actor = mEventActivity.getActor();
          
          // The row's own context, captured for the click listener to start the profile screen.
          final Context context = view.getContext();
          
          // The listener is replaced on every bind, so a recycled row opens the current actor's
          // profile, not the previous one.
          holder.activityContainer.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              						
         		// The profile screen receives the actor as a serialized string under the
         		// "SerializedUser" extra.
         		String serialiazedActor = UserWrapper.serializeUser(actor);
                
                Intent intent =  new Intent(context, ProfileFragmentActivity.class);
                intent.putExtra("SerializedUser", serialiazedActor);
                
                context.startActivity(intent);
              }
          });     
          
          // Load the actor's user picture
          ImageUtils.loadRoundedPictureImage(actor.getPictureUrl(), holder.activityTypeIcon, R.drawable.ic_user);

          // Get the user name and activity from the action type
          String activityTypeName = mEventActivity.getActionType().
        		  getName(view.getContext(), false, actor.getDisplayName());

          // Assign the string resources to the views
          holder.activityTypeName.setText(activityTypeName);
          
          // Activity date
          String activityDate = formatActivityDate(context, mEventActivity.getActivityDate());
          holder.activityTypeDate.setText(activityDate);
          
          // Set the event name
          holder.eventNameView.setText(mEventActivity.getEvent().getName());
          
          // Not every layout has a price view. Price rules: a value that parses to 0 shows the
          // free banner. Any other non-null price text is shown as given, so "0" or "0.00" reads
          // as free and "12" reads "12". With no price text, a FREE ticket status still shows the
          // banner. Otherwise the view is hidden.
          if (holder.ticketPrice != null) {
				EventWrapper event = mEventActivity.getEvent();
				if (null != event) {
					Double ticketPrice = Utils.tryParseDouble(event
							.getEventPrice());

					// Checked for null before the comparison, because unboxing a null Double would
					// throw.
					if ((ticketPrice != null) && (ticketPrice == 0)) {
						holder.ticketPrice.setText(R.string.free_event_banner);
						holder.ticketPrice.setVisibility(View.VISIBLE);
					} else if(event.getEventPrice()!= null){
						holder.ticketPrice.setText(event.getEventPrice());
						holder.ticketPrice.setVisibility(View.VISIBLE);
					}  else if(event.getEventTicketStatus() == EventWrapper.EventTicketStatus.FREE){
						holder.ticketPrice.setText(R.string.free_event_banner);
						holder.ticketPrice.setVisibility(View.VISIBLE);
					} else {
						holder.ticketPrice.setVisibility(View.GONE);
					}
				}
		  }
          
          // Set the category icon
          String categoryIconUrl = mEventActivity.getEvent().getCategory().getTileImageUrl();
          // Before the cover loads, it is reset to the shared background so a recycled row does
          // not keep the previous event's cover while the new one loads.
          ImageLoader.getInstance().displayImage(categoryIconUrl, holder.eventCategoryImageView);
              
          // Start clearing the cover image view
          holder.eventCoverImageView.setImageDrawable(sMainBackgroundDrawable);
          
          // Calculate the cover picture
          String coverImageUrl = mEventActivity.getEvent().getPictureUrl();
          
          // If no cover image given, use the category's
          if (coverImageUrl == null || coverImageUrl.equals("")) {
          
        	  // A null or empty event picture falls back to the category cover, so the category
        	  // must be present.
        	  coverImageUrl = mEventActivity.getEvent().getCategory().getCoverImageUrl();
          }
          
          // Set the cover image
          ImageLoader.getInstance().displayImage(coverImageUrl, holder.eventCoverImageView);

		  // Show formatted date
		  Date startDateTime = mEventActivity.getEvent().getStartDate();
		  // The end date also drives the past-event check below. Date.after throws on null, so the
		  // event must have an end date.
		  Date endDateTime = mEventActivity.getEvent().getEndDate();
	
		  String eventDate = EventWrapper.formatDateLong(startDateTime, endDateTime, view.getContext());
		  // The trailing space becomes part of the displayed date text.
		  eventDate += " ";
	
		  holder.eventDateView.setText(eventDate);
		  		  
          // Set joined count
          holder.joinedCountView.setText(String.valueOf(Utils.getDisplayGuestsCount(mEventActivity.getEvent().getAttendeesCount())));

          // Set indicator
          Date today = Calendar.getInstance().getTime();
          // An event whose end time has passed loses its indicator and gets a struck-through date.
          if (today.after(mEventActivity.getEvent().getEndDate()))
          {
                holder.eventIndicator.setVisibility(View.INVISIBLE);
                holder.eventDateView.setPaintFlags(holder.eventDateView.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
          }
          else
          {
                holder.eventIndicator.setVisibility(View.VISIBLE);
                // Clears only the strike-through flag, so a recycled row from a past event loses
                // the line.
                holder.eventDateView.setPaintFlags(holder.eventDateView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
          }

          // Return the view
          return view;
      }

      /**
       * The layout variant used has no divider, so the list must not add one.
       */
      @Override
      // Divider and shadow is handled by this element
      public boolean hasDivider() {

          return false;
      }

      //************************************************************************//
      // Child views of an element, kept for quick access						//
      //************************************************************************//
      private class ViewHolder {
    	  
    	  // The container for the activity
    	  View activityContainer;
    	  
    	  // The icon to show for the activity type
          ImageView activityTypeIcon;
          
          // The name of the action type
          TextView activityTypeName;
          
          // The date of the action 
          TextView activityTypeDate;
          
          // The event details view
          TextView eventNameView;
          TextView eventDateView;
          TextView joinedCountView;
          TextView ticketPrice;
          ImageView eventCategoryImageView;
          ImageView eventCoverImageView;
          ImageView eventIndicator;
      }
}
