package packets;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Changes one setting of a group: field "name", "avatar" or "cover" set to value (an image path,
 * with its bucket), or "" to remove an image: {@code <x xmlns='solrivia:muc:change-info'><field
 * [bucket='..']>value</field></x>}.
 */
public final class GroupConfigMessage extends GroupCommandMessage {

    public GroupConfigMessage(String field, String value, String bucket) {
        setSubElement("<x xmlns=\"solrivia:muc:change-info\"><" + field
                + (bucket == null ? "" : " bucket=\"" + StringUtils.escapeForXML(bucket) + "\"") + ">"
                + StringUtils.escapeForXML(value == null ? "" : value) + "</" + field + "></x>");
    }
}
