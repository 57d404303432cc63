package packets;

import extensions.CreateExtension;

import java.util.List;

/**
 * Asks the group service to create the group it is addressed to, named name, with the creator and
 * the invitees as members; the service answers with a message of the same id.
 */
public final class CreateGroupMessage extends GroupCommandMessage {

    public CreateGroupMessage(String name, List<String> invitees, String creator) {
        final CreateExtension create = new CreateExtension();
        create.subject = name;
        create.members.add(creator);
        create.members.addAll(invitees);
        addExtension(create);
    }
}
