/*
 * Decides the first screen from the stored user. With no user it opens AutoRegistration, with an
 * unverified user it opens Verification, and with a verified user it opens ChatActivity. Each
 * branch finishes this activity.
 */
package org.apache.android.xmpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.dorneren.model.UserRecord;
import com.dorneren.core.common.ErrorLogger;

public class Welcome extends Activity {
	UserRecord user;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.welcome);
			user = SolriviaApplication.getUser_2();
           
           // If routing throws, the error is logged and the welcome layout stays on screen.
           try{
        		if (user == null) {
        			// Start auto registration activity

        			Intent intent = new Intent(this,AutoRegistration.class);
        			// NO_HISTORY keeps the opened screen out of the back stack once the user
        			// leaves it.
        			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        			startActivity(intent);
        			finish();
        			return;
        		 
        		} else if (user != null && user.verified == false) {

        			Intent intent = new Intent(this, Verification.class);
        			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        			startActivity(intent);
        			finish();
        			return;
       				
                } else if (user != null && user.verified == true) {
                	Intent intent = new Intent(this, ChatActivity.class);
        			// The chat screen starts with NEW_TASK rather than NO_HISTORY, so it stays in
        			// history.
        			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			startActivity(intent);
        			finish();
        			return;
                }
           }catch(Exception e){ErrorLogger.log(e);}
		}

		@Override
		protected void onResume() {
				super.onResume();
		}

		@Override
		protected void onPause() {
			super.onPause();
		}


}
