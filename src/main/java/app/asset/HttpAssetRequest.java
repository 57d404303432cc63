/*
 * Downloads http and https URLs into the cache under "http/", keyed by the MD5 of the URL string.
 * load returns the file if it already exists and otherwise calls download. download opens a GET
 * connection and follows one 301 or 302 itself. It streams a 200 body into a temp file in the
 * target directory and renames it into place, returning null for 4xx and unhandled codes and
 * throwing InterruptedException for 5xx. Optional static hooks run before the connection and after
 * the status is known.
 */
package app.asset;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import storage.AssetResponse;
import storage.FileUtils;
import storage.JobExecutor;
import storage.Md5;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpAssetRequest extends AssetRequest {

    static {
        JobExecutor.getInstance().registerDirectories(HttpAssetRequest.class, "http/");
    }

    /**
     * Static, so the hooks are shared by every request; setNetworkHooks replaces both, and null
     * disables one.
     */
    private static Runnable beforeRequest = null;
    private static Runnable afterRequest = null;
    public final URL url;

    public static void setNetworkHooks(Runnable before, Runnable after) {
        beforeRequest = before;
        afterRequest = after;
    }

    public HttpAssetRequest(URL url) {
        String protocol = url.getProtocol();

        // URLs such as ftp or file are rejected before any cache path is computed.
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new IllegalStateException("Only http/https urls supported by HttpAssetRequest");
        }
        this.url = url;
        computeLocalPath("http/", Md5.md5(this.url.toString()));
    }

    @Override
    public final AssetResponse load() throws InterruptedException {
        AssetResponse result;

        File file = new File(localPath);

        if (file.exists()) {
            new StringBuilder("Cache hit: url=").append(url.toString()).append(" localPath=").append(localPath);
            result = new AssetResponse(file);
        } else {
            new StringBuilder("Cache miss: url=").append(url.toString()).append(" localPath=").append(localPath);
            // No callback is passed, so a load reports no progress.
            result = download(url, file, null);
        }

        return result;
    }

    private static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        // Connect timeout 5 s, read timeout 10 s.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    public static AssetResponse download(URL url, File targetFile, AssetRequest callback) throws InterruptedException {
        if (beforeRequest != null) {
            beforeRequest.run();
        }

        HttpURLConnection connection = null;
        int code;

        try {
            connection = openConnection(url);
            // An IOException becomes code 0. The connection stays null if openConnection itself
            // threw.
            code = connection.getResponseCode();
        } catch (IOException e) {
            code = 0;
            e.toString();
        }
        // Handles one redirect hop that the connection did not follow itself, such as one between
        // http and https.
        if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP) {
            final String location = connection.getHeaderField("Location");

            if (location != null && !location.isEmpty()) {
                try {
                    // keep the original query on the redirect target
                    String query = url.getQuery();
                    connection.disconnect();
                    connection = openConnection(new URL(query == null || location.indexOf('?') >= 0 ? location : location + "?" + query));
                    code = connection.getResponseCode();
                } catch (IOException e) {
                    new StringBuilder("Failed to follow redirect: ").append(e.toString());
                }
            }
        }

        // Runs once the status is known and before the body is read.
        if (afterRequest != null) {
            afterRequest.run();
        }

        if (code == HttpURLConnection.HTTP_OK) {
            InputStream input;

            try {
                input = connection.getInputStream();
            } catch (IOException ex) {
                ex.toString();
                connection.disconnect();
                return null;
            }

            // -1 when the server sends no length; copyWithProgress treats any value below 1 as
            // unknown.
            long contentLength = connection.getContentLength();
            AssetResponse result = null;
            OutputStream output;
            File dir = targetFile.getParentFile();
            File tempFile = null;

            try {
                // The temp file sits in the target's own directory, so the rename stays within one
                // file system. If creation fails, tempFile stays null and the body is written
                // straight to the target.
                tempFile = File.createTempFile("asset", null, dir);
                new StringBuilder("Writing tmp file: ").append(tempFile.getAbsolutePath());
            } catch (IOException e) {
                // if write temp file fails then do a direct write
            }
            try {
                output = new BufferedOutputStream(new FileOutputStream(tempFile == null ? targetFile : tempFile));
            } catch (FileNotFoundException e) {
                FileUtils.closeQuietly(input, null);
                connection.disconnect();
                return null;
            }

            try {
                copyWithProgress(input, output, contentLength, callback);
            } catch (IOException e) {
                (tempFile == null ? targetFile : tempFile).delete();
                connection.disconnect();
                return null;
            } finally {
                FileUtils.closeQuietly(output, input);
            }

            if (tempFile != null) {
                boolean renameResult = tempFile.renameTo(targetFile);
                // After a successful rename the temp path no longer exists; after a failed one,
                // this removes the leftover.
                tempFile.delete();
                new StringBuilder("File renamed ").append(renameResult).append(" to: ").append(targetFile.getAbsolutePath());
            }

            result = new AssetResponse(targetFile);
            connection.disconnect();

            return result;
        } else if (code >= 400 && code < 500) {
            new StringBuilder("Downloading failed with error code ").append(code).append(", url=").append(url);
            return null;
        } else if (code >= 500) {
            connection.disconnect();
            throw new InterruptedException("Server-side failure while fetching " + url);
        } else {
            // Reached for code 0 or an unresolved redirect; the connection is null when the first
            // open failed.
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }

    private static void copyWithProgress(InputStream input, OutputStream output, long length,
                                  AssetRequest target) throws IOException {
        byte[] buffer = new byte[8192];
        int lastProgress = -1;
        long totalTransferred = 0;
        int numRead;

        while ((numRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, numRead);
            totalTransferred += numRead;

            if (target != null) {
                int newProgress;

                // unknown length: cycle the progress value from 0 to 100
                if (length < 1) {
                    // Unknown length: the first chunk reports 0 (from -1 + 1), each later chunk
                    // adds 1, and after 100 the value wraps back to 0.
                    newProgress = lastProgress + 1;

                    if (newProgress > 100) {
                        newProgress = 0;
                    }
                } else {
                    // Example: a length of 20000 with 8192-byte reads reports 40, then 81, then
                    // 100. The listener is called only when the value changes.
                    newProgress = (int) ((100 * totalTransferred) / length);
                }

                if (newProgress != lastProgress) {
                    target.onProgress(newProgress);
                    lastProgress = newProgress;
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Compares string forms, avoiding URL.equals, which may resolve host names.
        return (obj instanceof HttpAssetRequest) && url.toString().equals(((HttpAssetRequest) obj).url.toString());
    }

    @Override
    public int hashCode() {
        return url.toString().hashCode();
    }

    @Override
    public String toString() {
        return "[HttpAssetRequest url=" + url.toString() + " localPath=" + localPath + "]";
    }
}
