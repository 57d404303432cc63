/*
 * Builds and reads a forwarded-message extension. The Provider takes the status attribute before
 * moving the parser, then reads events up to the closing forwarded tag, keeping the last delay and
 * message it meets. It fails when no message came. toXML writes the status, the delay and the
 * message back in that order.
 */
package org.jivesoftware.smackx.forward;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for Smack's XEP-0297 Forwarded extension, which Smack 3.2.1 (the Smack on Maven
 * Central) lacks: {@code <forwarded xmlns='urn:xmpp:forward:0' [status='...']>} holding an
 * optional {@code <delay xmlns='urn:xmpp:delay'/>} and the forwarded {@code <message/>}. The
 * status attribute is the chat server's own addition (e.g. "received" once the peer got the
 * message); it is null when the server sends none.
 */
public class Forwarded implements PacketExtension {
    public static final String ELEMENT_NAME = "forwarded";
    public static final String NAMESPACE = "urn:xmpp:forward:0";

    private final DelayInfo delay;
    private final Packet forwardedPacket;
    private final String status;

    public Forwarded(DelayInfo delay, Packet forwardedPacket, String status) {
        this.delay = delay;
        this.forwardedPacket = forwardedPacket;
        this.status = status;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        final StringBuilder buf = new StringBuilder();
        buf.append('<').append(ELEMENT_NAME).append(" xmlns='").append(NAMESPACE).append('\'');
        if (status != null) {
            buf.append(" status='").append(StringUtils.escapeForXML(status)).append('\'');
        }
        buf.append('>');
        if (delay != null) {
            buf.append(delay.toXML());
        }
        buf.append(forwardedPacket.toXML());
        buf.append("</").append(ELEMENT_NAME).append('>');
        return buf.toString();
    }

    public Packet getForwardedPacket() {
        return forwardedPacket;
    }

    public DelayInfo getDelayInfo() {
        return delay;
    }

    public String getStatus() {
        return status;
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            final String status = parser.getAttributeValue("", "status");
            DelayInfo delay = null;
            Packet packet = null;
            boolean done = false;
            while (!done) {
                final int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("delay")) {
                        delay = (DelayInfo) new DelayInfoProvider().parseExtension(parser);
                    } else if (parser.getName().equals("message")) {
                        packet = PacketParserUtils.parseMessage(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT_NAME)) {
                    done = true;
                }
            }
            if (packet == null) {
                throw new Exception("forwarded extension without a message");
            }
            return new Forwarded(delay, packet, status);
        }
    }
}
