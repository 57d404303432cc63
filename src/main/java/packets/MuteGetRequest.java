package packets;

import app.chat.model.PrefRec;

/**
 * The mute state of a chat, as the push service sends it.
 */
public final class MuteGetRequest extends MuteItemPacket {
    public MuteGetRequest(PrefRec mtInfo) {
        super("solrivia:mute:get", mtInfo);
    }
}
