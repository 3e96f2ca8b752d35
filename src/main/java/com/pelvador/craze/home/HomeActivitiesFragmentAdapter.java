package com.pelvador.craze.home;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Pager over two fixed pages built once here: plans at position 0, news at position 1. Every
 * position argument below uses this order.
 */
public class HomeActivitiesFragmentAdapter extends FragmentStatePagerAdapter {
	
	//************************************************************************//
	// Members																  //
	//************************************************************************//
	Tracker mTracker;
	private ArrayList<HomeActivitiesFragment> fragments = null;
	private Context mContext;
	
	public HomeActivitiesFragmentAdapter(FragmentManager parent, Context context, Tracker tracker, LatLng userLocation) {
		
		super(parent);
		
	    // Keep the context
   		mContext = context;
   		
   		mTracker = tracker;
   		
   		// getItem hands out these instances, and instantiateItem swaps in any fragment the pager
   		// restores, so calls made through this adapter reach the fragments the pager shows.
   		fragments = new ArrayList<HomeActivitiesFragment>();
   		
   		HomeActivitiesFragment plansFragment = new HomeActivitiesFragment();
   		plansFragment.initializeAsPlansFragment(userLocation);
   		fragments.add(plansFragment);
   		
   		HomeActivitiesFragment newsFragment = new HomeActivitiesFragment();
   		newsFragment.initializeAsNewsFragment(userLocation);
   		fragments.add(newsFragment);
	}
	
	/**
	 * Called to instantiate the fragment for the given page (position)
	 */
	@Override
	public Fragment getItem(int position) {
		
		// Returns the prebuilt instance for the page. A position outside 0..1 throws
		// IndexOutOfBoundsException.
		HomeActivitiesFragment fragment = fragments.get(position);
		return fragment;
	}

	/**
	 * Keeps the list pointing at the fragment the pager actually shows, including restored ones
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		HomeActivitiesFragment fragment = (HomeActivitiesFragment) super.instantiateItem(container, position);
		fragments.set(position, fragment);
		return fragment;
	}

	/**
	 * Gets the number of fragments
	 */
	@Override
	public int getCount() {
		
		return fragments.size();
	}
	
	/**
	 * Gets the name of the title bar
	 */
	@Override
	public CharSequence getPageTitle(int pos) {
	    HomeActivitiesFragment fragment = fragments.get(pos);
	    return fragment.getType().getStringName(mContext);
	}
	
	

	/**
	 * Every page gets the new location, not only the visible one.
	 */
	public void setUserLocation(LatLng location, Context context, boolean updateEventList) {	    

	    for (HomeActivitiesFragment fragment : fragments) {
	    	fragment.setUserLocation(location, context, updateEventList);
	    }
	}
	
	public void showTabsForSelectedFragment(int position) {
		
		HomeActivitiesFragment fragment = fragments.get(position);
	    fragment.showTabs();
	}
	
	public void updateEventsIfNecessary(int position) {
		
		HomeActivitiesFragment fragment = fragments.get(position);
	    fragment.updateActivitiesIfNecessary();
	}

	public void onActivityResult(int position, int requestCode, int resultCode, Intent data) {
		
		HomeActivitiesFragment fragment = fragments.get(position);
	    fragment.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The screen name is the page type's system name plus " Screen". The same string goes to both
	 * Google Analytics and Leanplum, so the two reports line up.
	 */
	public void trackVisit(int position) {
		
		// Get the fragment according to the current position
		HomeActivitiesFragment fragment = fragments.get(position);

		// We have a visit on the current fragment screen
		String screen = fragment.getType().getSystemStringName() + " Screen";
		
		// Google Analytics
		AnalyticsUtils.trackScreen(mContext, mTracker, screen);
			
		// Leanplum
		LeanplumUtils.trackScreen(screen);
	}
}
