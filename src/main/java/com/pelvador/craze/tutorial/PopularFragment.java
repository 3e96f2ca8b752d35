package com.pelvador.craze.tutorial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.MainFragmentActivity;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.Guest;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.home.StartFragmentHandler;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.profile.ProfileFragmentActivity;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.FacebookUtils;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.LocationUtils;
import com.pelvador.craze.utilities.TutorialUtils;
import com.pelvador.craze.utilities.Utils;
import com.pelvador.craze.widget.ActionButton;
import com.pelvador.craze.widget.InterestsContainer;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.facebook.appevents.AppEventsLogger;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tutorial screen that lists popular users to follow. Its start button records onboarding as
 * complete and moves on to the main screens.
 */
public class PopularFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

	private final static String TAG = "PopularFragment";
	/**
	 * Used with TAG to key this screen's update and location stamps.
	 */
	private final static String DISTINCTIVE_STRING = "popular_fragment_";
	
	protected boolean REC_FAV = false;	
	
	private MainFragmentActivity mActivity;
	private Context mContext;
	ActionBar mActionBar;
	private Tracker mTracker;// Analytics tracker
	private String mTrackerScreenName;
	private AppEventsLogger mFacebookLogger;
	private boolean mFragmentIsPaused;
	private boolean mTutorialShown;
	
	private ListView mPopularPeopleListView;
	private TextView mHeaderMessageView;
	private ArrayList<Guest> mPopularPeople;
	private View mLoaderView;
	private EndlessPopularPeopleAdapter mPopularPeopleAdapter;
	private RefreshListView mRefresView;
	private SwipeRefreshLayout mPullToRefreshView;
	private View mHeaderView;	
	
	private StartFragmentHandler mStartFragmentHandler = new StartFragmentHandler()
	{
		@Override
		public void run()
		{
			mActivity.showFragment(getFragmentId(), -1, getAddToBackStack());
		}
	};
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host must be a MainFragmentActivity. Any other activity fails this cast on attach.
		mActivity = (MainFragmentActivity) activity;
		mContext = mActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The image loader must be ready before rows bind pictures.
		InitUtils.initializeImageLoader(mContext);
		// A task is created here so onPause has one to cancel even before any refresh.
		mRefresView = new RefreshListView();

		setHasOptionsMenu(true);
		
		//support for leanplum tracking
		LeanplumUtils.initializeTracking(mActivity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState)
	{	
		// Inflate the layout for this fragment
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.tutorial_popular_fragment, container, false);
		
		//initialize analytics
		mTracker = ((CrazeApplication) mActivity.getApplication()).getTracker();
		mTracker.enableAdvertisingIdCollection(true);
		mTrackerScreenName = getResources().getString(R.string.analytics_tutorial_follow_popular);
		mFacebookLogger = AppEventsLogger.newLogger(mContext);
		
		initializeListView(view, inflater);
		initLoaderView(view);
		// The list is shown at once. The loader view stays hidden.
		mLoaderView.setVisibility(View.GONE);
		mPopularPeopleListView.setVisibility(View.VISIBLE);
	
		//setup next button
		View startButton = view.findViewById(R.id.next_button);
		// Chane text
		final TextView buttonText = (TextView) startButton.findViewById(R.id.button_text);
		buttonText.setText(R.string.button_start);
		startButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View start)
			{
				final UserWrapper loggedUser = UserWrapper.getCurrentUser(mContext);
				ODataClient.updateOnboardingStatus(mContext, loggedUser.getUserId(), true).execute(
					new AsyncHttpResponseHandler()
					{
						@Override
						public void onSuccess(int statusCode, String content)
						{
							super.onSuccess(statusCode, content);
							AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Completed onboarding", null, -1L);
							LeanplumUtils.trackEvent("Copmpleted onboarding", 1.0, mTrackerScreenName, 1);
							LeanplumUtils.trackEvent("Completed onboarding", 1.0, mTrackerScreenName, 1);
							FacebookUtils.trackTutorialCompletion(mFacebookLogger);
							
							// The local user is marked as onboarded at once. The server copy is
							// fetched separately, and navigation does not wait for it.
							loggedUser.setHasCompletedOnboarding(true);
							// update the user from the server
							ODataClient.getLoggedUser(mContext).execute(new AsyncHttpResponseHandler()
							{	
								@Override
								public void onSuccess(final int statusCode, final String content)
								{
									super.onSuccess(statusCode, content);
									UserWrapper parsedUser = UserWrapper.parseDtoUser(content);
									UserWrapper.updateLoggedUser(mContext, parsedUser);
								}
							});
							
							// remove the tutorial fragments
							mActivity.clearFramgnets();
							
							//decide on which screen to go
							Integer initialScreenIndex = MainFragmentActivity.getInitialScreenIndex();
							// A non-null, non-zero initial screen index leads to fragment 2. Any
							// other value, including null, leads to fragment 1.
							if (initialScreenIndex != null && initialScreenIndex != 0)
								mStartFragmentHandler.setFragmentId(2);
							else 
								mStartFragmentHandler.setFragmentId(1);

							mActivity.loadInformationAfterLogin();
							// complete the tutorial
							mStartFragmentHandler.setAddToBackStack(false);
							mStartFragmentHandler.run();
						}
						
						@Override
						public void onFailure(Throwable error, String content)
						{
							super.onFailure(error, content);
							Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();;
						}
					});
			}
		});
		
		return view;
	}
	
	/**
	 *  Inintializes the list view and adapter
	 *  @param view - list view's parent
	 * 	@param inflater - used to inflate any views when creating rows/footer etc.
	 */
	private void initializeListView(View view, LayoutInflater inflater){
		mPullToRefreshView = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
		//get list view
		mPopularPeopleListView = (ListView) view.findViewById(R.id.popular_people_listview);
		
		if (mPopularPeopleListView.getFirstVisiblePosition() < 2){
		}
		
		//check if data is null
		if(mPopularPeople == null){
			mPopularPeople = new ArrayList<Guest>();
		}
		//create finite adapter
		PopularPeopleAdapter finitePeopleAdapter = new PopularPeopleAdapter(mContext, mPopularPeople);
		mPopularPeopleAdapter = new EndlessPopularPeopleAdapter(mContext, finitePeopleAdapter);
		mPopularPeopleAdapter.setEndlessRequestBuilder(new EndlessRequestBuilder() {
			@Override
			public ODataRequest createRequest(int skip, int take)
			{
				// skip and take are the paging offset and page size that the endless adapter
				// passes in.
				return ODataClient.getPopularUsersNearby(mContext, skip, take, true);
			}
		});
		
		mHeaderView = view.findViewById(R.id.call_to_action_container);
		mHeaderMessageView = (TextView) view.findViewById(R.id.message);
		mHeaderMessageView.setText(R.string.call_to_action_follow_popular_users);
		
		mPopularPeopleListView.setAdapter(mPopularPeopleAdapter);
		mPopularPeopleListView.setOnItemClickListener(mOnItemClickListener);
		
		mPullToRefreshView.setOnRefreshListener(this);
		mPullToRefreshView.setColorSchemeResources(R.color.accent_color_darker, R.color.accent_color_darker, R.color.accent_color, R.color.accent_color_darker);
	}
	
	/**
	* Initialize loader view
	*/
	private void initLoaderView(View view)
	{
		mLoaderView = view.findViewById(R.id.loader_view);
	}
	
	/**
	 * Triggers the tutorial for subscribing, only on one object
	 * @param button - the sample notification button used to trigger the tutorial
	 */
	private void showTutorial(final View button){
		if (mTutorialShown)
			return;
		mTutorialShown = true;
		// Show the tutorial once the button has been laid out
		button.post(new Runnable() {
					
			@Override
			public void run() {
				new ShowcaseView.Builder(mActivity)
				    .setTarget(new ViewTarget(button))
				    .setContentTitle(R.string.tutorial_title_subscribe_for_popular)
				    .setContentText(R.string.tutorial_message_subscribe_for_popular)
				    .setStyle(R.style.CustomShowcaseTheme)
					.setShowcaseEventListener(new OnShowcaseEventListener() {
						
						@Override
						public void onShowcaseViewShow(ShowcaseView showcaseView) {
							// disable clicks in the listview
							mPopularPeopleListView.setEnabled(false);
						}
						
						@Override
						public void onShowcaseViewHide(ShowcaseView showcaseView) {
							TutorialUtils.markTutorialAsDone(mContext, 3);
						}
						
						@Override
						public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
							// enable list view's clicks
							mPopularPeopleListView.setEnabled(true);
						}
					})
				    .build();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//analytics
		mFragmentIsPaused = false;
		if (mPullToRefreshView.isRefreshing()) {
			onRefresh();
		}
		AnalyticsUtils.trackScreen(mContext, mTracker, mTrackerScreenName);
		LeanplumUtils.trackScreen(mTrackerScreenName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// A cancelled AsyncTask does not run onPostExecute. A refresh cut off by pausing therefore
		// binds no rows; the spinner keeps turning and onResume starts the refresh again.
		mRefresView.cancel(true);
		mFragmentIsPaused = true;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared, so this screen shows no menu items, and the action bar shows a
		// title without an up button.
		menu.clear();
		mActionBar = ((ActionBarActivity)mContext).getSupportActionBar();
		mActionBar.setHomeButtonEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setTitle(R.string.popular_people_and_organizers);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}
	
	/**
     * An on click listener to see a guest's profile
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
        {
        	//don't start new activities if the fragment is paused.
        	if(!mFragmentIsPaused){  
	        	//open new activity and provide the guests id
	            final Intent intent = new Intent(mContext, ProfileFragmentActivity.class);
	            // The item is read through the list's own adapter, the endless wrapper, so
	            // positions match what is shown.
	            final Guest guest = (Guest) parent.getItemAtPosition(position);
	            final String serializedUser = UserWrapper.serializeUser(guest.getUser());
	            intent.putExtra("SerializedUser", serializedUser);
	            intent.putExtra("isOpenedFromPopularScreen", true);
	            startActivity(intent);
        	}
        }
    };
	
	/**
	 * Defines how data is loaded inside the PopularPeopleAdapter
	 * The adapter will build a new request using the EndlessRequestBuilder
	 * interface and set it inside the ODataRequest object to complete the data syncing operations.
	 *
	 */
	public interface EndlessRequestBuilder{
		public ODataRequest createRequest(int skip, int take);
	}

	/**
	 * Fetches the first page of popular users off the main thread and binds it when done.
	 */
	private class RefreshListView extends AsyncTask<Void, Void, ArrayList<Guest>> 
	{
		@Override
		protected ArrayList<Guest> doInBackground(Void... params)
		{
			String[] result = new String[1];

			ODataRequest request = ODataClient.getPopularUsersNearby(mContext, 0, 
					EndlessPopularPeopleAdapter.PAGE_SIZE, true);
			result[0] = request.executeSynchronous();
			ArrayList<Guest> list = null;
			
			// A null response gives a null list, which bindPopularPeople shows as an error toast.
			if (result[0] != null)
				list = Guest.parseDtoGuests(result[0], null);
			
			return list;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Guest> elements){
			bindPopularPeople(elements);
		}
	}
	
	
	/**
	 * Replaces the list with a freshly fetched first page. A null list means the request failed
	 * and the current rows are kept. An empty list clears the rows.
	 */
	private void bindPopularPeople(ArrayList<Guest> elements){
		if(elements != null){
			//clear dataset first
			mPopularPeopleAdapter.clear();
			
			// This must be set before the refreshed rows are added. A page the endless adapter
			// still has in flight is then discarded rather than appended after the fresh first page.
			mPopularPeopleAdapter.setInvalidateLoadedData(true);
			// ArrayAdapter.addAll exists only from API 11. Older devices add the rows one by one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				mPopularPeopleAdapter.getFiniteAdapter().addAll(elements);
			}
			else
			{
				 for (Guest element : elements)
					 mPopularPeopleAdapter.getFiniteAdapter().add(element);
			}
		
			mPopularPeopleAdapter.notifyDataSetChanged();
			
			// setDataShouldLoad resets the paging offset to the current row count. After a refresh
			// of 20 rows, the next endless request asks for skip 20, take 20.
			mPopularPeopleAdapter.setDataShouldLoad(true);		
			
        	// The location and last-update stamps are saved only after a successful refresh.
        	Utils.changeForceLocationUpdateStamp(mContext, TAG, DISTINCTIVE_STRING, LocationUtils.getUserLocation(mContext));
			Utils.saveLastUpdateStamp(mContext, TAG, DISTINCTIVE_STRING);
		}
		else{
			Toast.makeText(mContext, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
		}
		
		// Runs on success and failure alike, so the swipe spinner always stops.
		mPullToRefreshView.setRefreshing(false);
	}
	
	@Override
	public void onRefresh() {
		// An AsyncTask instance can execute only once, so each pull creates a new one.
		mRefresView = new RefreshListView();
		mRefresView.execute();
	}
	
	/**
	 * Defines how a list of people is displayed in the list view.
	 *
	 */
	private class PopularPeopleAdapter extends ArrayAdapter<Guest>
    {
    	/**
    	 * Used to refer to the featured element
    	 */
    	private static final int PROMOTED_VIEW_ID  = 0;
    	
    	/**
    	 * Used to refer to a simple element
    	 */
    	private static final int SIMPLE_VIEW_ID  = 1;
    	
    	/**
    	 * How many types of views there are in the adapter
    	 */
    	private static final int VIEWS_COUNT = 2;
    	private static final int PROMOTED_ITEMS_COUNT = 5;
    	private int mSimpleResource = R.layout.guest_item_clickable;
    	private int mPromotedResource = R.layout.popular_user_info_element;
        private List<Guest> mPeople;
        private Context mContext;
        private boolean mShowFeaturedItems;
        protected int mFollowedPeopleCount;
        
        public PopularPeopleAdapter(Context context, List<Guest> objects) {
			super(context, 0, objects);
			mPeople = objects;
			mContext = context;
			mShowFeaturedItems = true;
		}
        
		@Override
        public View getView(final int position, final View previous, final ViewGroup parent) {
			View row;
			final int type = getItemViewType(position);
            // The recycled view passed in always comes from this position's type pool. Each bind
            // method can therefore trust the holder type in its tag.
            if(type == PROMOTED_VIEW_ID){
            	row = bindPromotedView(position, previous, parent);
            }
            else{
            	row = bindSimpleView(position, previous, parent);
            }
			return row;
        }
		
		/**
		 * Binds a simple view to the object at the specified position
		 * @param position - the position of the object in the view
		 * @param previous - the row view which needs to be reused if possible
		 * @param parent - the parent of the row
		 * @return - returns the row of the object at the specified position
		 */ 
		private View bindSimpleView(final int position, final View previous, final ViewGroup parent){
			View row;
			// get the previous view if possible
	        row = previous;
            if (row == null) {
	            // create a new row view by inflating the layout
	            final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(mSimpleResource, parent, false);
	            // create a wrapper over the row
	            final SimpleHolder holder = new SimpleHolder();
	            holder.userIcon = (ImageView) row.findViewById(R.id.guest_icon);
	            holder.userNameView = (TextView) row.findViewById(R.id.persons_name);
	            holder.followButton = (ActionButton) row.findViewById(R.id.follow_button);
	            holder.notificationButton = (ActionButton) row.findViewById(R.id.notification_button);
	            //attach wrapper to the row
	            row.setTag(holder);
        	}
            //extract the wrapper
            final SimpleHolder holder = (SimpleHolder) row.getTag();
            //declare the final type of the object because it must be used in a callback
            final Guest guest = mPeople.get(position);
            //bind profile picture to the holder
            ImageUtils.loadRoundedPictureImage(guest.getPictureUrl(), holder.userIcon, R.drawable.ic_user);
            holder.userNameView.setText(guest.getDisplayName());
            final UserWrapper loggedUser = UserWrapper.getCurrentUser(mContext);
            //check if the guest is the user itself
			if (guest.getId().equals(loggedUser.getUserId()))
			{
				//hide the follow button
				holder.followButton.setVisibility(View.GONE);
			}
			else{
				//set follow button current state
    			holder.followButton.setVisibility(View.VISIBLE);
    			// Rows are recycled, so visibility and state must be set on every bind for both
    			// branches.
    			holder.followButton.setState(guest.getUser().getIsFollowedByYou());
    			if(guest.getUser().getIsFollowedByYou()){
    				holder.notificationButton.setVisibility(View.VISIBLE);
    				//if tutorial was never shown, show it now
        			if(!TutorialUtils.checkIfTutorialIsDone(mContext, 3)){
        				showTutorial(holder.notificationButton);
        			}
    			}
    			else{
    				holder.notificationButton.setVisibility(View.GONE);
    			}
    			
    			//set action on click
    			holder.followButton.setTrackerInfo(mTracker, mTrackerScreenName);
    			holder.followButton.setOnSuccessAfteClickListener(
    				new Runnable() {						
						@Override
						public void run()
						{
							//toggle follow state
							boolean isChecked = !guest.getUser().getIsFollowedByYou();
							guest.getUser().setIsFollowedByYou(isChecked);
							//set notification button visibility
	    					if(isChecked){	    			
	    						holder.notificationButton.setVisibility(View.VISIBLE);
	    						// Counts follows made on this screen, starting from 0. The header
	    						// turns green while the count is above 0 and returns to the
	    						// default when it drops to 0 or below. Following two people and
	    						// unfollowing one leaves it at 1, still green.
	    						mFollowedPeopleCount++;
	    						if (mFollowedPeopleCount > 0)
	    						{
									mHeaderView.setBackgroundColor(mContext.getResources().getColor(R.color.call_to_action_green));
									mHeaderMessageView.setText(R.string.call_to_action_subscribe_to_popular_users);
	    						}
	    					}
	    					else{
	    						holder.notificationButton.setVisibility(View.GONE);
	    						// Unfollowing also resets the notification button, so a later
	    						// follow starts with notifications off.
	    						holder.notificationButton.setState(false);
	    						mFollowedPeopleCount--;
	    						if (mFollowedPeopleCount <= 0)
	    						{
									mHeaderView.setBackgroundColor(mContext.getResources().getColor(R.color.accent_color_darker));
									mHeaderMessageView.setText(R.string.call_to_action_follow_popular_users);
	    						}
	    					}
	    					//force the adapter to apply the new data
	    					mPopularPeopleAdapter.notifyDataSetChanged();
						}
					}, 
    				guest.getUser().getUserId());
			}

			// set action on notification button
			holder.notificationButton.setButtonType(ActionButton.ButtonType.NOTIFICATION);
			holder.notificationButton.setTrackerInfo(mTracker, mTrackerScreenName);
			holder.notificationButton.setOnSuccessAfteClickListener(null,
					guest.getUser().getUserId());
			// Re-applies the button's current state after its type and listener were set above.
			holder.notificationButton.setState(holder
					.notificationButton.getState());
            //return the modified row
            return row;
		}
		
		/**
		 * Binds  a promoted view to the object at the specified position
		 * @param position
		 * @param previous
		 * @param parent
		 */
		private View bindPromotedView(final int position, final View previous, final ViewGroup parent){
			//bind a promoted view
			View row;
			// get the previous view if possible
	        row = previous;
            if (row == null) {
	            // create a new row view by inflating the layout
	            final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(mPromotedResource, parent, false);
	            // create a wrapper over the row
	            final PopularHolder holder = new PopularHolder();
	            holder.notificationButton = (ActionButton) row.findViewById(R.id.notification_button);
	            holder.notificationButtonContainer = row.findViewById(R.id.notification_button_container);
	            holder.followButton = (ActionButton) row.findViewById(R.id.follow_button);
	            holder.followButtonContainer = row.findViewById(R.id.follow_button_container);
	            holder.coverPictureView = (ImageView) row.findViewById(R.id.cover_picture);
	            holder.profilePictureView = (ImageView) row.findViewById(R.id.profile_picture_view);
	            holder.userNameView = (TextView) row.findViewById(R.id.user_name);
	            holder.userProfessionView = (TextView) row.findViewById(R.id.user_profession);
	            holder.interestsContainer = (InterestsContainer) row.findViewById(R.id.interests_container);
	            holder.eventsCountView = (TextView) row.findViewById(R.id.event_count);
	            holder.eventsCountLabelView = (TextView) row.findViewById(R.id.event_count_label);
	            holder.followingCountView = (TextView) row.findViewById(R.id.following_count);
	            holder.followingCountLabelView = (TextView) row.findViewById(R.id.following_count_label);
	            holder.followersCountView = (TextView) row.findViewById(R.id.followers_count);
	            holder.followersCountLabelView = (TextView) row.findViewById(R.id.followers_count_label);
	            //attach wrapper to the row
	            row.setTag(holder);
        	}
            
            //extract the wrapper
            final PopularHolder holder = (PopularHolder) row.getTag();
            //get the object at the position
            final Guest guest = getItem(position);
            //get the user
            final UserWrapper user = guest.getUser();
            //get the context of the item
            final Context context = row.getContext();
            //bind the profile picture
            ImageUtils.loadRoundedPictureImage(user.getPictureUrl(), holder.profilePictureView, R.drawable.ic_user);
            //bind the cover picture
            if (user.getCoverPictureUrl() != null) {
            	// Rows without a cover picture get a plain colour resource, so a recycled row
            	// never keeps someone else's cover.
            	ImageUtils.loadBlurredImage(mContext, user.getCoverPictureUrl(), "_popular_blurred", holder.coverPictureView);
            } else {
            	holder.coverPictureView.setImageResource(R.color.bt_very_light_gray);
            }
            
            //set events counts
            String eventsCountLabel = context.getResources().getQuantityString(R.plurals.profile_events, user.getJoinedEventsCount());  
            holder.eventsCountLabelView.setText(eventsCountLabel);
            holder.eventsCountView.setText(String.valueOf(user.getJoinedEventsCount()));
            
            //set followers count
            String followersCountLabel = context.getResources().getQuantityString(R.plurals.profile_followers, user.getFollowersCount());
            holder.followersCountLabelView.setText(followersCountLabel);
            holder.followersCountView.setText(String.valueOf(user.getFollowersCount()));
            
            //set following count
            String followingCountLabel = context.getResources().getQuantityString(R.plurals.profile_following, user.getFollowingCount());
            holder.followingCountLabelView.setText(followingCountLabel);
            holder.followingCountView.setText(String.valueOf(user.getFollowingCount()));
            //bind user display name
            holder.userNameView.setText(user.getDisplayName());
          //set the follow button
            final Id loggedUserId = UserWrapper.getCurrentUser(mContext).getUserId();
    		if (!user.getUserId().equals(loggedUserId)){
    			//set follow button current state
    			holder.followButton.setVisibility(View.VISIBLE);
	    		holder.followButtonContainer.setVisibility(View.VISIBLE);
	    		holder.followButton.setState(user.getIsFollowedByYou());
	    		if(user.getIsFollowedByYou()){
	    			holder.notificationButtonContainer.setVisibility(View.VISIBLE);
	    			//if tutorial was never shown, show it now
	    			if(!TutorialUtils.checkIfTutorialIsDone(mContext, 3))
	    			{
	    				showTutorial(holder.notificationButton);
	    			}
	    		}
	    		else{
	    			holder.notificationButtonContainer.setVisibility(View.GONE);
	    		}
	               
	    		//set action on click
	    		holder.followButton.setTrackerInfo(mTracker, mTrackerScreenName);
	    		holder.followButton.setOnSuccessAfteClickListener(new Runnable() {						
	    			@Override
					public void run()
	    			{
	    				//toggle follow state
	    				boolean isChecked = !user.getIsFollowedByYou();
	    				user.setIsFollowedByYou(isChecked);
	    				//set notification button visibility
	    				if(isChecked){	    			
	    					holder.notificationButtonContainer.setVisibility(View.VISIBLE);
	    					mFollowedPeopleCount++;
	    					if (mFollowedPeopleCount > 0)
	    					{
								mHeaderView.setBackgroundColor(mContext.getResources().getColor(R.color.call_to_action_green));
								mHeaderMessageView.setText(R.string.call_to_action_subscribe_to_popular_users);
	    					}
	    				}
	    				else{
	    					holder.notificationButtonContainer.setVisibility(View.GONE);
	    					holder.notificationButton.setState(false);
	    					mFollowedPeopleCount--;
	    					if (mFollowedPeopleCount <= 0)
	    					{
								mHeaderView.setBackgroundColor(mContext.getResources().getColor(R.color.accent_color_darker));
								mHeaderMessageView.setText(R.string.call_to_action_follow_popular_users);
	    					}
	    				}
	    				//force the adapter to apply new data
	    				mPopularPeopleAdapter.notifyDataSetChanged();
	    			}
	    		}, 
	    		user.getUserId());
	    	}
    		else{
    			holder.followButtonContainer.setVisibility(View.GONE);
    		}
            	
          //bind the interests container
			holder.interestsContainer.setFavoriteCategories(user.getFavoriteCategoriesParsed());
			// The profession line is hidden by default, so a recycled row does not show a previous
			// person's text.
			holder.userProfessionView.setVisibility(View.GONE);
			if (user.getUserId().getIdFromProvider()
					.equals("100000000000000"))
			{
				holder.userProfessionView
						.setText("CEO & Co-Founder of Craze");
				holder.userProfessionView.setVisibility(View.VISIBLE);
			}
			else if (user.getOccupation() != null)
			{
				holder.userProfessionView.setText(user.getOccupation());
				holder.userProfessionView.setVisibility(View.VISIBLE);
			}
			
			// configure notification button
			holder.notificationButton.setButtonType(ActionButton.ButtonType.NOTIFICATION);
			// set action on click
			holder.notificationButton.setTrackerInfo(mTracker, mTrackerScreenName);
			holder.notificationButton.setOnSuccessAfteClickListener(null, 
					user.getUserId());
			holder.notificationButton.setState(holder
					.notificationButton.getState());
            return row;
		}
		
		@Override
		public int getCount() {
			// A null list counts as empty rather than failing.
			return (mPeople == null)?0:mPeople.size();
		}
		
		
		/**
		 *  Prevent the click action on the item
		 */
		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}	
		
		@Override
		public int getViewTypeCount() {
			// Must equal the number of distinct values getItemViewType returns. The list keeps one
			// recycle pool per type, which is what makes the holder casts below hold.
			return VIEWS_COUNT;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			//the first 5 items will use the promoted layout
			if(mShowFeaturedItems && position < PROMOTED_ITEMS_COUNT){
				return PROMOTED_VIEW_ID;
			}
			else{//the rest of the items will use the simple layout
				return SIMPLE_VIEW_ID;
			}
		}

		private class PopularHolder
		{
			View followButtonContainer;
			View notificationButtonContainer;
			ActionButton followButton;
			ActionButton notificationButton;
			ImageView coverPictureView;
			ImageView profilePictureView;
			TextView userNameView;
			TextView userProfessionView;
			InterestsContainer interestsContainer;
			TextView eventsCountView;
			TextView eventsCountLabelView;
			TextView followingCountView;
			TextView followingCountLabelView;
			TextView followersCountView;
			TextView followersCountLabelView;
		}
		
        /**
         * A wrapper over a row view
         * Keeps references to the row's child views so they are looked up only once
         */
        private class SimpleHolder
        {
            ImageView userIcon;
            TextView userNameView;
            ActionButton followButton;
            ActionButton notificationButton;
        }
    }
	
	/**
	 * The endless version of the popular people adapter.
	 * @see PopularPeopleAdapter  
	 */
	private class EndlessPopularPeopleAdapter extends EndlessAdapter{
		
        // get popular people
        private ArrayList<Guest> mPeople = null;
		/**
		 * The offset in the server where to start fetching data
		 */
		private int mPageStart = 0;
		// rotate image for loading
		private RotateAnimation mRotate = null;
		private View mPendingView;
		/**
		 * Whether the new data can be automatically loaded in the Adapter
		 */
		private boolean mDataShouldLoad;
		/**
		 * Also used by the refresh task, so a refresh and an endless page fetch the same number of
		 * rows.
		 */
		public static final int PAGE_SIZE = 20;
		/**
		 * The object responsible of building new requests for new data fetching
		 */
		private EndlessRequestBuilder mEndlessRequestBuilder;
		/**
		 * Whether the previous synced data should be invalidated or not
		 */
		private boolean mInvalidateLoadedData;
		/**
		 * Whether a page has been requested and not yet appended
		 */
		private volatile boolean mPageInFlight;
		
		/**
		 * Starts the animation for the progress bar
		 */
		void startProgressAnimation()
		{
			if (mPendingView != null)
			{
				mPendingView.startAnimation(mRotate);
			}
		}
		
		private void initializeAnimation()
		{
			// Pivots at the view's centre (0.5, 0.5). Each full turn takes 600 ms and repeats
			// until the view goes away.
			mRotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mRotate.setDuration(600);
			mRotate.setRepeatMode(Animation.RESTART);
			mRotate.setRepeatCount(Animation.INFINITE);
		}
		
		public void setEndlessRequestBuilder(EndlessRequestBuilder endlessRequestBuilder){
			mEndlessRequestBuilder = endlessRequestBuilder;
		}
		
		@SuppressLint("InflateParams")
		@Override
		protected View getPendingView(ViewGroup parent) {
			// The row is inflated without a parent. The throbber's width is set by hand below so
			// it fills the row.
			View row = LayoutInflater.from(mContext).inflate(
					R.layout.pending_row, null);

			// hide the first text
			mPendingView = row.findViewById(android.R.id.text1);
			mPendingView.setVisibility(View.GONE);
			mPendingView = row.findViewById(R.id.throbber);
			mPendingView.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = mPendingView.getLayoutParams();
			//make sure this view will take the entire width of rowView
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mPendingView.setLayoutParams(params);

			startProgressAnimation();

			return row;
		}

		@Override
		protected boolean cacheInBackground() throws Exception {
			boolean cachedData = false;
			// While loading is off, no request is made and false is returned, so the pending row
			// is dropped.
			if (getShouldDataLoad())
			{
				//get people 
				mPageInFlight = true;
				ODataRequest request = mEndlessRequestBuilder.createRequest(mPageStart, PAGE_SIZE);
				String result = request.executeSynchronous();
				mPeople = Guest.parseDtoGuests(result, null);
				if (mPeople.size() > 0){
					cachedData = true;
					// The offset moves by the number of rows parsed, which can be fewer than
					// PAGE_SIZE. An empty page returns false, which stops the endless adapter from
					// asking again until restartAppending.
					mPageStart += mPeople.size();
				}
			}
			return cachedData;
		}

		@Override
		protected void appendCachedData() {
			mPageInFlight = false;
			//only append data if it was not invalidated
			if(!dataIsInvalidated()){
				PopularPeopleAdapter adapter = (PopularPeopleAdapter) getWrappedAdapter();
				// Rows are added one at a time to the wrapped adapter, which backs the fragment's
				// people list.
				if(adapter != null && mPeople != null){
					for(int i = 0; i < mPeople.size(); i++){
						adapter.add(mPeople.get(i));
					}
					if(mTracker != null){
						// The label shows the running offset padded to four digits. An offset of
						// 40 gives "Loaded items count: 0040".
						String label = String.format(Locale.getDefault(), "Loaded items count: %04d", mPageStart);
						LeanplumUtils.trackEvent("Scroll", mPeople.size(), mTrackerScreenName, mPeople.size());
						AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Scroll", label, -1L);
					}
				}
				// The cached page is emptied after appending so the same rows cannot be appended
				// twice.
				mPeople.clear();
			} else {
				// The discarded page is requested again, starting from the rows actually shown.
				mPageStart = getWrappedAdapter().getCount();
			}
		}
		
		@Override
		public boolean checkForNeededAppend(int pos, int itemCount) {
			// Appending starts once the position is within 8 of the end (itemCount - 10 + 2). With
			// 20 rows it starts at position 12. Reaching that point also turns loading back on if
			// it was off.
			boolean needs = (pos >= itemCount - 10 + 2);
			
			if (needs && getShouldDataLoad() == false)
			{
				setDataShouldLoad(true);
			}
			
			return (needs);
		}

		/**
		 * Whether new data can be loaded in the adapter
		 */
		public boolean getShouldDataLoad() {
			return mDataShouldLoad;
		}
		
		public EndlessPopularPeopleAdapter(Context ctxt, ListAdapter wrapped) {
			// The pending row is built by the overridden getPendingView, so no resource id is
			// given here.
			super(ctxt, wrapped, -1);
			mPeople = new ArrayList<Guest>();
			// Paging begins after whatever rows the wrapped adapter already holds. The people list
			// is kept as a field, so it may not be empty here.
			mPageStart = wrapped.getCount();
			
			// Loading starts switched off. Pages are only fetched after a refresh binds data or a
			// scroll near the end switches it on.
			mDataShouldLoad = false;
			initializeAnimation();
		}
		
		public PopularPeopleAdapter getFiniteAdapter(){
			PopularPeopleAdapter adapter = (PopularPeopleAdapter) getWrappedAdapter();
			return adapter;
		}
		
		/**
		 * Clears the data from the finite adapter and notifies
		 * changes on the dataset
		 */
		public void clear(){
			PopularPeopleAdapter adapter = getFiniteAdapter();
			// Empties the wrapped adapter's list, the same list the fragment holds.
			adapter.clear();
			adapter.notifyDataSetChanged();
		}
		
		public void setDataShouldLoad(boolean dataShouldLoad){
			mDataShouldLoad = dataShouldLoad;
			// The offset always comes from the wrapped adapter's row count, not from earlier
			// pages. Clearing or refilling the list therefore restarts paging from its new size.
			mPageStart = getWrappedAdapter().getCount();
			if(mDataShouldLoad){
				restartAppending();
			}
			PopularPeopleAdapter adapter = getFiniteAdapter();
			adapter.notifyDataSetChanged();
		}
		
		public void setInvalidateLoadedData(boolean invalidate){
			mInvalidateLoadedData = invalidate && mPageInFlight;
		}
		
		/**
		 * This flag is read once and then cleared. Only the first appendCachedData after an
		 * invalidation drops its page; later pages append normally.
		 */
		private boolean dataIsInvalidated(){
			boolean invalidated = mInvalidateLoadedData;
			mInvalidateLoadedData = false;
			return invalidated;
		}
	}
}
