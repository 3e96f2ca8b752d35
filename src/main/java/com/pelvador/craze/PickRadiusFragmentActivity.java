/*
 * Lets the user pick a search radius, and optionally a center, on a Google map, and hands it back
 * to the caller as an activity result. The starting intent supplies the min, max and initial
 * radius, the start coordinates and whether the center is fixed. A vertical seek bar running from
 * 0 to ZOOM_MAX maps linearly onto that radius range, and each change redraws one circle and
 * re-zooms the camera around it. When the center is not fixed, panning the map carries the circle
 * with the camera target. An action-bar search box waits briefly after typing, then fetches city
 * suggestions, and choosing or submitting an address recenters the map.
 */
package com.pelvador.craze;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.entities.GooglePlace;
import com.pelvador.craze.httpclients.GooglePlacesClient;
import com.pelvador.craze.lists.AddressAdapter;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.CustomLeanplumActivity;
import com.pelvador.craze.utilities.GeoUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.widget.AddressSugestionsView;
import com.pelvador.craze.widget.VerticalSeekBar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PickRadiusFragmentActivity extends CustomLeanplumActivity implements
		SeekBar.OnSeekBarChangeListener,
		GoogleMap.OnCameraChangeListener,
		MenuItemCompat.OnActionExpandListener {
	public static final String RADIUS = "radius";
	/**
	 * Default upper radius when the intent carries none; the value goes straight into the map
	 * circle's radius, which the Maps library treats as meters.
	 */
	public static final int MAX_RADIUS = 15000;

	private static final String FIXED_LOCATION = "fixedLocation";
	private static final String TAG = "PickRadiusFragmentActivity";
	private static final String MAX_RADIUS_KEY = "maxRadius";
	private static final String MIN_RADIUS_KEY = "minRadius";
	/**
	 * Seek bar maximum, so progress is read as a percentage of the min-to-max radius range.
	 */
	private static final int ZOOM_MAX = 100;

	private String ACTIVITY_NAME = "";
	private GoogleMap mMap;
	private VerticalSeekBar mRadiusBar;
	private TextView mSelectedRadiusView;
	private ActionBar mActionBar;
	private MenuItem mDoneButton;
	private Display mDisplay;
	private Point mDisplaySize;
	private Context mContext;
	private Circle mRadiusCircle;
	private double mMaxRadius;
	private double mMinRadius;
	private double mInitialRadius;
	private boolean mIsFixedLocation;
	private LatLng mCircleLocation;
	/**
	 * Integer zoom last applied by setZoomLevel or seen in onCameraChange; a camera change at the
	 * same zoom counts as a pan.
	 */
	private int mLastZoom;
	/**
	 * Radius currently drawn, returned to the caller under the "rad" extra.
	 */
	private double mSelectedRadius;
	private MenuItem mSearchMenuItem;
	private SearchView mSearchView;
	private AddressAdapter mAddressSuggestionsAdapter;
	private ListView mAddressSuggestionsListView;
	private AddressSugestionsView mAddressSuggestionsView;
	DecimalFormat mDeciamlFormat = new DecimalFormat("#.#");
	/**
	 * True from a submitted query until its response or failure, so that the response moves the
	 * camera instead of filling the suggestion list.
	 */
	private boolean mSearchExecuted = false;
	/**
	 * Newest query text; delayed tasks and responses for any other text are dropped.
	 */
	private String mLastQuery = "";
	private Tracker mTracker;
	private String mTrackerScreenName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_radius);
		CrazeApplication application = (CrazeApplication) getApplication();
		mTracker = application.getTracker();
		mTrackerScreenName = getResources()
				.getString(R.string.analytics_pick_radius_screen_name);
		
		mSelectedRadiusView = (TextView) findViewById(R.id.picked_radius_text);
		mContext = mSelectedRadiusView.getContext();
		// The order matters: the map and the seek bar both read the intent values. setUpSeekBar
		// sets progress after registering this class as listener, so the first circle and zoom are
		// drawn then, provided the map was obtained.
		getIntentData();
		setUpMapIfNeeded();
		setUpSeekBar();
		setUpActionBar();
	}

	/**
	 * Uses the address URL as a place-details reference, parses the single place from the
	 * response, and animates to it at the current zoom. On failure it only shows a toast.
	 */
	private void moveCameraToAddress(Address address) {
		String referenceUrl = address.getUrl();
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				GooglePlace place = GooglePlacesClient
						.parseSinglePlace(response, getApplicationContext());
				if (place == null) {
					return;
				}
				LatLng location = place.getLocation();
				LatLng circleTarget = new LatLng(location.latitude,
						location.longitude);
				CameraUpdate locationUpdate = CameraUpdateFactory
						.newLatLngZoom(circleTarget, mLastZoom);

				// Stored before animating so that a fixed-location circle and the returned
				// coordinates use the new center.
				mCircleLocation = circleTarget;
				mMap.animateCamera(locationUpdate);

				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(mContext,
						R.string.error_google_places_fetch_failure,
						Toast.LENGTH_SHORT).show();

				super.onFailure(error, content);
			}
		};
		GooglePlacesClient
				.getPlace(referenceUrl, false, responseHandler);
	}

	/**
	 * Runs once from onPrepareOptionsMenu after the menu is inflated, because the search view is
	 * the action view of the menu_search item.
	 */
	private void initializeSearch(Menu menu) {
		mAddressSuggestionsAdapter = new AddressAdapter(this,
				R.layout.address_item);
		mAddressSuggestionsView = (AddressSugestionsView) findViewById(R.id.address_suggestions_view);
		mAddressSuggestionsListView = mAddressSuggestionsView.getListView();

		mAddressSuggestionsListView.setAdapter(mAddressSuggestionsAdapter);
		mAddressSuggestionsListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						Address selectedAddress = mAddressSuggestionsAdapter
								.getItem(position);

						moveCameraToAddress(selectedAddress);

						// Collapsing also fires onMenuItemActionCollapse, which clears the adapter
						// as well.
						MenuItemCompat.collapseActionView(mSearchMenuItem);
						mAddressSuggestionsAdapter.clear();
					}
				});

		android.support.v7.widget.SearchView searchView = null;
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		mSearchMenuItem = menu.findItem(R.id.menu_search);
		mSearchView = (SearchView) MenuItemCompat
				.getActionView(mSearchMenuItem);

		searchView = mSearchView;
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		InitUtils.initSearchView(searchView);
		String searchHint = getResources().getString(
				R.string.search_by_city_hint);
		searchView.setQueryHint(searchHint);

		android.support.v7.widget.SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				mLastQuery = newText;

				// Queries of one character or fewer clear the list and hide the loader instead of
				// searching.
				if (newText.length() > 1) {
					mAddressSuggestionsView.showLoader();
					// The thread-pool executor lets several delayed tasks sleep at the same time
					// rather than queueing one after another.
					new DelayedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newText);
				} else {
					mAddressSuggestionsAdapter.clear();
					mAddressSuggestionsView.hideLoader();
				}

				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				mLastQuery = query;
				mSearchExecuted = true;

				// A submit skips the length check and the loader, and sets mSearchExecuted so the
				// response jumps to the first result.
				new DelayedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);

				return true;
			}
		};

		searchView.setOnQueryTextListener(queryTextListener);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsUtils.trackScreen(mContext, mTracker, mTrackerScreenName);
		LeanplumUtils.trackScreen(mTrackerScreenName);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Waits 450 ms off the UI thread, then searches only if no newer text has arrived, so fast
	 * typing starts a single request.
	 */
	private class DelayedTask extends AsyncTask<String, Void, Void> {
		private String mQuery = "";

		@Override
		protected void onPostExecute(Void result) {
			// mLastQuery holds the same String object that was passed into this task, so the
			// identity check passes only while no later change or submit has replaced it.
			if (mQuery == mLastQuery) {
				GooglePlacesClient.searchCities(mQuery,
						new SearchQueryHandler(mQuery));
			}

			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(String... params) {
			if (params != null && params.length > 0) {
				mQuery = params[0];
				try {
					Thread.sleep(450);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	/**
	 * Remembers its own query so that responses for outdated text leave the list and the submit
	 * flag untouched.
	 */
	private class SearchQueryHandler extends AsyncHttpResponseHandler {
		private String mQuery = "";

		public SearchQueryHandler(String query) {
			mQuery = query;
		}

		@Override
		public void onSuccess(String response) {
			if (response != null) {
				Log.d(TAG, response);
				ArrayList<Address> places = GooglePlacesClient
						.parsePlacesToAddresses(response);
				// The list is cleared for every non-null response, before the staleness check.
				mAddressSuggestionsAdapter.clear();

				if (mLastQuery.equals(mQuery)) {
					if (!mSearchExecuted) {
						// ArrayAdapter.addAll exists only from Honeycomb on, so older versions add
						// the items one by one.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							mAddressSuggestionsAdapter.addAll(places);
						} else {
							for (Address address : places) {
								mAddressSuggestionsAdapter.add(address);
							}
						}
					} else {
						// A submit with no results leaves the map where it is but still resets the
						// flag.
						if (places.size() > 0) {
							moveCameraToAddress(places.get(0));
						}

						mSearchExecuted = false;
					}
				}
			}

			mAddressSuggestionsView.hideLoader();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(mContext, R.string.error_addresses_fetch_failure,
					Toast.LENGTH_SHORT).show();
			if (content != null) {
				Log.d(TAG, content);
			}

			mAddressSuggestionsView.hideLoader();

			// Only the current query's failure ends the submit state; a stale failure leaves a
			// newer submit pending.
			if (mLastQuery.equals(mQuery)) {
				mSearchExecuted = false;
			}

			super.onFailure(error, content);
		}
	}

	private void getIntentData() {
		Intent intent = getIntent();

		// The defaults are a 1000 minimum and MAX_RADIUS as maximum; an initial radius of -1 means
		// none was given.
		mMinRadius = intent.getDoubleExtra(MIN_RADIUS_KEY, 1000d);
		mMaxRadius = intent.getDoubleExtra(MAX_RADIUS_KEY, MAX_RADIUS);
		mInitialRadius = intent.getDoubleExtra(RADIUS, -1d);
		mIsFixedLocation = intent.getBooleanExtra(FIXED_LOCATION, false);

		// Default center coordinates, used when the intent carries no "lat" or "lng".
		double locationLat = intent.getDoubleExtra("lat", 42.7);
		double locationLng = intent.getDoubleExtra("lng", 23.3);
		mCircleLocation = new LatLng(locationLat, locationLng);
	}

	private void setUpActionBar() {
		ACTIVITY_NAME = getResources().getString(R.string.pick_radius_activity);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(ACTIVITY_NAME);
	}

	private void setUpSeekBar() {
		mRadiusBar = (VerticalSeekBar) findViewById(R.id.pick_radius_location);
		mRadiusBar.setMax(ZOOM_MAX);
		mRadiusBar.setOnSeekBarChangeListener(this);

		// Maps the initial radius onto progress: with min 1000, max 15000 and initial 8000, (7000
		// / 14000) * 100 gives 50.
		if (mInitialRadius >= 0) {
			double progressLevel = (mInitialRadius - mMinRadius)
					/ (mMaxRadius - mMinRadius) * ZOOM_MAX;
			// Clamps to at least 1, so an initial radius at or below the minimum yields progress
			// 1, never 0 or below.
			progressLevel = progressLevel < 1 ? 1 : progressLevel;

			mRadiusBar.setProgress((int) progressLevel);
		} else {
			// With no initial radius, the bar starts midway, which is 8000 with the default range.
			mRadiusBar.setProgress(50);
		}
	}

	/**
	 * Obtains the map from the SupportMapFragment and sets it up, unless it
	 * has already been obtained.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Only centers the camera without zooming; the zoom comes from setCircleAndZoom through the
	 * seek bar.
	 */
	private void setUpMap() {
		mMap.setOnCameraChangeListener(this);
		mMap.moveCamera(CameraUpdateFactory.newLatLng(mCircleLocation));
	}

	/**
	 * Creates the circle on the first call and then only moves and resizes it, so the map never
	 * holds more than the one circle added here.
	 */
	private void adjustCircle(LatLng circleLatLng, double radius) {
		if (mRadiusCircle != null) {
			mRadiusCircle.setRadius(radius);
			mRadiusCircle.setCenter(circleLatLng);
		} else {
			CircleOptions circleOptions = new CircleOptions()
					.center(circleLatLng).radius(radius).strokeWidth(2)
					.strokeColor(Color.argb(220, 230, 0, 0))
					.fillColor(Color.argb(110, 150, 0, 0));
			mRadiusCircle = mMap.addCircle(circleOptions);
		}
	}

	private void setZoomLevel(LatLng location, double visibleRadius) {
		// The display and its size are fetched once and cached for later calls.
		if (mDisplay == null) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			mDisplay = wm.getDefaultDisplay();
			mDisplaySize = new Point();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				mDisplay.getSize(mDisplaySize);
			} else {
				mDisplaySize.x = mDisplay.getWidth();
				mDisplaySize.y = mDisplay.getHeight();
			}
		}

		int screenWidth = mDisplaySize.x;
		// The zoom depends on the screen width in pixels and the distance that should fit across
		// it.
		int zoom = GeoUtils.calculateZoomLevel(screenWidth, visibleRadius);
		// Recorded before animating, so the camera changes at this zoom are treated as pans.
		mLastZoom = zoom;
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
	}

	private void setCircleAndZoom(int progress) {
		if (!mRadiusBar.getIsUpdating() && mMap != null) {
			// Linear map from progress to radius: progress 50 with range 1000 to 15000 gives 0.5 *
			// 14000 + 1000 = 8000.
			double ratio = (double) progress / ZOOM_MAX;
			final double rad = (ratio) * (mMaxRadius - mMinRadius) + mMinRadius;

			mSelectedRadius = rad;

			LatLng location;

			// A fixed center always uses the intent or searched location; otherwise the circle
			// follows the current camera target.
			if (mIsFixedLocation) {
				location = mCircleLocation;
			} else {
				location = mMap.getCameraPosition().target;
			}

			// The visible radius asked for is 2.4 times the circle radius, for example 19200 for
			// an 8000 circle.
			setZoomLevel(location, rad * 2.4);
			adjustCircle(location, rad);
			setPickedRadiusText(rad);
		}
	}

	private String formatPickedRadius(double rad) {
		String output = GeoUtils.formatDistance(rad, this);
		return output;
	}

	private void setPickedRadiusText(double rad) {
		String displayedText = formatPickedRadius(rad);
		mSelectedRadiusView.setText(displayedText);
	}

	/**
	 * Restores the same fill that adjustCircle uses when it creates the circle.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mRadiusCircle != null) {
			mRadiusCircle.setFillColor(Color.argb(110, 150, 0, 0));
		}
	}

	/**
	 * The fill turns fully transparent while the thumb is dragged.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (mRadiusCircle != null) {
			mRadiusCircle.setFillColor(Color.argb(0, 0, 0, 0));
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		setCircleAndZoom(progress);
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		if (item.getItemId() == mSearchMenuItem.getItemId()) {
			mAddressSuggestionsAdapter.clear();
		}
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs before each display of the menu; the empty check makes
		// inflation and search setup happen only once.
		if (menu.size() == 0) {
			getMenuInflater().inflate(R.menu.menu_pick_location, menu);
			mDoneButton = menu.findItem(R.id.menu_save);
			mSearchMenuItem = menu.findItem(R.id.menu_search);
			initializeSearch(menu);

			MenuItemCompat.setOnActionExpandListener(mSearchMenuItem, this);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		} else if (item.getItemId() == mDoneButton.getItemId()) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("rad", mSelectedRadius);

			if (!mIsFixedLocation) {
				returnIntent.putExtra("lat", mCircleLocation.latitude);
				returnIntent.putExtra("lng", mCircleLocation.longitude);
			}

			setResult(RESULT_OK, returnIntent);
			Log.d(TAG, "done - onActivityResult sent");
			finish();
		}

		return false;
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// With a fixed center, camera moves never shift the circle.
		if (!mIsFixedLocation) {
			// An unchanged integer zoom means a pan, so the circle moves to the new target. After
			// a zoom change, only the zoom is recorded.
			if (mLastZoom == (int) cameraPosition.zoom) {
				mCircleLocation = cameraPosition.target;

				adjustCircle(cameraPosition.target, mSelectedRadius);
			}

			mLastZoom = (int) cameraPosition.zoom;
		}
	}
}
