/*
 * Builds a DownloadProduct, returned as the IQ, from a query element that holds a name and a
 * resources list. parseIQ stores the trimmed text after a name start tag and hands the parser to
 * parseResources on a resources start tag. parseResources calls parseResource for each resource
 * child, and parseResource pairs its fname and url texts into product.resources. Each helper
 * returns with the parser on its own element's end tag, which the calling loop then steps past.
 */
package app.iq2;

import com.solrivia.app.AppUtils;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import shop.DownloadProduct;

public final class ResourcesQueryProvider implements IQProvider {

  /**
   * Expects the parser just past a resource start tag. An empty <resource/> is already on its end
   * tag and adds nothing.
   */
  private static void parseResource(final XmlPullParser parser, final DownloadProduct product)
      throws IOException, XmlPullParserException {
    boolean done = false;
    String fileName = null;
    String url = null;
    boolean isFileName = false;
    boolean isUrl = false;

    if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("resource")) {
      return;
    }

    while (!done) {
      // <resource><fname></fname><url></url></resource>
      final int eventType = parser.getEventType();

      if (eventType == XmlPullParser.START_TAG) {
        final String name = parser.getName();

        if (name.equals("fname")) {
          isUrl = false;
          isFileName = true;
        } else if (name.equals("url")) {
          isFileName = false;
          isUrl = true;
        } else {
          isFileName = false;
          isUrl = false;
        }
      } else {
        isFileName = false;
        isUrl = false;
      }

      parser.next();

      if (parser.getEventType() == XmlPullParser.TEXT) {
        if (isFileName) {
          fileName = parser.getText().trim();
        } else if (isUrl) {
          url = parser.getText().trim();
        }
      } else if (parser.getEventType() == XmlPullParser.END_TAG
          && parser.getName().equals("resource")) {
        // The pair is stored only when both texts pass AppUtils.isNotEmpty, so
        // <fname>a.zip</fname> with no url adds no entry.
        if (AppUtils.isNotEmpty(fileName) && AppUtils.isNotEmpty(url)) {
          product.resources.put(fileName, url);
        }

        done = true;
      }
    }
  }

  /**
   * Expects the parser just past the resources start tag and returns on the resources end tag. An
   * empty <resources/> returns at once.
   */
  private static void parseResources(final XmlPullParser parser, final DownloadProduct product)
      throws IOException, XmlPullParserException {
    boolean done = false;
    // <resources><resource>(for each one)
    boolean isResource = false;

    if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("resources")) {
      return;
    }

    while (!done) {
      final int eventType = parser.getEventType();

      if (eventType == XmlPullParser.START_TAG && parser.getName().equals("resource")) {
        isResource = true;
      } else {
        isResource = false;
      }

      parser.next();

      // parseResource leaves the parser on the resource end tag, so the next pass clears
      // isResource and moves on.
      if (isResource) {
        parseResource(parser, product);
      } else if (parser.getEventType() == XmlPullParser.END_TAG
          && parser.getName().equals("resources")) {
        done = true;
      }
    }
  }

  public ResourcesQueryProvider() {
    super();
  }

  @Override
  public final IQ parseIQ(final XmlPullParser parser) throws IOException, XmlPullParserException {
    boolean done = false;
    boolean isResources = false;
    boolean isName = false;
    final DownloadProduct product = new DownloadProduct();

    while (!done) {
      final int eventType = parser.getEventType();

      if (eventType == XmlPullParser.START_TAG) {
        String tag = parser.getName();

        if (tag.equals("name")) {
          isName = true;
          isResources = false;
        } else if (parser.getName().equals("resources")) {
          isName = false;
          isResources = true;
        } else {
          isName = false;
          isResources = false;
        }
      } else {
        isName = false;
        isResources = false;
      }

      // The flags reflect the tag before this step, so only text that comes directly after a name
      // start tag is stored.
      parser.next();

      if (isResources) {
        parseResources(parser, product);
      } else if (parser.getEventType() == XmlPullParser.TEXT) {
        if (isName) {
          product.name = parser.getText().trim();
        }
      } else if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("query")) {
        done = true;
      }
    }

    return product;
  }
}
