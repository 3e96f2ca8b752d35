/*
 * Lists android.location.Address objects as rows, filling each row's text view with the string
 * GeoUtils.formatAddress builds. The layout id given to the constructor is both the ArrayAdapter's
 * resource and the row inflated in getView.
 */
package com.pelvador.craze.lists;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.utilities.GeoUtils;

public class AddressAdapter extends ArrayAdapter<Address> {

    private int mResourceId;
    private LayoutInflater mInflater;
    private Context mContext;

    public AddressAdapter(Context context, int resourceId) {
        super(context, resourceId);
        mResourceId = resourceId;
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View addressItemView = convertView;
        // Rows are reused when possible and inflated only when the list has none to recycle.
        if (addressItemView == null) {
            addressItemView = mInflater.inflate(mResourceId, null);
        }

        TextView addressTextView = (TextView) addressItemView.findViewById(R.id.address_view);
        Address address = getItem(position);

        // A layout without an address_view is returned with no text set instead of failing.
        if (addressTextView != null) {
            addressTextView.setText(buildAddress(address));
        }

        return addressItemView;
    }

    private String buildAddress(Address adress) {
        String fullAddress = GeoUtils.formatAddress(adress);
        return fullAddress;
    }
}
