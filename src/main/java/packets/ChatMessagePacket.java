package packets;

import org.jivesoftware.smack.packet.Message;

/**
 * A message that carries, after its extensions, a sub-element given as ready-made XML.
 */
public class ChatMessagePacket extends Message {
    private String subElement;

    public void setSubElement(String subElement) {
        this.subElement = subElement;
    }

    @Override
    protected synchronized String getExtensionsXML() {
        final String extensions = super.getExtensionsXML();
        return subElement == null ? extensions : extensions + subElement;
    }
}
