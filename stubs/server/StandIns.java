package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Stand-in start: brings up the stand-ins of the servers the app talks to (the chat server and the
 * HTTP server of this folder), once per process, before the app connects; they stop with the JVM.
 * The app finds them through the JVM settings in surefire's argLine (jdk.net.hosts.file naming the
 * hosts file of this folder, javax.net.ssl.trustStore naming the stand-ins' trust store), so no
 * class of the app changes for them.
 *
 * What the servers send to a phone (the registration PIN by SMS or by a call) goes to the {@link
 * Phone} hook: it prints by default, and the run connects it to the device.
 */
public final class StandIns {

    /** Where SMS and calls the servers make go. */
    public interface Phone {
        void sms(String number, String text);

        void call(String number, String text);
    }

    /** The key store of the stand-ins' certificate (the build makes it with keytool). */
    static final String KEY_STORE = System.getProperty("standins.keystore", "target/standins.p12");
    static final String KEY_STORE_PASSWORD = "standins";

    private static volatile Phone phone;
    private static boolean started;

    private StandIns() {}

    /** Starts both servers unless they run already in this process. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        if (!new File(KEY_STORE).isFile()) {
            throw new IllegalStateException("no key store at " + KEY_STORE + ": build first (mvn test-compile)");
        }
        HttpStandIn.start();
        ChatServer.start();
        started = true;
    }

    private static SSLContext tls;

    /**
     * The servers' TLS: the stand-ins' key, TLS 1.2. Under Robolectric the TLS provider is
     * Conscrypt (the JDK's own provider does not start there), and the chat server's old MINA
     * drives its engines through a TLS 1.2 handshake only.
     */
    static synchronized SSLContext serverTls() throws Exception {
        if (tls == null) {
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(KEY_STORE)) {
                keys.load(in, KEY_STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, KEY_STORE_PASSWORD.toCharArray());
            final SSLContext real = SSLContext.getInstance("TLS");
            real.init(keyManagers.getKeyManagers(), null, null);
            tls = new SSLContext(new SSLContextSpi() {
                @Override
                protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {}

                @Override
                protected SSLSocketFactory engineGetSocketFactory() {
                    return real.getSocketFactory();
                }

                @Override
                protected SSLServerSocketFactory engineGetServerSocketFactory() {
                    return real.getServerSocketFactory();
                }

                @Override
                protected SSLEngine engineCreateSSLEngine() {
                    return tls12(real.createSSLEngine());
                }

                @Override
                protected SSLEngine engineCreateSSLEngine(String host, int port) {
                    return tls12(real.createSSLEngine(host, port));
                }

                @Override
                protected SSLSessionContext engineGetServerSessionContext() {
                    return real.getServerSessionContext();
                }

                @Override
                protected SSLSessionContext engineGetClientSessionContext() {
                    return real.getClientSessionContext();
                }
            }, real.getProvider(), "TLS") {};
        }
        return tls;
    }

    private static SSLEngine tls12(SSLEngine engine) {
        engine.setEnabledProtocols(new String[] {"TLSv1.2"});
        return engine;
    }

    public static void setPhone(Phone hook) {
        phone = hook;
    }

    /** The number is the account name: the phone number with its country code and no '+'. */
    static void sms(String number, String text) {
        System.out.println("[stand-in SMS to +" + number + "] " + text);
        Phone hook = phone;
        if (hook != null) {
            hook.sms(number, text);
        }
    }

    static void call(String number, String text) {
        System.out.println("[stand-in call to +" + number + "] " + text);
        Phone hook = phone;
        if (hook != null) {
            hook.call(number, text);
        }
    }
}
