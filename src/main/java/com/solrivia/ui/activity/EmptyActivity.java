/*
 * Displays the activity_empty layout and nothing else; it has no logic, state or navigation of its
 * own.
 */
package com.solrivia.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import org.apache.android.xmpp.R;

/**
 * Almost empty activity
 */
public class EmptyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
    }
}
