package packets;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks for a contact's profile (its vCard).
 */
public final class ProfileRequest extends IQ {

    @Override
    public String getChildElementXML() {
        return "<vCard xmlns=\"vcard-temp\"/>";
    }
}
