/*
 * Builds a ProductCatalog, returned as the IQ, from a query element whose category attribute
 * decides how product elements are read. parseIQ records the category from the query start tag and
 * stores the trimmed text after bucket, root and error start tags. When a product start tag has
 * just been passed, it looks up a CategoryParser in categoryToParser and lets it consume the
 * product up to its end tag. The loop ends at the query end tag.
 */
package app.iq2;

import com.solrivia.app.AppUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import shop.ProductCatalog;

/**
 * This class is responsible for data inside the element query
 */
public final class CategoryQueryProvider implements IQProvider {

  /**
   * Keyed by the query's category attribute value, and only one key is registered. When a category
   * has no entry, product elements are walked by the main loop, which stores only the text of
   * bucket, root and error.
   */
  private static final Map<String, CategoryParser> categoryToParser = new HashMap<String, CategoryParser>();
  static {
    categoryToParser.put("soundcandy", new ProductParser());
  }

  public CategoryQueryProvider() {
    super();
  }

  @Override
  public final IQ parseIQ(final XmlPullParser parser) throws IOException, NoSuchFieldException,
      XmlPullParserException {
    boolean done = false;

    // The query's own elements.
    boolean isBucket = false;
    boolean isRoot = false;
    boolean isProduct = false;
    boolean isError = false;

    // We want to know which category the query is for.
    final ProductCatalog catalog = new ProductCatalog();
    String category = null;

    while (!done) {
      final int eventType = parser.getEventType();

      if (eventType == XmlPullParser.START_TAG) {
        if (parser.getName().equals("query")) {
          // getAttributeValue gives null when the attribute is absent, and any product element
          // reached after that throws.
          category = catalog.category = parser.getAttributeValue("", "category");
          isBucket = isRoot = isProduct = isError = false;
        } else if (parser.getName().equals("bucket")) {
          isBucket = true;
          isRoot = isProduct = isError = false;
        } else if (parser.getName().equals("root")) {
          isRoot = true;
          isBucket = isProduct = isError = false;
        } else if (parser.getName().equals("product")) {
          isProduct = true;
          isBucket = isRoot = isError = false;
        } else if (parser.getName().equals("error")) {
          isError = true;
          isBucket = isRoot = isProduct = false;
        } else {
          isBucket = isRoot = isProduct = isError = false;
        }
      } else {
        isBucket = isRoot = isProduct = isError = false;
      }

      parser.next();

      if (isProduct) {
        // The category must already be known from the query start tag. A product reached while it
        // is null or rejected by AppUtils.isNotEmpty aborts the parse with NoSuchFieldException.
        if (AppUtils.isNotEmpty(category)) {
          final CategoryParser categoryParser = categoryToParser.get(category);
          if (categoryParser != null) {
            categoryParser.parseContent(parser, catalog);
          }
        } else {
          throw new NoSuchFieldException("expecting a category to be defined");
        }
      } else if (parser.getEventType() == XmlPullParser.TEXT) {
        if (isBucket) {
          catalog.bucket = parser.getText().trim();
        } else if (isRoot) {
          catalog.root = parser.getText().trim();
        } else if (isError) {
          catalog.error = parser.getText().trim();
        }
      } else if (parser.getEventType() == XmlPullParser.END_TAG
          && parser.getName().equals("query")) {
        done = true;
      }
    }

    return catalog;
  }
}
