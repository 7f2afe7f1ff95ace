package com.mitebex.foundation.network.socket;

import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class UnconditionalTrustSSLSocketFactory extends SSLSocketFactory
{
    private SSLSocketFactory factory;

    /**
     * Guard flag read and toggled by {@link TrustAllProxySSLSocketFactory}.
     */
    public static boolean flipped;
    private static final String[] strings;

    static
    {
        try
        {
            String[] tempStrings = new String[3];
            tempStrings[0] = fromXorChars(toXorChars(""));
            tempStrings[1] = fromXorChars(toXorChars(""));
            tempStrings[2] = fromXorChars(toXorChars(""));
            strings = tempStrings;
            Factory joinPointFactory = new Factory(strings[2], Class.forName(strings[1]));
            exceptionJoinPoint = joinPointFactory.makeESJP(fromXorChars(toXorChars("")), joinPointFactory.makeConstructorSig("", strings[1], "", "", ""), 39);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }
    private static final JoinPoint.EnclosingStaticPart exceptionJoinPoint;

    /**
     * Constructor.
     * @see javax.net.ssl.SSLSocketFactory#SSLSocketFactory()
     */
    public UnconditionalTrustSSLSocketFactory()
    {
        try
        {
            final SSLContext sslContext = SSLContext.getInstance(strings[0]);
            sslContext.init(null, null, new SecureRandom());
            factory = sslContext.getSocketFactory();
        }
        catch (Exception e)
        {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, exceptionJoinPoint);
        }
    }

    /**
     * Gets the default socket factory matching this implementation.
     * @return SocketFactory implementation.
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
        return factory.createSocket(socket, host, port, autoClose);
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
        return factory.createSocket(address, port, localAddress, localPort);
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
        return factory.createSocket(address, port);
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
        return factory.createSocket(host, port, localHost, localPort);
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
        return factory.createSocket(host, port);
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

    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        // A single character gets its own key.
        if (chars.length == 1)
        {
            chars[0] ^= 0x69;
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
                key = 123;
                break;

            case 1:
                key = 41;
                break;

            case 2:
                key = 121;
                break;

            case 3:
                key = 127;
                break;

            default:
                key = 105;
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
