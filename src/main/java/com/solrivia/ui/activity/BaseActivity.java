/*
 * Activities extending this class are registered as AppUtils subscribers from onStart until
 * onStop, registering after super.onStart and unregistering before super.onStop.
 */
package com.solrivia.ui.activity;

import android.app.Activity;

import com.solrivia.app.AppUtils;

public abstract class BaseActivity extends Activity {
	@Override
	protected void onStart() {
		super.onStart();
		AppUtils.registerSubscriber(this);
	}

	@Override
	protected void onStop() {
		AppUtils.unregisterSubscriber(this);
		super.onStop();
	}
}
