/*
 * Renders a product catalog as a query element. Without an error, it writes bucket, root, and the
 * concatenated toXml of each product in list order. With an error set, it writes only the escaped
 * error text. The namespace goes in an attribute named namespace.
 */
package shop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public final class ProductCatalog extends IQ {
	public static final String ELEMENT_NAME="query";
	public static final String NAMESPACE="solrivia:shop:product-catalog";
	public static final String BUCKET="bucket";
	public static final String ROOT="root";
	public static final String ERROR="error";
	public static final String PRODUCTS="products";
	public static final String PRODUCT="product";
	public static final String CATEGORY="category";
	public static final String SOUNDCANDY="soundcandy";

	public String bucket;
	public String root;
	public String category;
	public String error;
    public List<ProductBase> products = new ArrayList<ProductBase>();
    
    @Override
	public final String getChildElementXML() {
    	String xml = "";
    	
    	// Any non-null error, even an empty string, switches to the error-only body and drops
    	// bucket, root and products.
    	if (null == error) {
    		String products_xml = "";
    		
    		for (ProductBase product : products) {
    			// Each entry renders itself, so a Product contributes its name and its versions
    			// here.
    			products_xml += product.toXml();
    		}
    		
    		final String xml_body = 
    				String.format(Locale.US,"<%1$s>%2$s</%1$s>",BUCKET,bucket) +
    				String.format(Locale.US,"<%1$s>%2$s</%1$s>",ROOT,root) + 
    				String.format(Locale.US,"<%1$s>%2$s</%1$s>",PRODUCTS,products_xml);
    		
    		xml = String.format(Locale.US,"<%1$s namespace=\"%2$s\">%3$s</%1$s>", ELEMENT_NAME, NAMESPACE, xml_body);    		
    	}
    	else {
    		final String xml_body = String.format(Locale.US,"<%1$s>%2$s</%1$s>",ERROR,StringUtils.escapeForXML(error));
    		xml = String.format(Locale.US,"<%1$s namespace=\"%2$s\">%3$s</%1$s>", ELEMENT_NAME, NAMESPACE, xml_body);
    	}
        
        return xml;
	}
}
