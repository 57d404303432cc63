/*
 * Uploads a local file to an S3 bucket as a multipart/form-data POST. uploadFile first asks
 * AwsOperations for a POST URL and signed form headers. It then builds form fields around the file
 * bytes using a random boundary and sums their UTF-8 byte length, so the connection can stream
 * with a fixed length. It writes the fields, the file contents and the closing boundary in that
 * order, while a ProgressReporter posts percentages. It returns the resolved permalink on a 2xx
 * response, and null when there is no URL, the thread is interrupted or I/O fails.
 */
package app.upload;

import app.chat.model.MessageRec;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.solrivia.comm.xmpp.managers.AwsOperations;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Random;

/**
 * Stateless S3 multipart file uploader.
 */
public final class S3Uploader {

    /**
     * Upload a local file to S3 using a POST URL with form data.
     *
     * @param localFile    Path of the local file to upload.
     * @param amazonPath   Key path within the S3 bucket.
     * @param bucketName   S3 bucket name.
     * @return The permalink URL if the upload succeeded, null otherwise.
     */
    public static String upload(String localFile, String amazonPath, String bucketName) {
        // Passing null as the transfer makes ProgressReporter skip every progress post; permanent
        // is always true on this path.
        return uploadFile(localFile, amazonPath, bucketName, null, true);
    }

    /**
     * Locale.US keeps the formatting independent of the device locale; for example "key" yields
     * Content-Disposition: form-data; name="key".
     */
    private static String contentDispositionHeader(String fieldName) {
        return String.format(Locale.US, "Content-Disposition: form-data; name=\"%1$s\"", fieldName);
    }

    /**
     * Counts encoded bytes rather than chars, because the content length must match what is later
     * written with getBytes("UTF-8").
     */
    private static int byteLength(String[] fields) throws UnsupportedEncodingException {
        int len = 0;
        for (String line : fields) len += line.getBytes("UTF-8").length;
        return len;
    }

    /**
     * nextInt(11) + 30 gives a boundary of 30 to 40 characters, each drawn from the 62
     * alphanumerics.
     */
    private static String createBoundary() {
        char[] sourceChars = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        int length = random.nextInt(11) + 30;
        for (int i = 0; i < length; i++)
            sb.append(sourceChars[random.nextInt(sourceChars.length)]);
        return sb.toString();
    }

    public static String uploadFile(String localFile, String amazonPath,
                                     String bucketName,
                                     MessageRec transfer, boolean permanent) {
        new StringBuilder().append("transferToAmazon localFile=").append(localFile)
                .append(" amazonPath=").append(amazonPath)
                .append(" bucketName=").append(bucketName);

        File file = new File(localFile);
        long totallen = file.length();
        new StringBuilder().append("Added entity ").append(localFile).append(" (").append(totallen).append(" bytes)");

        AwsOperations.ResolvedUrl resolved;
        // A null result, a null URL or an interruption during resolution ends the upload with null
        // before any connection is opened.
        try {
            resolved = AwsOperations.resolveUrl(AwsOperations.ResolveMode.POST, bucketName, amazonPath, permanent);
            if (resolved == null)
                return null;
            if (resolved.url == null)
                return null;
        } catch (InterruptedException e) {
            return null;
        }
        new StringBuilder().append("S3 URL: ").append(resolved.url.toString());

        // We have a valid URL and file - continue with the upload
        String boundary = createBoundary();

        String[] preFields = null;

        // Multipart mime request, need to add the file to the output stream
        if (resolved.headers != null) {
            // Keeps the directory part of amazonPath and ends the key in ${filename}; for example
            // "a/b/c.jpg" gives "a/b/${filename}", while the file part below names "c.jpg".
            String fileKey = amazonPath.substring(0, amazonPath.lastIndexOf('/') + 1) + "${filename}";
            // The file part comes last, after key, acl and the signing fields, and its header ends
            // in a blank line so the raw bytes follow directly. When resolved.headers is null,
            // nothing precedes the file bytes.
            preFields = new String[] {
                    "\r\n",
                    "\r\n", "--" + boundary + "\r\n", contentDispositionHeader("key") + "\r\n", "\r\n", fileKey + "\r\n",
                    "--" + boundary + "\r\n", contentDispositionHeader("acl") + "\r\n", "\r\n", "public-read" + "\r\n",
                    "--" + boundary + "\r\n", contentDispositionHeader("X-Amz-Algorithm") + "\r\n", "\r\n", resolved.headers.get("x-amz-algorithm") + "\r\n",
                    "--" + boundary + "\r\n", contentDispositionHeader("Content-Type") + "\r\n", "\r\n", "application/octet-stream" + "\r\n",
                    "--" + boundary + "\r\n", contentDispositionHeader("X-Amz-Credential") + "\r\n", "\r\n", resolved.headers.get("x-amz-credential") + "\r\n",
                    "--" + boundary + "\r\n", contentDispositionHeader("X-Amz-Date") + "\r\n", "\r\n", resolved.headers.get("x-amz-date") + "\r\n",
                    "--" + boundary + "\r\n", contentDispositionHeader("Policy") + "\r\n", "\r\n", resolved.headers.get("policy") + "\r\n",
                    "--" + boundary + "\r\n", contentDispositionHeader("X-Amz-Signature") + "\r\n", "\r\n", resolved.headers.get("x-amz-signature") + "\r\n",
                    "--" + boundary + "\r\n", "Content-Disposition: form-data; name=\"file\"; filename=\"" + amazonPath.substring(amazonPath.lastIndexOf('/') + 1) + "\"\r\n", "Content-Type: application/octet-stream", "\r\n", "\r\n"
            };
        }
        // The "--boundary--" delimiter terminates the multipart body after the file bytes.
        String[] postFields = new String[] {
                "\r\n",
                "--" + boundary + "--",
                "\r\n"
        };

        // Compute the content length up front for fixed-length streaming mode.
        int contentLength = 0;
        try {
            // Pre-field bytes plus post-field bytes plus the file size must equal exactly what is
            // written below. If the encoding lookup throws, contentLength stays 0.
            contentLength = (preFields != null ? byteLength(preFields) : 0) + byteLength(postFields);
            contentLength += (int) file.length();
        } catch (UnsupportedEncodingException e) {
            // Shouldn't ever happen
            new StringBuilder().append("UTF-8 is now unsupported: ").append(e.toString());
            Crashlytics.logException(e);
        }
        int responseCode;
        String responseMessage;
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(resolved.url.openConnection());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary + ";charset=UTF-8");

