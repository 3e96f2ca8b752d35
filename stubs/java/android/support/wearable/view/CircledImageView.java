/* Stand-in for the wearable support library's CircledImageView: an image drawn on a filled circle. */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircledImageView extends ImageView {
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The circle colour is fixed here and no layout attributes are read. The library's
        // CircledImageView takes its circle colour and radius from XML attributes.
        mCirclePaint.setColor(0xff3f51b5);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mCirclePaint);
        super.onDraw(canvas);
    }
}
