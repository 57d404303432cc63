/*
 * Socket factory that wraps the platform default factory so that every socket it makes gets the
 * same settings. Each of the four createSocket overloads builds the socket with the default
 * factory, passes it through configureSocket and records it in lastSocket. A SecurityException
 * from the default factory is logged to Crashlytics and rethrown wrapped in an IOException, so
 * callers only ever see I/O failures.
 */
package com.solrivia.comm.xmpp.managers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.SocketFactory;

import com.crashlytics.android.Crashlytics;

final class TimeoutSocketFactory extends SocketFactory {
    /**
     * Overwritten by every createSocket call, so it refers only to the most recently made socket.
     */
    private Socket lastSocket;
    private static final SocketFactory defaultFactory;

    static {
        defaultFactory = SocketFactory.getDefault();
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        try {
            lastSocket = defaultFactory.createSocket(host, port);
            configureSocket(lastSocket);
            return lastSocket;
        } catch (SecurityException ex) {
            Crashlytics.logException(ex);
            throw new IOException(ex);
        }
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        try {
            lastSocket = defaultFactory.createSocket(host, port);
            configureSocket(lastSocket);
            return lastSocket;
        } catch (SecurityException ex) {
            Crashlytics.logException(ex);
            throw new IOException(ex);
        }
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
            throws IOException {
        try {
            lastSocket = defaultFactory.createSocket(host, port, localHost, localPort);
            configureSocket(lastSocket);
            return lastSocket;
        } catch (SecurityException ex) {
            Crashlytics.logException(ex);
            throw new IOException(ex);
        }
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort)
            throws IOException {
        try {
            lastSocket = defaultFactory.createSocket(address, port, localAddress, localPort);
            configureSocket(lastSocket);
            return lastSocket;
        } catch (SecurityException ex) {
            Crashlytics.logException(ex);
            throw new IOException(ex);
        }
    }

    /**
     * Keepalive probes are off, so a silent peer is noticed only when a blocking read exceeds the
     * timeout and throws SocketTimeoutException. Nagle's algorithm stays on because TCP_NODELAY is
     * false.
     */
    private static void configureSocket(final Socket s) throws SocketException {
        s.setKeepAlive(false);
        // read timeout of 12 minutes
        s.setSoTimeout(720000);
        s.setTcpNoDelay(false);
    }
}
