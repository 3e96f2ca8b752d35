/*
 * Builds the pages of an event-list pager, one fragment per tab name in a comma-separated screen
 * setup string, and passes location updates, tab display, refreshes and screen tracking on to the
 * fragment at a given position. Which setup string is used depends on a static featured city.
 * updateFeaturedCity parses it from a server response and saves it in the default shared
 * preferences, while showPromotedScreen reloads the saved copy when the field is null. This state
 * is shared by every adapter instance, so it must be set or saved before the constructor runs for
 * the featured-city setup to be chosen.
 */
package com.pelvador.craze.happanings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.entities.odata.crazeapi.persistence.models.FeaturedCity;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

public class HappeningsEventsFragmentAdapter extends FragmentStatePagerAdapter {

    private Context mContext = null;
    Tracker mTracker;

    public HappeningsEventsFragmentAdapter(FragmentManager fm, Context context, Tracker tracker, LatLng userLocation) {
        super(fm);
        mContext = context;
        mTracker = tracker;
        // mFragments is declared further down with a null initializer, but field initializers run
        // before the constructor body, so this list is not overwritten.
        mFragments = new ArrayList<HappeningsEventsFragment>();
        // Tabs are listed as comma-separated names in the screen setup
        String[] tabs = getScreenSetup(context).trim().split(",");
        // Names are trimmed and matched exactly, and unknown names are skipped, so "Suggested,
        // Nearby,Other" yields two pages. A repeated name yields a repeated page.
        for (int i = 0; i < tabs.length; i++) {
            switch (tabs[i].trim()) {
                case "Suggested": {
                    HappeningsEventsFragment suggestedFragment = new HappeningsEventsFragment();
                    suggestedFragment.initializeAsSuggestedFragment(userLocation);
                    mFragments.add(suggestedFragment);
                    break;
                }
                case "Nearby": {
                    HappeningsEventsFragment nearbyFragment = new HappeningsEventsFragment();
                    nearbyFragment.initializeAsNearbyFragment(userLocation);
                    mFragments.add(nearbyFragment);
                    break;
                }
                case "Weekend": {
                    HappeningsEventsFragment weekendFragment = new HappeningsEventsFragment();
                    weekendFragment.initializeAsWeekendFragment(userLocation);
                    mFragments.add(weekendFragment);
                    break;
                }
                // The "Featured" tab name maps to the promoted initializer.
                case "Featured": {
                    HappeningsEventsFragment promotedFragment = new HappeningsEventsFragment();
                    promotedFragment.initializeAsPromotedFragment(userLocation);
                    mFragments.add(promotedFragment);
                    break;
                }
                case "Today": {
                    HappeningsEventsFragment todayFragment = new HappeningsEventsFragment();
                    todayFragment.initializeAsTodayFragment(userLocation);
                    mFragments.add(todayFragment);
                    break;
                }
                case "Tomorrow": {
                    HappeningsEventsFragment tomorrowFragment = new HappeningsEventsFragment();
                    tomorrowFragment.initializeAsTomorrowFragment(userLocation);
                    mFragments.add(tomorrowFragment);
                    break;
                }
            }
        }
    }

    private static final String LAST_FEATURED_CITY_KEY = "lastFeaturedCity";

    /**
     * Static cache shared by all adapters. Null means no featured city has been parsed or loaded.
     */
    private static FeaturedCity sFeaturedCity = null;

    public static void updateFeaturedCity(final String featuredCitiesString) {
        // The cache and the saved value are both cleared first, so a response with no value leaves
        // no featured city in memory or in preferences.
        final String serializedFeaturedCity = ODataClient.getValueFromArrayResponse(featuredCitiesString);

        Gson gson = new GsonBuilder().serializeNulls().create();
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CrazeApplication.getContext()).edit();
        editor.remove(LAST_FEATURED_CITY_KEY);
        sFeaturedCity = null;

        if (serializedFeaturedCity != null) {
            editor.putString(LAST_FEATURED_CITY_KEY, serializedFeaturedCity);
            // The same JSON string is both saved and parsed, so loadLastFeaturedCity later
            // rebuilds an equal object.
            sFeaturedCity = gson.fromJson(serializedFeaturedCity, FeaturedCity.class);
        }

        // apply writes asynchronously, and the remove and put above go in as one edit.
        editor.apply();
    }

    public static boolean showPromotedScreen(final Context context) {
        // Preferences are read only while the cache is null, so a city set by updateFeaturedCity
        // is used without a reload.
        if (sFeaturedCity == null) {
            loadLastFeaturedCity(context);
        }
        return sFeaturedCity != null;
    }

    public static String getScreenSetup(final Context context) {
        // There are three outcomes. A featured city with its own setup uses that setup, a featured
        // city without one uses the handpicked setup, and no featured city uses the regular setup.
        return showPromotedScreen(context) ? (sFeaturedCity.screenSetup != null ? sFeaturedCity.screenSetup : CrazeApplication.sHandpickedScreenSetup.value()) : CrazeApplication.sRegularScreenSetup.value();
    }

    private ArrayList<HappeningsEventsFragment> mFragments = null;

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    /**
     * Keeps the list pointing at the fragment the pager actually shows, including restored ones
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        HappeningsEventsFragment fragment = (HappeningsEventsFragment) super.instantiateItem(container, position);
        // After state restore the pager may return a restored fragment rather than the one built
        // in the constructor. Storing it here makes the position-based methods below reach the
        // fragment actually shown.
        mFragments.set(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title comes from the fragment's type, not from the setup string, so "Featured" shows
        // whatever name the promoted type gives.
        return mFragments.get(position).getType().getStringName(mContext);
    }

    public void setUserLocation(LatLng location, Context context, boolean updateEventList) {
        for (HappeningsEventsFragment fragment : mFragments) {
            fragment.setUserLocation(location, context, updateEventList);
        }
    }

    /**
     * Position must be between 0 and getCount() - 1, otherwise ArrayList.get throws. The same
     * applies to the two methods below.
     */
    public void showTabsForSelectedFragment(int position) {
        HappeningsEventsFragment fragment = mFragments.get(position);
        fragment.showTabs();
    }

    public void updateEventsIfNecessary(int position) {
        HappeningsEventsFragment fragment = mFragments.get(position);
        fragment.updateEventsIfNecessary();
    }

    public void trackVisit(int position) {
        HappeningsEventsFragment fragment = mFragments.get(position);
        // Both analytics and Leanplum receive the type's system name with " Screen" appended,
        // independent of the displayed title.
        String name = fragment.getType().getSystemStringName() + " Screen";

        AnalyticsUtils.trackScreen(mContext, mTracker, name);
        LeanplumUtils.trackScreen(name);
    }

    public static void loadLastFeaturedCity(final Context context) {
        // A missing key returns null and leaves the cache null, so showPromotedScreen then reports
        // false.
        final String serializedFeaturedCity = PreferenceManager.getDefaultSharedPreferences(context).getString(LAST_FEATURED_CITY_KEY, null);
        sFeaturedCity = null;

        if (serializedFeaturedCity != null) {
            Gson gson = new GsonBuilder().serializeNulls().create();
            sFeaturedCity = gson.fromJson(serializedFeaturedCity, FeaturedCity.class);
        }
    }
}
