/*
 * Finds and stores thumbnail images for YouTube links in chat messages. getThumbnailRequest
 * extracts the video id, asks the YouTube Data API for the medium thumbnail URL, caches that URL
 * per id and wraps it in an HTTP asset request. ThumbnailLoader instead works through a queue one
 * message at a time. processNext starts a single AsyncTask that fetches the thumbnail address from
 * a JSON feed, downloads and rescales the image, saves it under the message key and updates the
 * message row. When that task finishes, it frees its slot and starts the next queued message.
 */
package com.solrivia.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.solrivia.app.App;
import com.solrivia.app.FileUtils;
import com.solrivia.app.RemoteJsonLoader;

import app.asset.AssetRequest;
import app.asset.HttpAssetRequest;
import app.chat.model.MessageRec;
import app.database.MessageTable;
import storage.JobExecutor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.android.xmpp.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides images of video thumbnails for
 * Google YouTube videos.
 */
public final class YoutubeThumbnails
{
    /** Key for the YouTube Data API **/
    private static final String API_KEY = "YOUR_API_KEY";

    // Cache of video id to thumbnail url so we don't need to
    // query google every time.
    private static final Map<String, String> thumbnailUrls
      = new ConcurrentHashMap<>();

    /**
     * Gets the video id from a url.
     * @param url the url to extract from
     * @return the video id
     * @throws java.net.MalformedURLException on bad URL
     */
    public static String extractVideoId(String url)
      throws MalformedURLException
    {
        // The path and query are split on slash, question mark, equals, dot and ampersand. The
        // first piece of exactly 11 letters, digits, underscores or hyphens is returned. For
        // /watch?v=abcDEF12345, watch and v are skipped and abcDEF12345 is taken. The method
        // returns null when no piece matches.
        String[] part = new URL(url).getFile().split("[/\\?=\\.&]");
        for (String s : part)
        {
            if (s.length() == 11 && s.matches("[a-zA-Z0-9_-]*"))
                return s;
        }
        return null;
    }

    public static AssetRequest getThumbnailRequest(final MessageRec message)
    {
        String videoId = null;
        try
        {
            videoId = extractVideoId(message.message);
        }
        catch (MalformedURLException e)
        {
            e.toString();
        }

        String videoThumbUrl = null;
        if (videoId != null)
        {
            // A cache hit skips the network call. Only non-null URLs are stored, so a failed
            // lookup is tried again next time.
            videoThumbUrl = thumbnailUrls.get(videoId);
            if (videoThumbUrl == null)
            {
                try
                {
                    final String urlString = "https://www.googleapis.com/youtube/v3/videos"
                      + "?part=snippet&id=" + videoId
                      + "&key=" + API_KEY;
                    JSONObject fullUrlObject = RemoteJsonLoader.loadJsonFromUrl(urlString);

                    // Only the first entry of items is read, because the request names a single
                    // id.
                    if (fullUrlObject != null && !fullUrlObject.isNull("items"))
                    {
                        JSONObject fullUrlSnippet =
                          fullUrlObject.getJSONArray("items").getJSONObject(0)
                            .getJSONObject("snippet");
                        JSONObject urls = (fullUrlSnippet == null) ? null
                          : fullUrlSnippet.getJSONObject("thumbnails");

                        if (urls != null && urls.has("medium"))
                            videoThumbUrl = urls.getJSONObject("medium").getString("url");
                    }

                    if (videoThumbUrl != null)
                        thumbnailUrls.put(videoId, videoThumbUrl);
                }
                catch (JSONException e)
                {
                    e.toString();
                }
            }
        }

        try
        {
            return new HttpAssetRequest(new URL(videoThumbUrl));
        } catch (MalformedURLException ex)
        {
            ex.toString();
        }
        return null;
    }


    /**
     * A single shared loader, so the pending queue and the running-task slot are common to the
     * whole process.
     */
    public static final ThumbnailLoader loader = new ThumbnailLoader();
    public static final class ThumbnailLoader
    {
        /**
         * Messages waiting for a thumbnail; processNext takes them from the head.
         */
        public final Deque<MessageRec> pending;
        /**
         * Non-null while a task is running; processNext checks it to keep at most one fetch in
         * flight.
         */
        ThumbnailTask currentTask;

        public ThumbnailLoader()
        {
            super();
            this.pending = new LinkedList<>();
        }

