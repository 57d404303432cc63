/*
 * Builds a ProductCategories, which parseIQ returns as the IQ, from the bucket, root, error and
 * categories children of a query element. parseIQ steps through the events and notes which of
 * those tags was just opened. It then advances one event and stores the trimmed text that follows.
 * On a categories start tag it hands the parser to parseCategories, which collects each item's
 * text and stops on the categories end tag. parseIQ then carries on until the query end tag.
 */
package app.iq2;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import shop.ProductCategories;

/**
 * This class is responsible for data inside the element query
 */
public final class CategoriesQueryProvider implements IQProvider {

  /**
   * Expects the parser just past the categories start tag and returns with it on the categories
   * end tag. An empty <categories/> is already on that end tag, so done starts true and nothing is
   * added.
   */
  private static void parseCategories(final XmlPullParser parser,
      final ProductCategories categoriesObj) throws IOException, XmlPullParserException {
    boolean done = parser.getEventType() == XmlPullParser.END_TAG
        && parser.getName().equals("categories");
    boolean isItem = false;

    while (!done) {
      final int eventType = parser.getEventType();

      if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
        isItem = true;
      } else {
        isItem = false;
      }

      // Only text that comes directly after an item start tag is taken, trimmed. An <item/> gives
      // an end tag here and adds nothing.
      parser.next();

      if (parser.getEventType() == XmlPullParser.TEXT) {
        if (isItem) {
          categoriesObj.categories.add(parser.getText().trim());
        }
      } else if (parser.getEventType() == XmlPullParser.END_TAG
          && parser.getName().equals("categories")) {
        done = true;
      }
    }
  }

  public CategoriesQueryProvider() {
    super();
  }

  @Override
  public final IQ parseIQ(final XmlPullParser parser) throws IOException, XmlPullParserException {
    boolean done = false;

    // The query's own elements.
    boolean isBucket = false;
    boolean isRoot = false;
    boolean isCategories = false;
    boolean isError = false;

    final ProductCategories categoriesObj = new ProductCategories();

    while (!done) {
      final int eventType = parser.getEventType();

      if (eventType == XmlPullParser.START_TAG) {
        if (parser.getName().equals("bucket")) {
          isBucket = true;
          isRoot = isCategories = isError = false;
        } else if (parser.getName().equals("root")) {
          isRoot = true;
          isBucket = isCategories = isError = false;
        } else if (parser.getName().equals("categories")) {
          isCategories = true;
          isBucket = isRoot = isError = false;
        } else if (parser.getName().equals("error")) {
          isError = true;
          isBucket = isRoot = isCategories = false;
        } else {
          isBucket = isRoot = isCategories = isError = false;
        }
      } else {
        isBucket = isRoot = isCategories = isError = false;
      }

      // The flags describe the event before this step, so text is matched to the tag that opened
      // it. An empty element such as <root/> leaves its field as it was.
      parser.next();

      if (isCategories) {
        parseCategories(parser, categoriesObj);
      } else if (parser.getEventType() == XmlPullParser.TEXT) {
        if (isBucket) {
          categoriesObj.bucket = parser.getText().trim();
        } else if (isRoot) {
          categoriesObj.root = parser.getText().trim();
        } else if (isError) {
          categoriesObj.error = parser.getText().trim();
        }
      } else if (parser.getEventType() == XmlPullParser.END_TAG
          && parser.getName().equals("query")) {
        done = true;
      }
    }

    return categoriesObj;
  }
}
