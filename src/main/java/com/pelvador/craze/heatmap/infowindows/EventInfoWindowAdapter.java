/*
 * Builds full custom info windows for event markers on a Google Map. getInfoWindow renders only
 * markers whose id is in the shared marker map. It fills one reused view with the title, category,
 * dates, distance, cover picture and venue details from the EventMapMarker. The cover picture
 * loads asynchronously through ImageLoader; when loading completes, the window is hidden and shown
 * again with mIsRefreshing set, so the repeated render draws the loaded image without starting
 * another load or venue request. Missing venue details are fetched from FourSquareClient, but only
 * for Foursquare venue ids.
 */
package com.pelvador.craze.heatmap.infowindows;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.Provider;
import com.pelvador.craze.heatmap.markers.EventMapMarker;
import com.pelvador.craze.heatmap.markers.IMarker;
import com.pelvador.craze.httpclients.FourSquareClient;
import com.pelvador.craze.httpclients.VenueInfoWindowCallback;
import com.pelvador.craze.utilities.GeoUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;

public class EventInfoWindowAdapter implements GoogleMap.InfoWindowAdapter, ICustomInfoWindowAdapter {
	private static final String TAG = "EventInfoWindow";

	/**
	 * Keyed by Marker id; values for rendered ids are cast to EventMapMarker.
	 */
	private HashMap<String, IMarker> mMarkerToCustomMarker;

	private final View mContents;
	private Context mContext;
	
	private boolean mIsRefreshing = false;
	
	public EventInfoWindowAdapter (Context ctx, HashMap<String, IMarker> markerToCustomMarker) {
		mContext = ctx;
		mMarkerToCustomMarker = markerToCustomMarker;

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		mContents = (View)inflater.inflate (R.layout.event_info_contents, null);
	}

	@Override
	public View getInfoContents (Marker marker) {
		// Returns null because getInfoWindow supplies the whole window for known markers.
		return null;
	}

	@Override
	public View getInfoWindow (Marker marker) {

		// render marker info window
		if (mMarkerToCustomMarker.containsKey(marker.getId())) {
			Log.d(TAG, "rendering marker's info window");
			renderEventMarker(marker, mContents);
			return mContents;
		} else
			return null;
	}

	private void renderEventMarker (Marker marker, View view) {
		String title = marker.getTitle();
		TextView titleUi = ((TextView)view.findViewById(R.id.title));
		if (title != null) {
			titleUi.setText(title);
		}

		final EventMapMarker customMarker = (EventMapMarker)
				mMarkerToCustomMarker.get(marker.getId());

		TextView categoryUi = (TextView) view.findViewById(R.id.category);
		
		if (customMarker != null) {
			final ImageView eventCoverPicture = (ImageView) view
					.findViewById(R.id.cover_picture);

			// Skipped during the redraw triggered by onLoadingComplete, so that redraw does not
			// start another load.
			if (!mIsRefreshing) {
				// Clears the picture of a previous marker before the new image arrives.
				eventCoverPicture.setImageResource(R.color.white);

				ImageLoader.getInstance().displayImage(
						customMarker.getPictureUrl(),
						eventCoverPicture,
						new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View loadingView) {}

					@Override
					public void onLoadingFailed(String imageUri, View loadingView, FailReason failReason) {}

					@Override
					public void onLoadingCancelled(String imageUri, View loadingView) {}

					@Override
					public void onLoadingComplete(String imageUri, View loadingView, Bitmap loadedImage) {
						// reopen the info window so it redraws with the loaded picture
						mIsRefreshing = true;
						customMarker.getMarker().hideInfoWindow();
						customMarker.getMarker().showInfoWindow();
						mIsRefreshing = false;
					}
				});
			}
			
			String categoryName = CategoryWrapper.mapCategoryIdToCategoryName(customMarker.getCategoryId());
			categoryUi.setText(categoryName);

			TextView startDateUi = (TextView) view.findViewById(R.id.start_date);
			// Both dates use the shared long date format from EventWrapper.
			String startDateString = EventWrapper.sListItemLongDateFormat.format(
							customMarker.getStartDate());
			startDateUi.setText(startDateString);

			TextView endDateUi = (TextView) view.findViewById(R.id.end_date);
			String endDateString = EventWrapper.sListItemLongDateFormat.format(
					customMarker.getEndDate());
			endDateUi.setText(endDateString);
			
			double distance = customMarker.getDistance ();
			String stringDistance = GeoUtils.formatDistance (distance, mContext);
			TextView distanceUi = (TextView) view.findViewById (R.id.distance);
			distanceUi.setText ("Distance: " + stringDistance);

			TextView venueName = (TextView)view.findViewById (R.id.venue_name);
			ImageView venueIcon = (ImageView)view.findViewById(R.id.venue_icon);
			if (venueName != null && venueIcon != null) {
				if (customMarker.getVenueAddress () != null &&
						customMarker.getVenueName () != null &&
						customMarker.getVenueIcon() != null) {
					venueName.setText (customMarker.getVenueName ());
					venueIcon.setImageBitmap (customMarker.getVenueIcon());
				} else {
					// Only Foursquare ids are requested, and the request passes the id token
					// rather than the id object.
					if (!mIsRefreshing && customMarker.getVenueId().getProvider().getId() == Provider.FOURSQUARE.getId()) {
						VenueInfoWindowCallback callback = new VenueInfoWindowCallback (venueName,
								null, venueIcon, customMarker, this);
						FourSquareClient.getVenue (customMarker.getVenueIdToken(), callback);
					}
				}
			}
		} else {
			// Without an EventMapMarker, the marker's own snippet fills the category line.
			String snippet = marker.getSnippet();
			if (snippet != null) {
				categoryUi.setText(snippet);
			}
		}
	}

	@Override
	public boolean isRefreshing() {
		return mIsRefreshing;
	}

	@Override
	public void setIsRefreshing(boolean isRefreshing) {
		mIsRefreshing = isRefreshing;
	}
}
