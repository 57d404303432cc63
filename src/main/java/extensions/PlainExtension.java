package extensions;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Marks a message that other devices of the sender do not show: {@code <hidden xmlns='hidden'/>}.
 */
public final class PlainExtension implements PacketExtension {

    @Override
    public String getElementName() {
        return "hidden";
    }

    @Override
    public String getNamespace() {
        return "hidden";
    }

    @Override
    public String toXML() {
        return "<hidden xmlns=\"hidden\"/>";
    }
}
