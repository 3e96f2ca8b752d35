/*
 * Shows a user's followers, or the users they follow, in a list that loads 30 entries at a time as
 * it is scrolled. The user and a friendshipType label come from the launching intent, and the
 * label drives the title, the analytics screen name and which request is sent. EndlessGuestAdapter
 * wraps GuestAdapter: it fetches a page into its own list, then copies it into the wrapped
 * adapter, which renders rows with follow buttons. Tapping a row opens that guest's profile. The
 * refresh menu item clears the list and restarts paging from the first page.
 */
package com.pelvador.craze.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

import com.pelvador.craze.CrazeApplication;
import com.pelvador.craze.R;
import com.pelvador.craze.entities.Guest;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.httpclients.odata.ODataRequest;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.CustomLeanplumActivity;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.utilities.InitUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.widget.ActionButton;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragmentActivity extends CustomLeanplumActivity {
	private ArrayList<Guest> mCrazeGuests;
	private Context mContext;
	private EndlessGuestAdapter mGuestAdapter;
	private ListView mGuestsListView;
	protected boolean REC_FAV = false;
	private MenuItem mRefreshButton;
	private UserWrapper mUser;
	ActionBar mActionBar;
	private String mFriendshipTypeLabel;
	private Tracker mTracker;
	private String mTrackerScreenName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_activity);
		
		// mContext must be set before decodeIntent, which reads resources through it to choose the
		// screen name that onResume reports.
		mContext = this;
		// The intent must carry SerializedUser, since the adapter is built from mUser.getUserId()
		// below, and a friendshipType label, which is compared with equals.
		mUser = decodeIntent();
		
		InitUtils.initializeImageLoader(this);
		
		mTracker = ((CrazeApplication) getApplication()).getTracker();
		
		mGuestsListView = (ListView) findViewById(R.id.contacts_listview);
		mCrazeGuests = new ArrayList<Guest>();
		GuestAdapter finiteGuestAdapter = new GuestAdapter(mContext, R.layout.guest_item_clickable, mCrazeGuests);
		// The guest list starts empty; EndlessGuestAdapter fills it page by page while its pending
		// row is shown at the end of the list.
		mGuestAdapter = new EndlessGuestAdapter(mContext, finiteGuestAdapter, mUser.getUserId());
		mGuestsListView.setAdapter(mGuestAdapter);
		mGuestsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Guest guest = (Guest) parent.getItemAtPosition(position);
				Intent intent = new Intent(view.getContext(), ProfileFragmentActivity.class);
				// The guest's user is passed under the SerializedUser key, the same extra this
				// activity reads for its own user.
				String userSerialized = UserWrapper.serializeUser(guest.getUser());
				intent.putExtra("SerializedUser", userSerialized);
				startActivity(intent);
			}
		});
		
		// The loader is hidden at once; progress during page loads is shown by the adapter's
		// spinning pending row instead.
		hideLoader();
	}
	
	@Override 
	protected void onResume() {
		AnalyticsUtils.trackScreen(mContext, mTracker, mTrackerScreenName);
		LeanplumUtils.trackScreen(mTrackerScreenName);
		super.onResume();
	}
	
	private UserWrapper decodeIntent() {
		Intent intent = getIntent();
		String user = intent.getStringExtra("SerializedUser");
		mFriendshipTypeLabel = intent.getStringExtra("friendshipType");
		// "Followed" selects the followed-users screen name; every other label, including
		// "Follower", reports the followers screen.
		if (mFriendshipTypeLabel.equals("Followed")) {
			mTrackerScreenName = mContext.getResources().getString(R.string.analytics_notification_followed_screen_name);
		} else {
			mTrackerScreenName = mContext.getResources().getString(R.string.analytics_notification_followers_screen_name);
		}
		UserWrapper userWrapper = null;
		if (user != null) {
		    userWrapper = UserWrapper.parseUser(user);
		}
		return userWrapper;
	}
	
	private void hideLoader() {
		View loader = findViewById(R.id.loader_view);
		loader.setVisibility(View.GONE);
		mGuestsListView.setVisibility(View.VISIBLE);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is inflated only while it is empty, so repeated prepare calls add no duplicate
		// items; mRefreshButton is set only here and is read by onOptionsItemSelected.
		if (menu.size()==0) {
			this.getMenuInflater().inflate(R.menu.menu_guests_activity, menu);
			mActionBar = getSupportActionBar();
			mActionBar.setDisplayHomeAsUpEnabled(true);
			
			if (mFriendshipTypeLabel.equals("Followed")) {
				mActionBar.setTitle(R.string.following_activity);
			} else {
				mActionBar.setTitle(R.string.followers_activity);
			}
			mRefreshButton = menu.findItem(R.id.menu_refresh);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		} else if (item.getItemId() == mRefreshButton.getItemId()) {
			refreshEventInformation();
		}
		return false;
	}
	
	private void refreshEventInformation() {
		mGuestAdapter.refreshGuests();
	}

	private class GuestAdapter extends ArrayAdapter<Guest> {
		private int mResource;
		private List<Guest> mGuests;
		private Context mContext;

		public GuestAdapter(Context context, int resource,
				List<Guest> objects) {
			super(context, resource, objects);
			this.mResource = resource;
			this.mGuests = objects;
			this.mContext = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			//Inflate the row layout
			LayoutInflater inflater =  (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call, so the follow button always starts from the
			// guest's current state.
			View rowview = inflater.inflate(mResource, parent, false);
			//Set information on the view
			ActionButton followButton = (ActionButton) rowview.findViewById(R.id.follow_button);
			ImageView guestIcon = (ImageView) rowview.findViewById(R.id.guest_icon);
			TextView guestName = (TextView) rowview.findViewById(R.id.persons_name);
			
			final Guest guest = mGuests.get(position);
			ImageUtils.loadRoundedPictureImage(guest.getPictureUrl(), 
					guestIcon, R.drawable.ic_user);
			Id id = UserWrapper.getCurrentUser(mContext).getUserId();
			
			// The current user's own row gets no follow button. For other guests the button starts
			// from isFollowedByYou, and after a successful click the runnable flips that flag so
			// rows drawn later for this guest show the new state.
			if (!guest.getUser().getUserId().equals(id)) {
				followButton.setState(guest.getUser().getIsFollowedByYou());
				followButton.setTrackerInfo(mTracker, mTrackerScreenName);
				followButton.setOnSuccessAfteClickListener(new Runnable() {
					
					@Override
					public void run() {
						guest.getUser().setIsFollowedByYou(!guest.getUser().getIsFollowedByYou());
					}
				}, guest.getUser().getUserId());
			} else {
				followButton.setVisibility(View.GONE);	
			}
			guestName.setText(guest.getDisplayName());
			return rowview;
		}
		
		public void add(Guest element, int position) {
			mGuests.add(position, element);
			notifyDataSetChanged();
		}
	}


	/*
	 * Endless Adapter that loads the guests page by page.
	 */
	private class EndlessGuestAdapter extends EndlessAdapter {
		/**
		 * Set each time getPendingView builds a row; startProgressAnimation does nothing until
		 * then.
		 */
		private View mPendingView;

		private final int PAGE_SIZE = 30;
		private ArrayList<Guest> mGuests = null;
		/**
		 * Start of the next page; it grows by PAGE_SIZE after each non-empty page, giving 0, then
		 * 30, then 60.
		 */
		private int mPageStart =0;
		private RotateAnimation mRotate=null;
		private Id mUserId;

		public EndlessGuestAdapter(Context context, ListAdapter wrapped, Id userId) {
			super(context, wrapped, -1);
			this.mGuests = new ArrayList<Guest>();
			this.mPageStart =0;
			this.mUserId = userId;
			initializeAnimation();
		}

		void startProgressAnimation() {
			if (mPendingView!=null)
				mPendingView.startAnimation(mRotate);
		}

		private void initializeAnimation(){
			// The rotation makes a full turn about the view's centre every 600 ms and repeats
			// without end while the pending row is shown.
			mRotate = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			mRotate.setDuration(600);
			mRotate.setRepeatMode(Animation.RESTART);
			mRotate.setRepeatCount(Animation.INFINITE);
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.pending_row, null);

			// The pending layout's text view is hidden, then mPendingView is reassigned to the
			// throbber, which is the view that spins.
			mPendingView = row.findViewById(android.R.id.text1);
			mPendingView.setVisibility(View.GONE);

			mPendingView = row.findViewById(R.id.throbber);
			mPendingView.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = mPendingView.getLayoutParams();
			params.width = ViewGroup.LayoutParams.FILL_PARENT;
			mPendingView.setLayoutParams(params);

			startProgressAnimation();

			return(row);
		}

		@Override
		protected boolean cacheInBackground() throws Exception {
			boolean isMore = false;
			ODataRequest request;
			// Only the exact label "Follower" requests followers; any other label, including
			// "Followed", requests the followed users.
			if (mFriendshipTypeLabel.equals("Follower")) {
				request = ODataClient.getFollowers(mContext, mUserId, mPageStart, PAGE_SIZE);
			} else {
				request = ODataClient.getFollowing(mContext, mUserId, mPageStart, PAGE_SIZE);
			}
			final String result = request.executeSynchronous();

			mGuests = Guest.parseDtoGuests(result, mFriendshipTypeLabel);
			if (mGuests.size()>0) {
				isMore = true;
				mPageStart +=PAGE_SIZE;
			} else {
				isMore = false;
			}

			return isMore;
		}

		@Override
		protected void appendCachedData() {
			// Copies the page fetched by cacheInBackground into the wrapped adapter; a null or
			// empty page adds nothing.
			GuestAdapter adapter = (GuestAdapter) getWrappedAdapter();
			if (adapter!=null)
			{
				if (mGuests!=null){
					for (int i = 0; i < mGuests.size(); i++) {
						adapter.add(mGuests.get(i));
					}
				}
			}
		}

		public void refreshGuests() {
			GuestAdapter adapter = (GuestAdapter) getWrappedAdapter();
			// The wrapped adapter is cleared and the offset reset before restartAppending, so
			// loading begins again from the first page instead of appending after the old rows.
			adapter.clear();
			mPageStart = 0;
			this.restartAppending();
		}
		
		/**
		 * Inserts the guest at the given index of the wrapped list, outside the paging flow.
		 */
		public void add(Guest item, int position) {
			GuestAdapter adapter = (GuestAdapter) getWrappedAdapter();
			adapter.add(item, position);
		}
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}
}
