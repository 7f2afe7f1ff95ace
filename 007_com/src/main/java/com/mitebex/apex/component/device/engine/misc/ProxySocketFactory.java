/*
 * Creates sockets that go through a SOCKS proxy when one is configured, and plain direct sockets
 * otherwise. A proxy set on the instance takes precedence over the static proxy shared by all
 * instances. Every address-taking createSocket variant first gets an unconnected socket from the
 * no-argument createSocket, binds it to the local address where one is given, then connects it.
 * isTheSameProxy reports whether a host and port match the proxy that would be used.
 */
package com.mitebex.apex.component.device.engine.misc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

import socks.CProxy;
import socks.SocksSocket;

/**
 * A SocketFactory that can route Sockets through a SOCKS proxy.
 *
 */
public class ProxySocketFactory extends SocketFactory
{

    /**
     * Shared by all instances and guarded by the class lock through the static accessors.
     */
    private static CProxy globalProxy;
    private CProxy proxy;

    /**
     * Each call returns a new factory with no instance proxy, so it uses only the global proxy.
     */
    public static ProxySocketFactory newInstance()
    {
        return new ProxySocketFactory();

    }

    /**
     * Hides SocketFactory.getDefault, which is static; it returns a new proxy-aware factory on
     * each call, not the platform default.
     */
    public static SocketFactory getDefault()
    {
        return ProxySocketFactory.newInstance();

    }

    @Override public Socket createSocket() throws IOException
    {
        Socket prox;
        CProxy thisProx = getProxy();
        CProxy globalProx = getGlobalProxy();
        if(thisProx!=null)
        {
            // The CProxy supplies only the address and port; the socket is created as a
            // SOCKS-typed java.net.Proxy socket.
            prox = new Socket(new java.net.Proxy(java.net.Proxy.Type.SOCKS, new InetSocketAddress(thisProx.getInetAddress(), thisProx.getPort())));
        }else if (globalProx!=null)
        {
            prox = new Socket(new java.net.Proxy(java.net.Proxy.Type.SOCKS, new InetSocketAddress(globalProx.getInetAddress(), globalProx.getPort())));
        }else
        {
            prox = new Socket();
        }
        
        return prox;
    }

    @Override public Socket createSocket(InetAddress address, int port) throws IOException,
        UnknownHostException
    {
        Socket prox = createSocket();
        InetSocketAddress sockAddr = new InetSocketAddress(address, port);
        prox.connect(sockAddr);
        return prox;
    }

    @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
        int localPort) throws IOException, UnknownHostException
    {
        // Binding must happen before connect, because a connected socket cannot be rebound.
        Socket prox = createSocket();
        InetSocketAddress sockAddr = new InetSocketAddress(localAddress, localPort);
        prox.bind(sockAddr);
        sockAddr = new InetSocketAddress(address, port);
        prox.connect(sockAddr);
        return prox;
    }

    @Override public Socket createSocket(String host, int port) throws IOException,
        UnknownHostException
    {
        Socket prox = createSocket();
        InetSocketAddress sockAddr = new InetSocketAddress(host, port);
        prox.connect(sockAddr);
        return prox;
    }

    @Override public Socket createSocket(String host, int port, InetAddress localAddress,
        int localPort) throws IOException, UnknownHostException
    {
        Socket prox = createSocket();
        InetSocketAddress sockAddr = new InetSocketAddress(localAddress, localPort);
        prox.bind(sockAddr);
        sockAddr = new InetSocketAddress(host, port);
        prox.connect(sockAddr);
        return prox;
    }
    
    public boolean isTheSameProxy(String host, int port)
    {
        CProxy thisProx = getProxy();
        CProxy globalProx = getGlobalProxy();
        boolean same = false;
        if(thisProx!=null)
        {
            // When an instance proxy is set, it alone decides, and the global proxy is not
            // consulted even if it would match.
            same = (isSameString(host, thisProx.getInetAddress().getHostName(), true) && port == thisProx.getPort());
            return same;
        }
        
        if(globalProx!=null)
            same = (isSameString(host, globalProx.getInetAddress().getHostName(), true) && port == globalProx.getPort());
        
        return same;
            
    
    }
    
    private boolean isSameString(String one, String two, boolean caseInsensitive)
    {
        // Two null strings count as equal, and a single null is never equal to anything; non-null
        // strings are compared after trimming.
        boolean same=false;
        if(one !=null && two !=null)
        {
        if(caseInsensitive)
        {
            same=(one.trim().equalsIgnoreCase(two.trim()));
        }
        else
        {
            same=(one.trim().equals(two.trim()));
        }
        }
        if(one==null && two == null)
        {
            same=true;
        }
        return same;
    
    }

    /**
     * The instance accessors synchronize on the factory, so a proxy set in one thread is seen by
     * createSocket in another.
     */
    synchronized CProxy  getProxy()
    {
        return proxy;
    }

    synchronized void setProxy(CProxy proxy)
    {
        this.proxy = proxy;
    }

    public static synchronized CProxy getGlobalProxy()
    {
        return globalProxy;
    }

    public static synchronized void setGlobalProxy(CProxy globalProxy)
    {
        ProxySocketFactory.globalProxy = globalProxy;
    }
}
