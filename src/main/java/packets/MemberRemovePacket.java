package packets;

import extensions.KickExtension;

import java.util.List;

/**
 * Removes members from a group (the group JID is set by the sender).
 */
public final class MemberRemovePacket extends GroupCommandMessage {

    public MemberRemovePacket(List<String> members) {
        final KickExtension extension = new KickExtension();
        extension.member.addAll(members);
        addExtension(extension);
    }
}
