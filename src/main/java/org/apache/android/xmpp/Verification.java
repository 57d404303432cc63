/*
 * Lets the user enter the four-character code sent for their number. Reaching four characters
 * turns the code into a password and runs ProgressVerification, which calls back showDialog,
 * closeDialog, showErrorDialog and tagEventVerified. Meanwhile a two-minute MyCounter countdown
 * runs. When it ends, the call-me button appears. Pressing that button requests a callback and
 * starts a second countdown that reveals the help button. The edit-number button stops the
 * countdown and opens a dialog, and its result returns through onFinishDialogListener. The timer
 * field and four boolean flags are shared between these handlers and decide which countdown is
 * restored.
 */
package org.apache.android.xmpp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorneren.model.UserRecord;
import com.dorneren.activities.fragments.ErrorDialogFragment;
import com.dorneren.core.common.ErrorLogger;
import com.dorneren.xmpp.listeners.DialogResultListener;
import com.dorneren.xmpp.managers.RegistrationManager;

public class Verification extends FragmentActivity implements DialogResultListener {
	/**
	 * The activity itself, used as the progress dialog's owner and passed by ProgressVerification
	 * to the connection manager.
	 */
	Context context=this;
	private  Button editNumber; 
	private TextView userPhoneNumber;
	private String userphnnumber;
	
	// Will Send a message to UI
	private final Handler progressHandler = new Handler();
	// shows the progress of the back ground activity
	ProgressDialog vProgress;
	// the code that user enter
	EditText verificationCode ;
	// This image used to fill the call me back button automatically
	ImageView fillView1;
	// call me back to u text view
	TextView callCodeText;
	// text shown after the remaining seconds
	String countdownSuffix;	
	// MyCounter will call when the count down finished then finishedText will assigned to call me back to you text view
	String finishedText;
	// call me button
	Button callCodeButton;
	// help me button
	Button helpMe;
	
	/**
	 * The countdown currently running. It is replaced each time a countdown starts and set to null
	 * when a code is entered or the activity is destroyed.
	 */
	Verification$MyCounter timer;
	
	// instance to current user
	UserRecord userRec;
	/**
	 * 120000 ms with 1000 ms ticks gives a two-minute countdown updated once a second.
	 */
	private final int TIMER_START=120000;	
	private final int TIMER_END=1000;
	/**
	 * The two used flags record which button was pressed, and the two visible flags record which
	 * countdown was already restarted from the dialog. onFinishDialogListener reads all four.
	 */
	boolean callCodeTimerUsed=false;
	boolean helpMeCodeTimerUsed=false;
	private boolean helpMeButtonVisible=false;
	private boolean callMeCodeButtonVisible=false;
	
