/*
 * List row that puts two prompts, browse events and find friends, in one layout. Both halves use
 * the same child ids, so each half's message, icon and background are looked up inside its own
 * container view. Resource ids are fixed in the constructor. createView binds them and attaches
 * click listeners that call setFragmentId on the given StartFragmentHandler and run the result,
 * with 2 for events and 3 for friends.
 */
package com.pelvador.craze.home;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.profile.ProfilePageElement;

public class CallToActionWholeElement extends ProfilePageElement implements
		ICallToActionItem {

	private static final String TAG = CallToActionPictureElement.class
			.getSimpleName();

	private int mFriendsMessageId;
	private int mFriendsIconId;
	private int mFriendsBackgroundId;
	private int mEventsMessageId;
	private int mEventsIconId;
	private int mEventsBackgroundId;

	/**
	 * Shared by both click listeners; each click sets its own fragment id before running, so the
	 * id is whichever half was tapped last.
	 */
	private StartFragmentHandler mStartFragmentHandler;

	private int mResourceId = R.layout.activity_list_item_call_to_action_whole;

	public CallToActionWholeElement(StartFragmentHandler startFragmentHandler) {
		super();
		mStartFragmentHandler = startFragmentHandler;
		bindResourceIds();
	}

	@Override
	public View createView(View convertView, LayoutInflater inflater,
			ViewGroup parent) {

		ViewHolder viewHolder;

		View view = convertView;

		if (view == null) {
			view = inflater.inflate(mResourceId, parent, false);

			viewHolder = new ViewHolder();
			// Each search starts from its container because both containers hold views named
			// call_to_action_message, call_to_action_background and call_to_action_icon; a search
			// over the whole row would find only the first match.
			viewHolder.findFriendsButton = view
					.findViewById(R.id.find_friends_item);
			viewHolder.friendsMessageView = (TextView) viewHolder.findFriendsButton
					.findViewById(R.id.call_to_action_message);
			viewHolder.friendsBackgroundView = (ImageView) viewHolder.findFriendsButton
					.findViewById(R.id.call_to_action_background);
			viewHolder.friendsIconView = (ImageView) viewHolder.findFriendsButton
					.findViewById(R.id.call_to_action_icon);
			viewHolder.browseEventsButton = view
					.findViewById(R.id.browse_events_item);
			viewHolder.eventsMessageView = (TextView) viewHolder.browseEventsButton
					.findViewById(R.id.call_to_action_message);
			viewHolder.eventsBackgroundView = (ImageView) viewHolder.browseEventsButton
					.findViewById(R.id.call_to_action_background);
			viewHolder.eventsIconView = (ImageView) viewHolder.browseEventsButton
					.findViewById(R.id.call_to_action_icon);
			
			view.setTag(viewHolder);
		}

		viewHolder = (ViewHolder) view.getTag();

		// Listeners are attached on every bind, not only on inflate, so a recycled row calls this
		// element's handler.
		viewHolder.browseEventsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The events action is posted to a Handler on the current thread's looper and runs
				// 50 ms later, while the friends action below runs straight away inside the click.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mStartFragmentHandler.setFragmentId(2).run();
					}
				}, 50);

			}
		});
		viewHolder.eventsMessageView.setText(mEventsMessageId);
		viewHolder.eventsIconView.setImageResource(mEventsIconId);
		viewHolder.eventsBackgroundView.setImageResource(mEventsBackgroundId);

		viewHolder.findFriendsButton
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mStartFragmentHandler.setFragmentId(3).run();
					}
				});

		viewHolder.friendsMessageView.setText(mFriendsMessageId);
		viewHolder.friendsIconView.setImageResource(mFriendsIconId);
		viewHolder.friendsBackgroundView.setImageResource(mFriendsBackgroundId);

		return view;
	}

	@Override
	public boolean hasDivider() {
		return false;
	}

	/**
	 * Unlike the single-prompt row, the friends half here uses its own background, ptr_friendship,
	 * and the events half uses ptr_login_background.
	 */
	private void bindResourceIds() {
		mFriendsMessageId = R.string.call_to_action_find_friends;
		mFriendsIconId = R.drawable.ic_add_friends_call_to_action;
		mFriendsBackgroundId = R.drawable.ptr_friendship;
		mEventsMessageId = R.string.call_to_action_browse_events;
		mEventsIconId = R.drawable.ic_calendar_call_to_action;
		mEventsBackgroundId = R.drawable.ptr_login_background;
	}

	private class ViewHolder {
		View browseEventsButton;
		View findFriendsButton;

		TextView friendsMessageView;
		ImageView friendsIconView;
		ImageView friendsBackgroundView;
		TextView eventsMessageView;
		ImageView eventsIconView;
		ImageView eventsBackgroundView;

	}
}
