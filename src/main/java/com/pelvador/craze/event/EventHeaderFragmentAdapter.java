/*
 * Pager adapter for an event's header that owns three fragments built once in a fixed order
 * (empty, profile with the event's creator, main with the category's tile image and name) and
 * serves them by position. reinitializeAdapter pushes a new event and listeners into the same
 * fragment instances, then forces the pager to rebuild their views, because getItemPosition
 * reports every item as changed. The index constants must match the order in which the constructor
 * adds the fragments.
 */
package com.pelvador.craze.event;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.pelvador.craze.entities.EventWrapper;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

public class EventHeaderFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    ///////////////////////////////////////////////////
    //
    // C O N S T A N T S
    //
    ///////////////////////////////////////////////////
    private static final int EMPTY_FRAGMENT = 0;
    /**
     * Positions in mFragments; reinitializeAdapter casts by these, so reordering the adds in the
     * constructor without changing them would throw ClassCastException.
     */
    private static final int PROFILE_FRAMGENT = 1;
    private static final int MAIN_FRAGMENT = 2;

    ///////////////////////////////////////////////////
    //
    // A T T R I B U T E S
    //
    ///////////////////////////////////////////////////
    private EventWrapper mEvent;
    /**
     * Filled once in the constructor and never resized, so getCount is always 3.
     */
    private ArrayList<BaseEventHeaderFragment> mFragments = null;

    ///////////////////////////////////////////////////
    //
    // C O N S T R U C T O R
    //
    ///////////////////////////////////////////////////
    public EventHeaderFragmentAdapter(FragmentManager fragmentManager,
                                      EventWrapper event,
                                      View.OnClickListener creatorOnClickListener,
                                      View.OnClickListener onPictureClickListener) {
        super(fragmentManager);

        mEvent = event;

        mFragments = new ArrayList<BaseEventHeaderFragment>();

        EventHeaderEmptyFragment emptyFragment = new EventHeaderEmptyFragment();
        emptyFragment.initialize(onPictureClickListener);
        mFragments.add(emptyFragment);

        EventHeaderProfileFragment profileFragment = new EventHeaderProfileFragment();
        profileFragment.initialize(mEvent.getCreator(), creatorOnClickListener, onPictureClickListener);
        mFragments.add(profileFragment);

        EventHeaderMainFragment mainFragment = new EventHeaderMainFragment();
        // The event's category is read unconditionally here and in reinitializeAdapter, so the
        // event needs one; a null creator is handled later by the profile fragment's bindData.
        mainFragment.initialize(mEvent.getCategory().getTileImageUrl(), mEvent.getCategory().getName(), onPictureClickListener);
        mFragments.add(mainFragment);
    }

    ///////////////////////////////////////////////////
    //
    // H E L P E R   M E T H O D S
    //
    ///////////////////////////////////////////////////
    public void reinitializeAdapter(EventWrapper event,
                                    View.OnClickListener creatorOnClickListener,
                                    View.OnClickListener onPictureClickListener) {
        mEvent = event;

        EventHeaderEmptyFragment emptyFragment = (EventHeaderEmptyFragment)mFragments.get(EMPTY_FRAGMENT);
        emptyFragment.initialize(onPictureClickListener);

        EventHeaderMainFragment mainFragment = (EventHeaderMainFragment)mFragments.get(MAIN_FRAGMENT);
        mainFragment.initialize(mEvent.getCategory().getTileImageUrl(), mEvent.getCategory().getName(), onPictureClickListener);

        EventHeaderProfileFragment profileFragment = (EventHeaderProfileFragment)mFragments.get(PROFILE_FRAMGENT);
        profileFragment.initialize(mEvent.getCreator(), creatorOnClickListener, onPictureClickListener);

        // Because getItemPosition returns POSITION_NONE, this makes the pager detach and reattach
        // every page, so each fragment's onCreateView runs again with the values just set.
        this.notifyDataSetChanged();
    }

    ///////////////////////////////////////////////////
    //
    // I M P L E M E N T A T I O N
    //
    ///////////////////////////////////////////////////
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    public int getCount() {
        return mFragments.size();
    }

    public int getIconResId(int index) {
        return 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every item as changed so notifyDataSetChanged rebuilds all pages instead of
        // keeping views built from the old event.
        return POSITION_NONE;
    }
}
