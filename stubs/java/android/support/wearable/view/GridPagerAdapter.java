/*
 * Stand-in for the wearable support library's GridPagerAdapter: supplies the pages of a
 * GridViewPager by row and column, and a background for each row.
 */
package android.support.wearable.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

public abstract class GridPagerAdapter {
    /** A row with no background of its own. */
    public static final Drawable BACKGROUND_NONE = new ColorDrawable(Color.TRANSPARENT);

    GridViewPager mPager;

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    /** Puts the page at row, column into the container; returns what stands for it. */
    public abstract Object instantiateItem(ViewGroup container, int row, int column);

    public abstract void destroyItem(ViewGroup container, int row, int column, Object object);

    /** Called once the pages shown have been changed. */
    public void finishUpdate(ViewGroup container) {
    }

    public Drawable getBackgroundForRow(int row) {
        return BACKGROUND_NONE;
    }

    public void notifyRowBackgroundChanged(int row) {
        if (mPager != null) {
            mPager.onRowBackgroundChanged(row);
        }
    }
}
