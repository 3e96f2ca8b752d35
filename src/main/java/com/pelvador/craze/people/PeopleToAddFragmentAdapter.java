/*
 * Builds the three pages of the people pager. Two PopularFragment instances, typed POPULAR and
 * TRENDSETTERS, are given the view pager; a PeopleToAddFragment is typed FRIENDS. The fragments
 * are created once in the constructor, and each position-based helper forwards tab display,
 * refresh or screen tracking to the fragment at that position.
 */
package com.pelvador.craze.people;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.widget.NonSwipeableViewPager;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class PeopleToAddFragmentAdapter extends FragmentStatePagerAdapter {
    private Context mContext;

    /**
     * getItem returns these stored instances rather than new ones, so the helper methods act on
     * the same fragments the pager shows.
     */
    private ArrayList<BasePeopleFragment> fragments = null;
    Tracker mTracker;

    public PeopleToAddFragmentAdapter(FragmentManager fm,
                                      final Context context,
                                      Tracker tracker,
                                      LatLng userLocation,
                                      NonSwipeableViewPager viewPager) {
        super(fm);
        mContext = context;
        mTracker = tracker;
        fragments = new ArrayList<>();

        PopularFragment popularFragment = new PopularFragment();
        popularFragment.setType(BasePeopleFragment.PeopleFragmentType.POPULAR);
        popularFragment.setViewPager(viewPager);
        fragments.add(popularFragment);

        PopularFragment trendsettersFragment = new PopularFragment();
        trendsettersFragment.setType(BasePeopleFragment.PeopleFragmentType.TRENDSETTERS);
        trendsettersFragment.setViewPager(viewPager);
        fragments.add(trendsettersFragment);

        PeopleToAddFragment friendsFragment = new PeopleToAddFragment();
        friendsFragment.setType(BasePeopleFragment.PeopleFragmentType.FRIENDS);
        fragments.add(friendsFragment);
    }


    @Override
    public Fragment getItem(int position) {
        BasePeopleFragment fragment = fragments.get(position);
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
         // The tab title is the type's display name, while trackVisit uses the type's system name.
         return  fragments.get(position).getType().getStringName(mContext);
    }

    public void setUserLocation(LatLng location, Context context, boolean updateEventList) {}


    public void showTabsForSelectedFragment(int position) {
        BasePeopleFragment fragment = fragments.get(position);
        fragment.showTabs();

    }

    public void updateEventsIfNecessary(int position) {
        BasePeopleFragment fragment = fragments.get(position);
        fragment.updateIfNecessary();
    }

    public void trackVisit(int position) {
        BasePeopleFragment fragment = fragments.get(position);
        // The same "<system name> Screen" rule PeopleToAddFragment uses for its own analytics
        // events, so screen visits and in-screen events share one name.
        String name = fragment.getType().getSystemStringName() + " Screen";
        AnalyticsUtils.trackScreen(mContext, mTracker, name);
        LeanplumUtils.trackScreen(name);
    }
}
