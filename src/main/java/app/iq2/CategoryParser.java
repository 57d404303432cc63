/*
 * Contract for filling a ProductCatalog from the parser's events, with one implementation chosen
 * per catalog category.
 */
package app.iq2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import shop.ProductCatalog;

public interface CategoryParser {

  public void parseContent(XmlPullParser parser, ProductCatalog productCatalog) throws IOException,
      XmlPullParserException;

}
