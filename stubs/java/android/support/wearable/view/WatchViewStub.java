/*
 * Stand-in for the wearable support library's WatchViewStub: when attached to its window it
 * inflates the layout named by its rectLayout attribute (roundLayout on a round screen), or takes
 * the children declared inside it as is, then calls the OnLayoutInflatedListener. In a layout:
 * <android.support.wearable.view.WatchViewStub ... rectLayout="@layout/..." roundLayout="@layout/..."/>
 * (with or without an app: prefix).
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private int mRectLayout;
    private int mRoundLayout;
    private boolean mInflated;
    private OnLayoutInflatedListener mListener;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("rectLayout".equals(attrs.getAttributeName(i))) {
                mRectLayout = attrs.getAttributeResourceValue(i, 0);
            } else if ("roundLayout".equals(attrs.getAttributeName(i))) {
                mRoundLayout = attrs.getAttributeResourceValue(i, 0);
            }
        }
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        mListener = listener;
        if (mInflated && listener != null) {
            listener.onLayoutInflated(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mInflated) {
            return;
        }
        mInflated = true;
        boolean round = getResources().getConfiguration().isScreenRound();
        int layout = round && mRoundLayout != 0 ? mRoundLayout : mRectLayout;
        if (layout != 0) {
            LayoutInflater.from(getContext()).inflate(layout, this);
        }
        if (mListener != null) {
            mListener.onLayoutInflated(this);
        }
    }
}
