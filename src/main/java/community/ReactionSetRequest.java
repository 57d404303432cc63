/*
 * Sends one reaction aimed at a user. The target JID and profile name travel as attributes of the
 * query element, and the reaction's name goes in a type child element.
 */
package community;

import com.solrivia.comm.xmpp.managers.ReactionStore;

import java.util.HashMap;

public final class ReactionSetRequest extends CommunityStanza {
    private static final String ELEMENT_TYPE = "type";
    public static final String NAMESPACE = "solrivia:community:reactions:set";
    private static final String ATTRIBUTE_PROFILE_NAME = "profilename";
    private static final String ATTRIBUTE_JID = "jid";

    private final String mJid;
    private final int mReactionType;
    private final String mProfileName;

    public ReactionSetRequest(String jid, int reactionType, String profileName) {
        super();
        mJid = jid;
        mReactionType = reactionType;
        mProfileName = profileName;
    }

    @Override
    public final String getChildElementXML() {
        return new StringBuilder()
                .append(open(ELEMENT_QUERY, new HashMap<String, String>() { {
                    put(ATTRIBUTE_NAMESPACE, NAMESPACE);
                    put(ATTRIBUTE_JID, mJid);
                    put(ATTRIBUTE_PROFILE_NAME, mProfileName);
                }}))
                .append(open(ELEMENT_TYPE))
                .append(ReactionStore.ReactionType.reactionName(mReactionType))
                .append(close(ELEMENT_TYPE))
                .append(close(ELEMENT_QUERY))
                .toString();
    }
}
