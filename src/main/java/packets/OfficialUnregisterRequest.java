package packets;

import org.jivesoftware.smack.packet.IQ;

/**
 * The channel service confirms unfollowing a channel: {@code <query xmlns='solrivia:official:unregister'/>}.
 */
public final class OfficialUnregisterRequest extends IQ {

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"solrivia:official:unregister\"/>";
    }
}
