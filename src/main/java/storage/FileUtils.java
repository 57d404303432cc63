/*
 * File and stream helpers. One deletes files past an age limit, recursing through subdirectories;
 * one copies a stream for a set length and another copies it to its end; one closes streams while
 * swallowing close errors. JobExecutor uses deleteOldFiles with -1 to wipe a storage directory and
 * with 21 to trim it.
 */
package storage;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    /**
     * Recurses into subdirectories but never deletes a directory itself. With silentErrors false,
     * an unreadable root or a failed delete throws, and the walk stops partway with some files
     * already deleted.
     */
    public static void deleteOldFiles(final File root, final int deleteAfterDays, final boolean silentErrors) throws IOException {
        final long now = System.currentTimeMillis();
        final File[] files = root.listFiles();
        if (files == null) {
            // either directory does not exist or is not a directory
            if (!silentErrors) {
                throw new IOException("not a readable directory: " + root);
            }
        } else {
            for (final File file : files) {
                if (file.isDirectory()) {
                    deleteOldFiles(file, deleteAfterDays, silentErrors);
                } else {
                    // A negative deleteAfterDays deletes regardless of age. The multiplication is
                    // done in long because of 24L, so large spans do not overflow, e.g. 30 days is
                    // 2,592,000,000 ms, which is above the int maximum.
                    if (deleteAfterDays < 0 || file.lastModified() + (deleteAfterDays * 24L * 60 * 60 * 1000) < now) {
                        // A file is kept if its own name ends in "_keep", or if a sibling with the
                        // same name plus "_keep" exists, e.g. data.bin survives while
                        // data.bin_keep is present.
                        if (!file.getName().endsWith("_keep") && !(new File(file.getAbsolutePath() + "_keep").exists())) {
                            if (!file.delete()) {
                                if (!silentErrors) {
                                    throw new IOException("failed to delete file: " + file);
                                }
                            } else {
                                new StringBuilder("Deleted file older than ").append(deleteAfterDays).append(" days: ")
                                        .append(file.getAbsolutePath());
                            }
                        } else {
                            // File is either a marker file or a file with _keep appended to it's name
                            // We're not going to consider this file for deletion
                            new StringBuilder("Marker file or a file that must be kept, not considering for deletion: ")
                                    .append(file.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Throws EOFException when the stream ends before length bytes have been counted. A length of
     * zero or less copies nothing. Neither stream is closed.
     */
    public static void copyBytes(final InputStream in, final OutputStream out, final long length) throws IOException {
        final byte[] buf = new byte[8 * 1024];
        int bytesRead;
        for (long count = 0; count < length; count += bytesRead) {
            bytesRead = in.read(buf);
            if (bytesRead == -1) {
                throw new EOFException("stream ended after " + count + " of " + length + " bytes");
            }
            out.write(buf, 0, bytesRead);
        }
    }

    /**
     * Copies until read returns -1 and leaves both streams open for the caller to close.
     */
    public static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buf = new byte[8 * 1024];
        int bytesRead;
        while ((bytesRead = in.read(buf)) != -1) {
            out.write(buf, 0, bytesRead);
        }
    }

    /**
     * Closes the first two streams with .close(). Ignores any IOExceptions that might occur
     * during close.
     *
     * @param streams a vararg parameter list
     */
    public static void closeQuietly(final Closeable... streams) {
        // Null entries are skipped, so callers can pass streams that were never opened.
        for (int i = 0; i < 2; i++) {
            if (streams[i] != null) {
                try {
                    streams[i].close();
                } catch (final IOException ignore) {
                    new StringBuilder("IGNORED: ").append(ignore.toString());
                }
            }
        }
    }

}
