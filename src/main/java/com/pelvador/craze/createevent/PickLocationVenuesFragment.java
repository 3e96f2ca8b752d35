/*
 * Lists Foursquare venues around a location so the user can pick one for an event. onCreateView
 * reads lat, lng and rad from the arguments. If the activity already has a picked place, that
 * place's location becomes the search center. It then runs a venue search with the activity's
 * current query. FourSquareClient fills the same list that backs the adapter and receives the
 * loading panel and the list view. Tapping a row passes the venue to the activity through
 * bindPlace.
 */
package com.pelvador.craze.createevent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.IPlace;
import com.pelvador.craze.entities.Venue;
import com.pelvador.craze.httpclients.FourSquareClient;
import com.pelvador.craze.lists.VenueListElement;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class PickLocationVenuesFragment extends Fragment {

	private static final String TAG = "PickLocationVenuesFragment";

	private ArrayList<VenueListElement> mVenues;

	private PickLocationFragmentActivity mActivity;

	private ListView mVenuesListView;
	private View mLoadingPanel;

	private Context mContext;

	/**
	 * Read from the activity before decodeExtras runs, so that decodeExtras can use it to replace
	 * the search center.
	 */
	private IPlace mPickedPlace;

	private LatLng mSearchLocation;
	private double mSearchRadius;

	/**
	 * Replaced by the activity's query in onCreateView.
	 */
	private String mSearchQuery = "";

	private void decodeExtras(Bundle extras) {
		double latitude = extras.getDouble("lat");
		double longitude = extras.getDouble("lng");
		mSearchRadius = extras.getDouble("rad");
		mSearchLocation = new LatLng(latitude, longitude);

		if (mPickedPlace != null) {
			mSearchLocation = mPickedPlace.getLocation();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		mActivity = (PickLocationFragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		View v = inflater.inflate(R.layout.pick_location_venues, container,
				false);

		// Must come before decodeExtras, which checks mPickedPlace.
		mPickedPlace = mActivity.getPickedPlace();

		Bundle extras = getArguments();
		decodeExtras(extras);

		mVenuesListView = (ListView) v.findViewById(R.id.venues_list);
		mLoadingPanel = v.findViewById(R.id.loading_panel);

		// The adapter keeps this list as its backing store, and searchVenues passes the same
		// instance to FourSquareClient.
		mVenues = new ArrayList<VenueListElement>();

		mContext = v.getContext();

		final VenuesAdapter adapter = new VenuesAdapter(mContext,
				R.layout.venue_description, mVenues);
		mVenuesListView.setAdapter(adapter);

		mVenuesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The cast requires every element the client adds to be a Venue.
				Venue venue = (Venue) adapter.getItem(position);
				mActivity.bindPlace(venue);
			}
		});

		LatLng searchLocation = mSearchLocation;

		if (mPickedPlace != null) {
			searchLocation = mPickedPlace.getLocation();
		}

		mSearchQuery = mActivity.getSearchQuery();
		searchVenues(searchLocation, mSearchRadius, mSearchQuery);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		changeSearchHint();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume called");
		super.onResume();
	}

	/**
	 * Empties the shared list first so results from an earlier search do not remain; location must
	 * be non-null.
	 */
	public void searchVenues(LatLng location, double radius, String query) {
		mVenues.clear();
		FourSquareClient.searchVenues(location.latitude, location.longitude,
				query, mVenues, mLoadingPanel, mVenuesListView);
	}

	private void changeSearchHint() {
		String searchHint = mContext.getResources().getString(
				R.string.search_venue_hint);
		mActivity.setQueryHint(searchHint);
	}
}
