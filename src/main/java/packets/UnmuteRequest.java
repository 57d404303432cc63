package packets;

import app.chat.model.PrefRec;

/**
 * A chat was unmuted, as the push service sends it.
 */
public final class UnmuteRequest extends MuteItemPacket {
    public UnmuteRequest(PrefRec mtInfo) {
        super("solrivia:unmute", mtInfo);
    }
}
