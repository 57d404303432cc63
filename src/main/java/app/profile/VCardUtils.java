package app.profile;

/**
 * vCard helpers.
 */
public final class VCardUtils {

    private VCardUtils() {
    }

    /** True when the vCard element (as XML) has no child fields: "<vCard/>" or only whitespace inside. */
    public static boolean isEmptyVcard(String childElementXml) {
        if (childElementXml == null) return true;
        String xml = childElementXml.trim();
        int open = xml.indexOf('>');
        if (open <= 0 || xml.charAt(open - 1) == '/') return true;
        int close = xml.lastIndexOf("</");
        return close <= open || xml.substring(open + 1, close).trim().isEmpty();
    }
}
