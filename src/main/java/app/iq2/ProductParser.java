/*
 * Reads one product element into a Product and appends it to the catalog's products. It expects
 * the parser just past the product start tag and stores the trimmed text after a name start tag.
 * On the Product.versionElement start tag it runs an inner loop that collects item texts into
 * versions. It returns with the parser on the product end tag, so the caller's loop steps past
 * that tag.
 */
package app.iq2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import shop.Product;
import shop.ProductCatalog;

public final class ProductParser implements CategoryParser {

  @Override
  public final void parseContent(final XmlPullParser parser, final ProductCatalog catalog)
      throws IOException, XmlPullParserException {
    boolean done = false;
    final Product product = new Product();
    boolean isVersions = false;
    boolean isName = false;

    while (!done) {
      final int eventType = parser.getEventType();

      // Checked before next() so that an empty <product/>, already on its end tag at entry, ends
      // at once instead of being stepped past.
      if (eventType == XmlPullParser.END_TAG && parser.getName().equals("product")) {
        break;
      }

      if (eventType == XmlPullParser.START_TAG) {
        if (parser.getName().equals("name")) {
          isVersions = false;
          isName = true;
        } else if (parser.getName().equals(Product.versionElement)) {
          isVersions = true;
          isName = false;
        } else {
          isVersions = isName = false;
        }
      } else {
        isVersions = isName = false;
      }

      parser.next();

      // The inner loop adds each item's text to versions and hands control back to the outer loop
      // at the end tag of the versions element.
      if (isVersions) {
        boolean versionsDone = false;
        boolean isVersionItem;

        while (!versionsDone) {
          final int eventType2 = parser.getEventType();

          // The same early exit covers an empty versions element, and the outer loop then resumes
          // on that end tag.
          if (eventType2 == XmlPullParser.END_TAG
              && parser.getName().equals(Product.versionElement)) {
            break;
          }

          if (eventType2 == XmlPullParser.START_TAG && parser.getName().equals("item")) {
            isVersionItem = true;
          } else {
            isVersionItem = false;
          }

          parser.next();

          if (parser.getEventType() == XmlPullParser.TEXT) {
            if (isVersionItem) {
              product.versions.add(parser.getText().trim());
              new StringBuilder("added version: ").append(product.versions);
            }
          } else if (parser.getEventType() == XmlPullParser.END_TAG
              && parser.getName().equals(Product.versionElement)) {
            versionsDone = true;
          }
        }
      } else if (parser.getEventType() == XmlPullParser.TEXT) {
        if (isName) {
          product.name = parser.getText().trim();
        }
      } else if (parser.getEventType() == XmlPullParser.END_TAG
          && parser.getName().equals("product")) {
        done = true;
      }
    }
    // The product is added even when no name or versions were found.
    catalog.products.add(product);
  }

}
