/*
 * Downloads an image link and shrinks it toward 200×200 by sampled decoding. It then re-encodes
 * the image as JPEG at quality 50 and stores those bytes under the URL. When the store job
 * finishes, the message adapter is refreshed. A failed download or undecodable bytes leaves
 * nothing stored.
 */
package com.solrivia.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import app.asset.AssetRequest;
import app.asset.ByteArrayAssetRequest;
import app.asset.JobCallback;
import app.chat.rows.MessageListAdapter;
import storage.JobExecutor;

public final class ThumbnailDownloadTask implements Runnable {
    final String url;
    final MessageListAdapter target;

    public ThumbnailDownloadTask(String u, MessageListAdapter a) {
      url = u;
      target = a;
    }

    @Override
    public final void run() {
      byte[] bytes = LinkPreviewHelper.downloadBytes(url);
      if (bytes != null) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the image dimensions into options and allocates no pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // The sample size is computed from those bounds against the 200×200 target, so the second
        // decode loads a reduced bitmap.
        options.inSampleSize =
                ThumbnailUtil.calculateInSampleSize(options, 200, 200);
        options.inJustDecodeBounds = false;


        Bitmap photo =
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
        // photo is null when the bytes are not a decodable image, and in that case nothing is
        // stored.
        if (photo != null) {
          photo.compress(Bitmap.CompressFormat.JPEG, 50, thumb);
          byte[] output = thumb.toByteArray();
          if (output != null) {
            AssetRequest request = new ByteArrayAssetRequest(url, output);
            // The callback is attached before submitting, so the adapter is notified once the
            // thumbnail is cached.
            request.asset = new JobCallback() {
              @Override
              public void onJobFinished(AssetRequest assetRequest) {
                LinkPreviewHelper.notifyAdapter(target);
                new StringBuilder("Thumbnail request completed: ").append(assetRequest.localPath);
              }
            };
            JobExecutor.submit(request);
          }
        }
      }
    }
  }
