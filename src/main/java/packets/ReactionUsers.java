package packets;

import app.chat.model.Reaction;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * Reaction counts per user, as the reactions service answers (solrivia:community:reactions:summary).
 */
public final class ReactionUsers extends IQ {
    public final List<Reaction> reactions = new ArrayList<Reaction>();

    @Override
    public String getChildElementXML() {
        return null;
    }
}
