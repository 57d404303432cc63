package packets;

/**
 * A groupchat message to a group (or the group service) that carries a solrivia:muc command.
 */
public class GroupCommandMessage extends ChatMessagePacket {
}
