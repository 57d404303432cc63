package extensions;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parser steps shared by the providers of this package.
 */
final class Parsing {
    private Parsing() {}

    /**
     * From the start tag the parser is on, moves to its end tag and returns the element's text,
     * child elements skipped; "" when it has none.
     */
    static String readText(XmlPullParser parser) throws Exception {
        final StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            final int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            } else if (eventType == XmlPullParser.TEXT && depth == 1) {
                text.append(parser.getText());
            }
        }
        return text.toString();
    }

    static String attribute(String name, String value) {
        return value == null ? "" : " " + name + "=\"" + org.jivesoftware.smack.util.StringUtils.escapeForXML(value) + "\"";
    }
}
