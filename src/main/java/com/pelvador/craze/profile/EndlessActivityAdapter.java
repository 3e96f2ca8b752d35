/*
 * Feeds a list that grows as the user scrolls, fetching profile activity or event plans in pages
 * of PAGE_SIZE from the OData service and appending them to a wrapped ProfilePageAdapter. When the
 * list nears its end, checkForNeededAppend turns the load flag on and restarts appending. The
 * endless base then calls cacheInBackground, which synchronously fetches one page and transforms
 * it into mProfilePageElements. It then calls appendCachedData, which moves that staged page into
 * the wrapped adapter and clears it. mPageStart is the skip offset shared between fetches, and
 * mInvalidateLoadedData lets a caller discard a page that is still loading.
 */
package com.pelvador.craze.profile;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ListAdapter;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.EventPlanWrapper;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.home.StartFragmentHandler;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.profile.ProfilePageAdapter.ActivityAdapterType;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EndlessActivityAdapter extends EndlessAdapter implements StickyListHeadersAdapter {
    /**
     * Number of items requested per fetch; also passed to getNextSkipFromResponse when mPageStart
     * is advanced.
     */
    public static final int PAGE_SIZE = 15;
    /**
     * Staging list for one fetched page: filled by cacheInBackground, then drained and cleared by
     * appendCachedData.
     */
    private ArrayList<ProfilePageElement> mProfilePageElements = null;
    /**
     * Ends up pointing at the throbber inside the most recent pending row, which
     * startProgressAnimation spins.
     */
    private View mPendingView;
    private RotateAnimation mRotate = null;
    /**
     * Skip offset for the next request; it starts at the wrapped adapter's existing count so rows
     * already shown are not fetched again.
     */
    private int mPageStart;
    /**
     * Gate for cacheInBackground: while false, a load returns false without making any request.
     */
    private boolean mDataShouldLoad;
    private boolean mInvalidateLoadedData;
    private ActivityAdapterType mAdapterType;
    private LatLng mUserLocation;
    private UserWrapper mUser;

    private Tracker mTracker;
    private String mTrackerScreenName;
    private StartFragmentHandler mStartFragmentHandler;
    private StartActivityHandler mStartActivityHandler;

    public EndlessActivityAdapter(Activity activity, Context context, Tracker tracker, String trackerScreenName, ListAdapter wrappedAdapter, UserWrapper user, StartActivityHandler startActivityHandler, StartFragmentHandler startFragmentHandler, ActivityAdapterType adapterType) {
        // The wrapped adapter must be a ProfilePageAdapter, since it is cast as one here and
        // throughout; the pending row is built by getPendingView below.
        super(context, wrappedAdapter, -1);
        mUser = user;
        mPageStart = wrappedAdapter.getCount();
        mProfilePageElements = new ArrayList<ProfilePageElement>();
        mAdapterType = adapterType;
        mStartActivityHandler = startActivityHandler;
        mStartFragmentHandler = startFragmentHandler;
        mTracker = tracker;
        mTrackerScreenName = trackerScreenName;
        ((ProfilePageAdapter)wrappedAdapter).setStartActivityHandler(startActivityHandler);

        // mPageStart was read before this add, so the user info row placed at the top of profile
        // feeds does not count toward the skip offset.
        if (adapterType == ActivityAdapterType.PROFILE) {
            add(new UserInfoElement(activity, tracker, trackerScreenName, getFiniteAdapter(), user, new Id(), startActivityHandler));
        }

        initializeAnimation();
    }

    /**
     * Does nothing until getPendingView has created the throbber.
     */
    void startProgressAnimation() {
        if (mPendingView != null) {
            mPendingView.startAnimation(mRotate);
        }
    }

    private void initializeAnimation() {
        // One full turn about the view's centre every 600 ms, repeating without end, so the
        // throbber spins for as long as the pending row is shown.
        mRotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF,
                                      0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotate.setDuration(600);
        mRotate.setRepeatMode(RotateAnimation.RESTART);
        mRotate.setRepeatCount(RotateAnimation.INFINITE);
    }

    /**
     * Empties the wrapped adapter and refreshes the list; mPageStart is left as is, so callers
     * reset it with setPageStart.
     */
    public void clear() {
        ProfilePageAdapter adapter = getFiniteAdapter();

        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        View row = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.pending_row, null);

        // text1 is hidden and the throbber shown; mPendingView is reused, so it ends on the
        // throbber, which the animation then targets.
        mPendingView = row.findViewById(android.R.id.text1);
        mPendingView.setVisibility(View.GONE);
        mPendingView = row.findViewById(R.id.throbber);
        mPendingView.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams params = mPendingView.getLayoutParams();
        // At full width, the animation's 0.5 relative pivot falls at the middle of the row.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mPendingView.setLayoutParams(params);

        startProgressAnimation();

        return (row);
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        boolean result = false;

        if (getShouldDataLoad()) {
            // Clearing the flag here means only an invalidation requested while this fetch runs
            // will drop its result.
            setInvalidateLoadedData(false);

            // Depending on type of the adapter load the activity feed
            // or load and transform the list of Event Plans
            String dtoContent = "";
            // Plans come from a separate paged query; every other type reads the user's feed, with
            // the last argument true only for PROFILE.
            if (mAdapterType == ActivityAdapterType.PLANS) {
                ODataRequest request = ODataClient.getPlans(getContext(), mPageStart, PAGE_SIZE);
                dtoContent = request.executeSynchronous();
                ArrayList<EventPlanWrapper> plans = EventPlanWrapper.parseDtoPlans(dtoContent);
                mProfilePageElements = ProfilePageElement.transformPlans(plans, mAdapterType);
            } else {
                ODataRequest request = ODataClient.getFeed(getContext(), mUser.getUserId(),
                                                  mPageStart, PAGE_SIZE, mAdapterType == ActivityAdapterType.PROFILE);
                dtoContent = request.executeSynchronous();
                ArrayList<ActivityItem> activityItems = ActivityItem.parseActivityItems(dtoContent);
                mProfilePageElements = ProfilePageElement.transformActivityItems(mTracker,
                        mTrackerScreenName, activityItems, mPageStart, mAdapterType);
            }

            // An empty page ends appending and leaves mPageStart unchanged, so a later restart
            // asks for the same offset again.
            result = mProfilePageElements.size() > 0;
            if (result) {
                // Advances by the skip that the response reports, with PAGE_SIZE passed in.
                mPageStart += ODataClient.getNextSkipFromResponse(dtoContent, PAGE_SIZE);
            }
        }

        return result;
    }


    @Override
    protected void appendCachedData() {
        if (!dataIsInvalidated()) {
            ProfilePageAdapter adapter = (ProfilePageAdapter) getWrappedAdapter();

            if (adapter != null && mProfilePageElements != null) {
                // Call-to-action rows may be inserted into the staged page, based on the current
                // row count, before the page is appended.
                ProfilePageAdapter.addCallToActionItemsIfNecessary(mProfilePageElements, adapter
                    .getCount(), mStartFragmentHandler, mAdapterType);

                // When this check passes, the adapter's first item is removed before the new rows
                // go in.
                if (ProfilePageAdapter.checkIfCallToActionShouldBeRemoved(adapter, mProfilePageElements.size(), mAdapterType))
                    adapter.remove(adapter.getItem(0));

                for (int i = 0; i < mProfilePageElements.size(); i++)
                    adapter.add(mProfilePageElements.get(i), adapter.getCount());

                if (mTracker != null)
                {
                    // Uses the offset already advanced for this page, padded to four digits: 45
                    // gives "Loaded items count: 0045".
                    String eventDescription = String.format(Locale.getDefault(), "Loaded items count: %04d", mPageStart);
                    LeanplumUtils.trackEvent("Scroll", mProfilePageElements.size(), mTrackerScreenName, mProfilePageElements.size());
                    AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Scroll", eventDescription, -1);
                }

                // Emptying the staging list keeps a later append from adding the same rows twice.
                mProfilePageElements.clear();
            }
        }
    }

    @Override
    public boolean checkForNeededAppend(int lastItemPosition, int adapterCount)
    {
        // Within seven rows of the end counts as near: with 30 items, position 23 qualifies and 22
        // does not.
        boolean showingProgressIcon = lastItemPosition >= adapterCount - 7;

        // Turns loading on, and so restarts appending, only when it is currently off.
        if (showingProgressIcon == true && getShouldDataLoad() == false)
            setDataShouldLoad(true, false);

        return showingProgressIcon;
    }

    public boolean getShouldDataLoad() {
        return mDataShouldLoad;
    }

    public void add(ProfilePageElement element, int idx) {
        ProfilePageAdapter adapter = getFiniteAdapter();
        adapter.add(element, idx);
        adapter.notifyDataSetChanged();
    }

    public void add(ProfilePageElement element) {
        ProfilePageAdapter adapter = getFiniteAdapter();
        adapter.add(element);
        adapter.notifyDataSetChanged();
    }

    /**
     * Setting true re-arms the endless base through restartAppending; the wrapped adapter is
     * refreshed in either case.
     */
    public void setDataShouldLoad(boolean dataShouldLoad, boolean addedCallToActionButton) {
        mDataShouldLoad = dataShouldLoad;

        if (mDataShouldLoad)
            restartAppending();

        ProfilePageAdapter adapter = getFiniteAdapter();

        adapter.notifyDataSetChanged();
    }

    /**
     * Assumes the wrapped adapter is a ProfilePageAdapter; any other type throws
     * ClassCastException.
     */
    public ProfilePageAdapter getFiniteAdapter() {
        ProfilePageAdapter adapter = (ProfilePageAdapter) getWrappedAdapter();
        return adapter;
    }

    public void setUserLocation(LatLng location) {
        this.mUserLocation = location;
    }

    /**
     * A null location clears the stored position.
     */
    public void setUserLocation(Location location) {
        LatLng latLngLocation = null;

        if (location != null) {
            latLngLocation = new LatLng(location.getLatitude(), location.getLongitude());
        }

        this.mUserLocation = latLngLocation;
    }

    /**
     * Set to true while a fetch is running to have appendCachedData discard that page.
     */
    public void setInvalidateLoadedData(boolean invalidateData) {
        mInvalidateLoadedData = invalidateData;
    }

    private boolean dataIsInvalidated() {
        boolean result = mInvalidateLoadedData;

        // reset the flag once it has been read
        mInvalidateLoadedData = false;

        return result;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Sticky header views and ids are taken directly from the wrapped adapter.
        return getFiniteAdapter().getHeaderView(position, convertView, parent);
    }

    @Override
    public long getHeaderId(int position) {
        return getFiniteAdapter().getHeaderId(position);
    }

    /**
     * Sets the skip offset for the next fetch, for example 0 after clear so that loading starts
     * again from the first page.
     */
    public void setPageStart(int pageStart) {
        this.mPageStart = pageStart;
    }

}
