/*
 * Contract for a session log that can be written, reported, closed and deleted.
 */
package app.crash;

interface LogSink {
    
    void closeLog();
    
    void deleteLog();
    
    ByteString getReport();
    
    void writeLog(final long timestamp, final String message);
}
