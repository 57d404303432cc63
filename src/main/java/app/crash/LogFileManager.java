/*
 * Keeps one log sink for the current session, either a file in the provider's directory or a
 * shared no-op sink, and removes session log files that are not wanted. setCurrentSession swaps
 * the sink, while getReport and closeLog act on whichever sink is current.
 */
package app.crash;

import android.content.Context;

import logging.Logger;
import common.CommonUtils;

import java.io.File;
import java.util.Set;

final class LogFileManager {
    private static final NoOpLogSink NO_OP;
    private final Context context;
    private final DirectoryProvider directoryProvider;
    LogSink currentLogSink;
    
    LogFileManager(final Context context, final DirectoryProvider directoryProvider) {
        this(context, directoryProvider, null);
    }
    
    LogFileManager(final Context context, final DirectoryProvider directoryProvider, final String currentSession) {
        this.context = context;
        this.directoryProvider = directoryProvider;
        this.currentLogSink = LogFileManager.NO_OP;
        this.setCurrentSession(currentSession);
    }
    
    final void setCurrentSession(final String s) {
        // The old sink is closed and replaced by the no-op sink before any early return, so a null
        // session or disabled custom logs never leaves the old file sink active.
        this.currentLogSink.closeLog();
        this.currentLogSink = LogFileManager.NO_OP;
        if (s == null) {
            return;
        }
        // The CollectCustomLogs boolean resource switches file logging off; it defaults to true
        // when absent.
        if (!CommonUtils.getBooleanResourceValue(this.context, "com.crashlytics.CollectCustomLogs", true)) {
            Logger.getLogger();
            return;
        }
        // Session "abc" maps to crashlytics-userlog-abc.temp.
        final File file = new File(this.directoryProvider.getDirectory(), "crashlytics-userlog" + "-" + s + ".temp");
        this.currentLogSink = new LogFileSink(file);
    }
    
    final ByteString getReport() {
        return this.currentLogSink.getReport();
    }
    
    final void closeLog() {
        // Deletes the current sink's log but keeps the sink itself in place.
        this.currentLogSink.deleteLog();
    }
    
    final void deleteUnusedLogFiles(final Set<String> set) {
        final File[] listFiles = this.directoryProvider.getDirectory().listFiles();
        // listFiles returns null when the directory does not exist or cannot be read, and then
        // nothing is deleted.
        if (listFiles != null) {
            for (final File file : listFiles) {
                String substring = file.getName();
                final int lastIndex = substring.lastIndexOf(".temp");
                if (lastIndex != -1) {
                    // Strip the "crashlytics-userlog-" prefix to get the session id
                    substring = substring.substring("crashlytics-userlog".length() + 1, lastIndex);
                }
                // For crashlytics-userlog-abc.temp the id is "abc"; a name without .temp is
                // compared whole, so such a file is deleted unless the set holds its full name.
                if (!set.contains(substring)) {
                    file.delete();
                }
            }
        }
    }
    
    static {
        NO_OP = new NoOpLogSink();
    }
    
    /**
     * Discards writes and reports null, which ReportEncoder treats as having no log.
     */
    private static final class NoOpLogSink implements LogSink
    {
        @Override
        public final void writeLog(final long n, final String s) {
        }
        
        @Override
        public final ByteString getReport() {
            return null;
        }
        
        @Override
        public final void closeLog() {
        }
        
        @Override
        public final void deleteLog() {
        }
    }
    
    public interface DirectoryProvider
    {
        File getDirectory();
    }
}
