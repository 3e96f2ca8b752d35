/*
 * Builds and binds a profile page's user header: cover and profile pictures, name, occupation,
 * interests, the three counts, and the follow and notification toggles for the shown user.
 * createView inflates the layout only when no recycled view is given, caches the children in a
 * ViewHolder stored as the view's tag, then fills them from mUser and wires click listeners. A
 * follow or notification click flips the flag on mUser and repaints at once, then sends an
 * ODataClient request; a failure flips it back, and a success may call refreshInfo, which replaces
 * mUser with the server's copy and asks the adapter to redraw. After setIsFacebookUser(true), the
 * follow and notification controls give way to an invite button and an external profile link.
 */
package com.pelvador.craze.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.craze.R;
import com.pelvador.craze.UsersEventsFragmentActivity;
import com.pelvador.craze.entities.Id;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.httpclients.odata.ODataClient;
import com.pelvador.craze.loopj.android.http.AsyncHttpResponseHandler;
import com.pelvador.craze.utilities.AnalyticsUtils;
import com.pelvador.craze.utilities.ImageUtils;
import com.pelvador.craze.utilities.LeanplumUtils;
import com.pelvador.craze.utilities.Utils;
import com.pelvador.craze.widget.InterestsContainer;
import com.google.android.gms.analytics.Tracker;

public class UserInfoElement extends ProfilePageElement {
	protected static final String TAG = "UserInfoElement";

	/**
	 * Extra argument handed to ImageUtils.loadBlurredImage together with the cover URL.
	 */
	private static final String SUFFIX = "_u_info_blurred";

	/**
	 * The shown profile; the toggle helpers flip its follow and notification flags in place, and
	 * refreshInfo replaces the whole object after a reload.
	 */
	private UserWrapper mUser;
	/**
	 * Source of the pull-to-refresh view, whose spinner marks a running request; also notified to
	 * redraw once refreshInfo swaps mUser.
	 */
	private ProfilePageAdapter mAdapter;
	/**
	 * Runs every navigation intent here except picture viewing, which starts straight from
	 * mActivity.
	 */
	private StartActivityHandler mStartHandler;
	private Tracker mTracker;
	private String mTrackerScreenName;
	private Activity mActivity;
	/**
	 * Read only inside createView, so setIsFacebookUser must be called before the view is bound
	 * for it to take effect.
	 */
	private boolean mIsFacebookUser = false;

	private int mResourceId = R.layout.user_info_element;

	public UserInfoElement()
	{
		
	}
	
	/**
	 * The userId parameter is not stored; this class reads the id from mUser.getUserId() each
	 * time.
	 */
	public UserInfoElement(Activity activity, Tracker tracker, String screenName, ProfilePageAdapter adapter, UserWrapper user,Id userId, StartActivityHandler startActivityHandler)
	{
		this();
		mUser = user;
		mAdapter = adapter;
		mStartHandler = startActivityHandler;
		mTracker = tracker;
		mTrackerScreenName = screenName;
		mActivity = activity;
	}
	
	public void setIsFacebookUser(boolean isFacebookUser)
	{
		mIsFacebookUser = isFacebookUser;
	}

	public UserWrapper getUser() {
		return mUser;
	}