	/**
	 * Called when the activity is first created.
	 **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.verification);
		editNumber = (Button) findViewById(R.id.edit_number);
		// Starts from the root view so every TextView in the layout gets the font, which requires
		// the content view to be set first.
		setTypeFaceForViewGroup((ViewGroup) editNumber.getRootView());
		editNumber.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(timer!=null)
				{	
				 // Stopping the countdown keeps its onFinish from showing buttons again while the
				 // dialog is open.
				 try{timer.cancel();}catch(Exception e){
				e.printStackTrace();
				 }
				}
				callCodeText.setVisibility(View.GONE);
				callCodeButton.setVisibility(View.GONE);
				helpMe.setVisibility(View.GONE);
				showEditDialog();
			}
		});
		callCodeText=(TextView)findViewById(R.id.call_help_text);
		userPhoneNumber=(TextView)findViewById(R.id.user_number);
		vProgress=new ProgressDialog(context);
		userphnnumber	= RegistrationManager.formatNumber();
		if (userphnnumber != null && !userphnnumber.isEmpty()) {
			userPhoneNumber.setText(userphnnumber);
			// Up to 50 characters uses 20dip; 51 or more uses 16dip.
			if(userPhoneNumber.length()<=50){
				userPhoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			}
			else if(userphnnumber.length()>=50){
				userPhoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			}
		}
		callCodeButton=(Button)findViewById(R.id.call_me_button);
		helpMe=(Button)findViewById(R.id.help_me);
		fillView1=(ImageView)findViewById(R.id.fill_view1);

		verificationCode=(EditText)findViewById(R.id.verification_code);
		verificationCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
						final String enteredCode = s.toString();
						final int length=enteredCode.length();
						// This runs on every edit but only when the text is exactly four
						// characters. Typing "1234" starts verification. Pasting five characters
						// does not, while deleting back to three and retyping starts it again.
						if (length==4) {

							callCodeButton.setVisibility(View.GONE);
							callCodeText.setVisibility(View.GONE);
							// then generate the password using the entered code
							final String suppliedPassWord = RegistrationManager.generatePassword(verificationCode.getText().toString().trim());
							// Cancelling and clearing the timer stops the countdown from changing
							// the hidden text, and ProgressVerification's own cancel is skipped.
							if(timer!=null)
							{
								timer.cancel();
								timer=null;
							}
							new Verification$ProgressVerification(Verification.this, suppliedPassWord).execute();
						}
					}

			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

		});

		countdownSuffix = getString(R.string.minutes_remaining);
		finishedText = getString(R.string.callback_request_has_been_made);
		
		// The first countdown ends by revealing the call-me button.
		timer = new Verification$MyCounter(this, TIMER_START, TIMER_END, countdownSuffix, finishedText, callCodeButton, fillView1);
		timer.start();

		helpMe.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// This flag makes a later dialog cancel skip restoring the help countdown.
				helpMeCodeTimerUsed=true;
				if(timer!=null)
				{
					timer.cancel();
				}
				// Builds an email whose text includes the formatted number, and the chooser lets
				// the user pick the app.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@company.example"});
				intent.putExtra(Intent.EXTRA_SUBJECT, "[Android]"+ getString(R.string.verification_failed));
				intent.putExtra(Intent.EXTRA_TEXT,getString(R.string.need_to_verify)+"  "+RegistrationManager.formatNumber()+"  "+getString(R.string.tried_multiple_times));
				startActivity(Intent.createChooser(intent, "Contact us via Email about Registration Problem"));
			}
		});
		
		callCodeButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Once the call-me button is pressed, a later dialog cancel skips both call-me
				// branches. This second countdown reveals the help button.
				callCodeTimerUsed=true;
				countdownSuffix = getString(R.string.validation_code_phone);
				finishedText = getString(R.string.send_code_again);
				try{timer = new Verification$MyCounter(Verification.this, TIMER_START, TIMER_END, countdownSuffix, finishedText, helpMe, fillView1);}catch(Exception e){}
				timer.start();
				try{
					// Failures of the callback request or event tag are only logged, because the
					// countdown has already started.
					RegistrationManager.getInstance().sendSmsOrCallbackRequest("callback");
					com.dorneren.xmpp.managers.EventTracker.getInstance().tagEvent("Registration", "Requested call back");
				}
				catch(Exception e){ErrorLogger.log(e);}
				callCodeButton.setVisibility(View.GONE);
			}
		});
		// ProgressVerification needs this user. If it is null, it reports the no-connection error
		// instead of connecting.
		userRec=SolriviaApplication.getUser_2();
    	try{((TextView) findViewById(R.id.checkin_title)).setTypeface(SolriviaApplication.getHeaderFont());}catch(Exception e){ErrorLogger.log(e);}

	}

	/**
	 * Closes the progress dialog.
	 */
	final void closeDialog() {
		// Posting to a handler created on the main thread keeps dialog changes on the UI thread
		// and in order, since ProgressVerification also calls this. It dismisses only if the
		// dialog is showing.
		progressHandler.post(new Runnable() {

			@Override
			public void run() {
				if (vProgress.isShowing()) {
					vProgress.dismiss();
				}

			}
		});
	}

