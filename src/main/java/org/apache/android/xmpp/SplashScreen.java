/*
 * Splash activity that, when created, starts push registration, passes the SIM carrier code to
 * ConnectionManager.checkProxyInfo and asks MainService to connect. It then schedules a switch to
 * Welcome after splashTime milliseconds. A touch-down ends the wait early by cancelling the
 * pending runnable and taking the same path. onDestroy also removes pending callbacks, so the
 * delayed runnable cannot open Welcome after the activity is gone.
 */
package org.apache.android.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;

import com.google.android.gcm.b;
import com.solrivia.android.push.PushRegistration;
import com.dorneren.core.common.ErrorLogger;
import com.dorneren.xmpp.managers.MainService;
import com.dorneren.xmpp.managers.ConnectionManager;

public class SplashScreen extends Activity {
	/**
	 * Delay in milliseconds before the automatic switch; 2000 gives a two-second splash unless the
	 * screen is touched.
	 */
	private int splashTime = 2000;
	private final Handler mHandler = new Handler();

	final void finishSplashAndShowWelcome() {
		try{
			// An exception here is logged and does not stop the switch to Welcome.
			b.d(this);			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		finish();
		Intent welcome = new Intent(this, Welcome.class);
		startActivity(welcome);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);

		// Adding the google cloud sender id
		new PushRegistration(SolriviaApplication.context, "YOUR_GCM_SENDER_ID").register(this);

		ConnectionManager.getInstance().checkProxyInfo(SolriviaApplication.getSimCarrier());

		mHandler.postDelayed(new Runnable() {
			public void run() {

				// Reloads the saved user before Welcome opens, so Globals.currentUser reflects the
				// current preferences.
				SolriviaApplication.loadUser();
				finishSplashAndShowWelcome();

			}
		}, splashTime);

		try {
			Intent i = new Intent(
					"com.dorneren.xmpp.action.CONNECT", 
					null, 
					SplashScreen.this, 
					MainService.class);

			startService(i);		

		} catch (Exception e) {
			ErrorLogger.log(e);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mHandler != null) {
				// Removes the scheduled runnable so it does not switch screens a second time.
				mHandler.removeCallbacksAndMessages(null);
			}
			SolriviaApplication.loadUser();
			finishSplashAndShowWelcome();
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
