/*
 * Hides the progress dialog if it is showing; posted through AutoRegistration.closeDialog.
 */
package org.apache.android.xmpp;

class DismissProgressRunnable implements Runnable {
	DismissProgressRunnable(AutoRegistration parent){
		this.parent = parent;
	}
	final AutoRegistration parent;
	public void run() {
		if (parent.vProgress.isShowing())
        {
			parent.vProgress.dismiss();
        }
    }
}
