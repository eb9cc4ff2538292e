package com.lorreto.vblocker.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows no screen: onCreate finishes the activity as soon as it starts.
 */
public class ManageSpaceActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
