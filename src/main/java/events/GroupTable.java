package events;

import app.chat.model.ContactRec;

/**
 * A member was ticked or unticked in a group member list; contact.isSelected is its new state.
 */
public final class GroupTable {
    public final ContactRec contact;

    public GroupTable(ContactRec contact) {
        this.contact = contact;
    }
}
