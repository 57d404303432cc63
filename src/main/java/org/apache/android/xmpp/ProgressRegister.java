/*
 * Registers the account off the UI thread. It shows the progress dialog, derives a password from
 * JID and a random or fixed code, saves the first credentials and registers with a request type of
 * auto or sms. Errors become errorMessage, which onPostExecute shows after closing the dialog;
 * after a successful registration the dialog stays open.
 */
package org.apache.android.xmpp;

import android.os.AsyncTask;

import com.dorneren.common.util.AppConfig;
import com.dorneren.common.util.ErrorLogger;
import com.dorneren.common.util.GroupDomainHolder;
import com.dorneren.xmpp.managers.ConnectionManager;
import com.dorneren.xmpp.managers.ConnectionManager2;
import com.dorneren.xmpp.managers.StorageManager;
import com.dorneren.xmpp.managers.SyncManager;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.XMPPException;

class ProgressRegister extends AsyncTask<Void, Void, Boolean>{
	
	ProgressRegister(AutoRegistration parent){
		this.parent = parent;
	}
	final AutoRegistration parent;
	String formattedSimNumber = "";
	String errorMessage = "";
	@Override
	protected void onPreExecute() {
		parent.showDialog();
	}
	
	@Override
	protected Boolean doInBackground(Void... params){
		
		
		try
		{
			
			SecureRandom rand = new SecureRandom();
			int min =1000, max= 9999;
			// nextInt(8999) gives 0 to 8998, so the code falls between 1000 and 9998; test
			// environments use the fixed code 1234 instead.
			int passwordRandomCode = rand.nextInt(max - min) + min;
			
			if(SolriviaApplication.isTestEnvironment(parent.context))
				parent.password = GroupDomainHolder.generatePassword(parent.JID,1234);
			else
				parent.password = GroupDomainHolder.generatePassword(parent.JID,passwordRandomCode);
 		    Map<String, String> attrs = new HashMap<String, String>();		    
   		    attrs.put("device", "android");
   		   
   		    attrs.put("lang", ConnectionManager.getDeviceLanguage());
   		 	if(parent.simNumber != null && !parent.simNumber.isEmpty()){
 		 		formattedSimNumber = ConnectionManager.properFormatPhoneNo(parent.simNumber,AutoRegistration.countryCode);
 		 	}
 		    
 		 	// auto is requested only when the SIM's own number formats to the same JID the user
 		 	// typed; otherwise sms is requested.
 		 	if(formattedSimNumber != null && !formattedSimNumber.isEmpty() && formattedSimNumber.equalsIgnoreCase(parent.JID)){
 		 		attrs.put("request","auto");
 		 	}else{ 		 	
   		 	attrs.put("request","sms");
 		 	}
   		 	
 		 	
   		 	parent.saveInitialPhoneNumberAndPassword(parent.JID,parent.password,AutoRegistration.countryCode);
   		 	
   		 	ConnectionManager.getInstance().checkIfRegistrationSucceeded();
   		 	ConnectionManager2.getInstance(parent.getBaseContext(), null).register(attrs,parent. JID,parent.password);
			
		}catch(XMPPException e){

			
			// Codes 400 and 409 mark the user as already existing and leave errorMessage empty, so
			// no error dialog follows.
			if(e != null && e.getXMPPError() != null && (e.getXMPPError().getCode() == 400 || e.getXMPPError().getCode()==409)){
				SolriviaApplication.preExistingUser();
			}else if(e != null && e.getMessage() != null && !e.getMessage().isEmpty())
				errorMessage = e.getMessage();
			else
				errorMessage = "Unknown Exception";
 		}catch(Exception e){	
 			
			ErrorLogger.log(e);
			
			if(e != null && e.getMessage() != null && !e.getMessage().isEmpty())
				errorMessage = e.getMessage();
			else
				errorMessage = "Unknown Exception";

		}
		
 		
 	
 		// Runs whatever happened above, and the only return gives true, so onPostExecute decides
 		// on errorMessage alone.
 		StorageManager.getInstance().saveContact(parent.JID + "@" + AppConfig.DOMAIN);
		SyncManager.getInstance().saveOwnContact(parent.JID + "@" + AppConfig.DOMAIN);
 
		
		return true; 
	}
	
	@Override
	protected void onPostExecute(Boolean result){
		
		try{
 		if(!result || !errorMessage.isEmpty()){
 			
 			parent.closeDialog();
			parent.showErrorDialog(errorMessage);
			
		}
		}catch(Exception e){
			
			ErrorLogger.log(e);
		}
   }
}
