/*
 * List row for one of three fixed prompts, chosen by a type code given at construction. The
 * constructor maps the type to a string, an icon and a background resource id once. createView
 * applies those ids to a holder-backed row on every bind, so a recycled row always shows this
 * element's content.
 */
package com.pelvador.craze.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.profile.ProfilePageElement;

public class CallToActionPictureElement extends ProfilePageElement implements
		ICallToActionItem {

	private static final String TAG = CallToActionPictureElement.class
			.getSimpleName();

	/**
	 * Type codes accepted by the constructor and returned by getType; any other value leaves the
	 * message, icon and background ids at 0.
	 */
	public static final int TYPE_BROWSE_EVENTS = 0;
	public static final int TYPE_FIND_FRIENDS = 1;
	public static final int TYPE_WHO_TO_FOLLOW = 2;

	private int mMessageId;
	private int mIconId;
	private int mBackgroundId;

	private int mType;

	private int mResourceId = R.layout.activity_list_item_call_to_action_with_picture;

	/**
	 * Private, so every instance must be built through the typed constructor.
	 */
	private CallToActionPictureElement() {
		super();
	}

	public CallToActionPictureElement(int type) {
		this();
		mType = type;
		// Ids are resolved once here, not on each createView call.
		bindResourceIds(type);
	}

	public int getType() {
		return mType;
	}

	@Override
	public View createView(View convertView, LayoutInflater inflater,
			ViewGroup parent) {

		ViewHolder viewHolder;

		View view = convertView;

		// Views are looked up only on a fresh inflate; recycled views reuse the ViewHolder stored
		// in their tag.
		if (view == null) {
			view = inflater.inflate(mResourceId, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.messageView = (TextView) view
					.findViewById(R.id.call_to_action_message);
			viewHolder.backgroundView = (ImageView) view
					.findViewById(R.id.call_to_action_background);
			viewHolder.iconView = (ImageView) view
					.findViewById(R.id.call_to_action_icon);

			view.setTag(viewHolder);

		}

		viewHolder = (ViewHolder) view.getTag();

		// All three are set on every bind, recycled rows included, so nothing from a previously
		// bound element stays on screen.
		viewHolder.messageView.setText(mMessageId);
		viewHolder.iconView.setImageResource(mIconId);
		viewHolder.backgroundView.setImageResource(mBackgroundId);

		return view;
	}

	/**
	 * No divider is drawn after this row.
	 */
	@Override
	public boolean hasDivider() {
		return false;
	}

	/**
	 * Picks the message, icon and background for a type. All types share the same background.
	 */
	private void bindResourceIds(int type) {
		if (type == TYPE_BROWSE_EVENTS) {
			mMessageId = R.string.call_to_action_browse_events;
			mIconId = R.drawable.ic_calendar_call_to_action;
			mBackgroundId = R.drawable.ptr_login_background;
		} else if (type == TYPE_FIND_FRIENDS) {
			mMessageId = R.string.call_to_action_find_friends;
			mIconId = R.drawable.ic_add_friends_call_to_action;
			mBackgroundId = R.drawable.ptr_login_background;
		} else if (type == TYPE_WHO_TO_FOLLOW) {
			mMessageId = R.string.call_to_action_follow_popular_users;
			mIconId = R.drawable.ic_follow;
			mBackgroundId = R.drawable.ptr_login_background;
		}
	}

	private class ViewHolder {
		TextView messageView;
		ImageView iconView;
		ImageView backgroundView;
	}

}
