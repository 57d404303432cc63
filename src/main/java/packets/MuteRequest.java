package packets;

import app.chat.model.PrefRec;

/**
 * A chat was muted until the item's time (UTC), as the push service sends it.
 */
public final class MuteRequest extends MuteItemPacket {
    public MuteRequest(PrefRec mtInfo) {
        super("solrivia:mute", mtInfo);
    }
}
