package com.pelvador.craze.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Header page showing the event's category icon and name.
 */
public class EventHeaderMainFragment extends BaseEventHeaderFragment {

    private String mTileImageUrl;
    private String mCategoryName;

    public EventHeaderMainFragment() {
    }

    /**
     * Call before the view is created, because onCreateView binds the values stored here.
     */
    public void initialize(String tileImageUrl, String categoryName, View.OnClickListener onPictureClickListener) {
        setHeaderType(EventHeaderType.MAIN);

        mTileImageUrl = tileImageUrl;
        mCategoryName = categoryName;
        mOnPictureClickListener = onPictureClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.event_header_main_item, container, false);

        ImageView categoryPictureView = (ImageView) view.findViewById(R.id.category_icon);
        TextView categoryNameView = (TextView) view.findViewById(R.id.category_name);

        ImageLoader.getInstance().displayImage(mTileImageUrl, categoryPictureView);
        categoryNameView.setText(mCategoryName);

        view.setOnClickListener(mOnPictureClickListener);

        return view;
    }
}
