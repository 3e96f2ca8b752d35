/*
 * Hosts the people lists in a non-swipeable pager with a tab strip, and keeps the user's location
 * current for them. onAttach keeps the host activity, onCreate registers location updates and
 * reads the stored user location, and onCreateView builds the pager, whose adapter is told of page
 * selections and new location fixes. onResume registers the updates again and onPause removes
 * them. Each non-null fix is stored through LocationUtils and passed to the adapter. On pause the
 * view is drawn into a static bitmap, which onDestroyView sets as the pager's background before
 * the bitmap is cleared.
 */
package com.pelvador.craze.people;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.utilities.LocationUtils;
import com.pelvador.craze.widget.NonSwipeableViewPager;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class PeopleFragment extends Fragment implements LocationListener {

    private static final String TAG = PeopleFragment.class.getSimpleName();

    public static final int TAB_POPULAR = 0;
    public static final int TAB_TRENDSETTERS = 1;
    public static final int TAB_FRIENDS = 2;

    /**
     * Static, so the snapshot is shared across instances; it is written in onPause and cleared in
     * onDestroyView.
     */
    private static Bitmap mCapturedLayout;
	private ActionBar mActionBar;
    private PeopleToAddFragmentAdapter mPagerAdapter;
    private Context mContext;
    private LocationManager mLocationManager;
    private LatLng mSearchLocation;
    NonSwipeableViewPager mPager;
    /**
     * Only -1 makes the setup record a visit to the popular tab; any other value, including the
     * default 0, is selected as the current page without recording a visit.
     */
    private int mTabToOpen;
    /**
     * Passed to the adapter with each fix: false for the first non-null fix this instance handles,
     * and true after that.
     */
    private boolean mPostInitLocationUpdate;
    private Tracker mTracker;
    private MainFragmentActivity mMainActivity;

    public void setTabToOpen(int tabToOpen) {
        this.mTabToOpen = tabToOpen;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws if the host is not a MainFragmentActivity; onCreate and the location
        // service depend on this field.
        mMainActivity = (MainFragmentActivity)activity;
        mContext = activity;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Runs before restoreState, so on a new instance mSearchLocation is still null and any
        // last-known fix is stored as the user location; restoreState then reloads mSearchLocation
        // from LocationUtils.
        initializeLocationService();
        mActionBar =  ((ActionBarActivity)mContext).getSupportActionBar();

        // The host's application must be a CrazeApplication for this cast to succeed.
        mTracker = ((CrazeApplication)mMainActivity.getApplication()).getTracker();
        mTracker.enableAdvertisingIdCollection(true);

        restoreState();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.people_fragment, container, false);
        setupLayout(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void setupLayout(View view) {
        // Without this call, onPrepareOptionsMenu would not run, and the action bar title would
        // not be set there.
        setHasOptionsMenu(true);

        initializePeopleFragments(view);

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
        }
    }

    private void initializePeopleFragments(View view) {
        mPager = (NonSwipeableViewPager)view.findViewById(R.id.pager);
        // The adapter gets the stored user location as it is at this moment; later fixes reach it
        // through setUserLocation.
        mPagerAdapter = new PeopleToAddFragmentAdapter(
                getChildFragmentManager(), mContext, mTracker, LocationUtils.getUserLocation(mContext), mPager);

        mPager.setAdapter(mPagerAdapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)view.findViewById(R.id.tabs);

        // On each page selection the adapter is told, in order, to show that page's tabs, to
        // update it if needed, and to record the visit.
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                mPagerAdapter.showTabsForSelectedFragment(position);
                mPagerAdapter.updateEventsIfNecessary(position);
                mPagerAdapter.trackVisit(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        };

        // The listener goes to the tab strip, not to the pager, because the strip takes over the
        // pager's page-change callback in setViewPager and forwards the events.
        tabs.setOnPageChangeListener(pageChangeListener);
        tabs.setViewPager(mPager);

        if (mTabToOpen == -1) {
            mPagerAdapter.trackVisit(TAB_POPULAR);
        } else {
            mPager.setCurrentItem(mTabToOpen);
            // Redraws the strip after the page has been chosen in code.
            tabs.notifyDataSetChanged();
        }

        mPager.setPageMargin((int) mContext.getResources().getDimension(R.dimen.margin_or_padding_small));
    }

    public void rsvpEvent(Id eventId, boolean userHasJoined) {
		if (userHasJoined) {
			subscribeForEvent(eventId);
		} else {
			unsubscribeFromEvent(eventId);
		}
	}

    private void subscribeForEvent(Id eventId) {
        throw new UnsupportedOperationException();
	}

    private void unsubscribeFromEvent(Id eventId) {
        throw new UnsupportedOperationException();
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 8 is handled; the returned point is applied only if a search location
		// already exists, and a missing "lng" extra reads as 0.
		switch (requestCode) {
			case 8:
				if (resultCode == Activity.RESULT_OK) {
					if (data.hasExtra("lat")) {
						if (this.mSearchLocation != null) {
							double latitude = data.getDoubleExtra("lat", 0);
							double longitude = data.getDoubleExtra("lng", 0);
							LatLng searchLocation = new LatLng(latitude, longitude);
							this.setSearchLocation(searchLocation);
						}
					}
				}
				break;
		}
	}

    @Override
	public void onPrepareOptionsMenu(Menu menu) {
        // Looked up again each time the menu is prepared, then shown with the people title and
        // standard navigation.
        mActionBar = ((ActionBarActivity)mContext).getSupportActionBar();
        if (mActionBar != null) {
	        mActionBar.show();
			mActionBar.setTitle(R.string.people);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

	    }
        super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onResume() {
        super.onResume();
        mActionBar = ((ActionBarActivity)mContext).getSupportActionBar();
        mActionBar.show();
        // Registers the updates again, since onPause removes them.
        initializeLocationService();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

    @Override
	public void onPause() {
		// With null as the previous bitmap, a fresh snapshot is drawn; a view with zero width or
		// height yields null.
		mCapturedLayout = loadBitmapFromView(getView(), null);
        if (mLocationManager != null) {
            // Location updates stop while the fragment is paused.
            mLocationManager.removeUpdates(this);
        }
		saveState();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		saveState();
	}

	@Override
	public void onDestroyView() {
		// The snapshot becomes the pager's background; setBackground exists from API 16, and older
		// versions use setBackgroundDrawable.
		if (mCapturedLayout != null) {
			BitmapDrawable bd = new BitmapDrawable(getResources(), mCapturedLayout);
			if (Build.VERSION.SDK_INT >= 16) {
				getView().findViewById(R.id.pager).setBackground(bd);
			} else {
				getView().findViewById(R.id.pager).setBackgroundDrawable(bd);
			}
		}
		// Cleared even when unused, so the static field does not hold the bitmap past this view.
		mCapturedLayout = null;
		super.onDestroyView();
	}

	/**
	 * A non-null previousBitmap is returned as is; otherwise v is laid out at its current size and
	 * drawn into a new ARGB_8888 bitmap, e.g. a 1080x1920 view gives a bitmap of the same size.
	 */
	public static Bitmap loadBitmapFromView(View v, Bitmap previousBitmap) {
		if (previousBitmap == null) {
			Bitmap bmp = null;
			int width = v.getWidth();
			int height = v.getHeight();
			if (width > 0 && height > 0) {
				bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bmp);
				v.layout(0, 0, v.getWidth(), v.getHeight());
				v.draw(c);
			}
			previousBitmap = bmp;
		}
		return previousBitmap;
	}

	private void restoreState() {
		mSearchLocation = LocationUtils.getUserLocation(mContext);
	}

	private void saveState() {

	}

	private void setSearchLocation(LatLng location) {
		mSearchLocation = location;
	}

	private void initializeLocationService() {
        Activity activity = mMainActivity;
        if (activity != null) {
            mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            List<String> list = mLocationManager.getAllProviders();
            // GPS is requested whenever the provider exists, while network only when it is also
            // enabled; both use a 15-minute minimum interval (1000*60*15 = 900000 ms) and a 600 m
            // minimum distance.
            if (list.contains(LocationManager.GPS_PROVIDER))
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * 60 * 15, 600, this);
            if (list.contains(LocationManager.NETWORK_PROVIDER))
                if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 60 * 15, 600, this);
                }
            Location location;
            // The last-known fix is used only while no search location exists.
            if (null != (location = getBestLocation()) && null == mSearchLocation) {
                LatLng userLocation = new LatLng(location.getLatitude(), location.getLongitude());
                LocationUtils.setUserLocation(mContext, userLocation);
                this.setSearchLocation(userLocation);
            }
        }
	}

    @Override
	public void onLocationChanged(Location location) {
        if (location != null) {
            // The copy keeps the new fix's other fields but takes the stored user coordinates, so
            // isBetterLocation weighs the stored point against the new fix; if it returns true,
            // updates are removed.
            Location oldLocation = new Location(location);
            LatLng userLocation = LocationUtils.getUserLocation(mContext);
            if (userLocation != null) {
                oldLocation.setLatitude(userLocation.latitude);
                oldLocation.setLongitude(userLocation.longitude);
            }
            if (LocationUtils.isBetterLocation(oldLocation, location)) {
                mLocationManager.removeUpdates(this);
            }
            if (null != location) {
                userLocation = new LatLng(location.getLatitude(), location.getLongitude());
                LocationUtils.setUserLocation(mContext, userLocation);
                // The search location is filled only once; later fixes update only the stored user
                // location and the adapter.
                if (null == mSearchLocation) {
                    LatLng searchLocation = new LatLng(userLocation.latitude, userLocation.longitude);
                    this.setSearchLocation(searchLocation);
                }
                if (mPagerAdapter != null) {
                    mPagerAdapter.setUserLocation(userLocation, mContext, mPostInitLocationUpdate);
                }
            }
            // Set after the first non-null fix, so the adapter gets false only on that call.
            mPostInitLocationUpdate = true;
        }
	}

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
	public void onProviderEnabled(String provider) {

	}

    @Override
	public void onProviderDisabled(String provider) {

	}

	/**
	 * Example: a GPS fix timed 1000 and a network fix timed 2000 give the network fix; equal times
	 * also pick the network fix.
	 */
	private Location getBestLocation() {
		Location gpslocation = getLocationByProvider(LocationManager.GPS_PROVIDER);
		Location networkLocation = getLocationByProvider(LocationManager.NETWORK_PROVIDER);
		// if we have only one location available, the choice is easy
		if (gpslocation == null) {
			return networkLocation;
		}
		if (networkLocation == null) {
			return gpslocation;
		}
		// otherwise take the more recent one
		Location newLocation = null;
		if (gpslocation.getTime() > networkLocation.getTime()) {
			newLocation = gpslocation;
		} else {
			newLocation = networkLocation;
		}
		return newLocation;
	}

	private Location getLocationByProvider(String provider) {
		Location location = null;
		try {
			// An unknown provider makes isProviderEnabled throw IllegalArgumentException; it is
			// caught below and null is returned, as for a disabled provider.
			if (mLocationManager.isProviderEnabled(provider)) {
				location = mLocationManager.getLastKnownLocation(provider);
			}
		} catch (IllegalArgumentException e) {
		}
		return location;
	}

}
