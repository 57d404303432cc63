package packets;

import app.chat.model.Reaction;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Reactions the user received, newest first, as the reactions service answers (solrivia:community:reactions:details:received).
 */
public final class ReactionList extends IQ {
    public final List<Reaction> reactions = new ArrayList<Reaction>();

    @Override
    public String getChildElementXML() {
        return null;
    }
}