	@Override
	public View createView(View convertView, LayoutInflater inflater,
			ViewGroup parent) {
		// A non-null convertView is reused with the holder already in its tag, so the lookups
		// below run once per inflated view.
		View view = convertView;
		if(view == null) {
			view = inflater.inflate(mResourceId, parent, false);

			final ViewHolder viewHolder = new ViewHolder();
			
			viewHolder.actionButtonsContainer = view.findViewById(R.id.action_buttons_container);
			viewHolder.followingPeopleContainer = view.findViewById(R.id.following_count_container);
			viewHolder.facebookUserIndicator = view.findViewById(R.id.facebook_user_indicator);
			
			viewHolder.inviteButton = view.findViewById(R.id.invite_button);
			viewHolder.coverPictureView = (ImageView) view.findViewById(R.id.cover_picture);
			viewHolder.profilePictureView = (ImageView) view.findViewById(R.id.profile_picture_view);
			viewHolder.userNameView = (TextView) view.findViewById(R.id.user_name);
			viewHolder.userProfessionView = (TextView) view.findViewById(R.id.user_profession);
			viewHolder.interestsContainerView = (InterestsContainer) view.findViewById(R.id.interests_container);
			viewHolder.eventsButton = view.findViewById(R.id.joined_events_button);
			viewHolder.followedPeopleButton = view.findViewById(R.id.followed_people_button);
			viewHolder.followersPeopleButton = view.findViewById(R.id.followers_button);
			viewHolder.eventsCountView = (TextView) view.findViewById(R.id.event_count);
			viewHolder.eventsCountLabelView = (TextView) view.findViewById(R.id.event_count_label);
			viewHolder.followingCountView = (TextView) view.findViewById(R.id.following_count);
			viewHolder.followingCountLabelView = (TextView) view.findViewById(R.id.following_count_label);
			viewHolder.followersCountView = (TextView) view.findViewById(R.id.followers_count);
			viewHolder.followersCountLabelView = (TextView) view.findViewById(R.id.followers_count_label);
			viewHolder.followButton = view.findViewById(R.id.follow_button);
			// Looked up inside followButton rather than the whole view, so the follow button's
			// layout must contain these children.
			viewHolder.followButtonPicture = (ImageView)viewHolder.followButton.findViewById(R.id.follow_button_picture);
			viewHolder.followButtonDarkAccentBackground = viewHolder.followButton.findViewById(R.id.dark_accent_button_background);
			viewHolder.followingStatusView = (TextView) view.findViewById(R.id.following_status);
			viewHolder.notificationsButton = view.findViewById(R.id.notifications_button);
			viewHolder.notificationsButtonImage = (ImageView)view.findViewById(R.id.notifications_button_image);
			viewHolder.notificationsButtonTextView = (TextView)view.findViewById(R.id.notifications_button_text);

			// Later calls that receive this view as convertView read the holder back from the tag
			// instead of searching the tree again.
			view.setTag(viewHolder);
		}

		final ViewHolder holder = (ViewHolder) view.getTag();
		final Context context = view.getContext();
		// Compares the signed-in user with the shown user to hide the action buttons on one's own
		// profile; a null signed-in id only logs and leaves them visible.
		UserWrapper loggedUser = UserWrapper.getCurrentUser(context);
		Id loggedUserId = loggedUser.getUserId();
		Id userId = mUser.getUserId();
		
		if(loggedUserId == null) {
			Log.d(TAG, "loggedUserId is null");
		}
		
		if(userId == null) {
			Log.d(TAG, "userId is null");
		}
		
		if(loggedUserId != null && loggedUserId.equals(userId))
		{			
			holder.actionButtonsContainer.setVisibility(View.GONE);
		}

		// Load cover picture
		if (mUser.getCoverPictureUrl() != null) {
			ImageUtils.loadBlurredImage(context, mUser.getCoverPictureUrl(), UserInfoElement.SUFFIX, holder.coverPictureView);

			holder.coverPictureView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The URL is read at click time, so after refreshInfo swaps mUser the newest
					// picture opens.
					Intent intent = new Intent(mActivity, PictureActivity.class);
					intent.putExtra("pictureUrl", mUser.getCoverPictureUrl());
					mActivity.startActivity(intent);
				}
			});
		} else {
			holder.coverPictureView.setImageResource(R.color.bt_very_light_gray);
		}

		// Load profile picture
		ImageUtils.loadRoundedPictureImage(mUser.getPictureUrl(), holder.profilePictureView, R.drawable.ic_user);
		holder.profilePictureView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, PictureActivity.class);
				intent.putExtra("pictureUrl", mUser.getPictureUrl());
				mActivity.startActivity(intent);
			}
		});

		holder.userNameView.setText(mUser.getDisplayName());
		

		// The plural form is chosen by count; in English a count of 1 picks the singular label and
		// 3 picks the plural, while the number itself is set beside it.
		String eventsCountLabel = context.getResources().getQuantityString(R.plurals.profile_events, mUser.getJoinedEventsCount());
		holder.eventsCountLabelView.setText(eventsCountLabel);
		holder.eventsCountView.setText(String.valueOf(mUser.getJoinedEventsCount()));

		holder.eventsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), UsersEventsFragmentActivity.class);

				// Passes the user's id and three extra key names to Id.addIdDataToIntent so the
				// events screen receives the id with the intent.
				Id.addIdDataToIntent(mUser.getUserId(), intent, "Id2", "IdFromProvider", "Provider");
				mStartHandler.setIntent(intent).run();
			}
		});

		String followersCountLabel = context.getResources().getQuantityString(R.plurals.profile_followers, mUser.getFollowersCount());
		holder.followersCountLabelView.setText(followersCountLabel);
		holder.followersCountView.setText(String.valueOf(mUser.getFollowersCount()));
		holder.followedPeopleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), ContactsFragmentActivity.class);
				// The whole user travels as a serialized string, and friendshipType tells
				// ContactsFragmentActivity which list to show.
				String serializedUser = UserWrapper.serializeUser(mUser);
				intent.putExtra("SerializedUser", serializedUser);
				intent.putExtra("friendshipType", "Followed");

				mStartHandler.setIntent(intent).run();
			}
		});

		holder.interestsContainerView.setFavoriteCategories(mUser.getFavoriteCategoriesParsed());

		String followingCountLabel = context.getResources().getQuantityString(R.plurals.profile_following, mUser.getFollowingCount());
		holder.followingCountLabelView.setText(followingCountLabel);
		holder.followingCountView.setText(String.valueOf(mUser.getFollowingCount()));
		holder.followersPeopleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), ContactsFragmentActivity.class);
				String serializedUser = UserWrapper.serializeUser(mUser);
				intent.putExtra("SerializedUser", serializedUser);
				intent.putExtra("friendshipType", "Follower");

				mStartHandler.setIntent(intent).run();
			}
		});

		holder.followButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeFollowState(v.getContext(), holder);
			}
		});
		
		// Paints the follow button from the loaded flag; later clicks repaint it through
		// handleFollowingUpdate.
		setFollowingSection(holder, mUser.getIsFollowedByYou());

		holder.notificationsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeNotificationState(v.getContext(), holder);
			}
		});

		// Same idea for notifications: the flag loaded with the user decides the button's initial
		// look.
		setNotificationSection(holder, mUser.getNotificationsEnabled());
		
		
		if(mIsFacebookUser)
		{
			
			holder.notificationsButton.setVisibility(View.GONE);
			holder.followingPeopleContainer.setVisibility(View.GONE);
			holder.facebookUserIndicator.setVisibility(View.VISIBLE);
			
			// Replaces the listener set earlier, so for these users this button opens their
			// external profile instead of the contacts list.
			holder.followedPeopleButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent;
					try {
						// getPackageInfo throws when the package is not installed, and the catch
						// falls back to the web profile URL; any other exception also takes that
						// branch.
						context.getPackageManager().getPackageInfo("com.facebook.katana", 0);

						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/"+mUser.getUserId().getIdFromProvider()));
					}
					catch(Exception e)
					{
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/"+mUser.getUserId().getIdFromProvider()));
					}
					mStartHandler.setIntent(intent);
					mStartHandler.run();
					
				}
			});
			
			
			holder.followButton.setVisibility(View.GONE);
			holder.followingStatusView.setVisibility(View.GONE);			
			holder.inviteButton.setVisibility(View.VISIBLE);
			holder.inviteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.showInviteFriendsPrompt(mTracker, mTrackerScreenName, mActivity, false);
				}
			});
		}
		
		// A fixed provider id gets a fixed profession text ahead of the stored occupation; any
		// other user shows the occupation only when it is non-null.
		if(mUser.getUserId().getIdFromProvider().equals("100000000000000")) {
			holder.userProfessionView.setText("CEO & Co-Founder of Craze");
			holder.userProfessionView.setVisibility(View.VISIBLE);
		}
		else if (mUser.getOccupation() != null) {
			holder.userProfessionView.setText(mUser.getOccupation());
			holder.userProfessionView.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public boolean hasDivider() {
		// Reports that this element wants no divider.
		return false;
	}

	/**
	 * Two paths keyed on the follow flag. Not followed: notifications flip locally, then
	 * followUser is sent with true as its last argument, and on success the follow flag flips too
	 * and the user is reloaded. Followed: updateNotificationSubscription is sent and the user is
	 * reloaded on success. Either failure shows an error toast and flips the notification flag
	 * back.
	 */
	private void changeNotificationState(final Context context, final ViewHolder holder) {
		holder.notificationsButton.setClickable(false);
		mAdapter.getPullToRefreshView().setRefreshing(true);

		UserWrapper loggedUser = UserWrapper.getCurrentUser(context);
		if(!mUser.getIsFollowedByYou())
		{
			handleNotificationUpdate(context, holder, false);
			ODataClient.followUser(context, loggedUser.getUserId(), mUser.getUserId(), true)
				.execute(new AsyncHttpResponseHandler() {
				    @Override
				    public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);

					// Passing true starts a reload before the follow flag flips, so the confirmed
					// server state replaces this local change once it arrives.
					handleFollowingUpdate(context, holder, true);
					
					LeanplumUtils.trackEvent("Follow user", 1.0, mTrackerScreenName, 1);
					AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Change friendship", "Follow", -1L);

					LeanplumUtils.trackEvent("Subscribe notifications", 1.0, mTrackerScreenName, 1);
					AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Notifications", "Subscribe", -1L);
				    }
				    
				    @Override
				    public void onFailure(Throwable error, String content) {
				    	super.onFailure(error, content);
						Toast.makeText(context, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
						// Flipping a second time undoes the change made before the request.
						handleNotificationUpdate(context, holder, false);

						holder.notificationsButton.setClickable(true);
						mAdapter.getPullToRefreshView().setRefreshing(false);
				    }
				});
		}
		else
		{
			// Both labels are chosen before handleNotificationUpdate flips the flag, so they
			// describe the requested change: a disabled flag gives "Subscribe".
			final String leanPlumAction;
			final String label;
			
			if(!mUser.getNotificationsEnabled())
			{
				label = "Subscribe";
				leanPlumAction = "Subscribe notifications";
			}
			else
			{
				label = "Unsubscribe";
				leanPlumAction = "Unsubscribe notifications";
			}
				
			handleNotificationUpdate(context, holder, false);			
			// The flag is read after the flip, so it carries the wanted new state; e.g. false
			// before the click is sent as true.
			ODataClient.updateNotificationSubscription(context, mUser.getNotificationsEnabled(), loggedUser.getUserId(), mUser.getUserId())
				.execute(new AsyncHttpResponseHandler() {
				    @Override
				    public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);

					refreshInfo(context);					
					AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Notifications", label, -1L);
					LeanplumUtils.trackEvent(leanPlumAction, 1.0, mTrackerScreenName, 1);
				    }

				    @Override
				    public void onFailure(Throwable error, String content) {
				    	super.onFailure(error, content);
						Toast.makeText(context, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
						handleNotificationUpdate(context, holder, false);

						holder.notificationsButton.setClickable(true);
						mAdapter.getPullToRefreshView().setRefreshing(false);
				    }
				});
		}
	}
	/**
	 * Follow flag is flipped and repainted before the request, flipped back on failure, and
	 * reloaded from the server on success. The not-followed path logs the follow before sending
	 * followUser with false as its last argument; the followed path logs an unfollow and sends
	 * unfollowUser.
	 */
	private void changeFollowState(final Context context, final ViewHolder holder) {
		holder.followButton.setClickable(false);
		mAdapter.getPullToRefreshView().setRefreshing(true);

		UserWrapper loggedUser = UserWrapper.getCurrentUser(context);
		if(!mUser.getIsFollowedByYou())
		{
			LeanplumUtils.trackEvent("Follow user", 1.0, mTrackerScreenName, 1);
			AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Change friendship", "Follow", -1L);
			
			handleFollowingUpdate(context, holder, false);
			ODataClient.followUser(context, loggedUser.getUserId(), mUser.getUserId(), false)
				.execute(new AsyncHttpResponseHandler() {
				    @Override
				    public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);

						// The reload replaces mUser, so the local flip gives way to the state the
						// server confirms.
						refreshInfo(context);
						holder.followButton.setClickable(true);
						mAdapter.getPullToRefreshView().setRefreshing(false);
				    }
				    
				    @Override
				    public void onFailure(Throwable error, String content) {
				    	super.onFailure(error, content);
						Toast.makeText(context, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
						// Second flip restores the follow state that was shown before the click.
						handleFollowingUpdate(context, holder, false);

						holder.followButton.setClickable(true);
						mAdapter.getPullToRefreshView().setRefreshing(false);
				    }
				});
		}
		else
		{
			AnalyticsUtils.trackEvent(mTracker, mTrackerScreenName, "Change friendship", "Unfollow", -1L);
			handleFollowingUpdate(context, holder, false);
			ODataClient.unfollowUser(context, loggedUser.getUserId(), mUser.getUserId())
				.execute(new AsyncHttpResponseHandler() {
				    @Override
				    public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);

					refreshInfo(context);
					holder.followButton.setClickable(true);
					mAdapter.getPullToRefreshView().setRefreshing(false);
				    }

				    @Override
				    public void onFailure(Throwable error, String content) {
				    	super.onFailure(error, content);
						Toast.makeText(context, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
						handleFollowingUpdate(context, holder, false);

						holder.followButton.setClickable(true);
						mAdapter.getPullToRefreshView().setRefreshing(false);
				    }
				});
		}
	}

	/**
	 * Flips the notification flag, toasts the new state with the user's display name, repaints the
	 * button and clears the busy state. With refreshInfo true the reload starts first but
	 * completes asynchronously, so the flip still lands on the current mUser until the reload
	 * replaces it.
	 */
	private void handleNotificationUpdate(Context context, ViewHolder holder, boolean refreshInfo)
	{
		if(refreshInfo)
		{
			refreshInfo(context);
		}
		
		mUser.setNotificationsEnabled(!mUser.getNotificationsEnabled());
		if(mUser.getNotificationsEnabled())
		{
			String text = context.getResources().getString(R.string.information_subscribed_for_notifications, mUser.getDisplayName());
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
		else
		{
			String text = context.getResources().getString(R.string.information_unsubscribed_for_notifications, mUser.getDisplayName());
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
		
		
		setNotificationSection(holder, mUser.getNotificationsEnabled());
		
		// Runs right after the repaint, so the button is clickable again and the spinner is off
		// even while a request is still pending.
		holder.notificationsButton.setClickable(true);
		mAdapter.getPullToRefreshView().setRefreshing(false);
	}
	/**
	 * Fetches the user by id and parses the response into a fresh UserWrapper;
	 * notifyDataSetChanged then makes the adapter rebind, re-entering createView with the new
	 * data. No failure override exists, so a failed fetch leaves mUser as it was.
	 */
	private void refreshInfo(final Context context)
	{
		ODataClient.getUser(context, mUser.getUserId())
		.execute(new AsyncHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, String content) {
			super.onSuccess(statusCode, content);

			UserWrapper userInfo = UserWrapper.parseDtoUser(content);
			mUser = userInfo;
			mAdapter.notifyDataSetChanged();
		    }
		});
	}
	
	/**
	 * Flips the follow flag on mUser and repaints the follow button; with refreshInfo true a
	 * reload is started first, finishing later and replacing mUser.
	 */
	private void handleFollowingUpdate(Context context, ViewHolder holder, boolean refreshInfo)
	{
		if(refreshInfo)
		{
			refreshInfo(context);
		}
		
		mUser.setIsFollowedByYou(!mUser.getIsFollowedByYou());

		setFollowingSection(holder, mUser.getIsFollowedByYou());
		// The callers make the button clickable again and stop the spinner once the request ends.
	}
	
	/**
	 * Enabled gives a filled background, the active icon and white "on" text; disabled gives an
	 * outlined background, the plain icon and dark "off" text.
	 */
	private void setNotificationSection(ViewHolder holder, boolean getNotificaitons)
	{
		Context context = holder.notificationsButton.getContext();
		
		if(getNotificaitons)
		{
			holder.notificationsButton.setBackgroundResource(R.drawable.rounded_rectangle_filled_shape);
			holder.notificationsButtonImage.setImageResource(R.drawable.ic_notifications_ab);
			holder.notificationsButtonTextView.setText(R.string.button_on);
			holder.notificationsButtonTextView.setTextColor(context.getResources().getColor(R.color.white));
		}
		else
		{
			holder.notificationsButton.setBackgroundResource(R.drawable.rounded_rectangle_shape);
			holder.notificationsButtonImage.setImageResource(R.drawable.ic_notifications);
			holder.notificationsButtonTextView.setText(R.string.button_off);
			holder.notificationsButtonTextView.setTextColor(context.getResources().getColor(R.color.text_darkest));
		}
	}

	/**
	 * Followed shows the following icon, the following status text and the dark accent background;
	 * otherwise the follow icon and text show and the accent is hidden.
	 */
	private void setFollowingSection(ViewHolder holder, boolean isFollowed)
	{
		if(isFollowed)
		{
			holder.followButtonPicture.setImageResource(R.drawable.ic_following);
			holder.followingStatusView.setText(R.string.profile_following_status);
			
			holder.followButtonDarkAccentBackground.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.followButtonPicture.setImageResource(R.drawable.ic_follow);
			holder.followingStatusView.setText(R.string.profile_follow_status);
			
			holder.followButtonDarkAccentBackground.setVisibility(View.GONE);
		}
	}
	/**
	 * Child views found once per inflated view and kept on its tag; createView fills the fields,
	 * and the listeners capture the holder so the toggle helpers can repaint the same views later.
	 */
	private static class ViewHolder {
		ImageView coverPictureView;
		ImageView profilePictureView;
		
		View facebookUserIndicator;
		
		View actionButtonsContainer;
		View followingPeopleContainer;
		View inviteButton;

		TextView userNameView;
		TextView userProfessionView;
		InterestsContainer interestsContainerView;

		View eventsButton;
		TextView eventsCountView;
		TextView eventsCountLabelView;

		View followedPeopleButton;
		TextView followingCountView;
		TextView followingCountLabelView;

		View followersPeopleButton;
		TextView followersCountView;
		TextView followersCountLabelView;
		

		View followButton;
		ImageView followButtonPicture;
		View followButtonDarkAccentBackground;
		TextView followingStatusView;
		View notificationsButton;
		ImageView notificationsButtonImage;
		TextView notificationsButtonTextView;
			}
}
