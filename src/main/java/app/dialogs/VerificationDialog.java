/*
 * Offers three options when a verification code has not arrived: request a callback, edit the
 * phone number, or resend the SMS. The host VerificationActivity is kept in a static field.
 * newInstance sets it, onAttach sets it when the host is of that type, and onDetach and dismiss
 * clear it. onClick acts only while the field is set. The layout shows the phone number passed to
 * newInstance, formatted by AppUtils.formatPhoneNumber.
 */
package app.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import analytics.Analytics;
import app.chat.model.UserRec;

import com.crashlytics.android.Crashlytics;
import com.solrivia.app.AppUtils;
import com.solrivia.app.RegistrationManager;
import com.solrivia.ui.activity.VerificationActivity;
import com.solrivia.ui.activity.WelcomeActivity;

import org.apache.android.xmpp.R;

public final class VerificationDialog extends DialogFragment
    implements View.OnClickListener
{

    /**
     * Sets the shared static host before the dialog is attached, and stores the number under
     * "phone" for onCreateView.
     */
    public static VerificationDialog newInstance(VerificationActivity verificationactivity, String s)
    {
        VerificationDialog verificationdialog = new VerificationDialog();
        activity = verificationactivity;
        Bundle bundle = new Bundle();
        bundle.putString("phone", s);
        verificationdialog.setArguments(bundle);
        return verificationdialog;
    }

    @Override
    public final void onClick(View view)
    {
        // Read once into a local, so each branch works on one host even though dismiss clears the
        // field.
        VerificationActivity current = activity;
        if (current != null) {
            switch (view.getId()) {
                case R.id.call_code:
                    // Call and resend differ only in the request kind passed here and in their
                    // follow-up: call sets the wait-for-call text and schedules the link again,
                    // while resend calls showWaitMessage.
                    RegistrationManager.getInstance().sendSmsOrCallbackRequest("callback");
                    Analytics.logEvent2("request verification call", new String[0]);
                    current.waitText.setText(current.getString(R.string.wait_for_call));
                    current.scheduleDidntGetCodeLink();
                    dismiss();
                    break;
                case R.id.edit_number:
                    {
                        // Editing the number wipes the stored profile, starts WelcomeActivity and
                        // finishes the verification screen, so registration starts again from the
                        // welcome screen.
                        UserRec.getInstance().resetProfile();
                        Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                        intent.addFlags(1073741824);
                        startActivity(intent);
                        current.finish();
                        dismiss();
                        break;
                    }
                case R.id.resend_sms:
                    RegistrationManager.getInstance().sendSmsOrCallbackRequest("sms");
                    current.showWaitMessage();
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onAttach(Activity hostActivity)
    {
        super.onAttach(hostActivity);
        if (hostActivity instanceof VerificationActivity) {
            activity = (VerificationActivity) hostActivity;
        }
    }

    @Override
    public void onDetach()
    {
        activity = null;
        super.onDetach();
    }

    @Override
    public final void dismiss()
    {
        // Cleared before super.dismiss, so the static host reference is dropped even if dismissing
        // throws.
        activity = null;
        try {
            super.dismiss();
        } catch (IllegalStateException illegalstateexception) {
            // An IllegalStateException from dismissing is reported to Crashlytics and swallowed
            // instead of propagating.
            Crashlytics.logException(illegalstateexception);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        // Window features must be requested before content is added, so this runs before the
        // layout is inflated.
        window.requestFeature(1);
        View view = layoutinflater.inflate(R.layout.verification_badness, viewgroup, false);
        Integer ainteger[] = new Integer[3];
        ainteger[0] = Integer.valueOf(R.id.call_code);
        ainteger[1] = Integer.valueOf(R.id.edit_number);
        ainteger[2] = Integer.valueOf(R.id.resend_sms);
        // All three buttons share this fragment as their listener, and onClick tells them apart by
        // view id.
        for (int i = 0; i < 3; i++)
            view.findViewById(ainteger[i].intValue()).setOnClickListener(this);

        ((TextView)view.findViewById(R.id.phone)).setText(AppUtils.formatPhoneNumber(getArguments().getString("phone")));
        return view;
    }

    private static VerificationActivity activity;
}
