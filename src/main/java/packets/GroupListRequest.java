package packets;

/**
 * Asks the group service for the user's groups (solrivia:muc:brief-list).
 */
public final class GroupListRequest extends GroupCommandMessage {
}
