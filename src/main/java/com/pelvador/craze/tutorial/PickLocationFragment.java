/*
 * Lets the user pick a location, either from a fixed list of cities or from a Google Places
 * search, and stores the chosen coordinates. onCreate fills CitiesAdapter with the default cities.
 * Expanding the search action view empties the list, and each query change starts a DelayedTask
 * that waits 450 ms and then, if that text is still the latest, calls
 * GooglePlacesClient.searchCities; its SearchQueryHandler fills the list. Tapping a result fetches
 * its coordinates, puts the address first in the default list and collapses the search, which
 * restores the defaults with it selected. The next button saves the selected coordinates and then
 * either shows fragment 8 through MainFragmentActivity or finishes the host activity, depending on
 * which host attached the fragment.
 */
package com.pelvador.craze.tutorial;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.GooglePlace;
import com.pelvador.craze.home.StartFragmentHandler;
import com.pelvador.craze.httpclients.GooglePlacesClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.GeoUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LocationUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PickLocationFragment extends Fragment implements
		MenuItemCompat.OnActionExpandListener {

	// ////////////////////////////////////////////////////////////////////////////
	// Fields
	// ////////////////////////////////////////////////////////////////////////////

	private static final int PARENT_MAIN_ACTIVITY = 0;
	/**
	 * Any host that is not a MainFragmentActivity counts as the settings parent; onAttach picks
	 * the value, and it decides the button label, header, Up button and what the next button does.
	 */
	private static final int PARENT_SETTINGS_ACTIVITY = 1;

	/**
	 * We use this {@link StartFragmentHandler} to show the next fragment.
	 * */
	private StartFragmentHandler mStartFragmentHandler = new StartFragmentHandler() {

		// The cast to MainFragmentActivity holds because run is only called when mParent is
		// PARENT_MAIN_ACTIVITY; the fragment id must be set before run, since run reads it back
		// through getFragmentId.
		@Override
		public void run() {
			((MainFragmentActivity) mActivity).showFragment(getFragmentId(),
					-1, getAddToBackStack());
		}
	};

	/**
	 * Only assigned in main-activity mode, so it and mHeaderView stay null under the settings
	 * parent.
	 */
	private TextView mHeaderMessageView;
	private View mHeaderView;
	/**
	 * Shown while a city search is pending and hidden when a response or failure arrives, or when
	 * the query drops below two characters.
	 */
	private View mLoaderView;
	private View mNextButton;
	/**
	 * Hidden while search is expanded so the next button cannot be pressed against a list of
	 * search results.
	 */
	private View mNextButtonContainer;

	private Activity mActivity;
	/**
	 * Application context from onAttach, used for the adapter, resources, toasts and the stored
	 * location.
	 */
	private Context mContext;

	/** Adapter which we use to populate the {@link ListView} */
	private CitiesAdapter mAddressAdapter;
	/**
	 * Holds a mutable copy because a tapped search result is inserted at index 0; the fixed-size
	 * list from Arrays.asList would reject that insert.
	 */
	private List<Address> mDefaultCityList;

	/**
	 * Latest search text; DelayedTask and SearchQueryHandler compare their own query with it so
	 * that responses for older text are dropped.
	 */
	protected String mLastQuery;

	int mParent = PARENT_MAIN_ACTIVITY;

	private SearchView mSearchView;
	private MenuItem mSearchMenuItem;
	/**
	 * True while the search action view is open; it switches the list between default cities and
	 * search results for item taps, result handling and the check mark in getView.
	 */
	private boolean mMenuExpanded;

	// ////////////////////////////////////////////////////////////////////////////
	// Fragment LifeCycle
	// ////////////////////////////////////////////////////////////////////////////

	/**
	 * Called when a fragment is first attached to its activity.
	 * {@link #onCreate(Bundle)} will be called after this.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = activity;
		// The host type is fixed at attach time, so a fragment re-attached to another host type
		// switches mode.
		if (activity instanceof MainFragmentActivity) {
			mParent = PARENT_MAIN_ACTIVITY;
		} else {
			mParent = PARENT_SETTINGS_ACTIVITY;
		}
		mContext = activity.getApplicationContext();
	}

	/**
	 * Called to do initial creation of a fragment. This is called after
	 * onAttach and before onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAddressAdapter = new CitiesAdapter(this.mContext,
				R.layout.address_description_container);

		// Copied into an ArrayList so later inserts at the front are possible; the adapter gets
		// the same Address objects.
		mDefaultCityList = new ArrayList<Address>(buildDefaultCityList());

		// ArrayAdapter.addAll exists only from Honeycomb, so older versions add items one at a
		// time; addAddresses repeats this logic.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mAddressAdapter.addAll(mDefaultCityList);
		} else {
			for (Address c : mDefaultCityList) {
				mAddressAdapter.add(c);
			}
		}

		setHasOptionsMenu(true);
	}

	/**
	 * If you return a View from here, you will later be called in onDestroyView
	 * when the view is being released.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.tutorial_pick_something,
				container, false);
		root.setBackgroundColor(mContext.getResources()
				.getColor(R.color.white));

		mLoaderView = root.findViewById(R.id.loader_view);
		mNextButtonContainer = root.findViewById(R.id.next_button_container);
		mNextButton = root.findViewById(R.id.next_button);

		// Under the settings parent the button finishes the activity, so its label becomes done.
		if (mParent == PARENT_SETTINGS_ACTIVITY) {
			((TextView) mNextButton.findViewById(R.id.button_text))
					.setText(R.string.done);			
		} 
		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Null when no row was picked or the stored index is past the current count, in
				// which case a toast asks for a selection first.
				Address address = mAddressAdapter.getSelectedAddress();
				if (address != null) {
					LatLng location = new LatLng(address.getLatitude(),
							address.getLongitude());
					// Store the coordinates
					LocationUtils.setUserLocation(mContext, location);
					// The coordinates are saved before navigating, so the next screen or the
					// settings caller can read them.
					if (mParent == PARENT_MAIN_ACTIVITY) {
						mStartFragmentHandler
								.setFragmentId(8);
						mStartFragmentHandler.run();
					} else if (mParent == PARENT_SETTINGS_ACTIVITY) {
						mActivity.finish();
					}

				} else {
					Toast.makeText(mContext,
							R.string.error_select_location_first,
							Toast.LENGTH_LONG).show();
				}

			}
		});

		ListView listView = (ListView) root.findViewById(R.id.items_listview);
		listView.setDividerHeight(0);

		// Only the main-activity layout shows the red call-to-action header about no location
		// being found.
		if (mParent == PARENT_MAIN_ACTIVITY) {
			mHeaderView = root.findViewById(R.id.call_to_action_container);
			mHeaderMessageView = (TextView) mHeaderView
					.findViewById(R.id.message);
			mHeaderMessageView.setText(R.string.call_to_action_no_location_found);
			mHeaderView.setBackgroundColor(mContext.getResources().getColor(
					R.color.call_to_action_red));
			
		} 
	
		// A blank, non-selectable footer as tall as the search button container adds that much
		// empty space after the last row.
		int footerViewHeight = getResources().getDimensionPixelSize(
				R.dimen.search_button_container_height);
		View footer = new View(mContext);
		footer.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, footerViewHeight));

		listView.addFooterView(footer, null, false);

		listView.setAdapter(mAddressAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// A position of -1 opens the system location settings instead of selecting a row.
				if (pos == -1) {
					// Launch system settings activity to allow the user to turn
					// on location services
					Intent myIntent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIntent);
				} else {
					// With search expanded the row is a search result that has no coordinates yet,
					// only a URL holding the place reference, so they are fetched before it can be
					// chosen.
					final Address address = mAddressAdapter.getItem(pos);
					// This address is expected to be a place object
					if (mMenuExpanded) {
						// let's retrieve the coordinates
						String referenceUrl = address.getUrl();
						// The request is asynchronous; the final address is captured so the
						// callback writes the coordinates into the same object the list shows.
						GooglePlacesClient.getPlace(referenceUrl, false,
								new AsyncHttpResponseHandler() {

									@Override
									public void onSuccess(String response) {
										GooglePlace place = GooglePlacesClient
												.parseSinglePlace(response,
														mContext);
										// If the response cannot be parsed nothing changes and the
										// search view stays open.
										if (place == null) {
											return;
										}

										// Let's write it down
										LatLng location = place.getLocation();
										address.setLatitude(location.latitude);
										address.setLongitude(location.longitude);

										// Index 0 is selected before the address is inserted at
										// the front, so after the collapse rebuilds the list from
										// mDefaultCityList the new address is the checked row.
										mAddressAdapter.setSelectedIndex(0);
										mDefaultCityList.add(0, address);
										// Collapsing fires onMenuItemActionCollapse, which clears
										// the adapter, re-adds the default list and shows the next
										// button again.
										MenuItemCompat
												.collapseActionView(mSearchMenuItem);
										super.onSuccess(response);
									};

									@Override
									public void onFailure(Throwable error,
											String content) {
										Toast.makeText(
												mContext,
												R.string.error_google_places_fetch_failure,
												Toast.LENGTH_SHORT).show();
										super.onFailure(error, content);
									}

								});
					} else {
						// In the default list a tap only marks the row; coordinates are stored
						// when the next button is pressed.
						mAddressAdapter.setSelectedIndex(pos);
					}
				}
			}
		});

		setHasOptionsMenu(true);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Inflate the menu; this adds items to the action bar if it is present.
		if (menu.findItem(R.id.menu_search) == null) {
			// Inflated only when the search item is absent, because this method runs each time the
			// menu is prepared and inflating again would add duplicate items.
			mActivity.getMenuInflater()
					.inflate(R.menu.menu_tutorial_pick_location, menu);
		}
	
		mSearchMenuItem = menu.findItem(R.id.menu_search);

		// Rebuilds the SearchView listener on every preparation; mSearchMenuItem is looked up
		// again inside.
		initializeSearch(menu);
		MenuItemCompat.setOnActionExpandListener(
				mSearchMenuItem, this);
		
		// Assumes the host is an ActionBarActivity; the Up button is shown only for the settings
		// parent, where it finishes the activity.
		ActionBar actionBar = ((ActionBarActivity) mActivity)
				.getSupportActionBar();
		if (mParent == PARENT_MAIN_ACTIVITY) {
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		} else if (mParent == PARENT_SETTINGS_ACTIVITY) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.pick_location);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond to the action bar's Up/Home button
		boolean handled = true;

		if (item.getItemId() == android.R.id.home) {
			mActivity.finish();
		} else {
			// handled starts as true, so for any item other than Home the result is exactly what
			// the superclass returns.
			handled &= super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem menuItem) {
		// Restores the default cities, including any search result added at index 0, and brings
		// back the next button.
		mAddressAdapter.clear();
		addAddresses(mDefaultCityList);
		mMenuExpanded = false;
		mNextButtonContainer.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem menuItem) {
		// Clears the list so only search results appear until the query has at least two
		// characters.
		mNextButtonContainer.setVisibility(View.GONE);
		mAddressAdapter.clear();
		mMenuExpanded = true;
		return true;
	}

	/**
	 * Connects the SearchView to the activity's searchable configuration and sends text changes
	 * and submits to DelayedTask.
	 */
	private void initializeSearch(Menu menu) {
		SearchManager searchManager = (SearchManager) mActivity
				.getSystemService(Context.SEARCH_SERVICE);
		mSearchMenuItem = menu.findItem(R.id.menu_search);
		mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
		mSearchView.setSearchableInfo(searchManager
				.getSearchableInfo(mActivity.getComponentName()));
		// Put some configuration so that it fits
		InitUtils.initSearchView(mSearchView);
		// Add a hint for the city search
		String hint = getResources().getString(
				R.string.search_by_city_hint);
		mSearchView.setQueryHint(hint);

		SearchView.OnQueryTextListener textListener = new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String s) {
				// Every change is recorded first, so pending tasks can see that newer text exists.
				// For example, typing "b" in expanded mode clears the list and hides the loader,
				// while "be" shows the loader and starts a delayed search.
				mLastQuery = s;

				// Delay the execution of the request for a while so that we
				// query
				// the service as few times as we can
				if (s.length() > 1) {
					mLoaderView.setVisibility(View.VISIBLE);
					// The thread pool executor lets each keystroke's task sleep in parallel, so a
					// later task is not stuck behind an earlier one's delay.
					new DelayedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s);
				} else if (mMenuExpanded) {
					mAddressAdapter.clear();
					mLoaderView.setVisibility(View.GONE);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String s) {
				mLastQuery = s;

				// Submitting skips the two-character check, so even a single character is searched
				// after the delay.
				new DelayedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, s);
				return true;
			}
		};
		mSearchView.setOnQueryTextListener(textListener);

	}

	/**
	 * Holds the query it was created for, so a response can be matched against mLastQuery when it
	 * arrives.
	 */
	private class SearchQueryHandler extends AsyncHttpResponseHandler {

		private String mQuery = "";

		public SearchQueryHandler(String query) {
			mQuery = query;
		}

		@Override
		public void onSuccess(String response) {
			// Results are ignored once search is closed. Otherwise the list is cleared, and filled
			// only if the query is still current: after typing "lo" then "lon", the "lo" response
			// clears the list but adds nothing.
			if (response != null && mMenuExpanded) {
				final ArrayList<Address> places = GooglePlacesClient
						.parsePlacesToAddresses(response);
				mAddressAdapter.clear();
				if (mLastQuery.equals(mQuery)) {
					addAddresses(places);
				}
			}
			// The loader is hidden for every successful response, even a stale or ignored one.
			mLoaderView.setVisibility(View.GONE);
		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(mContext, R.string.error_addresses_fetch_failure,
					Toast.LENGTH_SHORT).show();
			// The loader is also hidden on failure, so it never stays visible after a request
			// ends.
			mLoaderView.setVisibility(View.GONE);
			super.onFailure(error, content);
		}
	}

	/**
	 * Appends to whatever the adapter already holds; callers clear it first when replacing the
	 * contents.
	 */
	private void addAddresses(List<Address> addresses) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mAddressAdapter.addAll(addresses);
		} else {
			for (Address c : addresses) {
				mAddressAdapter.add(c);
			}
		}
	}

	/**
	 * Debounces searches: the background step only sleeps, and onPostExecute sends the request on
	 * the main thread.
	 */
	private class DelayedTask extends AsyncTask<String, Void, Void> {

		private String mQuery = "";

		@Override
		protected void onPostExecute(Void result) {
			// The request goes out only if mLastQuery is still the same String object this task
			// received, meaning no newer text arrived during the sleep. Typing "ber" then "berl"
			// within 450 ms leaves the "ber" task sending nothing.
			if (mQuery == mLastQuery) {
				GooglePlacesClient.searchCities(mQuery, new SearchQueryHandler(
						mQuery));
			}
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(String... params) {

			// With no parameter, mQuery stays empty and there is no sleep.
			if (params != null && params.length > 0) {
				mQuery = params[0];
				try {
					// A 450 ms wait gives the user time to keep typing before a request is sent.
					Thread.sleep(450);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

	}

	// ////////////////////////////////////////////////////////////////////////////
	// Helper Methods
	// ////////////////////////////////////////////////////////////////////////////
	private List<Address> buildDefaultCityList() {
		// Builds fifteen cities with fixed coordinates, in the order the rows appear; the returned
		// list is fixed-size, which is why onCreate copies it.
		Address address = null;
		address = new Address(Locale.getDefault());
		address.setFeatureName("New York, NY, United States");
		address.setLatitude(40.7127837);
		address.setLongitude(-74.0059413);

		Address address1 = null;
		address1 = new Address(Locale.getDefault());
		address1.setFeatureName("London, United Kingdom");
		address1.setLatitude(51.5073509);
		address1.setLongitude(-0.1277583);

		Address address2 = null;
		address2 = new Address(Locale.getDefault());
		address2.setFeatureName("Sofia, Bulgaria");
		address2.setLatitude(42.6977082);
		address2.setLongitude(23.3218675);

		Address address3 = null;
		address3 = new Address(Locale.getDefault());
		address3.setFeatureName("Berlin, Germany");
		address3.setLatitude(52.52000659999999);
		address3.setLongitude(13.404954);

		Address address4 = null;
		address4 = new Address(Locale.getDefault());
		address4.setFeatureName("Amsterdam, The Netherlands");
		address4.setLatitude(52.3702157);
		address4.setLongitude(4.895167900000001);

		Address address5 = null;
		address5 = new Address(Locale.getDefault());
		address5.setFeatureName("San Francisco, CA, United States");
		address5.setLatitude(37.7749295);
		address5.setLongitude(-122.4194155);

		Address address6 = null;
		address6 = new Address(Locale.getDefault());
		address6.setFeatureName("Chicago, IL, United States");
		address6.setLatitude(41.8781136);
		address6.setLongitude(-87.6297982);

		Address address7 = null;
		address7 = new Address(Locale.getDefault());
		address7.setFeatureName("Los Angeles, CA, United States");
		address7.setLatitude(34.0522342);
		address7.setLongitude(-118.2436849);

		Address address8 = null;
		address8 = new Address(Locale.getDefault());
		address8.setFeatureName("Sydney, New South Wales, Australia");
		address8.setLatitude(-33.8674869);
		address8.setLongitude(151.2069902);

		Address address9 = null;
		address9 = new Address(Locale.getDefault());
		address9.setFeatureName("Toronto, ON, Canada");
		address9.setLatitude(43.653226);
		address9.setLongitude(-79.3831843);

		Address address10 = null;
		address10 = new Address(Locale.getDefault());
		address10.setFeatureName("Dublin, Ireland");
		address10.setLatitude(53.3498053);
		address10.setLongitude(-6.2603097);

		Address address11 = null;
		address11 = new Address(Locale.getDefault());
		address11.setFeatureName("Las Vegas, NV, United States");
		address11.setLatitude(36.1699412);
		address11.setLongitude(-115.1398296);

		Address address12 = null;
		address12 = new Address(Locale.getDefault());
		address12.setFeatureName("Madrid, Spain");
		address12.setLatitude(40.4167754);
		address12.setLongitude(-3.7037902);

		Address address13 = null;
		address13 = new Address(Locale.getDefault());
		address13.setFeatureName("Barcelona, Spain");
		address13.setLatitude(41.3850639);
		address13.setLongitude(2.1734035);

		Address address14 = null;
		address14 = new Address(Locale.getDefault());
		address14.setFeatureName("Rome, Italy");
		address14.setLatitude(41.8723889);
		address14.setLongitude(12.4801802);

		return Arrays.asList(address, address1, address2, address3, address4,
				address5, address6, address7, address8, address9, address10,
				address11, address12, address13, address14);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Inner Classes
	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * Displays the cities in the ListView and keeps track of the selected one.
	 */
	public class CitiesAdapter extends ArrayAdapter<Address> {
		// ////////////////////////////////////////////////////////////////////////////
		// Fields
		// ////////////////////////////////////////////////////////////////////////////
		private Context mContext;
		private LayoutInflater mInflater;
		/**
		 * Index of the checked row, or -1 for none; it is kept across clear calls, so the same
		 * index applies to the rebuilt list.
		 */
		private int mSelectedItem = -1;
		private int mResourceId = 0;

		public CitiesAdapter(Context context, int resourceId) {
			super(context, resourceId);
			mResourceId = resourceId;
			mContext = context;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// ////////////////////////////////////////////////////////////////////////////
		// LifeCycle
		// ////////////////////////////////////////////////////////////////////////////

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Rows are inflated with no parent, and recycled views are reused as they are,
				// with every field reset below.
				view = mInflater.inflate(mResourceId, null);
			}

			Address addressObj = getItem(position);
			TextView addressLabel = (TextView) view.findViewById(R.id.address);
			View cityAndCountryView = view.findViewById(R.id.city_and_country);
			cityAndCountryView.setVisibility(View.GONE); // TODO: Hide it for
															// now but could be
															// used to display
															// additional
															// information

			addressLabel.setText(buildAddress(addressObj));

			View addedCityButton = view.findViewById(R.id.added_city_button);
			// The check button appears only on the selected row and never while search results are
			// shown, since a search tap does not select in place.
			if (mMenuExpanded || mSelectedItem != position) {
				addedCityButton.setVisibility(View.GONE);
			} else {
				addedCityButton.setVisibility(View.VISIBLE);
			}

			return view;
		}

		// ////////////////////////////////////////////////////////////////////////////
		// Public Methods
		// ////////////////////////////////////////////////////////////////////////////

		public void setSelectedIndex(int selectedItem) {
			mSelectedItem = selectedItem;
			// Redraws the rows so the check button moves to the new row.
			this.notifyDataSetChanged();
		}

		public Address getSelectedAddress() {
			// Bounds-checked so that a -1 index, or one left past the end after the list shrank,
			// gives null instead of an exception.
			return mSelectedItem < 0 || mSelectedItem >= this.getCount() ? null
					: this.getItem(mSelectedItem);
		}

		// ////////////////////////////////////////////////////////////////////////////
		// Helper Methods
		// ////////////////////////////////////////////////////////////////////////////

		private String buildAddress(Address address) {
			// Row text comes entirely from GeoUtils.formatAddress.
			return GeoUtils.formatAddress(address);
		}
	}

}
