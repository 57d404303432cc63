/*
 * Fetches a linked page with Jsoup and turns it into a small text preview made of "key:value"
 * lines for title, description, root host and thumbnail. The preview is stored as a byte asset
 * under the page URL, and the adapter is notified when that job finishes. A fetch or parse error
 * ends the task without storing anything.
 */
package com.solrivia.ui.util;

import java.io.IOException;

import com.solrivia.app.AppUtils;

import app.asset.AssetRequest;
import app.asset.ByteArrayAssetRequest;
import app.asset.JobCallback;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import app.chat.rows.MessageListAdapter;
import storage.JobExecutor;

public final class PreviewFetchTask implements Runnable {
    final String url;
    final MessageListAdapter target;

    public PreviewFetchTask(String u, MessageListAdapter a) {
      url = u;
      target = a;
    }

    @Override
    public final void run() {
      try {
        StringBuilder sb = new StringBuilder();
        // This is a blocking network call, so the task has to run off the main thread.
        Document doc = Jsoup.connect(url).get();
        doc.outputSettings().escapeMode(Entities.EscapeMode.extended);

        // First <title> element, whitespace normalized
        String title = doc.title();
        if (AppUtils.isNotEmpty(title)) {
          sb.append("title").append(':').append(title).append('\n');
        }

        String description = LinkPreviewHelper.getDescription(doc);
        if (AppUtils.isNotEmpty(description)) {
          sb.append("description").append(':').append(description).append('\n');
        }
        String urlString = url.replaceFirst("^(http://|https://)", "").replaceAll("/.*", "");
        if (AppUtils.isNotEmpty(urlString)) {
          sb.append("root").append(':').append(urlString).append('\n');
        }

        String imageUrl = LinkPreviewHelper.getImageUrl(doc);
        if (AppUtils.isNotEmpty(imageUrl)) {
          // The thumb line is last and has no trailing newline.
          sb.append("thumb").append(':').append(imageUrl);
        }
        // UnsupportedEncodingException is an IOException, so it is handled by the first catch.
        byte[] bytes = sb.toString().getBytes("UTF-8");
        AssetRequest request = new ByteArrayAssetRequest(url, bytes);
        // The callback is set before submitting, so the adapter refresh runs once the asset is
        // stored.
        request.asset = new JobCallback() {
          @Override
          public void onJobFinished(AssetRequest assetRequest) {
            LinkPreviewHelper.notifyAdapter(target);
            new StringBuilder("Info request completed: ").append(assetRequest.localPath);
          }
        };
        JobExecutor.submit(request);

      } catch (IOException e) {
        new StringBuilder("An error occurred while trying to parse: ").append(url);
      } catch (IllegalArgumentException e) {
        new StringBuilder("An error occurred while trying to parse: ").append(url);
      }
    }
  }
