package com.pelvador.craze.splash;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The five intro pages of the splash pager: page 0 is the app-name header and pages 1 to 4 the
 * feature pages, each a SplashHeaderFragment for its page number.
 */
public class SplashFragmentAdapter extends FragmentPagerAdapter {

    private static final int PAGES_COUNT = 5;

    public SplashFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return SplashHeaderFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return PAGES_COUNT;
    }
}
