/*
 * Shows a title-less dialog of actions for one contact or group, which a touch outside the dialog
 * cancels. The address and heading come from the "jid" and "title" arguments. When the view is
 * created it reads those arguments, makes this fragment the click listener of each menu row, and
 * reveals only the rows that fit: delete or leave for groups, block or unblock for single
 * contacts. Each click dismisses the dialog and passes on to a confirm dialog, the profile screen
 * or the blocking manager. Subclasses choose the profile source.
 */
package com.solrivia.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solrivia.app.App;
import app.database.RosterTable;
import app.profile.AccountJid;
import app.profile.Jid;
import app.profile.UserProfileHelper;
import app.chat.model.UserRec;
import com.solrivia.comm.xmpp.managers.BlockingManager;
import com.solrivia.ui.activity.ChatActivity;
import com.solrivia.ui.util.ChatNavigator;
import com.solrivia.ui.util.DialogUtils;
import com.solrivia.ui.util.ThemeHelper;

import org.apache.android.xmpp.R;

// Create dialog to display options for contact
public abstract class ContactOptionsFragment extends DismissibleDialogFragment implements View.OnClickListener
{
    // User identifier for this contact
    protected Jid contact = null;
    /**
     * Heading passed in the "title" argument; when it is absent the label keeps the text it was
     * inflated with.
     */
    protected String title = null;
    protected TextView titleLabel;
    protected View titleDivider;
    protected View deleteGroupItem;
    protected View leaveGroupItem;
    /**
     * Holds either the unblock row or the block row, picked once from the roster's block state
     * when the view is created; it may be null, so each use checks it.
     */
    protected View blockToggleItem;
    private View profileItem;

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Get args
        Bundle args = getArguments();
        if (args != null)
        {
            contact = new Jid(args.getString("jid"));
            title = args.getString("title");
        }

        titleDivider = view.findViewById(R.id.title_divider);
        titleDivider.setBackgroundColor(ThemeHelper.getThemeColor());

        // Configure menu actions
        deleteGroupItem = view.findViewById(R.id.deleteGroup);
        deleteGroupItem.setOnClickListener(this);
        leaveGroupItem = view.findViewById(R.id.leaveGroup);
        leaveGroupItem.setOnClickListener(this);
        // Only the row picked here gets this class as click listener; the other block row is left
        // unwired.
        blockToggleItem = view.findViewById(RosterTable.isBlockedJid(contact) ? R.id.unblockItem : R.id.blockItem);
        if (blockToggleItem != null)
            blockToggleItem.setOnClickListener(this);

        profileItem = view.findViewById(R.id.profile);
        profileItem.setOnClickListener(this);

        // Rows below are only switched on, or for a self address switched off; any row not touched
        // keeps the visibility it was inflated with.
        if (contact.isGroup())
        {
            final Jid address = contact;
            try
            {
                // Fetched before the self check, so when the own address isn't set the exception
                // skips straight to showing the leave row, even for a self address.
                final Jid ownAddress = UserRec.getAddress();
                if (address.isSelf())
                {
                    deleteGroupItem.setVisibility(View.GONE);
                    leaveGroupItem.setVisibility(View.GONE);
                    profileItem.setVisibility(View.GONE);
                }
                else if (UserProfileHelper.isSameContact(address, ownAddress))
                {
                    // The group's address matches the user's own address, so the delete row is
                    // offered instead of leave.
                    deleteGroupItem.setVisibility(View.VISIBLE);
                }
                else
                {
                    leaveGroupItem.setVisibility(View.VISIBLE);
                }
            }
            catch (UserRec.JidNotSetException e)
            {
                leaveGroupItem.setVisibility(View.VISIBLE);
            }
        }
        else if (!App.isOpenSolriviaActive() || RosterTable.getUserType(contact) == RosterTable.UserType.SOLRIVIA && !AccountJid.isAccountJid(contact))
        {
            // Since && binds tighter than ||, the row shows whenever Open Solrivia is inactive, or
            // otherwise only for SOLRIVIA-type users that aren't an account JID; for example, an
            // active app with a non-SOLRIVIA contact shows neither block row.
            if (blockToggleItem != null)
                blockToggleItem.setVisibility(View.VISIBLE);
        }

        titleLabel = (TextView) view.findViewById(R.id.title_label);
        if (title != null)
            titleLabel.setText(title);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(getActivity(), R.style.SolriviaDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.blockItem:
            	/* Block */
                DialogUtils.dismissDialogFragmentSafely(this);
                // Blocking goes through a confirmation dialog, while unblocking below acts at
                // once.
                UserProfileHelper.showBlockConfirmDialog(this, contact);
                break;
            case R.id.leaveGroup:
            case R.id.deleteGroup:
            	/* Delete or leave */
            {
                DialogUtils.dismissDialogFragmentSafely(this);
                // Both rows share one dialog, and the label's current text is passed as the
                // group's name, so it is the inflated text when no title was given.
                DialogUtils.showDeleteOrLeaveGroupDialog((ChatActivity) getActivity(), contact, titleLabel.getText().toString());
                break;
            }
            case R.id.profile:
            {
                // Unlike the other actions, the profile is opened before the dialog is dismissed.
                ChatNavigator.openProfile((ChatActivity) getActivity(), contact.toString(), getProfileSource());
                DialogUtils.dismissDialogFragmentSafely(this);
                break;
            }
            case R.id.unblockItem:
            	/* Unblock */
            {
                DialogUtils.dismissDialogFragmentSafely(this);
                // Unblocks straight away by the contact's string form, with no confirmation step.
                BlockingManager.unblock(contact.toString());
                break;
            }
            default:
                break;
        }
    }

    /**
     * Subclasses tell the profile screen where it was opened from.
     */
    abstract ChatNavigator.OpenSource getProfileSource();
}
