package com.pelvador.craze.profile;

import android.os.Bundle;

import com.pelvador.craze.tutorial.PickInterestsFragment;
import com.pelvador.craze.utilities.CustomLeanplumActivity;

/**
 * Lets the user change the interests picked during the tutorial. The hosted PickInterestsFragment
 * does the work: it shows Done and the up arrow for this host, and closes the screen once the new
 * interests are saved.
 */
public class PickInterestsFragmentActivity extends CustomLeanplumActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new PickInterestsFragment())
                    .commit();
        }
    }
}
