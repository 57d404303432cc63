/*
 * Reads the jid attribute of member elements inside an x element into a MemberExtension, stopping
 * at the first end tag named x. Only one jid is kept: with two member tags carrying a and b,
 * member ends as b. A member tag without jid leaves the earlier value, and no namespace is
 * checked.
 */
package app.muc;

import extensions.MemberExtension;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class MemberExtensionProvider implements PacketExtensionProvider {

  public MemberExtensionProvider() {
    super();

  }

  @Override
  public final PacketExtension parseExtension(final XmlPullParser parser) throws IOException,
      XmlPullParserException {
    final MemberExtension extension = new MemberExtension();
    boolean done = false;

    while (!done) {
      final int eventType = parser.next();

      if (eventType == XmlPullParser.START_TAG) {
        if (parser.getName().equals("member")) {
          String jid = parser.getAttributeValue("", "jid");
          if (jid != null) {
            extension.member = jid;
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
