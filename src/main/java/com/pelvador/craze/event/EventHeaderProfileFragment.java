/*
 * Header page showing the event creator's name and rounded profile picture. initialize stores the
 * creator and two listeners; onCreateView inflates the layout and looks up the views, then
 * bindData fills them and wires the organizer tap, while taps elsewhere on the page go to the
 * picture listener. initialize has to run before the view is created, since bindData reads what it
 * stored.
 */
package com.pelvador.craze.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.entities.UserWrapper;
import com.pelvador.craze.utilities.ImageUtils;

public class EventHeaderProfileFragment extends BaseEventHeaderFragment  {

    ///////////////////////////////////////////////////
    //
    // A T T R I B U T E S
    //
    ///////////////////////////////////////////////////
    private UserWrapper mCreator;
    /**
     * These stay null until onCreateView looks them up; bindData depends on that having happened.
     */
    private ImageView mProfilePictureView = null;
    private TextView mOgranizerNameView = null;
    private View mSeeOrganizerButton = null;

    private View.OnClickListener mClickListener;

    ///////////////////////////////////////////////////
    //
    // C O N S T R U C T O R
    //
    ///////////////////////////////////////////////////
    public void initialize(UserWrapper creator, View.OnClickListener clickListener, View.OnClickListener onPictureClickListener) {

        setHeaderType(EventHeaderType.PROFILE);

        mClickListener = clickListener;

        mCreator = creator;

        mOnPictureClickListener = onPictureClickListener;
    }

    ///////////////////////////////////////////////////
    //
    // H E L P E R   M E T H O D S
    //
    ///////////////////////////////////////////////////
    private void bindData() {
        // With no creator the name, picture and organizer button stay as inflated, and the button
        // gets no listener.
        if(mCreator != null) {
            String creatorName = mCreator.getDisplayName();
            mOgranizerNameView.setText(creatorName);

            String pictureUrl = mCreator.getPictureUrl();
            ImageUtils.loadRoundedPictureImage(pictureUrl, mProfilePictureView);

            mSeeOrganizerButton.setOnClickListener(mClickListener);
        }
    }

    ///////////////////////////////////////////////////
    //
    // L I F E   C Y C L E
    //
    ///////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.event_header_profile_item, container, false);

        mSeeOrganizerButton = view.findViewById(R.id.profile_picture_view_container);
        mProfilePictureView = (ImageView)view.findViewById(R.id.profile_picture_view);
        mOgranizerNameView = (TextView)view.findViewById(R.id.organizer_name_view);

        bindData();

        // Set on the root view, so it receives taps that the organizer container does not handle.
        view.setOnClickListener(mOnPictureClickListener);

        return view;
    }
}
