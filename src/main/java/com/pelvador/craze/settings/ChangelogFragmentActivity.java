/*
 * Shows a screen of changelog text with an Up button that closes the activity.
 */
package com.pelvador.craze.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelvador.craze.R;
import com.pelvador.craze.utilities.CustomLeanplumActivity;

public class ChangelogFragmentActivity extends CustomLeanplumActivity {

    private ActionBar mActionBar;
    private TextView mChangelogTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changelog_activity);

        mChangelogTextView= (TextView) findViewById(R.id.changelog_text);
        // The shown text is a fixed literal set in code rather than a string resource.
        mChangelogTextView.setText("changelog text test");
        mActionBar = getSupportActionBar();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Up is only enabled when the menu has no items.
        if(menu.size() == 0) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home) {
            // Returning true for every item marks all selections as handled, not just home.
            this.finish();

        }

        return true;
    }
}
