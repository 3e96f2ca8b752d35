/* Stand-in for the Facebook SDK's profile picture view: an empty frame, as there are no Facebook pictures here. */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {

    private boolean mCropped;

    public ProfilePictureView(Context context) {
        super(context);
    }

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropped(boolean cropped) {
        mCropped = cropped;
    }
}
