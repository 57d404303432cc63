/*
 * Builds the download request for one product. The name and a map from file name to URL are
 * rendered into a query element, whose resources section holds fname and url pairs back to back.
 * The fields are public and must be filled by callers before getChildElementXML runs.
 */
package shop;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public final class DownloadProduct extends IQ {
    public static final String ELEMENT_NAME="query";
    public static final String NAMESPACE="solrivia:shop:download-product";
    public static final String NAME="name";
    public static final String RESOURCES="resources";
    public static final String RESOURCE="resource";
    public static final String FNAME="fname";
    public static final String URL="url";

    /**
     * A TreeMap, so pairs are emitted in sorted file-name order, and a repeated file name keeps
     * only its last URL.
     */
    public Map<String,String> resources = new TreeMap<String,String>();
    public String name;
    
    @Override
	public final String getChildElementXML() {
        String xml = "";
        String resources_xml = "";
        
        for (final String filename : resources.keySet()) {
        	final String resource_xml_body = 
        			(String.format(Locale.US,"<%1$s>%2$s</%1$s>",FNAME, StringUtils.escapeForXML(filename)))+
        			(String.format(Locale.US,"<%1$s>%2$s</%1$s>",URL, StringUtils.escapeForXML(resources.get(filename))));
        	resources_xml += resource_xml_body;
        }
        final String xml_body = 
        		String.format(Locale.US,"<%1$s>%2$s</%1$s>",NAME,StringUtils.escapeForXML(name)) + 
        		String.format(Locale.US,"<%1$s>%2$s</%1$s>",RESOURCES,resources_xml);
        
        xml = String.format(Locale.US,"<%1$s xmlns=\"%2$s\">%3$s</%1$s>", ELEMENT_NAME, NAMESPACE, xml_body);
        
        return xml;
	}
}
