/*
 * Supplies Commons HttpClient with SSL sockets, all made from one SSLContext per factory instance
 * whose only trust manager is an EasyX509TrustManager built with a null keystore. Each
 * createSocket overload first calls getSSLContext, which builds the context on first use and keeps
 * it in the instance field, then hands the work to that context's socket factory. A failure while
 * building the context goes to the ExceptionLogging advice with the static join point, is logged,
 * and is rethrown as HttpClientError. The static block must finish first: it fills the string
 * table, builds the join point from it, and then sets the logger.
 */
package com.mitebex.foundation.httpclient.ssl;

import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClientError;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class EasySSLProtocolSocketFactory implements ProtocolSocketFactory {

    private static final Log LOG;

    private SSLContext sslcontext = null;

    /**
     * The protocol name comes from strings[0]; passing null for the key managers and the random
     * source leaves those to the JSSE defaults, while trust checks go only to the one supplied
     * manager.
     */
    private static SSLContext createEasySSLContext() {
        try {
            SSLContext context = SSLContext.getInstance(strings[0]);
            context.init(null,
                    new TrustManager[] { new EasyX509TrustManager(null) },
                    null);
            return context;
        } catch (Exception e) {
            // Any exception (unknown protocol, trust manager factory errors, init errors) reaches
            // the logging advice before it is logged. It is then wrapped in the unchecked
            // HttpClientError, so createSocket callers get no checked exception from context
            // setup.
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
            LOG.error(e.getMessage(), e);
            throw new HttpClientError(e.toString());
        }
    }

    /**
     * Caches the context after the first call, so every later socket from this instance uses the
     * same context.
     */
    private SSLContext getSSLContext() {
        if (this.sslcontext == null) {
            this.sslcontext = createEasySSLContext();
        }
        return this.sslcontext;
    }

    /**
     * @see ProtocolSocketFactory#createSocket(java.lang.String,int,java.net.InetAddress,int)
     */
    public Socket createSocket(String host, int port, InetAddress clientHost,
            int clientPort) throws IOException, UnknownHostException {
        return getSSLContext().getSocketFactory().createSocket(host, port,
                clientHost, clientPort);
    }

    /**
     * @see ProtocolSocketFactory#createSocket(java.lang.String,int,java.net.InetAddress,int,
     *      org.apache.commons.httpclient.params.HttpConnectionParams)
     */
    public Socket createSocket(final String host, final int port,
            final InetAddress localAddress, final int localPort,
            final HttpConnectionParams params) throws IOException,
            UnknownHostException, ConnectTimeoutException {
        // A null params object is rejected before any context is built, using the message in
        // strings[1].
        if (params == null) {
            throw new IllegalArgumentException(strings[1]);
        }
        int timeout = params.getConnectionTimeout();
        SocketFactory socketfactory = getSSLContext().getSocketFactory();
        // A timeout of 0 takes the plain four-argument call, which connects at once. Any other
        // value creates an unconnected socket, binds it locally and then connects with that many
        // milliseconds as the limit. For example, 5000 waits up to five seconds before connect
        // throws a SocketTimeoutException.
        if (timeout == 0) {
            return socketfactory.createSocket(host, port, localAddress,
                    localPort);
        } else {
            Socket socket = socketfactory.createSocket();
            // A null localAddress gives the wildcard address, and localPort 0 lets the system
            // choose a port.
            SocketAddress localaddr = new InetSocketAddress(localAddress, localPort);
            // The host name is resolved here; if it cannot be resolved the address stays
            // unresolved and the connect call below fails.
            SocketAddress remoteaddr = new InetSocketAddress(host, port);
            socket.bind(localaddr);
            socket.connect(remoteaddr, timeout);
            return socket;
        }
    }

    /**
     * @see ProtocolSocketFactory#createSocket(java.lang.String,int)
     */
    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        return getSSLContext().getSocketFactory().createSocket(host, port);
    }

    /**
     * Layers an SSL socket over an existing socket.
     */
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException, UnknownHostException {
        // Uses the same cached context; autoClose decides whether closing the SSL socket also
        // closes the socket passed in.
        return getSSLContext().getSocketFactory().createSocket(socket, host,
                port, autoClose);
    }

    /**
     * Any two instances of exactly this class are equal, and hashCode uses the class's hash to
     * match. A subclass instance is not equal, because getClass is compared.
     */
    public boolean equals(Object obj) {
        return ((obj != null) && obj.getClass().equals(
                EasySSLProtocolSocketFactory.class));
    }

    public int hashCode() {
        return EasySSLProtocolSocketFactory.class.hashCode();
    }

    /**
     * Index 0 holds the SSL protocol name and 1 the null-params message; 2 is the file name given
     * to the AspectJ Factory and 3 the class name it loads.
     */
    private static final String[] strings;

    /**
     * Static join point for the enclosing method, passed with each caught exception to the logging
     * advice.
     */
    private static final JoinPoint.EnclosingStaticPart joinPoint;
    static {
        strings = new String[] { toText(toChars("")), toText(toChars("")),
                toText(toChars("")), toText(toChars("")) };
        try {
            // If the class lookup fails, the catch rethrows it as ExceptionInInitializerError, and
            // the class cannot be used.
            Factory factory = new Factory(strings[2], Class.forName(strings[3]));
            joinPoint = factory.makeESJP(
                    toText(toChars("")),
                    factory.makeMethodSig(
                            "",
                            toText(toChars("")),
                            strings[3],
                            "",
                            "",
                            "",
                            toText(toChars(""))), 73);
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
        // The logger is set last; the catch in createEasySSLContext reads it.
        LOG = LogFactory.getLog(EasySSLProtocolSocketFactory.class);
    }

    // Single-character strings carry an extra mask on their only character.
    private static char[] toChars(String s) {
        // Strings of any other length pass through unchanged before toText applies the rolling
        // mask.
        char[] out = s.toCharArray();
        if (out.length == 1) {
            out[0] = (char) (out[0] ^ 0x23);
        }
        return out;
    }

    // Reverses the XOR masking applied to the class's string constants.
    private static String toText(char[] cs) {
        // Works in place on the array it is given. The mask repeats every five positions, so index
        // 5 uses the same mask as index 0. Interning makes equal results share one instance.
        char[] out = cs;
        for (int i = 0; i < out.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 100;
                    break;
                case 1:
                    mask = 12;
                    break;
                case 2:
                    mask = 105;
                    break;
                case 3:
                    mask = 48;
                    break;
                default:
                    mask = 35;
                    break;
            }
            out[i] = (char) (out[i] ^ mask);
        }
        return new String(out).intern();
    }
}
