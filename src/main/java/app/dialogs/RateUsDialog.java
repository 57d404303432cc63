/*
 * A rating prompt with two custom buttons, logging the outcome to Analytics under "rate us". The
 * positive button opens the store review URL, and the negative one opens FeedbackFragment in the
 * host activity. Both set rated before dismissing, so onDismiss logs "cancel" only when the dialog
 * closes some other way.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import analytics.Analytics;
import app.settings.FeedbackFragment;

import com.solrivia.app.AppUtils;
import com.solrivia.app.PlayStoreLinks;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.DismissibleDialogFragment;
import com.solrivia.ui.util.DialogUtils;

import org.apache.android.xmpp.R;

public final class RateUsDialog extends DismissibleDialogFragment
{
    /**
     * Set to false on each creation and to true by either button; onDismiss reads it to tell a
     * choice from a cancel.
     */
    boolean rated;

    public RateUsDialog()
    {
    }

    @Override
    public final void onDismiss(DialogInterface dialoginterface)
    {
        super.onDismiss(dialoginterface);
        // Because the button handlers set rated before dismissing, a tap is logged once, as "rate"
        // or "give feedback", and not also as "cancel".
        if (!rated)
            Analytics.logEvent2("rate us", new String[] {
                "result", "cancel"
            });
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle)
    {
        ChatActivity chatactivity;
        Dialog dialog;
        chatactivity = (ChatActivity)getActivity();
        rated = false;
        // Without a ChatActivity host, the base dialog from super is returned with no custom view
        // and no screen tracking.
        if (chatactivity == null)
        {
            dialog = super.onCreateDialog(bundle);
            return dialog;
        }
        View view = chatactivity.getLayoutInflater().inflate(R.layout.rate_us_dialog, null);
        view.findViewById(R.id.positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked)
            {
                // The review flag is appended with an ampersand, which takes for granted that the
                // URL from getPlayStoreUrl already has a query part.
                AppUtils.openUrl(RateUsDialog.this, PlayStoreLinks.getPlayStoreUrl() + "&write_review=true");
                Analytics.logEvent2("rate us", new String[] {
                    "result", "rate"
                });
                rated = true;
                RateUsDialog.this.dismiss();
            }

        });
        view.findViewById(R.id.negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked)
            {
                // The host is fetched again at click time instead of reusing the one from
                // creation; feedback opens only if a host is attached.
                ChatActivity chatactivity1 = (ChatActivity)RateUsDialog.this.getActivity();
                if (chatactivity1 != null)
                    chatactivity1.addFragment(new FeedbackFragment(), true);
                Analytics.logEvent2("rate us", new String[] {
                    "result", "give feedback"
                });
                RateUsDialog.this.rated = true;
                DialogUtils.dismissDialogFragmentSafely(RateUsDialog.this);
            }

        });
        Analytics.trackScreen(getActivity(), "rate us");
        AlertDialog.Builder builder = new AlertDialog.Builder(chatactivity);
        // custom content view, no layout resource, no extra spacing
        builder.setView(view);
        dialog = builder.create();
        return dialog;
    }
}
