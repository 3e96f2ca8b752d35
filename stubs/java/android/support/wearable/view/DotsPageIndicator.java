/* Stand-in for the wearable support library's DotsPageIndicator: one dot per column of the pager's current row, the current column's dot filled. */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class DotsPageIndicator extends View {
    /**
     * Dot size, spacing and the white and gray colors are fixed in this stub; the library's
     * DotsPageIndicator reads them from XML attributes or setters, and can fade its dots when
     * idle.
     */
    private static final int DOT_DP = 6;
    private static final int SPACING_DP = 10;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GridViewPager mPager;

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPager(GridViewPager pager) {
        mPager = pager;
        pager.setIndicator(this);
        requestLayout();
    }

    private int dotCount() {
        if (mPager == null || mPager.getAdapter() == null || mPager.getAdapter().getRowCount() == 0) {
            return 0;
        }
        return mPager.getAdapter().getColumnCount(mPager.getCurrentItem().y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = (int) (dotCount() * SPACING_DP * density);
        int height = (int) (SPACING_DP * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        int count = dotCount();
        if (count == 0) {
            return;
        }
        Point current = mPager.getCurrentItem();
        float spacing = SPACING_DP * density;
        float left = (getWidth() - count * spacing) / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == current.x ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(left + spacing * (i + 0.5f), getHeight() / 2f, DOT_DP * density / 2f, mPaint);
        }
    }
}
