/*
 * Serves as a Smack debugger that writes the raw XMPP traffic of one connection to the audit log.
 * The constructor wraps the given reader and writer in observable wrappers whose listeners log
 * each string read or written as packet-received or packet-sent, tagged with the connection's
 * hashCode. When Smack supplies new streams, newConnectionReader and newConnectionWriter move the
 * same listeners from the old wrappers onto new ones. The reader and writer fields therefore
 * always hold the observable wrappers, and getReader and getWriter return them. userHasLogged
 * attaches the connection listener only after login.
 */
package com.solrivia.app;

import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.diagnostics.AuditLog;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.ObservableWriter;
import org.jivesoftware.smack.util.ReaderListener;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.WriterListener;

/**
 * Auditor for XMPP packets/system messages to be written to the audit log.
 **/
public class SmackAuditor implements SmackDebugger {

    private static final String TAG = "SmackAuditor";
    public static final boolean printInterpreted = false;

    /**
     * Each auditor owns its own formatter, which gives 12-hour time with an AM/PM marker in US
     * form and is used only by the connection callbacks.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("hh:mm:ss aaa", Locale.US);

    /**
     * The connection's hashCode serves as the connection id in every audit entry, so traffic from
     * separate connections can be told apart.
     */
    private final Connection connection;
    private Reader reader;
    private Writer writer;
    private ReaderListener readerListener;
    private WriterListener writerListener;
    private PacketListener listener = null;
    private ConnectionListener connListener = null;

    public SmackAuditor(final Connection connection, final Writer writer, final Reader reader) {
        this.connection = connection;
        this.writer = writer;
        this.reader = reader;
        // Wrapping happens before the constructor returns, so getReader and getWriter never hand
        // out the unwrapped streams.
        createDebug();
    }

    private void createDebug() {
        // Create a special Reader that wraps the main Reader and logs data to the audit log.
        ObservableReader debugReader = new ObservableReader(reader);
        // The listener is kept in a field so that newConnectionReader can detach it from the old
        // wrapper and attach it to the new one.
        readerListener = new ReaderListener() {
            @Override
            public void read(String str) {
                // Each chunk the wrapper passes on is logged as it arrives.
                AuditLog.log("packet-received",
                             "connection-id", connection.hashCode() + "",
                             "data", str);
            }
        };
        debugReader.addReaderListener(readerListener);

        // Create a special Writer that wraps the main Writer and logs data to the audit log.
        ObservableWriter debugWriter = new ObservableWriter(writer);
        writerListener = new WriterListener() {
            @Override
            public void write(String str) {
                AuditLog.log("packet-sent",
                        "connection-id", connection.hashCode() + "",
                        "data", str);
            }
        };
        // The writer side mirrors the reader: every string written is logged under packet-sent
        // with the same connection id.
        debugWriter.addWriterListener(writerListener);

        // Assign the reader/writer objects to use the debug versions. The packet reader
        // and writer will use the debug versions when they are created.
        reader = debugReader;
        // Replacing both fields is required: the newConnection methods cast them to the observable
        // types to remove the listeners.
        writer = debugWriter;

        // Packet listener for incoming packets; it does nothing with them.
        listener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
            }
        };

        // Listener for connection events.
        connListener = new ConnectionListener() {
            public void connectionClosed() {
                StringBuilder txt = new StringBuilder();
                txt.append(dateFormatter.format(new Date()));
                txt.append(" ");
                txt.append("Connection closed (").append(connection.hashCode()).append(')');
                txt.toString();
            }

            public void connectionClosedOnError(Exception e) {
                StringBuilder txt = new StringBuilder();
                txt.append(dateFormatter.format(new Date()));
                txt.append(" ");
                txt.append("Connection closed due to an exception (").append(connection.hashCode()).append(')');
                txt.toString();
                e.printStackTrace();
            }

            public void reconnectionFailed(Exception e) {
                StringBuilder txt = new StringBuilder();
                txt.append(dateFormatter.format(new Date()));
                txt.append(" ");
                txt.append("Reconnection failed due to an exception (").append(connection.hashCode()).append(')');
                txt.toString();
                e.printStackTrace();
            }

            public void reconnectionSuccessful() {
                StringBuilder txt = new StringBuilder();
                txt.append(dateFormatter.format(new Date()));
                txt.append(" ");
                txt.append("Connection reconnected (").append(connection.hashCode()).append(')');
                txt.toString();
            }

            public void reconnectingIn(int seconds) {
                StringBuilder txt = new StringBuilder();
                txt.append(dateFormatter.format(new Date()));
                txt.append(" ");
                txt.append("Connection (").append(connection.hashCode()).append(") will reconnect in ").append(seconds);
                txt.toString();
            }
        };
    }

    @Override
    public Reader newConnectionReader(Reader newReader) {
        ((ObservableReader) reader).removeReaderListener(readerListener);
        ObservableReader debugReader = new ObservableReader(newReader);
        debugReader.addReaderListener(readerListener);
        reader = debugReader;
        return reader;
    }

    @Override
    public Writer newConnectionWriter(Writer newWriter) {
        ((ObservableWriter) writer).removeWriterListener(writerListener);
        ObservableWriter debugWriter = new ObservableWriter(newWriter);
        debugWriter.addWriterListener(writerListener);
        writer = debugWriter;
        return writer;
    }

    public void userHasLogged(String user) {
        // parseName gives the part before '@', so "user@host/res" yields "user"; an empty local
        // part counts as anonymous and leaves the bare address out of the title.
        boolean isAnonymous = "".equals(StringUtils.parseName(user));
        StringBuilder title = new StringBuilder(
                "User logged (").append(connection.hashCode()).append("): ").append(
                        isAnonymous ? "" : StringUtils.parseBareAddress(user)).append(
                                "@").append(connection.getServiceName()).append(
                                        ":");

        title.append(connection.getPort());
        title.append("/").append(StringUtils.parseResource(user));
        // Connection closed and reconnect callbacks are only received after this call, not from
        // construction.
        connection.addConnectionListener(connListener);
    }

    public Reader getReader() {
        return reader;
    }

    public Writer getWriter() {
        return writer;
    }

    /**
     * Returns the packet listener created in createDebug, which takes no action on packets.
     */
    public PacketListener getReaderListener() {
        return listener;
    }

    public PacketListener getWriterListener() {
        return null;
    }

}
