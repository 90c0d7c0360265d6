package com.sytetor.snapcheats.wordchums;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Base of the app's screens that keep an action bar: its home button leads back.
 */
public class OrientationAwareActivity extends Activity {
    protected void configActionBar() {
        ActionBar actionBar = getActionBar();
        // getActionBar gives null under a theme without one.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