        /**
         * Downloads the image and blocks until it is done, then decodes it with scaling. Setting
         * inDensity to the source height and inTargetDensity to the display height makes
         * BitmapFactory scale by their ratio, so a 360-pixel source shown at 180 pixels is halved.
         * The cached download is removed after decoding, and any IOException leaves the result
         * null.
         */
        private static Bitmap loadBitmap(final String url)
        {
            Bitmap bitmap = null;
            try {
                HttpAssetRequest request = new HttpAssetRequest(new URL(url));
                JobExecutor.submitAndWait(request);
                if (request.isCached())
                {
                    BufferedInputStream in = new BufferedInputStream(
                      new FileInputStream(new File(request.localPath)));

                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inMutable = true;
                    opts.inDensity = App.context.getResources()
                      .getInteger(R.integer.youtubeThumbHeightInPixels); // scale from the source height to the display height
                    opts.inTargetDensity = App.context.getResources()
                      .getDimensionPixelSize(R.dimen.youtubeThumbnailHeight);
                    bitmap = BitmapFactory.decodeStream(in, null, opts);
                    in.close();
                    request.removeFromCache();
                } else {
                    throw new IOException("Failed to load Youtube thumbnail");
                }
            } catch (IOException e) {
                e.toString();
            }
            return bitmap;
        }

        /**
         * Runs on the task's background thread because it blocks on two downloads. It reads
         * data.thumbnail from the feed, preferring hqDefault and falling back to sqDefault. A
         * missing data or thumbnail object, a failed download or bad JSON leaves dataUrl null, and
         * the method then returns false without touching the database.
         */
        static boolean fetchThumbnail(final MessageRec message)
        {
            String dataUrl = null;
            try
            {
                dataUrl = "http://gdata.youtube.com/feeds/api/videos/"
                  + YoutubeThumbnails.extractVideoId(message.message)
                  + "?v=2&prettyprint=true&alt=jsonc";

                HttpAssetRequest request = new HttpAssetRequest(new URL(dataUrl));
                JobExecutor.submitAndWait(request);
                if (request.isCached())
                {
                    JSONObject jsoncData = new JSONObject(FileUtils.readText(new File(request.localPath)));
                    request.removeFromCache();

                    final JSONObject data = jsoncData.optJSONObject("data");
                    dataUrl = (data == null)
                      ? null
                      : data.optJSONObject("thumbnail") == null
                      ? null
                      : data.getJSONObject("thumbnail").optString("hqDefault",
                      data.getJSONObject("thumbnail").optString("sqDefault", null));
                } else {
                    throw new IOException("Failed to load Youtube data");
                }
            }
            catch (IOException | JSONException e)
            {
                dataUrl = null;
                e.toString();
            }

            if (dataUrl != null)
            {
                Bitmap bitmap = loadBitmap(dataUrl);
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The scaled bitmap is re-encoded as JPEG at quality 100, and the bitmap is
                    // recycled once its bytes are in the stream.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    bitmap.recycle();

                    ThumbnailUtil.saveThumbnail(message.uniqueKey, stream.toByteArray());
                    MessageTable.updateImageData(message);
                    // True means both the thumbnail bytes were saved and the message row was
                    // updated.
                    return true;
                }
            }
            return false;
        }

        // AsyncTasks must be started on the UI thread
        public final void processNext()
        {
            // Calls made while a task is running do nothing; the finishing task calls back here to
            // drain the rest of the queue.
            if (!pending.isEmpty() && currentTask == null)
            {
                currentTask = new ThumbnailTask();
                currentTask.execute(pending.pop());
            }
        }

        /**
         * Fetches the thumbnail of one queued message.
         */
        private final class ThumbnailTask
          extends AsyncTask<MessageRec,Void,Object>
        {
            private MessageRec message;

            private ThumbnailTask()
            {
                super();
            }

            @Override
            protected final Object doInBackground(MessageRec... messages)
            {
                this.message = messages[0];
                // onPostExecute ignores this result, so the queue advances whether or not a
                // thumbnail was saved.
                return ThumbnailLoader.fetchThumbnail(message);
            }

            @Override
            protected final void onPostExecute(Object updated)
            {
                message = null;
                // currentTask must be cleared before processNext runs, or its guard would still
                // see a running task and the queue would stall.
                ThumbnailLoader.this.currentTask = null;
                ThumbnailLoader.this.processNext();
            }
        }
    }

}
