/*
 * Registration screen that takes a country and phone number and then starts registration in the
 * background. At creation it fills the country spinner from a string array and picks a country
 * from the SIM. It wires up CountrySelectedListener, which sets the shared static countryCode, and
 * RegisterClickListener, which calls registerUser. registerUser checks the input, formats the
 * number into JID and runs ProgressRegister, which sets password and sends errors back through
 * showErrorDialog. The progress dialog is shown and hidden by runnables posted to progressHandler,
 * and the two completion methods create the user record and move on to the next screen.
 */
package org.apache.android.xmpp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneren.activities.fragments.ErrorDialogFragment;
import com.dorneren.common.util.ErrorLogger;
import com.dorneren.xmpp.listeners.DialogListener;
import com.dorneren.xmpp.managers.AnalyticsManager;
import com.dorneren.xmpp.managers.ConnectionManager;
import com.dorneren.xmpp.managers.ConnectionManager2;
import com.dorneren.xmpp.managers.NetworkConnectivityReceiver;

import java.lang.ref.WeakReference;

public class AutoRegistration extends FragmentActivity implements DialogListener{
	
	Typeface latoLig;
	private Spinner selectedCountry;
   	private EditText enter_phone_number;
	TextView registerToSolrivia,welcome1,sendNumberText,numberView,welcome2;
	String [] countries;
	Resources res;
	private String phoneNumber ="";
	ProgressDialog vProgress;
	/**
	 * Raw entries of the country array; each must split on commas into at least three fields,
	 * since both fill loops copy fields 0 to 2.
	 */
	String[] codeAndCountry;
	String[] dialingCodes;
	String [][] combinedCountryCodeList;
 	/**
 	 * Set on the background thread by ProgressRegister and read later by
 	 * ManualRegistrationComplete.
 	 */
 	String password;
	String JID ="";
 	/**
 	 * SIM line number, if the SIM reports one; ProgressRegister compares its formatted form with
 	 * JID to choose auto or sms registration.
 	 */
 	String simNumber="";
    private Button register;
 	Context context = this;
	
	/**
	 * Built with the activity, so runnables posted here run on the thread that created the
	 * activity, which lets background code show or hide the dialog.
	 */
	private final Handler progressHandler = new Handler();
    /**
     * Weak reference, so holding this screen in a static field does not keep a finished activity
     * alive.
     */
    public static WeakReference<DialogListener> regListener;
	static String countryCode = "";