            // Fixed-length streaming sends the body without buffering it all in memory, so the
            // declared length has to match the bytes written.
            connection.setFixedLengthStreamingMode(contentLength);

            DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());

            if (preFields != null) {
                for (String preField : preFields) {
                    dataOutputStream.write(preField.getBytes("UTF-8"));
                }
            }
            // The buffer is about 1% of the file, clamped to 1024..32768 bytes; for example a
            // 512000-byte file gives 5120, and a 10 MB file is capped at 32768.
            int bufSize = (int) (file.length() / 100L);
            if (bufSize < 1024) {
                bufSize = 1024;
            } else if (bufSize > 32768) {
                bufSize = 32768;
            }
            inputStream = new FileInputStream(file);
            ProgressReporter reporter = new ProgressReporter(transfer);
            byte[] buffer = new byte[bufSize];
            int length = 0;
            long bytesTotal = file.length();
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                dataOutputStream.write(buffer, 0, read);
                length += read;
                // Cumulative bytes as a percentage, with 100L keeping the product in long
                // arithmetic; for example 2560 of 5120 bytes gives 50. ProgressReporter drops
                // repeated values, so each distinct percent is posted once.
                reporter.reportProgress((int)(100l*length/bytesTotal));
            }
            inputStream.close();

            // Flush before we write any more
            dataOutputStream.flush();

            // Add fields
            for (String postField : postFields) {
                // writeBytes keeps only the low byte of each char, which is enough here because
                // the post-fields hold only ASCII.
                dataOutputStream.writeBytes(postField);
            }

            dataOutputStream.flush();
            dataOutputStream.close();

            // Reports completion even when the loop never ran; if 100 was already posted, the
            // reporter ignores the repeat.
            reporter.reportProgress(100);

            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            // Any 2xx status counts as success, and the permalink from URL resolution is returned
            // rather than anything from the response body.
            final boolean ok = responseCode >= 200 && responseCode < 300;

            connection.disconnect();

            new StringBuilder().append("upload completed with status code ").append(responseCode).append(" and response message: ").append(responseMessage);

            return ok ? resolved.permalink : null;

        } catch (FileNotFoundException e) {
            // Shouldn't ever happen
            e.toString();
            // Only a missing file is logged to Crashlytics; other IOExceptions return null
            // silently.
            Crashlytics.logException(e);
            return null;
        } catch (IOException e) {
            e.toString();
            return null;
        } finally {
            // The finally block runs on every exit, so the file stream and connection are released
            // even when a write throws midway.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) connection.disconnect();
        }
    }
}
