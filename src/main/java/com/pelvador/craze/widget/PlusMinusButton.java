/*
 * Square button that shows either a plus sign or a dash, chosen by the type set through
 * setButtonType. The layout is inflated once at construction, and only the text label changes
 * afterwards.
 */
package com.pelvador.craze.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvador.craze.R;

public class PlusMinusButton extends FrameLayout {

    public enum ButtonType {
        PLUS,
        MINUS
    }

    /**
     * Null until setButtonType is called, so getButtonType returns null for a freshly built
     * button.
     */
    ButtonType mButtonType;
    TextView mButtonTextView;

    public PlusMinusButton(Context context) {
        super(context);
        init(context);
    }

    public PlusMinusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlusMinusButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.plus_minus_button, this);

        mButtonTextView = (TextView) findViewById(R.id.plus_minus_button_text);
    }

    public ButtonType getButtonType() {
        return mButtonType;
    }

    /**
     * The type must not be null, since switching on a null enum throws NullPointerException; with
     * only two constants the default branch is never reached.
     */
    public void setButtonType(ButtonType buttonType) {
        mButtonType = buttonType;

        switch (mButtonType) {
            case PLUS:
                mButtonTextView.setText("+");
                break;
            case MINUS:
                // The minus label is an em dash character, not an ASCII hyphen, so its width is
                // closer to that of the plus sign.
                mButtonTextView.setText("—");
                break;
            default:
                break;  
        }
    }
}
