package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.net.Authenticator;
import java.util.Properties;

import javax.net.SocketFactory;

import socks.CProxy;
import socks.Socks5Proxy;

/**
 * Utility class used to configure proxy parameters for a device engine.
 */
public class EngineProxyConfiguration extends TelviRoObject {
    private static final String PRO_SOCKET_PROXY_FLAG = "";
    private static final String PRO_SOCKET_PROXY_HOST = "";
    private static final String PRO_SOCKET_PROXY_PORT = "";
    private static final String PRO_HTTP_SOCKET_PROXY_FLAG = "";
    private static final String PRO_HTTP_SOCKET_PROXY_HOST = "";
    private static final String PRO_HTTP_SOCKET_PROXY_PORT = "";

    private static final String PROXY_FLAG_VALUE = "";

    /**
     * Set global socks proxy parameters for all instances of sockets local to a Engine
     * by configuring the system properties and creating an authenticator if
     * any username specified
     */
    public synchronized void setGlobalSocketProxy(String hostname, int port, String username, String password,
            Properties sysProps) {
        sysProps.setProperty(PRO_HTTP_SOCKET_PROXY_FLAG, PROXY_FLAG_VALUE);
        sysProps.setProperty(PRO_SOCKET_PROXY_HOST, hostname);
        sysProps.setProperty(PRO_SOCKET_PROXY_PORT, Integer.toString(port));

        if (!StringUtility.isEmptyString(username)) {
            Authenticator.setDefault(new DeviceEngineProxyAuthenticator(username, password));
        }
    }

    /**
     * Set global http proxy parameters for all instances of sockets local to a Engine
     * by configuring the system properties and creating an authenticator if
     * any username specified
     */
    public synchronized void setGlobalHttpProxy(String hostname, int port, String username, String password,
            Properties sysProps) {
        sysProps.setProperty(PRO_HTTP_SOCKET_PROXY_FLAG, PROXY_FLAG_VALUE);
        sysProps.setProperty(PRO_HTTP_SOCKET_PROXY_HOST, hostname);
        sysProps.setProperty(PRO_HTTP_SOCKET_PROXY_PORT, Integer.toString(port).toString());

        if (!StringUtility.isEmptyString(username)) {
            Authenticator.setDefault(new DeviceEngineProxyAuthenticator(username, password));
        }
    }

    /**
     * Creates a ProxySocketFactory to use for communication via a Proxy Server.
     * If no host is given, the default socket factory is returned.
     * @param hostname The host of the proxy server
     * @param port The port of the proxy server
     * @param userName The proxy username for authentication
     * @param password The proxy password for authentication
     * @param resolveLocally If true, the DNS resolution is done at 
     * the Apex server rather than at the proxy.
     * @return the socket factory to use
     */
    public SocketFactory createProxySocketFactory(String hostname, int port, String userName, String password,
            boolean resolveLocally) {
        SocketFactory fac = null;

        if (StringUtility.isEmptyString(hostname)) {
            fac = SocketFactory.getDefault();
        } else {
            String proxyStr = hostname;
            proxyStr += "" + Integer.toString(port);
            if (!StringUtility.isEmptyString(userName)) {
                proxyStr += "" + userName;
            }
            if (!StringUtility.isEmptyString(password)) {
                proxyStr += "" + password;
            }
            CProxy proxy = CProxy.parseProxy(proxyStr);

            if (proxy instanceof Socks5Proxy) {
                ((Socks5Proxy) proxy).resolveAddrLocally(resolveLocally);
            }

            ProxySocketFactory proxyFactory = new ProxySocketFactory();
            proxyFactory.setProxy(proxy);
            fac = proxyFactory;

            logInfo(LogMessages.SERVER_VIA_PROXY, new Object[] { hostname, port, userName });
        }

        return fac;
    }

    /**
     * Check if a given socket factory is the one corresponding to the parameters specified.
     */
    public boolean isSameProxySocketFactory(SocketFactory theSf, String hostname, int port, String userName,
            String password) {
        boolean equality = false;

        if (theSf instanceof ProxySocketFactory) {
            ProxySocketFactory proxySF = (ProxySocketFactory) theSf;
            equality = proxySF.isTheSameProxy(hostname, port);
            // Only host and port are compared; the credentials are not checked.
        }

        return equality;
    }
}
