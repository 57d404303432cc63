/*
 * Reads room entries from an x element into a BriefListExtension, and parsing stops at the first
 * end tag named x. Each room start tag that has both jid and md5 attributes adds a JidKey built
 * from jid, unless rooms already contains it. The md5 value is required but not kept.
 */
package app.muc;

import extensions.BriefListExtension;

import app.chat.model.JidKey;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BriefListExtensionProvider implements PacketExtensionProvider {

  /**
   * Kept between calls. A fresh list is made only when the opening element is x in the brief-list
   * namespace. Otherwise rooms go into the list from an earlier call, or are dropped and null is
   * returned if there is none.
   */
  private BriefListExtension briefList;

  public BriefListExtensionProvider() {
    super();

  }

  @Override
  public final PacketExtension parseExtension(final XmlPullParser parser) throws IOException,
      XmlPullParserException {
    boolean done = false;
    final String namespace = parser.getNamespace();

    if (parser.getName().equals("x") && namespace.equals("solrivia:muc:brief-list")) {
      briefList = new BriefListExtension();
    }

    while (!done) {
      final int eventType = parser.next();

      if (eventType == XmlPullParser.START_TAG) {
        if (parser.getName().equals("room")) {
          final String jidString = parser.getAttributeValue("", "jid");
          final String md5 = parser.getAttributeValue("", "md5");

          if (jidString != null && md5 != null) {
            final JidKey jid = new JidKey(jidString);

            // Skip duplicates.
            if (briefList != null) {
              if (!briefList.rooms.contains(jid)) {
                briefList.rooms.add(jid);
              }
            }
          }
        }
      } else if (eventType == XmlPullParser.END_TAG) {
        if (parser.getName().equals("x")) {
          done = true;
        }
      }
    }

    return briefList;
  }

}
