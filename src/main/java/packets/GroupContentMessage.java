package packets;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A text (or signal) sent to a group. A text names the group's media bucket and carries its own
 * id: {@code <content xmlns='solrivia:muc:content' bucket='..' uid='..'/>}.
 */
public final class GroupContentMessage extends GroupCommandMessage {

    public GroupContentMessage(String body, String bucket, String uid) {
        setBody(body);
        if (bucket != null || uid != null) {
            setSubElement("<content xmlns=\"solrivia:muc:content\""
                    + (bucket == null ? "" : " bucket=\"" + StringUtils.escapeForXML(bucket) + "\"")
                    + (uid == null ? "" : " uid=\"" + StringUtils.escapeForXML(uid) + "\"") + "/>");
        }
    }
}
