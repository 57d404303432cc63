/*
 * Passes each click to the parent's registerUser, which checks the input and starts registration.
 */
package org.apache.android.xmpp;

import android.view.View;

class RegisterClickListener implements View.OnClickListener {
	RegisterClickListener(AutoRegistration parent){
		this.parent = parent;
	}
	final AutoRegistration parent;
	public void onClick(View v) {
			
		this.parent.registerUser();
	}
}
