/*
 * Shows a list of categories that the user taps to mark as interests, then sends the picked
 * category ids to the server and moves on according to the host activity. Picks live in a boolean
 * array indexed by list position, and that array is shared by the item click listener, the adapter
 * that draws each row and the method that collects the picks on submit. Inside
 * MainFragmentActivity a successful update leads to one of two next fragments, chosen by whether a
 * location source exists. Inside PickInterestsFragmentActivity it just closes the activity. Screen
 * names for analytics also switch on the host activity type.
 */
package com.pelvador.craze.tutorial;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.AllCategories;
import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.home.StartFragmentHandler;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.profile.PickInterestsFragmentActivity;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.LocationUtils;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/*
* This fragment will be shown when:
*   a. user is performing the tutorial.
*   b. the user is changing his interests (PickInterestsFragmentActivity).
* */
public class PickInterestsFragment extends Fragment {

    /**
     * Kept from onAttach because the click listeners, the network callback and the options menu
     * all cast it to a concrete activity type to choose their behaviour.
     */
    private Activity mActivity;
    /**
     * Application context, not the activity, is used for toasts, resources and the row inflater.
     */
    private Context mContext;
    private View mNextButton;
    private View mHeaderView;
    /**
     * Sized in onCreate from all categories, while positions come from the filtered list built in
     * onCreateView, so the array can be longer than the list; it is never resized.
     */
    private boolean[] mPickedCategories; //Keep record of the positions selected by the user in the displayed categories
    private List<CategoryWrapper> mDisplayedCategories; //Categories shown in the list, in the same order as the positions
    private Tracker mTracker;
    private String mTrackerScreenName;
    /**
     * Casts to MainFragmentActivity, so it is only run from the branch that has checked for that
     * host type; the fragment id is set just before each run.
     */
    private StartFragmentHandler mStartFragmentHandler = new StartFragmentHandler() {
        @Override
        public void run() {
            ((MainFragmentActivity) mActivity).showFragment(getFragmentId(), -1, getAddToBackStack());
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }

    /**
     * Categories must be loaded before the pick array is sized from them; if they were not loaded,
     * the array would not match the list positions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AllCategories.categoriesAreInitialized()) {
            AllCategories.loadCategoriesFromStorage(mContext);
        }
        InitUtils.initializeImageLoader(mContext);
        mTracker = ((CrazeApplication) mActivity.getApplication()).getTracker();
        mTracker.enableAdvertisingIdCollection(true); //Starts tracking the user using the Advertiser ID
        mTracker.enableAdvertisingIdCollection(true); //Enables the Advertiser ID

        // Any host other than MainFragmentActivity is reported under the change-interests screen
        // name.
        if (mActivity instanceof MainFragmentActivity) {
            mTrackerScreenName = mContext.getResources().getString(R.string.analytics_tutorial_pick_interests);
        } else {
            mTrackerScreenName = mContext.getResources().getString(R.string.analytics_change_interests);
        }
        mPickedCategories = new boolean[AllCategories.getAllCategories().size()];

        setHasOptionsMenu(true);

        LeanplumUtils.initializeTracking(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.tutorial_pick_something, container, false);

        mNextButton = rootView.findViewById(R.id.next_button);
        // In the change-interests flow the same button reads as done, since it closes the screen
        // instead of leading to the next step.
        if (mActivity instanceof PickInterestsFragmentActivity) {
            ((TextView) mNextButton.findViewById(R.id.button_text)).setText(R.string.done);
        }
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collected at click time so the current toggles are sent; the list is final
                // because the async callback reuses it for tracking.
                final List<CategoryWrapper> pickedCategories = getPickedCategories();

                if (pickedCategories.size() > 0) {
                    //Send the selected interests to the server
                    ArrayList<Integer> selectedIds = new ArrayList<>();
                    for(CategoryWrapper category : pickedCategories) {
                        selectedIds.add(Integer.valueOf(category.getCategoryId().getIdFromProvider()));
                    }
                    // Tracking and navigation wait for the server to confirm; on failure only a
                    // toast is shown and the picks stay set, so the user can tap again.
                    ODataClient.updateInterests(mContext, selectedIds)
                            .execute(new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, String content) {
                                    super.onSuccess(statusCode, content);
                                    LeanplumUtils.trackSelectedInterests(pickedCategories);
                                    AnalyticsUtils.trackSelectInterests(mTracker, mTrackerScreenName, pickedCategories);
                                    // If the host is neither activity type, a success only records
                                    // the tracking calls and stays on this screen.
                                    if (mActivity instanceof MainFragmentActivity) {
                                        //TODO: verify that the user has granted Craze permission to use his location otherwise ask him for it
                                        boolean userLocationIsAvailable = checkIsUserLocationAvailable();
                                        if (userLocationIsAvailable) {
                                            //Set the next fragment to be the Home screen
                                            mStartFragmentHandler.setFragmentId(8);
                                        } else {
                                            //Otherwise redirect to the allow location permission screen
                                            mStartFragmentHandler.setFragmentId(7);
                                        }
                                        mStartFragmentHandler.run();
                                    } else if (mActivity instanceof PickInterestsFragmentActivity) { //Interests were changed outside the tutorial, so close this screen
                                        mActivity.finish();
                                    }
                                }

                                @Override
                                public void onFailure(Throwable error, String content) {
                                    super.onFailure(error, content);
                                    Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
                                }
                            });
                } else {
                    Toast.makeText(mContext, R.string.error_select_interests_first, Toast.LENGTH_SHORT).show();
                }
            }
        });

        final ListView interestsListView = (ListView) rootView.findViewById(R.id.items_listview);

        ArrayList<String> dummyCategories = new ArrayList<>();

        //Take out the category with id 20
        ArrayList<CategoryWrapper> filteredCategories = new ArrayList<>();
        // Filters a new list so the shared category list is left as it is; list positions from
        // here on refer to this filtered order.
        ArrayList<CategoryWrapper> categories = AllCategories.getAllCategories();
        for(CategoryWrapper category : categories) {
            if (Integer.valueOf(category.getCategoryId().getIdFromProvider()).intValue() != 20) {
                filteredCategories.add(category);
            }
        }
        // Stored so getPickedCategories maps positions back to the same categories the adapter
        // shows.
        mDisplayedCategories = filteredCategories;

        CategoriesAdapter adapter = new CategoriesAdapter(mContext, R.layout.tutorial_category_item, filteredCategories);

        //Put the header
        mHeaderView = rootView.findViewById(R.id.call_to_action_container);
        TextView headerMessageView = (TextView) mHeaderView.findViewById(R.id.message);
        if (mActivity instanceof MainFragmentActivity) {
            headerMessageView.setText(R.string.call_to_action_pick_interests);
        } else if (mActivity instanceof PickInterestsFragmentActivity) {
            headerMessageView.setText(R.string.call_to_action_edit_interests_explained);
        }

        //Add an empty footer so the button container doesn't hide the last items
        int buttonContainerHeight = getResources().getDimensionPixelSize((R.dimen.search_button_container_height));
        View footerView = new View(mContext);
        footerView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                buttonContainerHeight
        ));
        // Added as not selectable, so taps on the footer do not reach the item click listener and
        // never index past the filtered categories.
        interestsListView.addFooterView(footerView, null, false);

        // The footer is added before setAdapter; on older platform versions a footer cannot be
        // added after the adapter is set.
        interestsListView.setAdapter(adapter);
        interestsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the pick and updates only the tapped row's indicator; the adapter reads
                // the same array when rows are redrawn, so scrolling keeps the state.
                mPickedCategories[position] = !mPickedCategories[position];
                View addedIndicatorView = view.findViewById(R.id.added_category_button);
                if (mPickedCategories[position]) {
                    addedIndicatorView.setVisibility(View.VISIBLE);
                } else {
                    addedIndicatorView.setVisibility(View.GONE);
                }
            }
        });

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        //Report to Google Analytics that we opened this fragment
        AnalyticsUtils.trackScreen(mContext, mTracker, mTrackerScreenName);
        LeanplumUtils.trackScreen(mTrackerScreenName);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Assumes the host extends ActionBarActivity; both host types get the same title.
        ActionBar actionBar = ((ActionBarActivity) mActivity).getSupportActionBar();

        if (mActivity instanceof MainFragmentActivity) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        } else if (mActivity instanceof PickInterestsFragmentActivity) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.pick_interests);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {
            // Reached only when the up button is enabled, which is in the change-interests host.
            case android.R.id.home:
                mActivity.finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Returns true if either the GPS or the network provider is enabled, or if LocationUtils has a
     * saved location.
     */
    private boolean checkIsUserLocationAvailable() {
        LocationManager mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        //Check if GPS or Network are enabled
        boolean sensorWorks = true;
        if ((!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) &&
                (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            sensorWorks = false;
        }

        //Check if Craze has location
        boolean hasSavedLocation = true;
        LatLng savedLocation = LocationUtils.getUserLocation(mContext);
        // A saved location of exactly 0,0 is treated as no saved location.
        if (savedLocation.latitude == 0 && savedLocation.longitude == 0) {
            hasSavedLocation = false;
        }
        return sensorWorks || hasSavedLocation;
    }

    /**
     * Walks positions up to the shorter of the displayed list and the pick array, so the larger
     * array left by filtering cannot cause an out-of-range read. For example, with 12 categories
     * of which one has id 20, the array has 12 slots and the list has 11, so only indices 0 to 10
     * are checked. Picks come back in list order, and an empty result means nothing was picked.
     */
    private List<CategoryWrapper> getPickedCategories() {
        ArrayList<CategoryWrapper> pickedCategories = new ArrayList<>();
        List<CategoryWrapper> categories = mDisplayedCategories;
        for(int i=0; (i<categories.size() && i<mPickedCategories.length); i++) {
            if (mPickedCategories[i]) {
                pickedCategories.add(categories.get(i));
            }
        }

        return pickedCategories;
    }

    /**
     * Draws each category row and sets the added indicator from the fragment's pick array, using
     * the same positions as the click listener.
     */
    private class CategoriesAdapter extends ArrayAdapter<CategoryWrapper> {

        /**
         * The same list object given to the superclass, held so rows are read by position.
         */
        private List<CategoryWrapper> mCategories;
        private int mResourceId;

        public CategoriesAdapter(Context context, int resource, List<CategoryWrapper> objects) {
            super(context, resource, objects);
            this.mCategories = objects;
            this.mResourceId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(mResourceId, parent, false); //If attachToRoot is true it crashes!!

            ImageView iconView = (ImageView) view.findViewById(R.id.category_icon);
            TextView nameView = (TextView) view.findViewById(R.id.category_name);
            View addedIndicatorView = view.findViewById(R.id.added_category_button);

            String imageUrl = mCategories.get(position).getTileImageUrl();
            String name = mCategories.get(position).getName();

            // The image loader was set up in onCreate through InitUtils before any row is drawn.
            ImageLoader.getInstance().displayImage(imageUrl, iconView);
            nameView.setText(name);

            // Restores the pick state for this position so a redrawn row shows the same selection
            // as before it scrolled away.
            if (mPickedCategories[position]) {
                addedIndicatorView.setVisibility(View.VISIBLE);
            } else {
                addedIndicatorView.setVisibility(View.GONE);
            }

            return view;
        }

    }

}
