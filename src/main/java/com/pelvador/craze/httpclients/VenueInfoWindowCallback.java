package com.pelvador.craze.httpclients;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.heatmap.infowindows.ICustomInfoWindowAdapter;
import com.pelvador.craze.heatmap.markers.IMarker;
import com.pelvador.craze.lists.VenueListElement;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous callback used to retrieve the data for the venue of a given marker.
 */
public class VenueInfoWindowCallback extends AsyncHttpResponseHandler {

	private final IMarker mMarker;

	private final ICustomInfoWindowAdapter mCustomWindow;

	private final TextView mVenueName;

	private final TextView mVenueAddress;

	private final ImageView mVenueIcon;

	/**
	 * Constructs an asynchronous callback for retrieving the information for a
	 * venue to be displayed in a marker.
	 * 
	 * @param venueName
	 *            The venue name
	 * @param venueAddress
	 *            The venue address, can be null
	 * @param venueIcon
	 *            The venue type icon
	 * @param marker
	 *            The marker that will be refreshed when the data is retrieved
	 * @param customWindow
	 *            The marker's custom info window
	 */
	public VenueInfoWindowCallback(TextView venueName, TextView venueAddress,
			ImageView venueIcon, IMarker marker,
			ICustomInfoWindowAdapter customWindow) {
		mVenueName = venueName;
		mVenueAddress = venueAddress;
		mVenueIcon = venueIcon;

		mMarker = marker;
		mCustomWindow = customWindow;

	}

	/**
	 * Hides the info window and shows it again so that it is redrawn with the
	 * loaded data.
	 */
	private void refreshWindow() {

		mCustomWindow.setIsRefreshing(true);
		mMarker.getMarker().hideInfoWindow();
		mMarker.getMarker().showInfoWindow();
		mCustomWindow.setIsRefreshing(false);

	}

	@Override
	public void onSuccess(String content) {

		try {
			// A body that is the literal text "null" is treated as having no venue.
			if (content != null && !content.equals("null")) {
				// A missing "response" or "venue" key throws JSONException, which is caught below,
				// and then no view is updated.
				JSONObject venueObject = new JSONObject(content)
						.getJSONObject(PrivateServerRestClient.RESPONSE_TAG).getJSONObject("venue");

				if (venueObject != null) {

					VenueListElement venue = FourSquareClient
							.parseVenue(venueObject);

					mVenueName.setText(venue.getName());

					if (mVenueAddress != null) {
						mVenueAddress.setText(venue.getAddress());
					}

					String pictureUri = venue.getVenueTypeImageUrl();

					// The window is redrawn only when the icon finishes loading. If loading fails
					// or is cancelled, the name and address views are set but the window is not
					// redrawn.
					ImageLoader.getInstance().displayImage(pictureUri,
							mVenueIcon, new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {

								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {

								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									refreshWindow();
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
								}
							});
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
