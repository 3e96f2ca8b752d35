/*
 * Small replacement for PoppyView, in the forms the app calls: a view that sits over the top (or
 * bottom) edge of a list slides out of sight while the list is scrolled down and comes back when
 * it is scrolled up. The list's scrolling is read before each frame from its first visible row
 * and that row's offset, so header views count as rows and the list keeps whatever scroll
 * listener it has (a sticky-headers list needs its own).
 */
package com.fourmob.poppyview;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import java.util.Map;
import java.util.WeakHashMap;

public class PoppyViewHelper {

    public enum PoppyViewPosition {
        TOP, BOTTOM
    }

    private static final long ANIMATION_MILLIS = 200;

    /** Views hidden by a helper; several screens' helpers may move the same view. */
    private static final Map<View, Boolean> sHiddenViews = new WeakHashMap<View, Boolean>();

    private final PoppyViewPosition mPosition;
    private View mPoppyView;

    public PoppyViewHelper(Activity activity, PoppyViewPosition position) {
        mPosition = position;
    }

    /** poppyView is a view already laid out over the list's edge. */
    public View createPoppyViewOnListView(final ListView listView, View poppyView) {
        mPoppyView = poppyView;
        final ViewTreeObserver.OnPreDrawListener scrollWatcher = new ViewTreeObserver.OnPreDrawListener() {
            private int mLastFirstPosition = -1;
            private int mLastTop;

            @Override
            public boolean onPreDraw() {
                int firstPosition = listView.getFirstVisiblePosition();
                View firstChild = listView.getChildAt(0);
                int top = firstChild == null ? 0 : firstChild.getTop();
                if (mLastFirstPosition != -1) {
                    if (firstPosition > mLastFirstPosition || firstPosition == mLastFirstPosition && top < mLastTop) {
                        hidePoppyView();
                    } else if (firstPosition < mLastFirstPosition || top > mLastTop) {
                        showPoppyView();
                    }
                }
                mLastFirstPosition = firstPosition;
                mLastTop = top;
                return true;
            }
        };
        listView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnPreDrawListener(scrollWatcher);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnPreDrawListener(scrollWatcher);
            }
        });
        if (listView.isAttachedToWindow()) {
            listView.getViewTreeObserver().addOnPreDrawListener(scrollWatcher);
        }
        return poppyView;
    }

    public void showPoppyView() {
        setShown(true);
    }

    public void hidePoppyView() {
        setShown(false);
    }

    private void setShown(boolean shown) {
        if (mPoppyView == null || shown != sHiddenViews.containsKey(mPoppyView)) {
            return;
        }
        if (shown) {
            sHiddenViews.remove(mPoppyView);
        } else {
            sHiddenViews.put(mPoppyView, Boolean.TRUE);
        }
        int hiddenOffset = mPosition == PoppyViewPosition.TOP ? -mPoppyView.getHeight() : mPoppyView.getHeight();
        mPoppyView.animate().translationY(shown ? 0 : hiddenOffset).setDuration(ANIMATION_MILLIS);
    }
}
