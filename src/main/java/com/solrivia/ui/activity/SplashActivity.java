package com.solrivia.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.Window;

import com.solrivia.app.App;

import org.apache.android.xmpp.R;

/**
 * Splash screen, shown at most once a day before the welcome screen.
 */
public class SplashActivity extends Activity {
	private final static long SPLASH_TIMEOUT = 2000;

	private final Handler handler = new Handler();

	@Override
	protected void onNewIntent(final Intent intent) {
		// Ignored
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long lastRan = App.prefs.getLong("app_previous_splash_time", 0);
		// Shown on the first run, or once more than 24 hours have passed since it was last shown.
		boolean show = lastRan == 0 || lastRan + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis();
		if (show) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.splash_screen);

			// The time is saved only when the splash is actually shown.
			App.prefs.edit().putLong("app_previous_splash_time", System.currentTimeMillis()).apply();
			handler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					goToWelcome();
				}
			}, SPLASH_TIMEOUT);
		} else {
			goToWelcome();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(MotionEvent.ACTION_DOWN == event.getAction()) {
			// Drops the pending delayed call so goToWelcome does not run a second time.
			handler.removeCallbacksAndMessages(null);
			goToWelcome();
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void goToWelcome() {
		startActivity(new Intent(this, WelcomeActivity.class));
		finish();
		overridePendingTransition(0, 0);
	}
}
