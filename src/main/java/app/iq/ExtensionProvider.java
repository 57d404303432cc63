/*
 * Answers every extension element with a new PlainExtension built without arguments; the parser is
 * neither read nor advanced, so nothing from the element is kept.
 */
package app.iq;

import extensions.PlainExtension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public final class ExtensionProvider implements PacketExtensionProvider {

    @Override
    public final PacketExtension parseExtension(XmlPullParser parser) {
            PlainExtension plainExtension= new PlainExtension();
    		return plainExtension;
	}

}
