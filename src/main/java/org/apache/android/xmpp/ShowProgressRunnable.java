/*
 * Sets the verifying message and shows the progress dialog unless it is already showing; posted
 * through AutoRegistration.showDialog.
 */
package org.apache.android.xmpp;

class ShowProgressRunnable implements Runnable {
	ShowProgressRunnable(AutoRegistration parent){
		this.parent = parent;
	}
	final AutoRegistration parent;
	public void run() {
		if (!parent.vProgress.isShowing())
        {
			parent.vProgress.setMessage(parent.getString(R.string.verifying));
			parent.vProgress.show();
         }
    }
}
