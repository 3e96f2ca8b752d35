/*
 * Stand-in for the wearable support library's GridViewPager: shows one page of its adapter at a
 * time, on the row's background; a horizontal fling moves between columns, a vertical one between
 * rows (back to the first column), and setCurrentItem moves directly.
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {
    private final GestureDetector mFlings;
    private GridPagerAdapter mAdapter;
    private int mRow;
    private int mColumn;
    private Object mPage;
    private DotsPageIndicator mIndicator;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFlings = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    setCurrentItem(mRow, mColumn + (velocityX < 0 ? 1 : -1));
                } else {
                    setCurrentItem(mRow + (velocityY < 0 ? 1 : -1), 0);
                }
                return true;
            }
        });
    }

    public void setAdapter(GridPagerAdapter adapter) {
        if (mAdapter != null && mPage != null) {
            mAdapter.destroyItem(this, mRow, mColumn, mPage);
            mAdapter.finishUpdate(this);
            mAdapter.mPager = null;
        }
        mAdapter = adapter;
        mPage = null;
        mRow = 0;
        mColumn = 0;
        if (adapter != null) {
            adapter.mPager = this;
            showPage(0, 0);
        }
    }

    public GridPagerAdapter getAdapter() {
        return mAdapter;
    }

    /** x is the column, y the row. */
    public Point getCurrentItem() {
        return new Point(mColumn, mRow);
    }

    /** Out-of-range positions are ignored. */
    public void setCurrentItem(int row, int column) {
        if (mAdapter == null || row < 0 || row >= mAdapter.getRowCount() || column < 0
                || column >= mAdapter.getColumnCount(row) || (row == mRow && column == mColumn)) {
            return;
        }
        if (mPage != null) {
            mAdapter.destroyItem(this, mRow, mColumn, mPage);
        }
        showPage(row, column);
    }

    /**
     * Only the current page is instantiated here, and a page change happens at once. The library's
     * GridViewPager also keeps neighbouring pages alive (its offscreen page count) and scrolls
     * between pages as the finger drags.
     */
    private void showPage(int row, int column) {
        mRow = row;
        mColumn = column;
        if (row < mAdapter.getRowCount() && column < mAdapter.getColumnCount(row)) {
            mPage = mAdapter.instantiateItem(this, row, column);
        }
        mAdapter.finishUpdate(this);
        setBackground(mAdapter.getBackgroundForRow(row));
        if (mIndicator != null) {
            mIndicator.requestLayout();
            mIndicator.invalidate();
        }
    }

    void onRowBackgroundChanged(int row) {
        if (row == mRow) {
            setBackground(mAdapter.getBackgroundForRow(row));
        }
    }

    void setIndicator(DotsPageIndicator indicator) {
        mIndicator = indicator;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        mFlings.onTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mFlings.onTouchEvent(ev) || super.onTouchEvent(ev);
    }
}
