/*
 * Binds a list of events to rows of an Android list and picks one of three layouts per row: a
 * plain row, a featured row, or a row with a group header on top. The constructor and add attach
 * this adapter to each element and record the events the logged-in user answered MAYBE or WILLGO
 * for. getView chooses the layout from getItemViewType and caches child views in a ViewHolder on
 * first inflation. It then fills only the views that layout contains and slides newly reached rows
 * into place. setFirstItemSeenCallback must be called before row 0 is inflated for the callback to
 * run for it.
 */
package com.pelvador.craze.lists;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.utilities.GeoUtils;
import com.pelvador.craze.utilities.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class EventListAdapter extends ArrayAdapter<EventListElement> {

	/**
	 * View type ids returned by getItemViewType. They must stay in 0..VIEW_TYPES_COUNT-1 because
	 * the list uses them to index its pools of recycled views.
	 */
	private static final int NORMAL_ITEM = 0;
	private static final int FEATURED_ITEM = 1;
	private static final int GROUP_HEADER_ITEM = 2;

	private static final int VIEW_TYPES_COUNT = 3;


    /**
     * This is the same list object the ArrayAdapter superclass holds, so elements added through
     * add also appear here and in getEventListElementsCount.
     */
    private List<EventListElement> mListElements;
	Context mCtx;
	RsvpOnClickListener mListener;
	int mResourceId;
    /**
     * Highest position animated so far; -1 means no row has been animated yet.
     */
    private int mLastPosition = -1;
    /**
     * When non-null, row 0 gets the header layout showing this text.
     */
    private String mGroupHeaderLabel;
    private Runnable mFirstItemSeenCallback;
    private boolean mIsFeaturesList = false;

    private ColorDrawable mMainBackgroundDrawable;
    /**
     * Ids of events the logged-in user answered MAYBE or WILLGO for; as a set, a repeated id is
     * stored once.
     */
    private HashSet<Id> mJoinedEvents;

	/**
	 * Caches a row's child views after inflation. A field stays null when the inflated layout has
	 * no view with that id, which is why getView checks each one before binding.
	 */
	private static class ViewHolder {
		TextView eventNameView;
		TextView eventCategoryNameView;
		TextView eventDateView;
		TextView eventCreatorNameView;
		TextView eventDistanceView;
        TextView eventTagNameView;
		TextView joinedCountView;
		TextView ticketPriceView;
        TextView venueName;
        ImageView eventCategoryImageView;
		ImageView eventCoverImageView;
        View eventIndicator;
        View locationIcon;
	}
	
	public EventListAdapter(Context context, int resource,
			List<EventListElement> listElements, View.OnClickListener listener) {
		
		this(context, resource, listElements, listener, null, false);
		
	}
	

	public EventListAdapter(Context context, int resource,
			List<EventListElement> listElements, View.OnClickListener listener, String groupHeaderLabel, boolean isFeaturesList) {
	
		super(context, resource, listElements);
		mListElements = listElements;
		mCtx = context;
		// The listener must be an RsvpOnClickListener, or this cast throws ClassCastException.
		mListener = (RsvpOnClickListener) listener;
		mResourceId = resource;
        mGroupHeaderLabel = groupHeaderLabel;
        mIsFeaturesList = isFeaturesList;

        mJoinedEvents = new HashSet<Id>();
        
        // Gives each initial element a back-reference to this adapter, the same registration add
        // performs for elements added later.
        for (int i = 0; i < listElements.size(); i++) {
        	EventListElement listElement = (EventListElement)listElements.get(i);
        	
        	listElement.setAdapter(this);

			if ((listElement.getLoggedUserAttendanceType() == EventWrapper.AttendanceType.MAYBE) ||
                    (listElement.getLoggedUserAttendanceType() == EventWrapper.AttendanceType.WILLGO)) {
        		
        		mJoinedEvents.add(listElement.getEventId());
        	}
        }

        // One drawable is shared as the placeholder for every cover image.
        int mainBackgroundColor = mCtx.getResources().getColor(R.color.main_background);
        mMainBackgroundDrawable = new ColorDrawable(mainBackgroundColor);
	}

	@Override
	public void addAll(Collection<? extends EventListElement> collection) {
		// Adding each element through add registers it with this adapter and records joined
		// events. The cost is one notifyDataSetChanged call per element.
		Object[] objects = collection.toArray(); 
		
		for (int i = 0; i < collection.size(); i++) {
			EventListElement element = (EventListElement) objects[i];
			add(element);
		}

	}

	@Override
	public void add(EventListElement eventElement) {
		eventElement.setAdapter(this);
		
		if ((eventElement.getLoggedUserAttendanceType() == EventWrapper.AttendanceType.MAYBE) || 
				(eventElement.getLoggedUserAttendanceType() == EventWrapper.AttendanceType.WILLGO)) {			
			
			mJoinedEvents.add(eventElement.getEventId());
		}
		
		super.add(eventElement);
		notifyDataSetChanged();
	}

    /**
     * Counts the backing list, including elements added through add.
     */
    public int getEventListElementsCount() {
        return mListElements.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with a header label and the features flag both set, position 0 is
        // GROUP_HEADER_ITEM and position 1 is FEATURED_ITEM.
        int type = mIsFeaturesList ? FEATURED_ITEM : NORMAL_ITEM;

        if (position == 0 && mGroupHeaderLabel != null) {
            type = GROUP_HEADER_ITEM;
        }
        return type;
    }

    @Override
	public int getViewTypeCount() {
		// Must count all three types so the list only hands getView a convertView built for the
		// same type.
		return VIEW_TYPES_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        int layoutResId;

        int type = getItemViewType(position);

        // A recycled convertView already has the right layout and ViewHolder for its type, so
        // inflation and view lookups only happen in this branch.
        if (v == null) {		
			LayoutInflater layoutInflater = (LayoutInflater)mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (type == NORMAL_ITEM) {
                layoutResId = mResourceId;
            } else if (type == FEATURED_ITEM) {
                layoutResId = R.layout.event_featured_list_item;
            } else if (type == GROUP_HEADER_ITEM) {
                layoutResId = R.layout.event_list_item_with_header;
            } else {
                throw new RuntimeException("Unsupported event list item in event list adapter");
            }


			// Passing attachToRoot false lets the list attach the returned row itself.
			v = layoutInflater.inflate(layoutResId, parent, false);

            // This runs only when a new view is inflated for row 0, not when a recycled view is
            // bound to it, so the callback can fire more than once or not at all.
            if (position == 0) {
                if (mFirstItemSeenCallback != null) {
                    mFirstItemSeenCallback.run();
                }
            }

			ViewHolder holder = new ViewHolder();

			holder.eventCategoryNameView = (TextView) v.findViewById(R.id.category_name);
			holder.eventNameView = (TextView) v.findViewById(R.id.event_name);
			holder.eventDateView = (TextView) v.findViewById(R.id.event_date);
			holder.eventCreatorNameView = (TextView) v.findViewById(R.id.creator_name);
			holder.joinedCountView = (TextView) v.findViewById(R.id.joined_count);
			holder.eventDistanceView = (TextView) v.findViewById(R.id.event_distance);
			holder.ticketPriceView = (TextView) v.findViewById(R.id.event_price);
            holder.venueName = (TextView) v.findViewById(R.id.venue_name);
            holder.locationIcon = v.findViewById(R.id.location_icon);
			holder.eventTagNameView = (TextView) v.findViewById(R.id.tag_name_view);
			holder.eventCategoryImageView = (ImageView) v.findViewById(R.id.category_icon);
			holder.eventCoverImageView = (ImageView) v.findViewById(R.id.cover_picture);
            holder.eventIndicator = (ImageView) v.findViewById(R.id.event_indicator);

			// Storing the holder on the view lets later binds of a recycled row skip findViewById.
			v.setTag(holder);
		}

        // Separator visibility is set on every bind, since views are recycled.
        View separator = v.findViewById(R.id.top_line);
        if (separator != null) {
            separator.setVisibility((position == 0 && mGroupHeaderLabel == null) ? View.INVISIBLE : View.VISIBLE);
        }
        View bottomSeparator = v.findViewById(R.id.bottom_line);
        if (bottomSeparator != null) {
            // Example: with five elements, position 4 hides its bottom line.
            bottomSeparator.setVisibility(position == mListElements.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        }

        if (type == GROUP_HEADER_ITEM) {
            TextView groupHeaderLabelView = (TextView) v.findViewById(R.id.group_header_label);
            groupHeaderLabelView.setText(mGroupHeaderLabel);
        }
		
		ViewHolder holder = (ViewHolder) v.getTag();

		// The header row at position 0 also binds element 0, so the header sits above the first
		// event rather than replacing it.
		EventListElement listElement = mListElements.get(position);
		if(listElement != null) {

			if (holder.eventNameView != null) {
				holder.eventNameView.setText(listElement.getName());	
			}

            if (holder.eventCategoryImageView != null) {
                String imageUrl = listElement.getCategory().getTileImageUrl();
                ImageLoader.getInstance().displayImage(imageUrl, holder.eventCategoryImageView);
            }

			if (holder.eventCoverImageView != null) {
				// Resetting to the plain background first stops a recycled row from showing its
				// previous event's picture while the new one loads.
				holder.eventCoverImageView.setImageDrawable(mMainBackgroundDrawable);

                String imageUrl;

                // Featured rows use the tile picture; other rows use the full picture.
                if (mIsFeaturesList) {
                    imageUrl = listElement.getTilePictureUrl();
                } else {
                    imageUrl = listElement.getPictureUrl();
                }


				if (imageUrl != null) {
                    ImageLoader.getInstance().displayImage(imageUrl, holder.eventCoverImageView);
				} else {
                    // With no event picture, the category's cover image is shown instead.
                    ImageLoader.getInstance().displayImage(listElement.getCategory().getCoverImageUrl(), holder.eventCoverImageView);
				}
			}

			if (holder.eventDateView != null) {

				Date startDate = listElement.getStartDate();
				Date endDate = listElement.getEndDate();

				String dateString = EventWrapper.formatDateLong(startDate, endDate, mCtx);
				
				holder.eventDateView.setText(dateString + " ");
			}

            Date currentTime = Calendar.getInstance().getTime();

            // An event whose end date has passed loses its indicator and gets a struck-through
            // date. The other branch clears the flag because a recycled view may still carry it.
            if (holder.eventIndicator != null && holder.eventDateView != null) {
                if (currentTime.after(listElement.getEndDate())) {
                    holder.eventIndicator.setVisibility(View.INVISIBLE);
                    holder.eventDateView.setPaintFlags(holder.eventDateView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.eventIndicator.setVisibility(View.VISIBLE);
                    holder.eventDateView.setPaintFlags(holder.eventDateView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }

            if (holder.eventCreatorNameView != null) {
				holder.eventCreatorNameView.setText(" " +listElement.getCreator().getDisplayName());
			}

			if (holder.eventCategoryNameView != null) {
				String categoryName = listElement.getCategory().getName();
				
				holder.eventCategoryNameView.setText(categoryName);
			}

            if (holder.eventTagNameView != null) {
                holder.eventTagNameView.setText(listElement.getTagName());
            }

			if (holder.joinedCountView != null) {
				holder.joinedCountView.setText(Utils.getDisplayGuestsCount(listElement.getAttendeesCount()));
			}
			
			if (holder.eventDistanceView != null) {
				double distance = listElement.getDistance();
				
				String distanceText = GeoUtils.formatDistance(distance, mCtx);
				
				holder.eventDistanceView.setText(distanceText);
			}

            // The location icon follows the venue name: it is visible when there is a name and
            // gone when there is none. The text is cleared in that case so a recycled row shows no
            // stale venue.
            if (holder.venueName != null) {
                if (listElement.getVenueName() != null) {
                    holder.venueName.setText(listElement.getVenueName());
                    if (holder.locationIcon != null) {
                        holder.locationIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.venueName.setText("");
                    if (holder.locationIcon != null) {
                        holder.locationIcon.setVisibility(View.GONE);
                    }
                }
            }

			if (holder.ticketPriceView != null){
				// Cases are tried in this order. A price that parses to zero, e.g. "0.00", shows
				// the free banner. Any other non-null price, e.g. "12", is shown as its raw text.
				// With no price, a FREE ticket status still shows the banner; otherwise the view
				// is hidden.
				Double ticketPriceDouble = Utils.tryParseDouble(listElement.getEventPrice());
				
                if (ticketPriceDouble != null && ticketPriceDouble == 0) {
					
					holder.ticketPriceView.setText(R.string.free_event_banner);
					holder.ticketPriceView.setVisibility(View.VISIBLE);

                } else if (listElement.getEventPrice() != null) {
					
					holder.ticketPriceView.setText(listElement.getEventPrice());
					holder.ticketPriceView.setVisibility(View.VISIBLE);
				} else {
                    if (listElement.getEventTicketStatus() == EventWrapper.EventTicketStatus.FREE) {
                        holder.ticketPriceView.setText(R.string.free_event_banner);
                        holder.ticketPriceView.setVisibility(View.VISIBLE);
                    } else {
                        holder.ticketPriceView.setVisibility(View.GONE);
                    }
				}
			}
			
		}
			
		// A row animates only the first time the list reaches a position beyond 3, and
		// mLastPosition moves only when a row animates, so rows 0 to 3 never slide. Example: first
		// showing rows 0 to 5 animates rows 4 and 5 and sets mLastPosition to 5; scrolling back to
		// row 2 animates nothing.
		if (position > mLastPosition) {

            final int minPosition = 3;

            if (position > minPosition) {
            float translatePosition = 0.3f;
            // Slides the row up from 30% of its own height below its place, over 500 ms.
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, translatePosition,
                    Animation.RELATIVE_TO_SELF, 0.0f);

                animation.setDuration(500);
                v.startAnimation(animation);
                mLastPosition = position;
            }
		}
		
		return v;
	}

	/**
	 * Only read when a new view is inflated for position 0.
	 */
	public void setFirstItemSeenCallback(Runnable runnable) {
        mFirstItemSeenCallback = runnable;
	}
}
