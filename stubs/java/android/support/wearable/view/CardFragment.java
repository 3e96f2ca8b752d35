/*
 * Stand-in for the wearable support library's CardFragment: a white card at the gravity asked
 * for, holding the content view. The default content is a title and a text view with this app's
 * ids "title" and "text". When expansion is enabled, the card grows up to the expansion factor
 * times the page's height and its content scrolls beyond that; otherwise it is as tall as its
 * content.
 */
package android.support.wearable.view;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CardFragment extends Fragment {
    public static final int EXPAND_UP = -1;
    public static final int EXPAND_DOWN = 1;

    private boolean mExpansionEnabled = true;
    private float mExpansionFactor = 1f;
    private int mExpansionDirection = EXPAND_DOWN;
    private int mCardGravity = Gravity.BOTTOM;

    public void setExpansionEnabled(boolean enabled) {
        mExpansionEnabled = enabled;
    }

    public void setExpansionFactor(float factor) {
        mExpansionFactor = factor;
    }

    public void setExpansionDirection(int direction) {
        mExpansionDirection = direction;
    }

    public void setCardGravity(int gravity) {
        mCardGravity = gravity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout page = new FrameLayout(inflater.getContext());
        final ScrollView card = new ScrollView(inflater.getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (mExpansionEnabled && parentHeight > 0) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) (parentHeight * mExpansionFactor), MeasureSpec.AT_MOST);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                if (changed && mExpansionDirection == EXPAND_UP) {
                    fullScroll(View.FOCUS_DOWN);
                }
            }
        };
        card.setBackgroundColor(Color.WHITE);
        int padding = (int) (12 * inflater.getContext().getResources().getDisplayMetrics().density);
        card.setPadding(padding, padding, padding, padding);
        card.addView(onCreateContentView(inflater, card, savedInstanceState));
        page.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, mCardGravity));
        return page;
    }

    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(textView(inflater, "title", 18));
        content.addView(textView(inflater, "text", 14));
        return content;
    }

    private TextView textView(LayoutInflater inflater, String idName, int sizeSp) {
        TextView view = new TextView(inflater.getContext());
        view.setId(inflater.getContext().getResources()
                .getIdentifier(idName, "id", inflater.getContext().getPackageName()));
        view.setTextColor(Color.BLACK);
        view.setTextSize(sizeSp);
        return view;
    }
}
