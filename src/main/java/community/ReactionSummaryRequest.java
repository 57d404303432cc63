/*
 * Asks for reaction summaries of several users by listing each JID, escaped, in its own jid
 * element under users.
 */
package community;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public final class ReactionSummaryRequest extends CommunityStanza {
    public static final String NAMESPACE = "solrivia:community:reactions:summary";
    private static final String ELEMENT_USERS = "users";
    private static final String ELEMENT_JID = "jid";

    private final List<String> mJids;

    public ReactionSummaryRequest(List<String> jids) {
        super();
        // The list is kept by reference, so changes made before the XML is built show up in it. An
        // empty list yields an empty users element, and a null list throws NullPointerException
        // inside jids.
        mJids = jids;
    }

    private static String jids(List<String> jids) {
        StringBuilder buffer = new StringBuilder();
        for (String jid : jids) {
            buffer.append(open(ELEMENT_JID)).append(StringUtils.escapeForXML(jid)).append(close(ELEMENT_JID));
        }
        return buffer.toString();
    }

    @Override
    public final String getChildElementXML() {
        return openQuery(NAMESPACE) +
                open(ELEMENT_USERS) +
                jids(mJids) +
                close(ELEMENT_USERS) +
                closeQuery();
    }
}
