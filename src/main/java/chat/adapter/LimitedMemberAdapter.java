/*
 * Owner-first member selection with a cap on selections. selectedCount starts at 1. Each toggle
 * either selects a member while under the cap or deselects one, then reports the new count to the
 * active CreateGroupFragment if it still exists.
 */
package chat.adapter;

import app.chat.model.ContactRec;

import app.context.CreateGroupFragment;

import com.solrivia.ui.activity.ChatActivity;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Adapter limiting number of selected items
 */
public final class LimitedMemberAdapter extends GroupMemberAdapter {
	public int selectedCount = 1;

	public LimitedMemberAdapter(final ChatActivity context) {
		super(context, true);
	}

	public final List<ContactRec> getMembers() {
		return allMembers;
	}

	@Override
	protected final void toggleMember(final ContactRec member) {
		final boolean toggleOff = selectedCount > 1 && member.isSelected;
		// For example, at count 99 selecting a member makes it 100. At 100 an unselected member
		// cannot be added. At 3, deselecting a member gives 2.
		if (selectedCount > 0 && selectedCount < 100 || toggleOff) {
			super.toggleMember(member);
			selectedCount = toggleOff ? selectedCount - 1 : selectedCount + 1;
		}
		// The weak reference may be null or already cleared, so both are checked before updating
		// the button.
		final WeakReference<CreateGroupFragment> activeInstance = CreateGroupFragment.activeInstance;
		if (activeInstance != null) {
			final CreateGroupFragment fragment = activeInstance.get();
			if (fragment != null) {
				fragment.updateCreateButton(selectedCount);
			}
		}

	}
}
