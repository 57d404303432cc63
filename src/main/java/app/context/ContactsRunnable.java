/*
 * Marks the first contact whose jid equals the owning CreateGroupFragment's search text as
 * selected, counts it in the adapter and refreshes the create button with the new count. It then
 * hands the whole list, selected or not, to the adapter as its members.
 */
package app.context;

import app.chat.model.ContactRec;
import chat.adapter.GroupMemberAdapter;

import java.util.List;

public final class ContactsRunnable implements Runnable
{

    public ContactsRunnable(final CreateGroupFragment this$0, final List res)
    {
        this.fragment = this$0;
        this.contacts = res;
    }
    
    @Override
    public final void run()
    {
        // Preselect the contact whose JID matches the search text
        for (final ContactRec contactRec : (List<ContactRec>) contacts)
        {
            if (contactRec.jid.equals(fragment.searchText))
            {
                contactRec.isSelected = true;
                fragment.adapter.selectedCount++;
                fragment.updateCreateButton(fragment.adapter.selectedCount);
                // Stopping at the first match means that even if several records share that jid,
                // selectedCount grows by at most one.
                break;
            }
        }
        ((GroupMemberAdapter) fragment.adapter).updateMembers(contacts);
    }
    
    final CreateGroupFragment fragment;
    final List contacts;
}
