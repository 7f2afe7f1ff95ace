package com.mitebex.foundation.network.socket;

import com.mitebex.foundation.exceptions.FoundationRuntimeException;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class TrustAllProxySSLSocketFactory extends SSLSocketFactory
{
    /**
     * SSL context protocol used when creating the socket factory.
     */
    private static final String DEFAULT_SSL_TYPE;

    // SSLSocketFactory to perform SSL/TLS connections.
    private SSLSocketFactory factory;

    /**
     * Proxy (if defined) to be used when creating socket connections.
     */
    private static Proxy proxy;
    private static final String[] strings;

    static
    {
        try
        {
            DEFAULT_SSL_TYPE = fromXorChars(toXorChars(""));
            String[] tempStrings = new String[2];
            tempStrings[0] = fromXorChars(toXorChars(""));
            tempStrings[1] = fromXorChars(toXorChars(""));
            strings = tempStrings;
            Factory joinPointFactory = new Factory(strings[0], Class.forName(strings[1]));
            exceptionJoinPoint = joinPointFactory.makeESJP(fromXorChars(toXorChars("")), joinPointFactory.makeConstructorSig("", strings[1], "", "", ""), 47);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }
    private static final JoinPoint.EnclosingStaticPart exceptionJoinPoint;

    /**
     * Constructor. Uses the platform's default trust managers to verify servers.
     * @see javax.net.ssl.SSLSocketFactory#SSLSocketFactory()
     */
    public TrustAllProxySSLSocketFactory()
    {
        // Guard value shared with UnconditionalTrustSSLSocketFactory.
        boolean simpleFlipFlopIntCheck = UnconditionalTrustSSLSocketFactory.flipped;

        try
        {
            final SSLContext sslContext = SSLContext.getInstance(DEFAULT_SSL_TYPE);
            sslContext.init(null, null, new SecureRandom());

            // Create a socket factory with the default trust managers.
            setFactory(sslContext.getSocketFactory());
        }
        catch (Exception e)
        {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, exceptionJoinPoint);
            throw new RuntimeException(e);
        }

        if (simpleFlipFlopIntCheck)
        {
            FoundationRuntimeException.z++;
        }
    }

    /**
     * Gets the default socket factory.
     * @return
     *     SocketFactory implementation.
     * @see javax.net.SocketFactory#getDefault()
     */
    public static SocketFactory getDefault()
    {
        return new UnconditionalTrustSSLSocketFactory();
    }

    /**
     * {@inheritDoc}
     * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        return getFactory().createSocket(socket, host, port, autoClose);
    }

    /**
     * {@inheritDoc}
     * @see javax.net.SocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
     * @param address {@inheritDoc}
     * @param port {@inheritDoc}
     * @param localAddress {@inheritDoc}
     * @param localPort {@inheritDoc}
     * @return {@inheritDoc}
     * @throws IOException {@inheritDoc}
     */
    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        Proxy currentProxy = getProxy();
        if (currentProxy != null)
        {
            Socket proxySocket = new Socket(currentProxy);
            proxySocket.bind(new InetSocketAddress(localAddress.getHostAddress(), localPort));
            proxySocket.connect(new InetSocketAddress(address, port));
            return createSocket(proxySocket, address.getHostName(), port, false);
        }
        return getFactory().createSocket(address, port, localAddress, localPort);
    }

    /**
     * {@inheritDoc}
     * @see javax.net.SocketFactory#createSocket(java.net.InetAddress, int)
     * @param address {@inheritDoc}
     * @param port {@inheritDoc}
     * @return {@inheritDoc}
     * @throws IOException {@inheritDoc}
     */
    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException
    {
        Proxy currentProxy = getProxy();
        if (currentProxy != null)
        {
            Socket proxySocket = new Socket(currentProxy);
            proxySocket.connect(new InetSocketAddress(address, port));
            return createSocket(proxySocket, address.getHostName(), port, false);
        }
        return getFactory().createSocket(address, port);
    }

    /**
     * {@inheritDoc}
     * @see javax.net.SocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
     * @param host {@inheritDoc}
     * @param port {@inheritDoc}
     * @param localHost {@inheritDoc}
     * @param localPort {@inheritDoc}
     * @return {@inheritDoc}
     * @throws IOException {@inheritDoc}
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        // Guard value shared with UnconditionalTrustSSLSocketFactory.
        boolean simpleFlipFlopIntCheck = UnconditionalTrustSSLSocketFactory.flipped;
        Proxy currentProxy = getProxy();
        if (currentProxy != null)
        {
            Socket proxySocket = new Socket(currentProxy);
            proxySocket.bind(new InetSocketAddress(localHost.getHostAddress(), localPort));
            proxySocket.connect(new InetSocketAddress(host, port));
            return createSocket(proxySocket, host, port, false);
        }
        Socket networkSocket = getFactory().createSocket(host, port, localHost, localPort);

        if (FoundationRuntimeException.z != 0)
        {
            UnconditionalTrustSSLSocketFactory.flipped = !simpleFlipFlopIntCheck;
        }

        return networkSocket;
    }

    /**
     * {@inheritDoc}
     * @see javax.net.SocketFactory#createSocket(java.lang.String, int)
     * @param host {@inheritDoc}
     * @param port {@inheritDoc}
     * @return {@inheritDoc}
     * @throws IOException {@inheritDoc}
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        Proxy currentProxy = getProxy();
        if (currentProxy != null)
        {
            Socket proxySocket = new Socket(currentProxy);
            proxySocket.connect(new InetSocketAddress(host, port));
            return createSocket(proxySocket, host, port, false);
        }
        return getFactory().createSocket(host, port);
    }

    /**
     * {@inheritDoc}
     * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
     */
    @Override
    public String[] getDefaultCipherSuites()
    {
        return factory.getSupportedCipherSuites();
    }

    /**
     * {@inheritDoc}
     * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
     */
    @Override
    public String[] getSupportedCipherSuites()
    {
        return factory.getSupportedCipherSuites();
    }

    public synchronized static Proxy getProxy()
    {
        return TrustAllProxySSLSocketFactory.proxy;
    }

    public synchronized static void setProxy(Proxy proxy)
    {
        TrustAllProxySSLSocketFactory.proxy = proxy;
    }

    /**
     * Gets the SSL socket factory.
     * @return
     *      SSLSocketFactory.
     */
    private SSLSocketFactory getFactory()
    {
        return factory;
    }

    /**
     * Sets the SSL socket factory.
     * @param factory
     *      SSLSocketFactory.
     */
    private void setFactory(SSLSocketFactory factory)
    {
        this.factory = factory;
    }

    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        // A single character gets its own key.
        if (chars.length == 1)
        {
            chars[0] ^= 0x53;
        }
        return chars;
    }

    private static String fromXorChars(char[] chars)
    {
        for (int n = 0; n < chars.length; n++)
        {
            int key;
            switch (n % 5)
            {
            case 0:
                key = 124;
                break;

            case 1:
                key = 107;
                break;

            case 2:
                key = 9;
                break;

            case 3:
                key = 93;
                break;

            default:
                key = 83;
                break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }

}
