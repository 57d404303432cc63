/*
 * Counts down for the verification screen. Each tick shows the screen's fill image and rewrites
 * its callback text with the remaining whole seconds in a colored font tag, followed by a suffix.
 * On finish it shows the button and image it was given and sets the finished text.
 */
package org.apache.android.xmpp;

import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class Verification$MyCounter extends CountDownTimer
{
	final Verification verification;
	private final String endPart;
	private final ImageView image;
	private final Button button;
	private final String textViewText;
	
	public Verification$MyCounter(Verification verification,long millisInFuture, long countDownInterval,String extraText,String textViewText,Button button,ImageView image) {
		super(millisInFuture, countDownInterval);
		this.verification = verification;
		this.textViewText=textViewText;
		this.button=button;
		this.endPart=extraText;
		this.image=image;
	}

	@Override
	public void onFinish() {
		button.setVisibility(View.VISIBLE);
		verification.callCodeText.setText(textViewText);
		image.setVisibility(View.VISIBLE);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		verification.fillView1.setVisibility(View.VISIBLE);
		// Integer division truncates, so with 119500 ms left the text shows 119, and the suffix
		// follows after a space.
		verification.callCodeText.setText(Html.fromHtml(verification.getString(R.string.request_another_callback)+" "+"<font color=\"#91ce55\" >"+millisUntilFinished/1000+"</font> "+endPart));
	}
	

}
