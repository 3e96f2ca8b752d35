package com.pelvador.craze.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping between pages can be switched off, for example while a page shows
 * search results. Paging from code still works.
 */
public class NonSwipeableViewPager extends ViewPager {

    private boolean mDisablePaging = false;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisablePaging(boolean disablePaging) {
        mDisablePaging = disablePaging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While paging is off the touch goes on to the page's own views.
        return !mDisablePaging && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !mDisablePaging && super.onTouchEvent(event);
    }
}
