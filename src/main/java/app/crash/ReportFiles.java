/*
 * Presents a set of report files as one report, using the first file for its name and primary
 * file, with a per-instance copy of the default headers.
 */
package app.crash;

import logging.Logger;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class ReportFiles implements Report
{
    private final File[] files;
    private final Map<String, String> customHeaders;
    private final String identifier;
    
    public ReportFiles(final String identifier, final File[] files) {
        this.files = files;
        // Copied so changes to this report's headers never alter the shared defaults;
        // getCustomHeaders hands out only a read-only view.
        this.customHeaders = new HashMap<String, String>(ReportHeaders.DEFAULT_HEADERS);
        this.identifier = identifier;
    }
    
    @Override
    public final String getFileName() {
        // Requires a non-empty array, as does getFile.
        return this.files[0].getName();
    }
    
    @Override
    public final Map<String, String> getCustomHeaders() {
        return Collections.unmodifiableMap(this.customHeaders);
    }
    
    @Override
    public final String getIdentifier() {
        return this.identifier;
    }
    
    @Override
    public final File getFile() {
        return this.files[0];
    }
    
    @Override
    public final File[] getFiles() {
        // Returns the internal array itself rather than a copy.
        return this.files;
    }
    
    @Override
    public final void deleteInvalidFiles() {
        // Removes every file in the report, whichever file is found invalid.
        for (final File file : this.files) {
            Logger.getLogger();
            new StringBuilder("Removing invalid report file at ").append(file.getPath());
            file.delete();
        }
    }
}
