/*
 * Gathers member jids from an x element into a KickExtension, adding each jid attribute once and
 * ignoring member tags that have none. It stops at the first end tag named x. It returns an empty
 * extension when the opening element is outside the kick namespace, since the namespace is read
 * only from the element the parser starts on.
 */
package app.muc;

import extensions.KickExtension;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class KickExtensionProvider implements PacketExtensionProvider {

  public KickExtensionProvider() {
    super();
  }

  @Override
  public final PacketExtension parseExtension(final XmlPullParser parser) throws IOException,
      XmlPullParserException {
    boolean done = false;
    KickExtension extension = new KickExtension();
    final String namespace = parser.getNamespace();

    while (!done) {
      final int eventType = parser.next();

      if (eventType == XmlPullParser.START_TAG && namespace.equals("solrivia:muc:kick")) {
        // Replacing the extension here discards any members seen earlier in the element.
        if (parser.getName().equals("members")) {
          extension = new KickExtension();
        } else if (parser.getName().equals("member")) {
          String jid = parser.getAttributeValue("", "jid");
          if (jid != null) {
            // Skip duplicates.
            if (!extension.member.contains(jid)) {
              extension.member.add(jid);
            }
          }
        }
      } else if (eventType == XmlPullParser.END_TAG) {
        if (parser.getName().equals("x")) {
          done = true;
        }
      }
    }

    return extension;
  }

}
