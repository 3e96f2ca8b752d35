/*
 * Stand-in for Play services maps' SupportMapFragment: a support Fragment (made with
 * newInstance() or from a layout's <fragment class="com.google.android.gms.maps.SupportMapFragment">)
 * that shows a plain view and holds the GoogleMap stand-in.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        // Plain land colour where a map would be drawn.
        view.setBackgroundColor(0xffe8e4d8);
        mMap.setView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        mMap.setView(null);
        super.onDestroyView();
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
