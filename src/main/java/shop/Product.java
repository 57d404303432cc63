package shop;

import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public final class Product extends ProductBase {
    /**
     * Tag name of the element that wraps the versions, shared by every product.
     */
    public static String versionElement;
	/**
	 * Versions are kept in numeric order, lowest first, and strings that are numerically equal,
	 * such as "1" and "1.0", are kept once.
	 */
	public Set<String> versions = new TreeSet<String>(new Comparator<String>() {
		@Override
		public final int compare(final String v1,final String v2) {
			final Float v1f = Float.valueOf(v1);
			final Float v2f = Float.valueOf(v2);
			
			final Float diff = v1f-v2f;
			if (0 == diff) {
				return 0;
			}
			
			// Gives the sign of diff, so -0.5 becomes -1 and 2.0 becomes 1.
			return (int)(Math.abs(diff)/diff);
		}
	});
    
    public final String getVersion(final int idx) {
    	// idx counts from the highest version: with 1.0, 1.5 and 2.0, idx 0 gives 2.0 and idx 2
    	// gives 1.0, and any other idx gives null.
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
    	
    	final String xml_body = String.format(Locale.US,"<%1$s>%2$s</%1$s>",NAME,name) + String.format(Locale.US, "<%1$s>%2$s</%1$s>", versionElement,versions_xml);
    	final String xml =  String.format(Locale.US,"<%1$s>%2$s</%1$s>", ELEMENT_NAME, xml_body);
        return xml;
    }
}
