/*
 * Pages notifications from the server into a list by wrapping a NotificationsAdapter in the CWAC
 * EndlessAdapter. When the list reaches its end, the pending row shows a spinning throbber while
 * cacheInBackground fetches one page of PAGE_SIZE items into mNotificationElements and advances
 * mPageStart. appendCachedData then copies that buffer into the wrapped adapter and empties it.
 * Callers reset paging with clear and setPageStart, and set the invalidation flag so that a page
 * fetched before a reset is dropped instead of appended.
 */
package com.pelvador.craze.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ListAdapter;

import com.pelvador.craze.R;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.profile.ActivityItem;
import com.pelvador.craze.profile.StartActivityHandler;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class EndlessNotificationAdapter extends EndlessAdapter {
    
    private boolean mDataShouldLoad;
    
    private View mPendingView;
    
    /**
     * Holds the page most recently fetched, passed from the background fetch to appendCachedData.
     */
    private ArrayList<NotificationElement> mNotificationElements = null;
    
    private RotateAnimation mRotate = null;
    
    /**
     * Offset of the next page to request; it grows by the skip count read from each non-empty
     * response.
     */
    private int mPageStart = 0;
    
    public final static int PAGE_SIZE = 10;
    
    private Tracker mTracker;
    
    private String mTrackerScreenName;
    
    /**
     * When set, the next appendCachedData discards the buffered page; reading the flag resets it.
     */
    private boolean mInvalidateLoadedData;

    public EndlessNotificationAdapter(Context context, Tracker tracker, String trackerScreenName, ListAdapter wrapped, StartActivityHandler startActivityHandler) {
        // -1 is passed as the pending resource because getPendingView builds the row itself. The
        // wrapped adapter must be a NotificationsAdapter, or the cast below throws.
        super(context, wrapped, -1);
        mNotificationElements = new ArrayList<NotificationElement>();
        ((NotificationsAdapter)wrapped).setStartActivityHandler(startActivityHandler);
        initializeAnimation();
        mTracker = tracker;
        mTrackerScreenName = trackerScreenName;
    }

    void startProgressAnimation() {
        if (mPendingView != null) {
            mPendingView.startAnimation(mRotate);
        }
    }
    
    private void initializeAnimation() {
        // One full turn around the view's centre every 600 ms, restarting without end.
        mRotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotate.setDuration(600);
        mRotate.setRepeatMode(RotateAnimation.RESTART);
        mRotate.setRepeatCount(RotateAnimation.INFINITE);
    }
    
    @Override
    protected View getPendingView(ViewGroup parent) {
        
        // The pending row hides its text and shows the throbber stretched to full width, then
        // starts the rotation on it.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_row, null);
        mPendingView = row.findViewById(android.R.id.text1);
        mPendingView.setVisibility(View.GONE);
        mPendingView = row.findViewById(R.id.throbber);
        mPendingView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = mPendingView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mPendingView.setLayoutParams(lp);
        startProgressAnimation();
        return(row);
    }
    
    @Override
    protected boolean cacheInBackground() throws Exception {
        // Clearing the flag here means only an invalidation raised after this fetch starts can
        // drop its result.
        setInvalidateLoadedData(false);
        boolean notificationElementsAvailable = false;
        ODataRequest request = ODataClient.getNotifications(getContext(), mPageStart, PAGE_SIZE);
        String jsonString = request.executeSynchronous();
        ArrayList<ActivityItem> notificationActivities = ActivityItem.parseActivityItems(jsonString);
        mNotificationElements = NotificationElement.transformActivityImtes(mTracker, mTrackerScreenName, notificationActivities);
        // Returning false tells EndlessAdapter there is no more data, which stops loading until
        // restartAppending. For example, with mPageStart 0 and a response yielding a skip of 10,
        // the next fetch starts at 10; an empty page leaves mPageStart unchanged.
        if (mNotificationElements.size() > 0){
            notificationElementsAvailable = true;
            mPageStart=mPageStart + ODataClient.getNextSkipFromResponse(jsonString, PAGE_SIZE);
        }
        
        return notificationElementsAvailable;
    }

    @Override
    protected void appendCachedData() {
        // The stale buffer is left in place; the next cacheInBackground replaces it.
        if(dataIsInvalidated()){
            return;
        }
        
        NotificationsAdapter adapter = getFiniteAdapter();
        if (adapter != null && mNotificationElements != null) {
            for (int i = 0; i < mNotificationElements.size(); i++){
                adapter.add(mNotificationElements.get(i));
            }
            adapter.notifyDataSetChanged();
            // Emptying the buffer keeps the same page from being appended twice.
            mNotificationElements.clear();
        }
    }
    
    public void add(NotificationElement notificationElement){
        NotificationsAdapter adapter = getFiniteAdapter();
        adapter.add(notificationElement);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Passing true re-enables endless loading after an earlier fetch returned no items.
     */
    public void setDataShouldLoad(boolean value){
        mDataShouldLoad = value;
        if (value){
            restartAppending();
        }
        getFiniteAdapter().notifyDataSetChanged();
    }
    
    public NotificationsAdapter getFiniteAdapter(){
        NotificationsAdapter finiteAdapter = (NotificationsAdapter)getWrappedAdapter();
        return finiteAdapter;
    }
    
    public void clear(){
        NotificationsAdapter adapter = getFiniteAdapter();
        adapter.clear();
        adapter.notifyDataSetChanged();
    }
    
    public void setInvalidateLoadedData(boolean value){
        mInvalidateLoadedData = value;
    }
    
    // Returns the invalidation flag and resets it.
    private boolean dataIsInvalidated(){
        boolean result = mInvalidateLoadedData;
        mInvalidateLoadedData = false;
        return result;
    }
    
    public void setPageStart(int value){
        mPageStart = value;
    }
}
