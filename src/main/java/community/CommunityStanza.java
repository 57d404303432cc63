/*
 * Base for the community IQ packets, giving subclasses static helpers that build tag text by plain
 * string concatenation. Subclasses assemble getChildElementXML from openQuery, open, close and
 * closeQuery. Each start tag must be paired with its end tag by the caller, because no helper
 * tracks nesting.
 */
package community;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public abstract class CommunityStanza extends IQ {
    protected static final String ELEMENT_QUERY = "query";
    protected static final String ATTRIBUTE_NAMESPACE = "xmlns";

    /**
     * Builds only the start tag. Tag names and attribute keys go in unescaped, while each value
     * passes through escapeForXML. Example: open("limit", null) gives <limit>.
     */
    protected static String open(String tag, Map<String,String> attributes) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append('<').append(tag);
        // attributes are written in the map's iteration order; null values become empty
        if (attributes != null) {
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                String value = attribute.getValue() != null ? StringUtils.escapeForXML(attribute.getValue()) : "";
                buffer.append(' ').append(attribute.getKey())
                        .append("=\"").append(value).append("\"");
            }
        }
        buffer.append('>');
        return buffer.toString();
    }
    protected static String open(String tag) {
        return open(tag, null);
    }
    protected static String close(String tag) {
        return "</" + tag + ">";
    }
    protected static String openQuery(final String namespace) {
        // Produces the opening query tag with xmlns set, for example <query
        // xmlns="solrivia:community:nearby">.
        return open(CommunityStanza.ELEMENT_QUERY,
                new HashMap<String, String>() {{
                    // The anonymous HashMap subclass fills its single xmlns entry when it is
                    // constructed, so attribute order cannot matter here.
                    put(CommunityStanza.ATTRIBUTE_NAMESPACE, namespace);
                }});
    }
    protected static String closeQuery() {
        return close(CommunityStanza.ELEMENT_QUERY);
    }
}
