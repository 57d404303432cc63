package org.apache.android.xmpp;

import android.content.Intent;
import android.os.AsyncTask;

import com.dorneren.core.common.Session;
import com.dorneren.xmpp.managers.NetworkConnectivityReceiver;
import com.dorneren.xmpp.managers.ConnectionManager;

import org.jivesoftware.smack.XMPPException;

/**
 * AsyncTask class to run background activity, which a problem or errors can be reported from,
 * In this class the xmpp connection will be started and if the xmpp connection and authentication succeed
 * that means that the code is verified
 **/
class Verification$ProgressVerification extends AsyncTask<String, Void, Boolean>{
	
	/**
	 * An empty string means success; every failure path sets a message, which onPostExecute shows.
	 */
	String errorMessage="";
	String suppliedPassWord;
	final Verification verification;

	public Verification$ProgressVerification(Verification verification, String suppliedPassWord) {
		this.verification = verification;
		this.suppliedPassWord=suppliedPassWord;
	}
	
	@Override
	protected void onPreExecute() {
		verification.showDialog();
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		try
		{
			if (verification.userRec != null && NetworkConnectivityReceiver.isConnected(SolriviaApplication.context)) 
			{
				// set the supplied password to the current user
				Session.currentUser = verification.userRec;
				// The password derived from the entered code replaces the shared session user's
				// password before connecting. A successful connect and login is what counts as
				// verification.
				Session.currentUser.password = suppliedPassWord;
				ConnectionManager.getInstance(verification.context, null).connect();
			}
			else 
			{
				errorMessage="Internet is not working";
			}			
		}catch (XMPPException e) {
			if (e != null && e.getMessage() != null && !e.getMessage().isEmpty()) {
				errorMessage=e.getMessage();
			} else {
				errorMessage="Unknown Exception";
			}
		}
		 catch (Exception e) {
			if (e != null && e.getMessage() != null && !e.getMessage().isEmpty()) {
				errorMessage=e.getMessage();
			} else {
				errorMessage="Unknown Exception";
			}
		}
		// This always returns true; the outcome is carried only by errorMessage.
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean done) 
	{
		verification.closeDialog();
		Intent i;
		if(done&&errorMessage.isEmpty())
		{
			if(verification.timer!=null)
			{
			 verification.timer.cancel();
			}
			//Set the user verified flag to true
			SolriviaApplication.setUserVerified(true);
			//Tag event when user code verified correctly
			verification.tagEventVerified();
			i = new Intent(verification, ChatActivity.class);
		}
		else
		{
			// Clearing the field triggers onTextChanged with length 0, so no new check starts
			// until four characters are typed again.
			verification.verificationCode.setText("");
			verification.showErrorDialog(errorMessage);
			return;
		}

		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		verification.startActivity(i);
		verification.finish();
	}
	
}
