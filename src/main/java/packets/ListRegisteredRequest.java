package packets;

import org.jivesoftware.smack.packet.IQ;

/**
 * The channels the user follows: {@code <query xmlns='solrivia:official:list-registered'/>}.
 */
public final class ListRegisteredRequest extends IQ {

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"solrivia:official:list-registered\"/>";
    }
}
