/*
 * Lets the user choose an event location on a Google map, either by tapping one of the place
 * suggestions returned for the activity's search query or by long-pressing the map. onCreateView
 * reads the starting coordinates from the arguments and puts a fresh map fragment into the
 * activity's container. It then schedules map setup after a short delay and starts an address
 * search. Tapping a suggestion fetches that place's details, moves the single marker there and
 * hands the place to the activity. A long press drops the marker, reverse-geocodes the point in
 * the background and fills a tappable container; tapping that container binds the place.
 * mPickdePlace and mLocation carry the latest pick and marker position between these paths.
 */
package com.pelvador.craze.createevent;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.GooglePlace;
import com.pelvador.craze.entities.IPlace;
import com.pelvador.craze.httpclients.GooglePlacesClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.GeoUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class PickLocationMapFragment extends Fragment implements
		GoogleMap.OnMapLongClickListener {

	private static final String TAG = "PickLocationMapFragment";

	/**
	 * Used both for the initial camera move and for every marker animation, so the zoom resets to
	 * this level on each pick.
	 */
	private static final int DEFAULT_ZOOM = 13;

	/**
	 * Set in onAttach; the cast throws ClassCastException if the host activity is of any other
	 * type.
	 */
	private PickLocationFragmentActivity mActivity;

	/**
	 * Null until setUpMapIfNeeded obtains the map from the map fragment.
	 */
	private GoogleMap mMap;
	/**
	 * The only marker on the map; putMarker creates it once and moves it after that.
	 */
	private Marker mMarker;

	private String mTrackerScreenName;

	private Tracker mTracker;
	private Context mContext;

	/**
	 * Starts as the argument coordinates, then follows each putMarker call; it biases the address
	 * search and is the point that is reverse-geocoded.
	 */
	private LatLng mLocation;

	private ArrayList<GooglePlace> mAddressSugestions;
	private AddressPlaceAdapter mAddressSuggestionsAdapter;
	private ListView mAddressSuggestionsView;

	/**
	 * Starts as the activity's picked place and is replaced by a fetched suggestion or by the
	 * long-press lookup.
	 */
	private IPlace mPickdePlace;

	@Override
	public void onAttach(Activity activity) {
		mActivity = (PickLocationFragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on mActivity, which onAttach sets earlier in the fragment lifecycle.
		mTracker = ((CrazeApplication) mActivity.getApplication()).getTracker();
		mTracker.enableAdvertisingIdCollection(true);
		mTrackerScreenName = mActivity.getResources().getString(
				R.string.analytics_tutorial_pick_location);
		LeanplumUtils.initializeTracking(mActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		View v = inflater.inflate(R.layout.pick_location_map, container, false);

		mPickdePlace = mActivity.getPickedPlace();

		mContext = v.getContext();

		Bundle extras = getArguments();
		// The arguments must be set; Bundle.getDouble returns 0.0 for a missing key, so absent
		// coordinates give the point 0,0.
		decodeExtras(extras);

		// The map fragment goes into the activity's container through the activity's fragment
		// manager, replacing the one made for an earlier view. commit() is asynchronous, so the
		// fragment cannot be found by id until the transaction runs; the map setup is delayed for
		// that reason.
		Fragment mapFragment = SupportMapFragment.newInstance();
		FragmentTransaction ft = mActivity.getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.fragment_container, mapFragment);
		ft.commit();

		View pickedAddressView = v
				.findViewById(R.id.picked_address_container);
		// Tapping the container confirms the place found by a long press: it is bound and the
		// container is hidden again.
		pickedAddressView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindAddress(mPickdePlace);
				hidePickedLocationButton();

			}
		});

		// Cleared so that setUpMapIfNeeded binds to the new map fragment; a marker from an earlier
		// map is not reused.
		mMap = null;
		mMarker = null;

		initializeAddressAdapter(v);

		SetUpMapIfNeededWithDelay(v);

		// A null or empty query only hides the suggestion list.
		String searchQuery = mActivity.getSearchQuery();
		searchAddresses(searchQuery);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		changeSearchHint();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsUtils.trackScreen(mContext, mTracker, mTrackerScreenName);
		LeanplumUtils.trackScreen(mTrackerScreenName);

	}

	private void decodeExtras(Bundle extras) {
		double latitude = extras.getDouble("lat");
		double longitude = extras.getDouble("lng");
		mLocation = new LatLng(latitude, longitude);
	}

	/**
	 * ArrayAdapter keeps the list it is given as its backing store, so clearing or adding through
	 * the adapter changes mAddressSugestions, and click positions index that same list.
	 */
	private void initializeAddressAdapter(View v) {
		mAddressSugestions = new ArrayList<GooglePlace>();

		mAddressSuggestionsAdapter = new AddressPlaceAdapter(mContext,
				R.layout.address_description_container, mAddressSugestions);

		mAddressSuggestionsView = (ListView) v
				.findViewById(R.id.address_sugestions);
		mAddressSuggestionsView.setAdapter(mAddressSuggestionsAdapter);

		mAddressSuggestionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				GooglePlace place = mAddressSugestions.get(position);

				GooglePlacesClient.getPlace(place.getId(), false,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String content) {
								mPickdePlace = GooglePlacesClient
										.parseSinglePlace(content, mContext);
								// A response that parses to no place leaves the marker, the list
								// and the binding unchanged.
								if (mPickdePlace == null) {
									return;
								}
								// putMarker also moves mLocation to the fetched place, so later
								// searches are biased toward it.
								putMarker(mPickdePlace.getLocation(),
										mPickdePlace.getFullAddress());
								mAddressSuggestionsView.setVisibility(View.GONE);
								bindAddress(mPickdePlace);
								hidePickedLocationButton();
								super.onSuccess(content);
							}

							@Override
							public void onFailure(Throwable error, String content) {
								Toast.makeText(mContext,
										R.string.error_google_places_fetch_failure,
										Toast.LENGTH_SHORT).show();
								super.onFailure(error, content);
							}
						});
			}
		});
	}

	private void changeSearchHint() {
		String searchHint = mContext.getResources().getString(
				R.string.search_address_hint);
		mActivity.setQueryHint(searchHint);
	}

	/**
	 * Waits 50 ms so the committed map fragment transaction has run. If the map is still not
	 * available then, setup returns with mMap left null.
	 */
	private void SetUpMapIfNeededWithDelay(final View view) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				setUpMapIfNeeded(view);
			}
		}, 50);
	}

	private void setUpMapIfNeeded(View v) {

		// Once a map is obtained, later calls do nothing.
		if (mMap == null) {
			Log.d(TAG, "setting up map..");
			SupportMapFragment mapFragment = (SupportMapFragment) mActivity
					.getSupportFragmentManager()
					.findFragmentById(R.id.fragment_container);
			// getMap can return null while the map is not ready, so a missing fragment and a
			// missing map are handled the same way.
			mMap = mapFragment != null ? mapFragment.getMap() : null;
			if (mMap == null) {
				return;
			}
			mMap.setMyLocationEnabled(true);
			// Long presses go to onMapLongClick, which is the manual way to pick a point.
			mMap.setOnMapLongClickListener(this);

			mMap.getUiSettings().setZoomControlsEnabled(false);

			mMap.getUiSettings().setRotateGesturesEnabled(false);

			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					Log.d(TAG, "onCameraChange");

				}
			});

			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		Log.d(TAG, "finishing map setup");
		if (mMap != null) {

			// The camera centers on the picked place when there is one, with a marker on it;
			// otherwise it uses the argument coordinates without a marker.
			LatLng location = mLocation;

			if (mPickdePlace != null) {
				location = mPickdePlace.getLocation();
				putMarker(location, mPickdePlace.getFullAddress());
			}

			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location,
					DEFAULT_ZOOM));
		}
	}

	/**
	 * Hides the activity's venue container and passes mPickdePlace to the activity.
	 */
	private void bindAddress(IPlace place) {

		mActivity.hideVenueContainer();
		mActivity.bindPlace(mPickdePlace);

	}

	private void hidePickedLocationButton() {
		mActivity.findViewById(R.id.picked_address_container).setVisibility(
				View.GONE);
	}

	/**
	 * Fills the container with the formatted city and country and with the place name, then shows
	 * it. Tapping it binds the place through the listener set in onCreateView.
	 */
	private void showPickedLocationButton(GooglePlace googleAddress) {

		View pickedAddressView = mActivity
				.findViewById(R.id.picked_address_container);

		TextView cityAndCountryView = (TextView) pickedAddressView
				.findViewById(R.id.city_and_country);
		TextView addressTextView = (TextView) pickedAddressView
				.findViewById(R.id.address);

		String cityAndCountry = GeoUtils.formatAddress(
				googleAddress.getCity(), googleAddress.getCountry());
		cityAndCountryView.setText(cityAndCountry);
		addressTextView.setText(googleAddress.getName());

		pickedAddressView.setVisibility(View.VISIBLE);
	}

	/**
	 * mMap must be set. On the first call a marker is created; later calls move it and update its
	 * snippet.
	 */
	private void putMarker(LatLng point, String address) {
		mLocation = point;

		// For a long press the address is "this location.", giving the snippet "Create new event
		// at this location."
		String stringSnippet = "Create new event at " + address;
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mLocation,
				DEFAULT_ZOOM));
		if (mMarker == null) {

			mMarker = mMap.addMarker(new MarkerOptions()
					.position(mLocation)
					.title("New event's location")
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.map_pin))
					.snippet(stringSnippet));
		} else {

			mMarker.setPosition(mLocation);
			// Hides the info window so a snippet from an earlier pick is not left open.
			mMarker.hideInfoWindow();
			mMarker.setSnippet(stringSnippet);
		}

	}

	private void showAddressDetailsContainer() {

		// Geocoding runs on a background thread in doInBackground; onPostExecute runs on the UI
		// thread and can update the views.
		new AsyncTask<LatLng, Void, Address>() {

			@Override
			protected Address doInBackground(LatLng... params) {
				LatLng location = params[0];
				Address address = GeoUtils.getGeoAddress(location, mContext);
				return address;
			}

			@Override
			protected void onPostExecute(final Address result) {

				GooglePlacesClient.mapAddressToPlace(result, mLocation,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String content) {
								mPickdePlace = GooglePlacesClient
										.parseFirstPlaceOnly(content, result);

								if (mPickdePlace != null) {
									// City and country come from the geocoder result and overwrite
									// whatever the parsed place held.
									GooglePlace addressPlace = (GooglePlace) mPickdePlace;
									addressPlace.setCity(result.getLocality());
									addressPlace.setCountry(result
											.getCountryName());
									showPickedLocationButton(addressPlace);
								} else {

									Toast.makeText(mContext,
											R.string.error_google_places_fetch_failure,
											Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onFailure(Throwable error, String content) {
								Toast.makeText(mContext,
										R.string.error_google_places_fetch_failure,
										Toast.LENGTH_SHORT).show();

							}
						});

				super.onPostExecute(result);
			}
		}.execute(mLocation);

	}

	@Override
	public void onMapLongClick(LatLng point) {
		// The marker is placed at once; the address lookup and the container follow when the async
		// work finishes.
		putMarker(point, "this location.");
		showAddressDetailsContainer();
	}

	private void showAddressesContainer() {

		mActivity.findViewById(R.id.address_sugestions).setVisibility(
				View.VISIBLE);
	}

	public void searchAddresses(String searchString) {
		if (searchString == null || searchString.equals("")) {
			mAddressSuggestionsView.setVisibility(View.GONE);
			return;
		}

		GooglePlacesClient.searchAddresses(searchString, mLocation,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {

						ArrayList<GooglePlace> places = GooglePlacesClient
								.parsePlaces(content, mContext);

						// Old suggestions are removed before the new ones are added, so the list
						// shows only the latest response.
						mAddressSuggestionsAdapter.clear();

						// ArrayAdapter.addAll exists from API level 11; earlier versions add the
						// items one at a time.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							mAddressSuggestionsAdapter.addAll(places);
						} else {
							for (GooglePlace googlePlace : places) {
								mAddressSuggestionsAdapter.add(googlePlace);
							}
						}
						// The list is shown even when the response holds no places.
						showAddressesContainer();
						super.onSuccess(content);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Toast.makeText(mContext,
								R.string.error_addresses_fetch_failure,
								Toast.LENGTH_SHORT).show();

						super.onFailure(error, content);
					}
				});
	}
}
