package com.pelvador.craze.httpclients;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.pelvador.craze.R;
import com.pelvador.craze.heatmap.markers.IMarker;
import com.pelvador.craze.lists.VenueListElement;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous callback used to retrieve the data for the venue of a given
 * marker.
 * 
 */
public class VenueLoadCallback extends AsyncHttpResponseHandler {

	private final IMarker mMarker;

	private final Context mContext;

	/**
	 * Constructs an asynchronous callback for retrieving the information for a
	 * venue and inserting it into the given marker.
	 * 
	 * @param marker
	 *            The marker to insert the data to.
	 * @param ctx
	 *            The context of the marker holder class (Activity).
	 */
	public VenueLoadCallback(IMarker marker, Context ctx) {
		// ctx must be able to supply a LayoutInflater when the response arrives, since it is only
		// used in onSuccess.
		mMarker = marker;
		mContext = ctx;
	}

	@Override
	public void onSuccess(String content) {
		try {
			if (content != null && !content.equals("null")) {
				JSONObject venueObject = new JSONObject(content).getJSONObject(PrivateServerRestClient.RESPONSE_TAG)
						.getJSONObject("venue");
				if (venueObject != null) {

					VenueListElement venue = FourSquareClient
							.parseVenue(venueObject);

					// The name and address are stored on the marker at once, while the icon is set
					// later and asynchronously. If the icon fails to load, the marker keeps no
					// icon.
					mMarker.setVenueName(venue.getName());
					mMarker.setVenueAddress(venue.getAddress());
					String pictureUri = venue.getVenueTypeImageUrl();

					// Retrieve the size that the venue icon should have from
					// the hardcoded info window XML
					LayoutInflater inflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The layout is inflated without a parent and used only to read the icon
					// view's size. It is never displayed.
					View gridLayout = (View) inflater.inflate(
							R.layout.custom_info_window, null);
					ImageView venueIcon = (ImageView) gridLayout
							.findViewById(R.id.venue_icon);

					gridLayout.measure(View.MeasureSpec.UNSPECIFIED,
							View.MeasureSpec.UNSPECIFIED);

					ImageSize venueIconSize = new ImageSize(
							venueIcon.getMeasuredWidth(), venueIcon.getMeasuredHeight());

					// loadImage is not bound to any view, so the bitmap reaches the marker only
					// through this listener.
					ImageLoader.getInstance().loadImage(pictureUri,
							venueIconSize, null, new ImageLoadingListener() {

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

									mMarker.setVenueIcon(loadedImage);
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
