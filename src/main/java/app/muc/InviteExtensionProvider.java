/*
 * Collects member jids from an x element into an InviteExtension, skipping jids already in member.
 * The namespace is read once from the opening element, so when it is not the invite namespace no
 * member is read and an empty extension is returned. Parsing ends at the first end tag named x.
 */
package app.muc;

import extensions.InviteExtension;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class InviteExtensionProvider implements PacketExtensionProvider {

  public InviteExtensionProvider() {
    super();

  }

  @Override
  public final PacketExtension parseExtension(final XmlPullParser parser) throws IOException,
      XmlPullParserException {
    boolean done = false;
    InviteExtension extension = new InviteExtension();
    final String namespace = parser.getNamespace();

    while (!done) {
      final int eventType = parser.next();

      if (eventType == XmlPullParser.START_TAG && namespace.equals("solrivia:muc:invite")) {
        // A members start tag starts a fresh extension, which drops any members read before it.
        if (parser.getName().equals("members")) {
          extension = new InviteExtension();
        }

        if (parser.getName().equals("member")) {
          String jid = parser.getAttributeValue("", "jid");
          if (jid != null) {
            // Skip duplicates.
            if (!extension.member.contains(jid)) {
              extension.member.add(jid);
            }
          }
        }
      }

      if (eventType == XmlPullParser.END_TAG) {
        if (parser.getName().equals("x")) {
          done = true;
        }
      }
    }

    return extension;
  }

}
