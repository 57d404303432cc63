/*
 * A named product whose version strings are kept ordered by compareVersions. Both getVersion and
 * toXml walk that order to pick or list versions.
 */
package shop;

import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.jivesoftware.smack.util.StringUtils;

public final class Product extends ProductBase {
    /**
     * Static, so it is shared by every Product. toXml uses it as the name of the element that
     * wraps the version items, so it must be set before any product is rendered.
     */
    public static String versionElement;
	/**
	 * Versions are kept in version order, lowest first, so 1.10 comes after 1.9, and strings that
	 * are numerically equal, such as "1" and "1.0", are kept once.
	 */
	public Set<String> versions = new TreeSet<String>(new Comparator<String>() {
		@Override
		public final int compare(final String v1,final String v2) {
			return compareVersions(v1, v2);
		}
	});

    /**
     * Compares dot-separated parts from left to right, padding the shorter string with "0" parts.
     * Parts of 1 to 18 digits compare as numbers, which stays within long range; any other pair
     * compares as text. Example: "1.9" against "1.10" compares 9 with 10 and returns a negative
     * value.
     */
    public static int compareVersions(final String a, final String b) {
    	final String[] left = a.split("\\.");
    	final String[] right = b.split("\\.");
    	for (int i = 0; i < Math.max(left.length, right.length); i++) {
    		final String l = i < left.length ? left[i] : "0";
    		final String r = i < right.length ? right[i] : "0";
    		final int cmp = l.matches("\\d{1,18}") && r.matches("\\d{1,18}") ? Long.valueOf(l).compareTo(Long.valueOf(r)) : l.compareTo(r);
    		if (cmp != 0) return cmp;
    	}
    	return 0;
    }
    
    /**
     * idx counts down from the highest version. With versions 1.0, 1.9 and 1.10, idx 0 maps to
     * position 2 and returns "1.10". An idx outside 0 to size-1 returns null.
     */
    public final String getVersion(final int idx) {
    	final int zero_based_idx =  ((versions.size()-1)-idx);
    	
    	new StringBuilder("versions=").append(versions).append(" idx=").append(zero_based_idx);
    	
    	int i = 0;
    	
    	for (String version : versions) {
    		if (i++ == zero_based_idx) {
    			return version;
    		}
    	}
    	
    	return null;
    }
    
    @Override
	public final String toXml() {
        final String ELEMENT_NAME="product";
        final String NAME="name";
    	final String ITEM="item";
    	
    	String versions_xml = "";
    	
    	for (String version : versions) {
    		versions_xml += String.format(Locale.US,"<%1$s>%2$s</%1$s>",ITEM,version);
    	}
    	
    	final String xml_body = String.format(Locale.US,"<%1$s>%2$s</%1$s>",NAME,StringUtils.escapeForXML(name)) + String.format(Locale.US, "<%1$s>%2$s</%1$s>", versionElement,versions_xml);
    	final String xml =  String.format(Locale.US,"<%1$s>%2$s</%1$s>", ELEMENT_NAME, xml_body);
        return xml;
    }
}
