/*
 * Header page with no content: an empty LinearLayout whose only job is to forward taps to the
 * picture click listener.
 */
package com.pelvador.craze.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class EventHeaderEmptyFragment extends BaseEventHeaderFragment {
    /**
     * Must run before onCreateView, which reads the listener when building the view; with a null
     * listener taps do nothing.
     */
    public void initialize(View.OnClickListener onPictureClickListener) {
        mOnPictureClickListener = onPictureClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup view = new LinearLayout(getActivity());

        view.setOnClickListener(mOnPictureClickListener);

        return view;
    }
}
