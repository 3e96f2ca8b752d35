/*
 * Shows each GooglePlace in a list row as its full address only, reusing recycled rows and hiding
 * the row layout's city-and-country view.
 */
package com.pelvador.craze.createevent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.GooglePlace;

import java.util.List;

public class AddressPlaceAdapter extends ArrayAdapter<GooglePlace>{

    private int mResourceId;
    private Context mContext;
    private LayoutInflater mInflater;


    public AddressPlaceAdapter(Context context, int resourceId, List<GooglePlace> objects) {
        super(context, resourceId, objects);
        this.mResourceId = resourceId;
        this.mContext = context;
        this.mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated only when the list offers no recycled view, so the mResourceId
        // layout must contain both the address and city_and_country views that are looked up
        // below.
        if (convertView == null) {
            convertView = mInflater.inflate(mResourceId, null);
        }

        GooglePlace mPlace = getItem(position);

        TextView address = (TextView) convertView.findViewById(R.id.address);
        View cityAndCountry = convertView.findViewById(R.id.city_and_country);
        cityAndCountry.setVisibility(View.GONE);

        address.setText(mPlace.getFullAddress());

        return convertView;
    }
}
