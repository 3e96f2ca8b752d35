package com.pelvador.craze.utilities;

import android.support.v7.app.ActionBarActivity;

/**
 * Base of the app's support-library screens, kept as the one place for what every screen shares.
 * Screens track themselves through LeanplumUtils, so nothing is added here.
 */
public class CustomLeanplumActivity extends ActionBarActivity {
}
