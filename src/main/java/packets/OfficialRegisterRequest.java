package packets;

import org.jivesoftware.smack.packet.IQ;

/**
 * The channel service confirms following a channel: {@code <query xmlns='solrivia:official:register'/>}.
 */
public final class OfficialRegisterRequest extends IQ {

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"solrivia:official:register\"/>";
    }
}
