package packets;

import extensions.InviteExtension;

import java.util.List;

/**
 * Adds members to a group (the group JID is set by the sender).
 */
public final class MemberAddPacket extends GroupCommandMessage {

    public MemberAddPacket(List<String> members) {
        final InviteExtension extension = new InviteExtension();
        extension.member.addAll(members);
        addExtension(extension);
    }
}
