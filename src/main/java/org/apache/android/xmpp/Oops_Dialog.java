/*
 * Shows a confirmation dialog with no title bar and reports the user's choice to the hosting
 * activity. The message may be replaced by the text ConnectionManager.formatNumber returns. Each
 * button dismisses the dialog and then calls onFinishDialogListener, with "cancel" or "ok". The
 * okay path first clears the stored registration through the application singleton. The host
 * activity must implement DialogFinishListener, because each click casts getActivity() to it.
 */
package org.apache.android.xmpp;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dorneren.xmpp.callbacks.DialogFinishListener;
import com.dorneren.xmpp.managers.ConnectionManager;

public class Oops_Dialog extends DialogFragment {
	
	public Oops_Dialog() {
		
	}
	
	public static Oops_Dialog newInstance() {
	
	Oops_Dialog frag = new Oops_Dialog();
		
	return frag;
	
	}
	
	@Override
	public void dismiss() {
	super.dismiss();
	}
	
	
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// The no-title feature has to be requested before the dialog's content view is set, which is why
// this is the first step.
getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

View view = inflater.inflate(R.layout.oops_dialog, container);

final Button okayButton = (Button) view.findViewById(R.id.okay_verify);
final Button cancelButton = (Button) view.findViewById(R.id.cancel_verify);
TextView msgTxt = (TextView) view.findViewById(R.id.msg_text); 

String format = ConnectionManager.formatNumber();

// When formatNumber yields null or an empty string, the layout's own message text stays.
if (format != null && !format.isEmpty())
	msgTxt.setText(ConnectionManager.formatNumber());

cancelButton.setOnClickListener(new View.OnClickListener() {
	
	public void onClick(View view) {
		
		// close the dialog
		dismiss();
		
		// Meanwhile communicate with events to the Activity
		((DialogFinishListener) getActivity()).onFinishDialogListener("cancel");
	}
});

okayButton.setOnClickListener(new View.OnClickListener() {
	
	public void onClick(View view) {
		
		// close the dialog
		dismiss();
		
		// Removes the saved phone and password and resets the verified flags before the activity
		// hears "ok".
		SolriviaApplication.getInstance().clearRegistartionStatus(); 
		
		// Meanwhile communicate with events to the Activity
		((DialogFinishListener) getActivity()).onFinishDialogListener("ok");
	}
});

return view;

}

	
}
