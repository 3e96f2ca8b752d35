package com.pelvador.craze.event;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Common base of the event header pages shown in the header pager. Subclasses build their own
 * view; this class keeps the page's type and the listener that opens the event picture.
 */
public class BaseEventHeaderFragment extends Fragment {

    public enum EventHeaderType {
        MAIN,
        PROFILE
    }

    protected View.OnClickListener mOnPictureClickListener;

    private EventHeaderType mHeaderType;

    public void setHeaderType(EventHeaderType headerType) {
        mHeaderType = headerType;
    }
}
