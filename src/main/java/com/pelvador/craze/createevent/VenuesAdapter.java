/*
 * Renders each VenueListElement row with its type icon, loaded through Universal Image Loader, and
 * its name, reusing recycled row views.
 */
package com.pelvador.craze.createevent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.lists.VenueListElement;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class VenuesAdapter extends ArrayAdapter<VenueListElement> {

	private int mResourceId;

	private Context mContext;

	private LayoutInflater mInflater;

	public VenuesAdapter(Context context, int resourceId,
			List<VenueListElement> objects) {
		super(context, resourceId, objects);
		mResourceId = resourceId;
		mContext = context;

		// Fetched once here and reused by every getView call.
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = mInflater.inflate(mResourceId, null);
		}

		// A recycled view may have been hidden before, so it is shown explicitly.
		view.setVisibility(View.VISIBLE);

		VenueListElement listElement = getItem(position);

		// A null element returns the view unfilled, so a recycled row keeps its old icon and name.
		if (listElement == null) {
			return view;
		}

		ImageView venueIcon = (ImageView) view.findViewById(R.id.venue_icon);
		TextView venueName = (TextView) view.findViewById(R.id.venue_name);

		// With no icon URL, any pending load is cancelled and the image view is cleared.
		if (venueIcon != null && listElement.getVenueTypeImageUrl() != null) {
			ImageLoader.getInstance().displayImage(
					listElement.getVenueTypeImageUrl(), venueIcon);
		} else if (venueIcon != null) {
			ImageLoader.getInstance().cancelDisplayTask(venueIcon);
			venueIcon.setImageDrawable(null);
		}

		// Null checks let the row layout leave out the name view without causing a crash.
		if (venueName != null) {
			venueName.setText(listElement.getName());
		}

		return view;
	}
}