	@Override
	public void onFinishDialogListener(String sourceMsg) {
		
	}
	final void closeDialog()
    {
        progressHandler.post(new DismissProgressRunnable(this));
    }
	  /**
	   * Refills combinedCountryCodeList, then returns the first row whose third field contains the
	   * code; matching uses contains, so array order settles overlaps. If nothing matches, the
	   * loop ends at codeAndCountry.length, a toast asks for a country and 0 is returned.
	   */
	  private int getPositionFromCountryCode(String countryCode){
		  
		for(int i=0;i<combinedCountryCodeList.length;i++)
		{
			String []list = codeAndCountry[i].split(",");
			for(int j=0;j<3;j++){
				combinedCountryCodeList[i][j]=list[j];
			}
		}
		
		int countryPosition = 0;
		for(countryPosition =0;countryPosition<codeAndCountry.length;countryPosition++){
        	if(combinedCountryCodeList[countryPosition][2].contains(countryCode)){
        		break;
        	}
        }
        
        if(countryPosition == codeAndCountry.length){
        	Toast validToast = Toast.makeText(getBaseContext(), getResources().getString(R.string.select_country), Toast.LENGTH_SHORT);
        	validToast.setGravity(Gravity.CENTER, 0, 0);
			validToast.show();
			return 0;
        }else{
        	return countryPosition;
        }
   	 } 
	
	   
	/**
	 * Checks run in order and only the first failure is reported: empty phone, empty country code,
	 * no connectivity, then a number that formats to null or empty, which also clears the field.
	 * Only when all pass does ProgressRegister start, and it reports its own errors later.
	 */
	final void registerUser()
	{
		
		phoneNumber = enter_phone_number.getText().toString();
		String error = "";
		if(phoneNumber.isEmpty()){
			error = "Phone is empty";
		}else if (countryCode.isEmpty()){
			error = "Country code is empty";
		}else if (!NetworkConnectivityReceiver.isConnected(SolriviaApplication.context)){
			error = "Internet is not working";
		}else{
			
			JID = ConnectionManager.properFormatPhoneNo(phoneNumber,countryCode);
			
		
			if(JID != null && !JID.isEmpty()){
				try {
					AnalyticsManager.getInstance().trackEvent("Registration", "Entered Phone Number");
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
				new ProgressRegister(this).execute();
			}else{
				
				enter_phone_number.setText("");
				error = "Invaild Phone Number";
			}
		}
		if(!error.isEmpty()){
			showErrorDialog(error);
		}
	}
	
/**
 * Builds each spinner label as field 0, a space, then field 1, so an entry that splits into x, y
 * and z shows as x y. CountrySelectedListener later cuts the label at the first space.
 */
private void setListViewForSpinner(){
		
		
		String list[] = new String[codeAndCountry.length];
		
		for(int i=0;i<codeAndCountry.length;i++){
			String []country = codeAndCountry[i].split(",");
			for(int j=0;j<3;j++){
				combinedCountryCodeList[i][j]=country[j];
			}
			list[i] = combinedCountryCodeList[i][0] + " " + combinedCountryCodeList[i][1];
		}
		
		
		ArrayAdapter<String>  adapter = new ArrayAdapter<String>(AutoRegistration.this, android.R.layout.simple_spinner_item,list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		selectedCountry.setAdapter(adapter);
	}
	
	/**
	 * Walks the view tree depth first; every TextView subclass, including EditText and Button,
	 * gets the regular font through its own createFromAsset call.
	 */
	private void setTypeFaceForViewGroup(ViewGroup vg){
		
		for (int i=0;i<vg.getChildCount();i++){
			if (vg.getChildAt(i) instanceof ViewGroup){
				setTypeFaceForViewGroup((ViewGroup)vg.getChildAt(i));
			} else if (vg.getChildAt(i) instanceof TextView){
				((TextView)vg.getChildAt(i)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Lato-Reg.ttf"));
			}
		}
	}
	
	/**
	 * Picks the spinner's first position: 0 when there is no SIM or the SIM reports no country,
	 * otherwise the position from getPositionFromCountryCode. The local countryCode is the SIM's
	 * ISO code and hides the static field.
	 */
	private void setupDefaultCountry() {
		TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		
		int simState = tMgr.getSimState();
	 	
		if(simState == TelephonyManager.SIM_STATE_ABSENT)
		{
			selectedCountry.setSelection(0);
			
		}else{
			String countryCode = tMgr.getSimCountryIso().toUpperCase();
			
			if(tMgr.getLine1Number()!=null)
				simNumber = tMgr.getLine1Number();
			
			if("".equals(countryCode))
			{
				selectedCountry.setSelection(0);
				
			 
			} 			else {
	 			int countryPosition = getPositionFromCountryCode(countryCode);
	 			selectedCountry.setSelection(countryPosition);
	 			
	 		 } 
		}
		
		
 	}
	
	final void showDialog()
    {
        progressHandler.post(new ShowProgressRunnable(this));
    }
	
	/**
	 * Creates the user record, stores the password, connects and logs analytics before leaving for
	 * the chat screen. Any exception is logged and only the dialog is closed, so the user stays on
	 * this screen.
	 */
	public void AutoRegistrationComplete(String password)
	{
		try{
			SolriviaApplication.createInitialUserRec(JID, password,countryCode,phoneNumber);
			ConnectionManager.getInstance().saveUserAutoRegistrationInfo(password);
			ConnectionManager2.getInstance(context, null).connect();
			tagAutoRegistration();
			closeDialog();
	      	Intent chatIntent = new Intent(AutoRegistration.this, ChatActivity.class);
			finish();
			startActivity(chatIntent);
			
		}catch(Exception e){
			
			ErrorLogger.log(e);
			closeDialog();
		}
		
	}
	
	/**
	 * Uses the password ProgressRegister set. The verification screen starts with NO_HISTORY, so
	 * it is not kept on the back stack once the user leaves it, and this activity also finishes.
	 */
	public void ManualRegistrationComplete()
	{
		try{
			SolriviaApplication.createInitialUserRec(JID, password,countryCode,phoneNumber);
			closeDialog();
			Intent intent1 = new Intent(AutoRegistration.this,Verification.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    	startActivity(intent1);
	    	finish();
		}catch(Exception e){
			
			ErrorLogger.log(e);
			closeDialog();
		}
		
	}
	
	
	public void addListenerOnSelectedCountrySpinner(){
		
		
		selectedCountry.setOnItemSelectedListener(new CountrySelectedListener(this));
		
		 
	}

	
    @Override
    protected void onCreate(Bundle icicle)
    {
        // Order matters: the array is loaded and combinedCountryCodeList allocated before
        // setListViewForSpinner fills it, and the adapter and listener are in place before
        // setupDefaultCountry selects a position. The whole tree gets the regular font before the
        // title gets the light one.
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.auto_register);

         selectedCountry = (Spinner) findViewById(R.id.selected_country);
         enter_phone_number = (EditText) findViewById(R.id.enter_phone_number);
         enter_phone_number.setTextSize(20.0f);
         setTypeFaceForViewGroup((ViewGroup)enter_phone_number.getRootView());
 	     register = (Button) findViewById(R.id.registration);
 	     latoLig = Typeface.createFromAsset(getAssets(), "fonts/Lato-Lig.ttf");
 	     registerToSolrivia = (TextView) findViewById(R.id.register_to_solrivia);
   	     registerToSolrivia.setTypeface(latoLig);
   	     vProgress = new ProgressDialog(context);
   	     res = getResources();
   	     codeAndCountry =  res.getStringArray(R.array.country_codes_array);
   	     combinedCountryCodeList = new String[codeAndCountry.length][3];
   	     setListViewForSpinner();
		 addListenerOnSelectedCountrySpinner();
		 setupDefaultCountry();
   		 regListener = new WeakReference<DialogListener>(this);
		register.setOnClickListener(new RegisterClickListener(this));
    }
    
    /**
     * commit blocks until the values are stored; ProgressRegister calls this from its background
     * thread before registering, and any failure is only logged.
     */
    public void saveInitialPhoneNumberAndPassword(String phoneNumber,String password,String countryCode){
    	try{
	        SharedPreferences.Editor editor = SolriviaApplication.settings.edit();
			editor.putString("initial_phone_number",phoneNumber);
			editor.putString("initial_password",password);
			editor.putString("initial_country_code",countryCode);
			editor.commit();
    	}catch(Exception e){
    		ErrorLogger.log(e);
    	}
    }
    
    public void showErrorDialog(String message){
    	try{
    		// remove an error dialog that is still shown before showing the new one
             ErrorDialogFragment fragmentTwo  = (ErrorDialogFragment)getSupportFragmentManager().findFragmentByTag("error_dialog"); 
			 if(fragmentTwo != null){
	         	getSupportFragmentManager().beginTransaction().remove(fragmentTwo).commit();
	         }
		  
			ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();					                	 				                	
			errorDialogFragment.setStyle(ErrorDialogFragment.STYLE_NORMAL, R.style.Dialog);
			errorDialogFragment.setMessage(message);
			errorDialogFragment.show(getSupportFragmentManager(), "error_dialog");
    	}catch(Exception e){
    		ErrorLogger.log(e);
    	}
    }
    
    public void tagAutoRegistration(){
		try {
			AnalyticsManager.getInstance().trackEvent("Registration", "Auto registered");
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
    }
    

      
 

      
 }
