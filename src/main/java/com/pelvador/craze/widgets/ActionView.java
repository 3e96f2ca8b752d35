/*
 * Compound view that pairs a circled icon with a text label, inflated from action_view into this
 * RelativeLayout. Both constructors inflate before returning, so setIcon and setLabel work right
 * after construction.
 */
package com.pelvador.craze.widgets;

import android.content.Context;
import android.support.wearable.view.CircledImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvador.craze.R;

public class ActionView extends RelativeLayout {
    private CircledImageView mIconView;
    private TextView mLabelView;

    private void initializeView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's views as children, which is why
        // the findViewById calls below find the icon and the label.
        inflater.inflate(R.layout.action_view, this);
        mIconView = (CircledImageView)findViewById(R.id.icon);
        mLabelView = (TextView)findViewById(R.id.label);
    }

    public ActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context);
    }

    public ActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeView(context);
    }

    public void setIcon(int drawable) {
        mIconView.setImageResource(drawable);
    }

    public void setLabel(int resId) {
        mLabelView.setText(resId);
    }
}
