/*
 * Link-preview support: extracts the first web URL from a message body, finds an already cached
 * request for it, downloads raw bytes, and reads the description and image URL from meta tags of a
 * parsed page. Adapter refreshes are posted to the main thread.
 */
package com.solrivia.ui.util;

import android.util.Patterns;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.solrivia.app.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;

import app.asset.AssetRequest;
import app.asset.ByteArrayAssetRequest;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import app.chat.rows.MessageListAdapter;

public final class LinkPreviewHelper {

  static String getDescription(Document doc) {
    for (Element e : doc.getElementsByTag("meta")) {
      // Only an exact name match counts; a matching tag without content yields an empty string,
      // not null.
      if (e.attr("name").equals("description")) {
        return e.attr("content");
      }
    }
    return null;
  }

  static void notifyAdapter(MessageListAdapter adapter) {
    AppUtils.postToMainThread(new AdapterRefresh(adapter));
  }

  static String getImageUrl(Document doc) {
    for (Element e : doc.getElementsByTag("meta")) {
      String name = e.attr("name");
      String property = e.attr("property");
      // Substring match, so the first meta tag in document order whose name or property holds
      // "image", such as og:image or og:image:width, is taken.
      if (name.contains("image") || property.contains("image")) {
        return e.attr("content");
      }
    }
    return null;
  }

  public static AssetRequest findWebRequest(final String body) {
    ByteArrayAssetRequest result = null;
    String url = extractUrl(body);
    if(AppUtils.isNotEmpty(url)) {
      ByteArrayAssetRequest req = new ByteArrayAssetRequest(url);
      // Nothing is downloaded here; without cached data the result stays null.
      if (req.hasCachedData()) {
        result = req;
      }
    }
    return result;
  }
  
  static byte[] downloadBytes(String url) {
    URL imageUrl = null;
    InputStream in = null;
    try {
      imageUrl = new URL(url);
      // The connection is wrapped for Firebase Performance monitoring before it is opened for
      // reading.
      URLConnection conn = (URLConnection) FirebasePerfUrlConnection.instrument(imageUrl.openConnection());
      if(conn != null)
        in = conn.getInputStream();
      if (in == null)
        return null;
    } catch(IOException e) {
      return null;
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      byte[] buf = new byte[1024];
      int n = 0;
      // Copies in 1024-byte chunks until read returns -1 at end of stream; any IOException while
      // reading yields null.
      while (-1!=(n=in.read(buf)))
      {
         out.write(buf, 0, n);
      }
      out.flush();
      out.close();
      in.close();

      return out.toByteArray();
    } catch (IOException e) {
      try {
        in.close();
      } catch (IOException ignored) {
      }
      return null;
    }
  }
  
  public static String extractUrl(String body) {
    final Matcher matcher = Patterns.WEB_URL.matcher(body);
    // Only the first match is returned; null when the body holds no URL.
    return matcher.find()? matcher.group() : null;
  }

  private static final class AdapterRefresh implements Runnable {
    final MessageListAdapter adapter;

    AdapterRefresh(MessageListAdapter mAdapter) {
      adapter = mAdapter;
    }

    /**
     * notifyDataSetChanged must run on the main thread, hence the post in notifyAdapter.
     */
    @Override
    public final void run() {
      adapter.notifyDataSetChanged();
    }
  }
}
