/*
 * Builds one switch per entry of the privacy_center_permissions string array and keeps each switch
 * in step with AdManager2; the entry's text serves both as the switch label and as the key passed
 * to AdManager2.
 */
package com.sytetor.snapcheats.wordchums;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Switch;

import analytics.Analytics;
import gdpr.AdManager2;

/**
 * The privacy centre: each consent permission with a switch showing whether it is granted; a
 * switched permission is saved through AdManager2.setPermission.
 */
public class PrivacyCenterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_center);
        Analytics.logScreen(this, "PrivacyCenterActivity");

        ViewGroup permissions = (ViewGroup) findViewById(R.id.privacy_center_permissions);
        for (String permission : getResources().getStringArray(R.array.privacy_center_permissions)) {
            Switch toggle = new Switch(this);
            toggle.setText(permission);
            // The saved state is set before the listener is attached, so showing it does not write
            // it back through setPermission.
            toggle.setChecked(AdManager2.isPermitted(permission));
            toggle.setOnCheckedChangeListener((button, checked) -> AdManager2.setPermission(permission, checked));
            permissions.addView(toggle);
        }
    }
}
