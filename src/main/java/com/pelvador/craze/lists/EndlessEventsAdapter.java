/*
 * Extends the endless list so that event pages load from the server as the user scrolls. Setting
 * filters stores the search parameters and the starting offset, mPageStart, which is sent as the
 * skip value. cacheInBackground builds a request through the EndlessRequestBuilder, runs it
 * synchronously and parses the response into mLoadedElements. appendCachedData then adds that
 * batch to the wrapped EventListAdapter, unless the batch has been invalidated. Nothing loads
 * until mDataShouldLoad is true; setDataShouldLoad turns it on directly, and checkForNeededAppend
 * turns it on once scrolling nears the end of the list.
 */
package com.pelvador.craze.lists;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.CategoryWrapper;
import com.pelvador.craze.entities.EventWrapper;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EndlessEventsAdapter extends EndlessAdapter {

    /**
     * Number of items asked for in each request, and also the step by which the skip offset grows
     * after a non-empty page.
     */
    public static final int PAGE_SIZE = 10;
    private static final String TAG = "EndlessAdpater";
    public enum RequestTypes {POST, GET}

    private Tracker mTracker;
    private String mTrackerScreenName;

    private String mApiUrl;

    private EndlessRequestBuilder mEndlessRequestBuilder;

    private int mVisibilityFilter;
    private String mSearchQuery;
    private LatLng mSearchLocation;
    private double mDoubleSearchRadius;
    private Date mStartDateFilter;
    private Date mEndDateFilter;
    private List<CategoryWrapper> mSelectedCategories;
    private Id mUserId;
    private EventWrapper.AttendanceType[] mAttendanceTypes;
    private String mOrderBy;

    private RotateAnimation mRotate = null;
    private View mPendingView = null;
    private boolean mDataShouldLoad = false;
    /**
     * Skip offset for the next request, reset to 0 by setDefaultSearchFilter and to the current
     * item count by the other setters.
     */
    private int mPageStart = 0;

    /**
     * Filled by the background load and emptied after each append, so that a later pass that loads
     * nothing adds nothing again.
     */
    private List<EventListElement> mLoadedElements;

    /**
     * Set from outside to discard a load already in flight; cacheInBackground clears it when a
     * load starts, so only a request already running is affected.
     */
    private boolean mInvalidateLoadedData = false;

    /**
     * Given the loaded batch size and the current item count before each append.
     */
    private ResponseHandler mNoEventsHandler;

    private LatLng mUserLocation;

    /**
     * Starting mPageStart at the size of the given list makes the first request skip items that
     * are already shown.
     */
    public EndlessEventsAdapter(Context ctx, List<EventListElement> list, View.OnClickListener onRsvpListener, EndlessRequestBuilder endlessRequestBuilder) {
        super(ctx, new EventListAdapter(ctx, R.layout.event_list_item, list, onRsvpListener), -1);
        mDataShouldLoad = false;
        mPageStart = list.size();
        mEndlessRequestBuilder = endlessRequestBuilder;
        initializeAnimation();
    }

    public EndlessEventsAdapter(Context ctx, List<EventListElement> list, View.OnClickListener onRsvpListener, EndlessRequestBuilder endlessRequestBuilder, String headerTitle, boolean areFeaturedEvents) {
        super(ctx, new EventListAdapter(ctx, R.layout.event_list_item, list, onRsvpListener, headerTitle, areFeaturedEvents), -1);
        mDataShouldLoad = false;
        mPageStart = list.size();
        mEndlessRequestBuilder = endlessRequestBuilder;
        initializeAnimation();
    }

    private void initializeAnimation(){
        // One full turn around the view's own centre every 600 ms, repeating without end, used to
        // spin the throbber.
        mRotate = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
        mRotate.setDuration(600);
        mRotate.setRepeatMode(Animation.RESTART);
        mRotate.setRepeatCount(Animation.INFINITE);
    }

    void startProgressAnimation(){
        if (mPendingView != null)
        {
            mPendingView.startAnimation(mRotate);
        }
    }

    public String getApiUrl(){
        return mApiUrl;
    }

    public void setApiUrl(String odataFunction){
        mApiUrl = odataFunction;
    }
    /**
     * Stores the search parameters used by the following page requests.
     */
    private void bindParameters(int visibilityFilter, String searchQuery, LatLng searchLocation, double doubleSearchRadius, Date startDate, Date endDate, List<CategoryWrapper> selectedCategories, Id filterUserId, EventWrapper.AttendanceType[] attendanceTypes, String orderBy){
        mVisibilityFilter = visibilityFilter;
        mSearchQuery = searchQuery;
        mSearchLocation = searchLocation;
        mDoubleSearchRadius = doubleSearchRadius;
        mSelectedCategories = selectedCategories;
        mStartDateFilter = startDate;
        mEndDateFilter = endDate;
        mUserId = filterUserId;
        mAttendanceTypes = attendanceTypes;
        mOrderBy = orderBy;
    }

    public void setDefaultSearchFilter(int visibilityFilter, String searchQuery, LatLng searchLocation, double doubleSearchRadius, Date startDate, Date endDate, List<CategoryWrapper> selectedCategories)
    {
        // Applies no user filter and no attendance types, and orders by "DateStart".
        setDefaultSearchFilter(visibilityFilter, searchQuery, searchLocation, doubleSearchRadius, startDate, endDate, selectedCategories, null, null, "DateStart");
    }

    public void setDefaultSearchFilter(int visibilityFilter, String searchQuery, LatLng searchLocation, double doubleSearchRadius, Date startDate, Date endDate, List<CategoryWrapper> selectedCategories, Id userId, EventWrapper.AttendanceType[] attendanceTypes, String orderBy){
        bindParameters(visibilityFilter, searchQuery, searchLocation, doubleSearchRadius, startDate, endDate, selectedCategories, userId, attendanceTypes, orderBy);
        EventListAdapter adapter = (EventListAdapter)getWrappedAdapter();
        // Returning to offset 0 and emptying the list makes the next request start over under the
        // new filters.
        mPageStart = 0;
        adapter.clear();
    }

    public void setDefaultJsonFilterWithoutClearing(int visibilityFilter, String searchQuery, LatLng searchLocation, double doubleSearchRadius, Date startDate, Date endDate, List<CategoryWrapper> selectedCategories)
    {
        setDefaultJsonFilterWithoutClearing(visibilityFilter, searchQuery, searchLocation, doubleSearchRadius, startDate, endDate, selectedCategories, null, null, "DateStart");
    }

    public void setDefaultJsonFilterWithoutClearing(int visibilityFilter, String searchQuery, LatLng searchLocation, double doubleSearchRadius, Date startDate, Date endDate, List<CategoryWrapper> selectedCategories, Id userId, EventWrapper.AttendanceType[] attendanceTypes, String orderBy) {
        bindParameters(visibilityFilter, searchQuery, searchLocation, doubleSearchRadius, startDate, endDate, selectedCategories, userId, attendanceTypes, orderBy);
        EventListAdapter eventListAdapter = (EventListAdapter)getFiniteAdapter();
        // The current filter results stay on screen and the next page continues after the last
        // loaded event.
        mPageStart = eventListAdapter.getEventListElementsCount();
    }

    public void setUserLocation(Location userLocation) {
        // A null Location leaves the earlier user location in place, whereas the LatLng overload
        // stores null as given.
        if (userLocation != null) {
            mUserLocation = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        }
    }

    public void setUserLocation(LatLng userLocation){
        mUserLocation = userLocation;
    }

    public void refreshEvents(ArrayList<EventListElement> list) {
        EventListAdapter adapter = (EventListAdapter)getWrappedAdapter();
        adapter.clear();
        // The next request skips exactly the items now in the list, for example 15 given items
        // means a skip of 15.
        mPageStart = list.size();
        for (int i = 0; i < list.size(); i++) {
            adapter.add(list.get(i));
        }
        restartAppending();
    }

    public ArrayAdapter<EventListElement> getFiniteAdapter(){
        EventListAdapter adapter = ((EventListAdapter)getWrappedAdapter());
        return adapter;
    }

    public void clear(){
        EventListAdapter adapter = ((EventListAdapter)getFiniteAdapter());
        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    public void setFirstItemSeenCallback(Runnable callback){
        EventListAdapter adapter = ((EventListAdapter)getWrappedAdapter());
        adapter.setFirstItemSeenCallback(callback);
    }

    public void setTrackerInfo(Tracker tracker, String screenName) {
        mTracker = tracker;
        mTrackerScreenName = screenName;
    }

    public void setDataShouldLoad(boolean shouldLoad) {
        mDataShouldLoad = shouldLoad;
        // The offset is taken from the current item count, so enabling loading continues after the
        // rows already shown.
        mPageStart = getWrappedAdapter().getCount();
        if (mDataShouldLoad)
        {
            restartAppending();
        }
        getFiniteAdapter().notifyDataSetChanged();
    }

    public boolean getShouldDataLoad(){
        return mDataShouldLoad;
    }

    @Override
    protected boolean onException(View pendingView, Exception e){
        // An unknown host exception leaves appending stopped, and every other exception restarts
        // it.
        if (!(e instanceof UnknownHostException))
        {
            restartAppending();
        }
        return(true);
    }

    @Override
    protected View getPendingView(ViewGroup parent)
    {
        View row=LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_row, null);
        
        // The field first points at the text view only to hide it, then at the throbber, which is
        // the view startProgressAnimation spins.
        mPendingView=row.findViewById(android.R.id.text1);
        mPendingView.setVisibility(View.GONE);
        mPendingView=row.findViewById(R.id.throbber);
        mPendingView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = mPendingView.getLayoutParams();
        
        // The throbber is stretched to the full row width.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mPendingView.setLayoutParams(params);

        startProgressAnimation();

        return(row);
    }


    @Override
    protected boolean cacheInBackground() throws Exception {
        // With loading off, this returns false and the endless list stops asking for more.
        if (!mDataShouldLoad) {
            return false;
        }

        // Clears any invalidation from before this load, so only a request already in flight can
        // be discarded.
        setInvalidateLoadedData(false);
        boolean result = false;
        try {
            final ODataRequest request = mEndlessRequestBuilder.createEndlessRequest(
                    getContext(),
                    mApiUrl,
                    mVisibilityFilter,
                    mPageStart,
                    PAGE_SIZE,
                    mOrderBy,
                    mSearchQuery,
                    mSearchLocation,
                    mDoubleSearchRadius,
                    mStartDateFilter,
                    mEndDateFilter,
                    mSelectedCategories,
                    mUserId,
                    mAttendanceTypes);

            String content = request.executeSynchronous();

            // A null response returns true without parsing, so appending goes on and the previous,
            // already emptied batch adds nothing.
            if (content == null) {
                return true;
            }

            mLoadedElements = mEndlessRequestBuilder.parseEventListElements(content, mUserLocation);
        } catch (Exception e) {
            // An unknown host returns true instead of rethrowing; any other exception is passed on
            // to the endless adapter.
            if (e instanceof UnknownHostException){
                return true;
            }
            throw e;
        }

        // Both zero-size cases give false, so result is true only when the page returned items.
        if (mLoadedElements.size() <= 0 && getFiniteAdapter().getCount() == 0) {
            result = false;
        } else if (mLoadedElements.size() > 0){
            result = true;
            // The offset grows by the page size, not by the number of items received, so a skip of
            // 0 becomes 10 after any non-empty page.
            mPageStart += PAGE_SIZE;
        }

        return result;
    }

    // Starts loading once the position gets close to the end of the list
    @Override
    public boolean checkForNeededAppend(int position, int count) {
        // With count 20 this is true from position 17, three from the end, and the first such
        // position also switches loading on.
        boolean result = (position >= count - 5 + 2);
        if (result && !getShouldDataLoad()) {
            setDataShouldLoad(true);
        }
        return result;
    }

    @Override
    protected void appendCachedData() {
        // The check also clears the flag, so one invalidation discards exactly one batch.
        if (dataIsInvalidated()) {
            return;
        }

        EventListAdapter eventAdapter = (EventListAdapter)getWrappedAdapter();
        if (eventAdapter != null && mLoadedElements != null) {

            // Runs before the append, so the handler sees the item count from before this batch
            // was added.
            if (mNoEventsHandler != null) {
                mNoEventsHandler
                        .setParams(mLoadedElements.size(), getFiniteAdapter().getCount())
                        .run();
            }

            // ArrayAdapter.addAll exists from API level 11 on; older systems add the items one at
            // a time.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                eventAdapter.addAll(mLoadedElements);
            }
            else
            {
                for (EventListElement event : mLoadedElements) {
                    eventAdapter.add(event);
                }
            }

            if (mTracker != null) {
                // mPageStart has already moved past this batch, so after a second page the label
                // reads "Loaded items count: 0020".
                String trackerLabel = String.format(Locale.getDefault(), "Loaded items count: %04d", mPageStart);
                LeanplumUtils.trackEvent("Scroll", mLoadedElements.size(), mTrackerScreenName, mLoadedElements.size());
                AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Scroll", trackerLabel, -1L);
            }

            mLoadedElements.clear();
        }
    }

    /**
     * Sets whether the next loaded data should be discarded.
     * If this is set to true, the next loaded data is not appended into the adapter.
     */
    public void setInvalidateLoadedData(boolean shouldInvalidate) {
        mInvalidateLoadedData = shouldInvalidate;
    }
    
    private boolean dataIsInvalidated() {
        boolean invalidated = mInvalidateLoadedData;
        setInvalidateLoadedData(false);
        return invalidated;
    }

    public void setNoEventsHandler(ResponseHandler handler) {
        mNoEventsHandler = handler;
    }

    /**
     * Builds the paged request from the stored filters, with the skip offset and page size, and
     * parses its response into list rows, using the user location when given.
     */
    public interface EndlessRequestBuilder {
        ODataRequest createEndlessRequest(Context context, String odataFunction, int visibilityFilter, int skip, int pageSize, String orderBy, String searchQuery, LatLng searchLocation, double doubleSearchRadius, Date startDate, Date endDate, List<CategoryWrapper> selectedCategories, Id filterUserId, EventWrapper.AttendanceType[] attendanceTypes);
        ArrayList<EventListElement> parseEventListElements(String response, LatLng userLocation);
    }
}
