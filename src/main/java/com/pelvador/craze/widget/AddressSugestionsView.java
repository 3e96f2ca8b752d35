/*
 * Compound view that holds a progress indicator and a list of address suggestions inflated from
 * one layout. Callers toggle the indicator while suggestions load and fill the list through the
 * ListView it exposes.
 */
package com.pelvador.craze.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelvador.craze.R;

public class AddressSugestionsView extends LinearLayout {
    
    private View mProgressIndicator;
    private ListView mListView;

    public AddressSugestionsView(Context context) {
        super(context);
        initialize(context);
    }

    public AddressSugestionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AddressSugestionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }
    
    /**
     * Inflates into this LinearLayout and looks up both child views once; the getters and loader
     * methods rely on these references.
     */
    private void initialize(Context context) {
        
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.address_suggestions_layout, this);
        
        mProgressIndicator = findViewById(R.id.progress_indicator);
        mListView = (ListView)findViewById(R.id.address_sugestions);
    }
    
    /**
     * GONE rather than INVISIBLE, so the indicator frees its space for the list.
     */
    public void hideLoader() {
        mProgressIndicator.setVisibility(View.GONE);
    }
    
    public void showLoader() {
        mProgressIndicator.setVisibility(View.VISIBLE);
    }
    
    /**
     * The same ListView instance each time; callers attach the adapter and item handling to it.
     */
    public ListView getListView() {
        return mListView;
    }
}
