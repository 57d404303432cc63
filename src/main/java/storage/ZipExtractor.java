/*
 * Pulls named entries out of a zip file wrapped in an AssetResponse and returns their bytes in the
 * order of the requested paths. extractFiles opens the file with ZipFile for lookup by name. If
 * that throws IOException, it falls back to extractFromStream, which loads the whole file into
 * memory and scans the entries in sequence.
 */
package storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class ZipExtractor {

    /**
     * Works on one forward-only stream, so the paths must appear in the archive in the same order
     * as in the list. The search for each path resumes after the previous match: with entries a,
     * b, c, asking for [c, a] finds c, then runs off the end looking for a and throws.
     */
    private static byte[][] extractFromStream(AssetResponse response, List<String> paths) throws IOException {
        ZipInputStream inputStream = new ZipInputStream(new ByteArrayInputStream(response.getBytes()));
        byte[][] results = new byte[paths.size()][];

        try {
            for (int i = 0; i < paths.size(); ++i) {
                String path = paths.get(i);
                ZipEntry zipEntry;
                // Entries before the match are skipped and cannot be revisited by later paths.
                while ((zipEntry = inputStream.getNextEntry()) != null) {
                    if (zipEntry.getName().equals(path)) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];

                        int bytesRead;
                        // ZipInputStream.read returns -1 at the end of the current entry, not at
                        // the end of the archive.
                        while ((bytesRead = inputStream.read(buf)) != -1) {
                            out.write(buf, 0, bytesRead);
                        }

                        results[i] = out.toByteArray();
                        break;
                    }
                }

                // Any path that is not found throws here, whereas extractFiles returns an empty
                // array for a missing entry.
                if (results[i] == null) {
                    new StringBuilder().append("Could not extract the following file: ").append(path).append(" from ").append(paths);
                    throw new IOException("Could not extract the following file: " + path + " from " + paths);
                }
            }
        } finally {
            inputStream.close();
        }

        return results;
    }

    /**
     * Throws IOException when either argument is null. A path with no matching entry yields an
     * empty array rather than an error.
     */
    public static byte[][] extractFiles(AssetResponse assetResponse, List<String> paths) throws IOException {
        if (assetResponse != null && paths != null) {
            byte[][] results = new byte[paths.size()][];

            try {
                ZipFile zip = new ZipFile(assetResponse.file.getAbsolutePath());
                try {

                for (int i = 0; i < paths.size(); ++i) {
                    ZipEntry zipEntry = zip.getEntry(paths.get(i));
                    if (zipEntry != null) {
                        InputStream inputStream = zip.getInputStream(zipEntry);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // The buffer size only affects how many reads each entry takes; entries of
                        // any size are accumulated in out.
                        byte[] buffer = new byte[65535];
                        int count;
                        while ((count = inputStream.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                        out.flush();

                        results[i] = out.toByteArray();
                    } else {
                        results[i] = new byte[0];
                    }
                }

                } finally {
                    zip.close();
                }
            } catch (IOException ex) {
                // An IOException from opening the file or from reading any entry discards the
                // partial results and restarts the whole list through the stream fallback, which
                // throws if that also fails.
                results = extractFromStream(assetResponse, paths);
            }

            return results;
        } else {
            throw new IOException("Paths for zip are null.");
        }
    }
}
