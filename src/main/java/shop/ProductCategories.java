/*
 * Renders the category list for a shop bucket and root as a query element, or only an error
 * element when error is set. Each category becomes an escaped item inside categories, in list
 * order. Bucket and root are inserted as given.
 */
package shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public final class ProductCategories extends IQ {
	public static final String ELEMENT_NAME="query";
	public static final String NAMESPACE="solrivia:shop:product-categories";
	public static final String BUCKET="bucket";
	public static final String ROOT="root";
	public static final String ERROR="error";
	public static final String CATEGORIES="categories";
	public static final String ITEM="item";

	public String bucket;
	public String root;
	public String error;
    public List<String> categories = new ArrayList<String>();
    
    @Override
	public final String getChildElementXML() {
    	String xml = "";
    	
    	// Any non-null error, even an empty one, replaces the whole body. Example: categories "a"
    	// and "b" give <categories><item>a</item><item>b</item></categories>.
    	if (null == error) {
    		String categories_xml = "";
    		
    		for (String category : categories) {
    			categories_xml += String.format(Locale.US,"<%1$s>%2$s</%1$s>",ITEM,StringUtils.escapeForXML(category));
    		}
    		
    		final String xml_body = 
    				String.format(Locale.US,"<%1$s>%2$s</%1$s>",BUCKET,bucket) +
    				String.format(Locale.US,"<%1$s>%2$s</%1$s>",ROOT,root) + 
    				String.format(Locale.US,"<%1$s>%2$s</%1$s>",CATEGORIES,categories_xml);
    		
    		xml = String.format(Locale.US,"<%1$s namespace=\"%2$s\">%3$s</%1$s>", ELEMENT_NAME, NAMESPACE, xml_body);    		
    	}
    	else {
    		final String xml_body = String.format(Locale.US,"<%1$s>%2$s</%1$s>",ERROR,StringUtils.escapeForXML(error));
    		xml = String.format(Locale.US,"<%1$s namespace=\"%2$s\">%3$s</%1$s>", ELEMENT_NAME, NAMESPACE, xml_body);
    	}
        
        return xml;
	}
}
