/*
 * Confirms deleting the account on the server. On confirm, the main thread dismisses the dialog
 * and shows a non-cancelable busy dialog. A background task then logs the event, stores
 * "unregister_confirmed" in App.prefs, sends an UnregisterRequest IQ of type SET with a random
 * UUID id through IqRequests.sendIqAndWait, and posts UnregisterEvent only for a RESULT reply. The
 * busy dialog is hidden on the main thread afterwards.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import analytics.Analytics;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.comm.xmpp.managers.UnregisterRequest;
import com.solrivia.comm.xmpp.managers.IqRequests;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AlertDialogFragment;
import com.solrivia.ui.util.DialogUtils;

import de.greenrobot.event.EventBus;

import events.UnregisterEvent;

import java.util.UUID;

import org.apache.android.xmpp.R;
import org.jivesoftware.smack.packet.IQ;

public final class UnregisterDialog extends AlertDialogFragment
{
    @Override
    public final Dialog onCreateDialog(Bundle bundle)
    {
        // The title and the positive button use the same string resource.
        return showAlert(R.string.unregister_positive_button_text_final, R.string.unregister_confirm_text, R.string.unregister_positive_button_text_final, new Runnable() {
            @Override
            public final void run()
            {
                AppUtils.postToMainThread(new Runnable() {
                    @Override
                    public final void run()
                    {
                        DialogUtils.dismissDialogFragmentSafely(UnregisterDialog.this);
                        // The host is fetched once and captured, so the busy dialog is hidden on
                        // the same activity it was shown on.
                        final ChatActivity chatactivity = (ChatActivity)UnregisterDialog.this.getActivity();
                        if (chatactivity != null)
                        {
                            DialogFragment dialogfragment = DialogUtils.showBusyDialog((Activity) chatactivity);
                            // Not cancelable, so the user cannot dismiss the busy dialog while the
                            // request is waiting for a reply.
                            if (dialogfragment != null)
                                dialogfragment.setCancelable(false);
                        }
                        AppUtils.execute2(new Runnable() {
                            @Override
                            public final void run()
                            {
                                Analytics.logEvent2("unregister", new String[0]);
                                // Written before the request is sent, so the flag is stored even
                                // when no reply arrives.
                                App.prefs.edit().putBoolean("unregister_confirmed", true).apply();
                                IQ iq = new UnregisterRequest();
                                iq.setPacketID(UUID.randomUUID().toString());
                                iq.setType(IQ.Type.SET);
                                // A confirmed removal posts UnregisterEvent, on which ChatActivity
                                // wipes the local data. The busy dialog is hidden either way.
                                try {
                                    final IQ reply = IqRequests.sendIqAndWait(iq, null);
                                    // Any reply type other than RESULT, such as an error, posts
                                    // nothing.
                                    if (reply.getType() == IQ.Type.RESULT) {
                                        EventBus.getDefault().post(new UnregisterEvent());
                                    }
                                } catch (InterruptedException e) {
                                    // no reply: the account stays, and so does the local data
                                }
                                // Runs once the wait has ended, whether by a reply or by
                                // interruption.
                                AppUtils.postToMainThread(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        if (chatactivity != null)
                                            DialogUtils.hideBusyDialog(chatactivity);
                                    }

                                });
                            }

                        });
                    }

                });
            }
        });
    }
}
