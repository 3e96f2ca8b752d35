/*
 * Fills a venue row from an asynchronous API response. onSuccess reads response.venue from the
 * JSON body and turns it into a VenueListElement with FourSquareClient.parseVenue. It then writes
 * the name, address and city/country into the given views and loads the type icon, fading in each
 * view it updates. Three flags set through the constructors and setters decide which views change
 * and how. They are read only when the response arrives, so the setters must be called before the
 * request completes.
 */
package com.pelvador.craze.httpclients;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.lists.VenueListElement;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.GeoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous callback used to retrieve the data for a given venue .
 */
public class VenueItemCallback extends AsyncHttpResponseHandler {

	private final TextView mVenueNameView;

	private final ImageView mVenueIconView;
	
	/**
	 * Set only by the five-argument constructor and null otherwise, so the separate-address branch
	 * needs that constructor.
	 */
	private TextView mVenueAddressView;
	
	private TextView mVenueCityAndCountryView;
	
	public void setAddressAndVenueNameSeparately(
			boolean addressAndVenueNameSeparately) {
		mAddressAndVenueNameSeparately = addressAndVenueNameSeparately;
	}

	/**
	 * The two-argument constructor leaves this false; the five-argument one sets it true.
	 */
	private boolean mAddressAndVenueNameSeparately = false;
	
	private boolean mShouldAddAddress;
	
	public void setShouldAddAddress(boolean shouldAddAddress) {
		this.mShouldAddAddress = shouldAddAddress;
	}

	/**
	 * When false, the icon and the plain name text are left alone, while address and city/country
	 * views are still written.
	 */
	private boolean mUpdateVenue = true;

	private Context mContext;

	/**
	 * Constructs an asynchronous callback for retrieving the information for a
	 * venue and displaying it in a view.
	 * 
	 * @param venueName
	 *            The venue name
	 * @param venueIcon
	 *            The venue type icon
	 */
	public VenueItemCallback(TextView venueName, ImageView venueIcon) {
		mVenueNameView = venueName;
		mVenueIconView = venueIcon;
		
		// The context is taken from the name view and stays null when no name view is given.
		if(mVenueNameView != null){
			mContext = mVenueNameView.getContext();
		}

	}
	
	/**
	 * Constructs an asynchronous callback for retrieving the information for a
	 * venue and displaying it in two view.
	 * 
	 * @param venueName
	 *            The venue name
	 * @param venueIcon
	 *            The venue type icon
	 */
	public VenueItemCallback(TextView venueName, ImageView venueIcon,
			TextView venueAddress, TextView venueCityAndCountryView, boolean updateVenue) {
		this(venueName, venueIcon);
		
		mVenueAddressView = venueAddress;
		mVenueCityAndCountryView = venueCityAndCountryView;
		
		mAddressAndVenueNameSeparately = true;
		mShouldAddAddress = true;
		
		mUpdateVenue = updateVenue;
	}

	@Override
	public void onSuccess(String content) {

		try {
			// A body of the literal text "null" counts as no venue and leaves the views as they
			// were.
			if (content != null && !content.equals("null")) {
				JSONObject venueObject = new JSONObject(content)
						.getJSONObject(PrivateServerRestClient.RESPONSE_TAG).getJSONObject("venue");

				if (venueObject != null) {

					VenueListElement venue = FourSquareClient
							.parseVenue(venueObject);
					
					if (mVenueNameView != null) {
						
						//Add venue address to the text
						if(mShouldAddAddress){
							
							// In this branch mVenueAddressView and mVenueCityAndCountryView must
							// be non-null.
							if(mAddressAndVenueNameSeparately){
								if(mUpdateVenue){
									mVenueNameView.setText(venue.getName());
								}
								mVenueAddressView.setText(venue.getAddress());
								
								// Arguments go country first, then city.
								String cityAndCountry = GeoUtils.formatCityAndCountry(venue.getCountry(), venue.getCity());
								mVenueCityAndCountryView.setText(cityAndCountry);
								
								mVenueCityAndCountryView.setVisibility(View.VISIBLE);
								
								fadeIn(mVenueCityAndCountryView);

								fadeIn(mVenueAddressView);
							}
							else{
								// The combined text ignores mUpdateVenue: name "Blue Bar" and
								// address "5 High St" give "Blue Bar, 5 High St".
								mVenueNameView
									.setText(venue.getName() + ", " + venue.getAddress());
							}
							
						}
						else{
							//Only venue name
							if(mUpdateVenue){
								mVenueNameView.setText(venue.getName());
							}
						}
						
						if(mUpdateVenue){
							fadeIn(mVenueNameView);
						}

					}
					
					if (mVenueIconView != null && mUpdateVenue) {

						String pictureUri = venue.getVenueTypeImageUrl();

						ImageLoader.getInstance().displayImage(pictureUri,
								mVenueIconView, new ImageLoadingListener() {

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
										// The view passed back is mVenueIconView, the one given to
										// displayImage, so the cast holds.
										ImageView iv = (ImageView)view;
										
										iv.setImageBitmap(loadedImage);
										fadeIn(iv);
										
										int normalColor = iv.getContext().getResources().getColor(R.color.event_list_item_lighter_font_color);
										// A color filter set from a plain color uses SRC_ATOP
										// mode, which tints the icon's opaque pixels in the
										// lighter font color.
										iv.setColorFilter(normalColor);
									}
									
									@Override
									public void onLoadingCancelled(String imageUri,
											View view) {
									}
								});
					}
				}
			}
		} catch (JSONException e) {
			// A missing response or venue key ends up here, and the views keep their earlier
			// content.
			e.printStackTrace();
		}

	}

	@Override
	public void onFailure(Throwable error, String content) {

		// Failures only reach the base handler, and no view is changed.
		super.onFailure(error, content);
	}

	/**
	 * Each view gets its own animation, so views fading in together do not restart each other.
	 */
	private static void fadeIn(View view) {
		view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.fadein));
	}
}
