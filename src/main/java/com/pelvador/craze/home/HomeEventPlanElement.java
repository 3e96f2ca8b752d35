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
import com.pelvador.craze.entities.EventPlanWrapper;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.profile.ProfilePageElement;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.utilities.Utils;
import com.pelvador.craze.widget.JoinedPeopleContainer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * List row for an event plan. It has no activity date, so its date view is hidden and it does not
 * take part in IHaveActivityDate ordering.
 */
public class HomeEventPlanElement extends ProfilePageElement {
	  //************************************************************************//
      // Members																  //
      //************************************************************************//

      // Layout resource used for this element
      private int mResourceId = R.layout.activity_list_item_event_no_divider;

      // The event plan shown by this element
      @Expose
      @SerializedName("PlanActivity")
      private EventPlanWrapper mEventPlanActivity;

      // Share the main background drawable among all element views
      private static ColorDrawable sMainBackgroundDrawable;
      
      private static int sPicturesCount = -1;

	  //************************************************************************//
      // Methods																  //
      //************************************************************************//
      private HomeEventPlanElement() {
      }

      /**
       * The plan is not checked here. createView dereferences it and its event, so both must be
       * non-null.
       */
      public HomeEventPlanElement(EventPlanWrapper eventPlanActivity) {

          this();
          mEventPlanActivity = eventPlanActivity;
      }

      public EventPlanWrapper getPlanActivity() {
    	  return mEventPlanActivity;
      }

      /**
       * Same recycling rule as the other elements: a reused view must carry this class's own
       * ViewHolder tag.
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
              
              // Remember the guests container
              holder.guestsContainer = (JoinedPeopleContainer)view.findViewById(R.id.guests_container);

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
          
          // The heading names the creator first, else the host, else falls back to a generic
          // "someone is attending" text with no actor.
          String activityTypeName = null;
          final Context context = view.getContext();
          final UserWrapper actor;
          
          // Is the creator given ?
          if (mEventPlanActivity.getCreator() != null) {
          
              actor = mEventPlanActivity.getCreator();
              
              // The string resource takes the actor's display name as its format argument.
              activityTypeName = context.getResources().getString(
            		  R.string.activity_type_user_is_organizing, actor.getDisplayName());
          }
          // If not, maybe the host ?
          else if (mEventPlanActivity.getHost() != null) {
          
        	  actor = mEventPlanActivity.getHost();
              
        	  activityTypeName = context.getResources().getString(
        			  R.string.activity_type_user_is_hosting, actor.getDisplayName());
          }
          // Generic activity
          else {
          
              actor = null;
              
              activityTypeName = context.getResources().getString(
            		  R.string.activity_type_someone_is_attending);    
          }
          
          // Different handling according to type
          if (actor != null) {
          
        	  // With a known actor, the row opens that actor's profile and shows their picture.
        	  // Without one, the generic people icon is set and any earlier listener is cleared.
        	  final UserWrapper wrapper = actor;
        	  
        	  holder.activityContainer.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                                          		
                 		// Same hand-off as the other elements: the serialized actor goes under the
                 		// "SerializedUser" extra.
                 		String serialiazedActor = UserWrapper.serializeUser(wrapper);
                        
                        Intent intent =  new Intent(context, ProfileFragmentActivity.class);
                        intent.putExtra("SerializedUser", serialiazedActor);
                        
                        context.startActivity(intent);
                      }
                  });      
        	  
              // Load the provided image
              ImageUtils.loadRoundedPictureImage(actor.getPictureUrl(), holder.activityTypeIcon, R.drawable.ic_user);
          } else {
          
              // Load the default people icon
              holder.activityTypeIcon.setImageResource(R.drawable.ic_people);
              holder.activityContainer.setOnClickListener(null);
              holder.activityContainer.setClickable(false);
          }

          // Assign the string resources to the view
          holder.activityTypeName.setText(activityTypeName);
          
          // No date for this activity
          holder.activityTypeDate.setVisibility(View.GONE);
          
          // Set the event name
          holder.eventNameView.setText(mEventPlanActivity.getEvent().getName());

          // Set the category icon
          String categoryIconUrl = mEventPlanActivity.getEvent().getCategory().getTileImageUrl();
          // The event's category must be present; it supplies the tile icon here and the cover
          // fallback below.
          ImageLoader.getInstance().displayImage(categoryIconUrl, holder.eventCategoryImageView);
        

          // Start clearing the cover image view
          holder.eventCoverImageView.setImageDrawable(sMainBackgroundDrawable);
          
          // Calculate the cover picture
          String coverImageUrl = mEventPlanActivity.getEvent().getPictureUrl();
          
          // If no cover image given, use the category's
          if (coverImageUrl == null || coverImageUrl.equals("")) {
          
        	  // A null or empty event picture falls back to the category cover.
        	  coverImageUrl = mEventPlanActivity.getEvent().getCategory().getCoverImageUrl();
          }
          
          // Set the cover image
          ImageLoader.getInstance().displayImage(coverImageUrl, holder.eventCoverImageView);
		  
		  // Show formatted date
		  Date startDateTime = mEventPlanActivity.getEvent().getStartDate();
		  // Date.after at the indicator check throws on null, so the event needs an end date.
		  Date endDateTime = mEventPlanActivity.getEvent().getEndDate();
	
		  String eventDate = EventWrapper.formatDateLong(startDateTime, endDateTime, view.getContext());
		  // The trailing space becomes part of the displayed date text.
		  eventDate += " ";
	
		  holder.eventDateView.setText(eventDate);
		  
		  
		  // Set joined count
		  holder.joinedCountView.setText(Utils.getDisplayGuestsCount(mEventPlanActivity.getEvent().getAttendeesCount()));
		  
		  
		  // Not every layout has a price view. A price that parses to 0 shows the free banner,
		  // other non-null text is shown as is, a missing price with FREE status shows the banner,
		  // and otherwise the view is hidden. Example: "0.00" gives the banner, "15" shows "15".
		  if (holder.ticketPrice != null) {
				EventWrapper event = mEventPlanActivity.getEvent();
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
		  
		  // Set indicator
		  Date today = Calendar.getInstance().getTime();
		  // An event whose end time has passed hides its indicator and strikes its date through.
		  if (today.after(mEventPlanActivity.getEvent().getEndDate()))
		  {
		        holder.eventIndicator.setVisibility(View.INVISIBLE);
		        holder.eventDateView.setPaintFlags(holder.eventDateView.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
		  }
		  else
		  {
		        holder.eventIndicator.setVisibility(View.VISIBLE);
          		// Clears only the strike-through flag, so a recycled row from a past event loses the
          		// strike-through.
          		holder.eventDateView.setPaintFlags(holder.eventDateView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
          }

          // Set the guests icons
          holder.guestsContainer.setGuestIcons(inflater, (ArrayList<String>)mEventPlanActivity.getAttendeesPictures());

          // Return the view
          return view;
      }

      @Override
      // Divider and shadow is handled by this element
      public boolean hasDivider() {

          // The layout variant used has no divider, so the list must not add one.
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

          // The joined people's container
          JoinedPeopleContainer guestsContainer;
      }
}