	/**
	 * Opens the dialog shown when the user clicks the edit phone number button.
	 */
	final void showEditDialog() {

		try {
			FragmentManager fm = getSupportFragmentManager();
			Oops_Dialog suDialog = new Oops_Dialog();
			int style = 0, theme = 2131492875;
			suDialog.setStyle(style, theme);
			suDialog.show(fm, "edit_help");
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

	}

	final void showDialog() {
		progressHandler.post(new Runnable() {

			@Override
			public void run() {
				// Skips the call if the dialog is already up, so repeated calls do not show it
				// twice.
				if (!vProgress.isShowing()) {

					vProgress.setMessage(getString(R.string.login));
					vProgress.show();
				}

			}
		});
	}

	/**
	 * Displays an error dialog when problem occurs
	 **/
	final void showErrorDialog(final String message) {
		try {
			FragmentManager fm = getSupportFragmentManager();
			ErrorDialogFragment exDialog = new ErrorDialogFragment();
			int style = 0, theme = 2131492875;
			exDialog.setStyle(style, theme);
			exDialog.setErrorMessage(message);
			exDialog.show(fm, "error_dialog");
			
			//Tag event if user failed to verify
			try{
				// Only errors containing this text are tagged as a wrong code; other errors are
				// just shown.
				if(message.contains("SASL authentication failed"))
					com.dorneren.xmpp.managers.EventTracker.getInstance().tagEvent("Registration", "Entered wrong verification code ");
			}
			catch(Exception e){ErrorLogger.log(e);}
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/***
	 * Tag event verified
	 */
	final void tagEventVerified(){
		// A tracking failure is logged and does not stop the move to the chat screen.
		try{
			com.dorneren.xmpp.managers.EventTracker.getInstance().tagEvent("Registration", "Entered  correct verification code ");
			com.dorneren.xmpp.managers.EventTracker.getInstance().tagEvent("Registration","Registration complete ");
		}
		catch(Exception e){ErrorLogger.log(e);}
	}
	
	/**
	 * Handles the result of the edit dialog: on cancel it restarts a countdown
	 * or shows the pending button again, otherwise it returns to the welcome screen.
	 */
	@Override
	public void onFinishDialogListener(String result) {
		
		// On cancel, the branches are checked in order. If call-me was never pressed and nothing
		// was restarted, the first countdown restarts. If that restart already happened, only the
		// call-me button is shown. If call-me was pressed, the help countdown restarts once, and
		// later cancels only show the help button. If both buttons were pressed, nothing is
		// restored.
		if (result.equals("cancel")) {
			if ((!callCodeTimerUsed&&!callMeCodeButtonVisible)) {
					countdownSuffix = getString(R.string.minutes_remaining);
					finishedText=getString(R.string.callback_request_has_been_made);
					timer = new Verification$MyCounter(this, TIMER_START, TIMER_END, countdownSuffix,finishedText,callCodeButton,
							fillView1);
					timer.start();
					callCodeText.setVisibility(View.VISIBLE);
					callMeCodeButtonVisible=true;
			}
			else if(!callCodeTimerUsed&&callMeCodeButtonVisible){
				callCodeButton.setVisibility(View.VISIBLE);
				callCodeText.setText(R.string.callback_request_has_been_made);
				callCodeText.setVisibility(View.VISIBLE);

			}
			else if(!helpMeCodeTimerUsed&&!helpMeButtonVisible)
			{
					countdownSuffix = getString(R.string.validation_code_phone);
					finishedText=getString(R.string.send_code_again);
					timer = new Verification$MyCounter(this, TIMER_START, TIMER_END, countdownSuffix,finishedText,helpMe,
							fillView1);
					timer.start();
					callCodeText.setVisibility(View.VISIBLE);
					helpMeButtonVisible=true;
			}
			else if(!helpMeCodeTimerUsed&&helpMeButtonVisible)
			{
				helpMe.setVisibility(View.VISIBLE);
				callCodeText.setText(R.string.callback_request_has_been_made);
				callCodeText.setVisibility(View.VISIBLE);

			}
		} else {
			// Any other result clears the used flags and returns to Welcome without keeping it in
			// history, and finish removes this screen.
			callCodeTimerUsed=false;
			helpMeCodeTimerUsed=false;
			Intent i=new Intent(this, Welcome.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);
			finish();
		}
	}
	
	/**
	 * Recurses into nested groups. Button and EditText extend TextView, so they also get the font,
	 * which is loaded from assets once per view.
	 */
	private void setTypeFaceForViewGroup(ViewGroup v) { 
		
		for (int i = 0; i < v.getChildCount(); i++) { 
		if (v.getChildAt(i) instanceof ViewGroup) { 
		setTypeFaceForViewGroup((ViewGroup) v.getChildAt(i)); 
		} 
		else if(v.getChildAt(i) instanceof TextView)
		{
			TextView t=(TextView)v.getChildAt(i);
			t.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Lato-Reg.ttf"));
		}
		} 
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling here stops ticks from updating views of a destroyed activity.
		if(timer!=null)
		{
			timer.cancel();
			timer=null;
		}
		super.onDestroy();
	}

}
