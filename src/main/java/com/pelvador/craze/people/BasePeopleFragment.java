/*
 * Base class for people-list fragments; each one carries a PeopleFragmentType given through
 * setType, and subclasses supply updateIfNecessary and showTabs. The enum pairs a fixed index and
 * a fixed system name with a localized title that it loads from resources and caches.
 */
package com.pelvador.craze.people;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.Locale;

import com.pelvador.craze.R;

public abstract class BasePeopleFragment extends Fragment {

    public static final String POPULAR_FRAGMENT_NAME = "Popular People";
    public static final String TRENDSETTERS_FRAGMENT_NAME = "Trendsetters";
    public static final String FRIENDS_FRAGMENT_NAME = "Friends On Craze";
    /**
     * The int passed to each constant matches its declared order (0, 1, 2); the system name is a
     * fixed string, while getStringName returns the localized title.
     */
    public static enum PeopleFragmentType {
        POPULAR(0, POPULAR_FRAGMENT_NAME), TRENDSETTERS(1, TRENDSETTERS_FRAGMENT_NAME),
        FRIENDS(2, FRIENDS_FRAGMENT_NAME);

        /**
         * This cache and mStringLocale live on the enum constants, so every caller in the process
         * reads and overwrites the same values.
         */
        private String mStringName;
        private Locale mStringLocale;
        private int mType;
        private String mSystemStringName;

        PeopleFragmentType(int type, String stringName){
            mType = type;
            mSystemStringName = stringName;
        }

        public int getType() {
            return mType;
        }

        public String getSystemStringName() {
            return mSystemStringName;
        }

        /**
         * The title is cached in the enum constant, which is shared by the whole process. The
         * cached string is reused only while the context's locale stays the same.
         */
        public String getStringName(Context context){
            Locale locale = context.getResources().getConfiguration().locale;
            // Example: a first call under en_US loads the string and records en_US; a second call
            // under en_US returns the cache; a call under fr_FR loads it again. A null locale
            // never hits the cache.
            if(mStringName != null && locale != null && locale.equals(mStringLocale)){
                return mStringName;
            }else{
                // The new locale is recorded before the string is loaded, so the next call
                // compares against the locale used for this load.
                mStringLocale = locale;
                if(this == POPULAR){
                    mStringName = context.getResources().getString(R.string.tab_title_popular);
                }else if(this == TRENDSETTERS){
                    mStringName = context.getResources().getString(R.string.tab_title_trendsetters);
                }else if(this == FRIENDS){
                    mStringName = context.getResources().getString(R.string.tab_title_friends);
                }
                return mStringName;
            }
        }
    }

    /**
     * Null until setType is called; getType returns it as it stands.
     */
    protected PeopleFragmentType mType;

    public void setType(PeopleFragmentType type) {
        mType = type;
    }

    public abstract void updateIfNecessary();
    public abstract void showTabs();

    public PeopleFragmentType getType() {
        return mType;
    }
}
