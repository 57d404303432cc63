/*
 * Member list ordered by name alone. After each selection toggle, it posts a GroupTable event
 * carrying the member on the default EventBus.
 */
package chat.adapter;

import app.chat.model.ContactRec;

import events.GroupTable;

import com.solrivia.ui.activity.ChatActivity;

import de.greenrobot.event.EventBus;

public final class EventMemberAdapter extends GroupMemberAdapter {

	public EventMemberAdapter(final ChatActivity context) {
		super(context, false);
	}

	@Override
	protected final void toggleMember(final ContactRec member) {
		super.toggleMember(member);
		EventBus.getDefault().post(new GroupTable(member));
	}
}
