/*
 * Shows the terms and conditions, stored as an HTML string resource, as formatted text in a
 * TextView. The action-bar up button closes the screen.
 */
package com.pelvador.craze.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.utilities.CustomLeanplumActivity;

public class ThermsFragmentActivity extends CustomLeanplumActivity {

    private ActionBar mActionBar;
    private TextView mThermsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.therms_activity);
        mThermsTextView = (TextView) findViewById(R.id.therms_text);
        String thermsString = getResources().getString(R.string.therms_and_conditions);
        mThermsTextView.setText(Html.fromHtml(thermsString));
        mActionBar = getSupportActionBar();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The up arrow is turned on only while the menu has no items.
        if (menu.size() == 0) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {   
        
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        
        // Returns true for every item, so nothing is passed on to super.
        return true;
    }
}
