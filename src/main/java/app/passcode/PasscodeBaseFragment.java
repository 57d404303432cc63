/*
 * Runs a passcode flow on one screen with a single four-character field. Each confirm, whether
 * from the keyboard action or the toolbar icon, calls the flow's advance. The flow's steps read
 * the field through getEnteredPasscode and answer through showMessageAndRefresh or
 * showMessageAndFinish. refreshUi draws the current step's texts and empties the field. The
 * toolbar confirm icon is shown only while the field holds exactly four characters.
 */
package app.passcode;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.profile.Passcode;
import app.toolbar.ToolbarManager;

import com.solrivia.app.App;
import com.solrivia.app.AppUtils;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.fragment.AbstractBaseFragment;
import com.solrivia.ui.util.NoticeBadges;

import org.apache.android.xmpp.R;

abstract class PasscodeBaseFragment extends AbstractBaseFragment implements PasscodeHost {
    protected TextView detailAbove1View;
    protected TextView detailAbove2View;
    protected TextView detailBelowView;
    private EditText passcodeEdit;
    /**
     * Each subclass builds this in trackScreen. It is null until then, so getFlow and refreshUi
     * depend on onViewCreated having run.
     */
    protected PasscodeFlow passcodeFlow;

    @Override
    public final PasscodeFlow getFlow() {
        return passcodeFlow;
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        return layoutinflater.inflate(R.layout.fragment_passcode_edit, viewgroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        screenTag = "passcode settings";
        setTitle(getTitleRes());
        detailAbove1View = (TextView) view.findViewById(R.id.detail_above_1);
        detailAbove2View = (TextView) view.findViewById(R.id.detail_above_2);
        detailBelowView = (TextView) view.findViewById(R.id.detail_below);
        passcodeEdit = (EditText) view.findViewById(R.id.passcode_edit);
        passcodeEdit.requestFocus();
        // Any editor action, such as the keyboard's done key, goes through the same four-character
        // check as the toolbar icon.
        passcodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                createConfirmClickListener().onClick(v);
                return true;
            }
        });
        passcodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
                // a complete four-digit passcode shows the confirm icon
                if (s.length() == 4) {
                    ChatActivity activity = (ChatActivity) getActivity();
                    if (activity != null) {
                        ToolbarManager toolbarManager = activity.toolbarHelper;
                        // The returned icon is kept in secondIcon, the field that
                        // updateConfirmButton later passes to removeIcon.
                        toolbarManager.secondIcon = toolbarManager.addIcon(toolbarManager.secondIcon, createConfirmClickListener(), R.drawable.confirm_icon, getResources());
                        return;
                    }
                    return;
                }
                // Any other length, for example three or five characters, removes the icon again.
                updateConfirmButton();
            }
        });

        // trackScreen must run before refreshUi, because it builds the flow whose current step
        // refreshUi reads.
        trackScreen();
        refreshUi();

        NoticeBadges.markSeen(NoticeBadges.BadgeType.PASSCODE);
    }

    /**
     * Removes the toolbar confirm icon. When the fragment has no activity, it does nothing.
     */
    final void updateConfirmButton() {
        ChatActivity activity = (ChatActivity) getActivity();
        if (activity != null) {
            ToolbarManager toolbarManager = activity.toolbarHelper;
            toolbarManager.secondIcon = toolbarManager.removeIcon(toolbarManager.secondIcon);
        }
    }

    @Override
    public void showMessageAndFinish(int messageId) {
        updateConnectionStatus(messageId);
        // The flows' completion actions reach this: the message is shown, then the screen is left.
        goBack();
    }

    @Override
    public void showMessageAndRefresh(int messageId) {
        updateConnectionStatus(messageId);
        // Because refreshUi empties the field, a failed entry must be typed again from the start.
        refreshUi();
    }

    private void updateConnectionStatus(int messageId) {
        ChatActivity activity = (ChatActivity) getActivity();
        if (activity != null) {
            // Shows the message as a short toast (a duration of 0 is LENGTH_SHORT). It is skipped
            // when no activity is attached.
            Toast.makeText(activity, getString(messageId), 0).show();
        }
    }

    @Override
    public void refreshUi() {
        PasscodeTexts texts = passcodeFlow.currentStep().texts;
        // A zero resource id means that slot has no text. The 8 and 0 below are View.GONE and
        // View.VISIBLE.
        if (texts.titleRes != 0) {
            passcodeEdit.setHint(texts.titleRes);
        }
        setTextOrHide(texts.bulletRes1, detailAbove1View);
        setTextOrHide(texts.bulletRes2, detailAbove2View);
        if (texts.explanationRes == 0) {
            detailBelowView.setVisibility(8);
        } else {
            detailBelowView.setText(texts.explanationRes);
            detailBelowView.setVisibility(0);
        }
        // Clearing the field also fires the text watcher, which sees length 0 and removes the
        // confirm icon.
        passcodeEdit.setText("");
        updateConfirmButton();
    }

    private static void setTextOrHide(int resourceId, TextView view) {
        if (resourceId == 0) {
            view.setVisibility(8);
            return;
        }
        // Wraps the bullet text in the bulleted item format through formatRtl, reading resources
        // from the application context.
        view.setText(AppUtils.formatRtl(App.context.getResources().getString(R.string.bulleted_item_format), new String[]{App.context.getResources().getString(resourceId)}));
        view.setVisibility(0);
    }

    @Override
    public Passcode getEnteredPasscode() {
        String passcodeString = passcodeEdit.getText().toString();
        // An empty field gives null, which every step treats as a failed entry.
        return passcodeString.isEmpty() ? null : new Passcode(passcodeString);
    }

    final View.OnClickListener createConfirmClickListener() {
        return new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Only exactly four characters advance. Shorter input from the keyboard action is
                // ignored without any message.
                if (passcodeEdit.getText().length() == 4) {
                    updateConfirmButton();
                    // The icon is hidden first; the flow then either refreshes this screen for the
                    // next step or finishes it.
                    passcodeFlow.advance(PasscodeBaseFragment.this);
                }
            }
        };
    }

    @Override
    public void configureToolbar(ChatActivity activity) {
        super.configureToolbar(activity);
        // The back arrow also removes the confirm icon before leaving, so it is not left on the
        // shared toolbar.
        activity.toolbarHelper.setLogoMode(false, new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                updateConfirmButton();
                goBack();
            }
        });
    }

    /**
     * Subclasses implement this by assigning passcodeFlow, which refreshUi reads right after it is
     * called.
     */
    protected abstract void trackScreen();

    public abstract int getTitleRes();
}
