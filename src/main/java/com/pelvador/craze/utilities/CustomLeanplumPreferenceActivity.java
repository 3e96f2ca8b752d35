package com.pelvador.craze.utilities;

import android.preference.PreferenceActivity;

/**
 * Base of the settings screen, the preference counterpart of CustomLeanplumActivity.
 */
public class CustomLeanplumPreferenceActivity extends PreferenceActivity {
}
