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
 * The class is responsible to configure, retrieve proxy & related parameters.
 *
 */
public class EngineProxyConfiguration  extends TelviRoObject {

    private static final String         PRO_SOCKET_PROXY_FLAG;

    private static final String         PRO_SOCKET_PROXY_HOST;

    private static final String         PRO_SOCKET_PROXY_PORT;

    // HTTP proxy
    private static final String         PRO_HTTP_SOCKET_PROXY_FLAG;

    private static final String         PRO_HTTP_SOCKET_PROXY_HOST;

    private static final String         PRO_HTTP_SOCKET_PROXY_PORT;

    private static final String         PROXY_FLAG_VALUE;

    static
    {
        PROXY_FLAG_VALUE           = decode("");
        PRO_SOCKET_PROXY_FLAG      = decode("");
        PRO_HTTP_SOCKET_PROXY_FLAG = decode("");
        PRO_HTTP_SOCKET_PROXY_PORT = decode("");
        PRO_SOCKET_PROXY_PORT      = decode("");
        PRO_SOCKET_PROXY_HOST      = decode("");
        PRO_HTTP_SOCKET_PROXY_HOST = decode("");
    }

    /**
     * Restores a masked string constant.
     */
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            final int mask;
            switch (index % 5)
            {
                case 0:
                    mask = 112;
                    break;
                case 1:
                    mask = 31;
                    break;
                case 2:
                    mask = 58;
                    break;
                case 3:
                    mask = 60;
                    break;
                default:
                    mask = 20;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Set the SOCKS proxy settings to System properties so that the socket level proxy settings 
     * can be synced with the configuration. 
     * 
     * @param socksProxyAddress The socks proxy address (server IP).
     * @param port  The socks proxy port number.
     * @param socksProxyUser The socks proxy username.
     * @param socksProxyPass The socks proxy password.
     * @param systemProperties The system properties.Used as a pass by reference. If you want your changes to be
     * retrown back from this method call you need to pass in an object.
     */
    public synchronized void setGlobalSocketProxy( final String socksProxyAddress,
            final int port, 
            final String socksProxyUser,
            final String socksProxyPass, 
            final Properties systemProperties)
    {
        // lets add some global system properties if there's a socks host
        systemProperties.setProperty(PRO_SOCKET_PROXY_FLAG, PROXY_FLAG_VALUE);
        systemProperties.setProperty(PRO_SOCKET_PROXY_HOST, socksProxyAddress);
        systemProperties.setProperty(PRO_SOCKET_PROXY_PORT,Integer.toString(port));

        if (!StringUtility.isEmptyString(socksProxyUser))
        {
            Authenticator.setDefault(new DeviceEngineProxyAuthenticator(socksProxyUser, socksProxyPass));
        }
    }

    /**
     * Set the HTTP proxy settings to System properties so that the socket level proxy settings 
     * can be synced with the configuration. 
     * 
     * @param httpProxyAddress The http proxy address (server IP).
     * @param port  The http proxy port number.
     * @param httpProxyUser The http proxy username.
     * @param httpProxyPass The http proxy password.
     * @param systemProperties The system properties.Used as a pass by reference. If you want your changes to be
     * retrown back from this method call you need to pass in an object.
     */
    public synchronized void setGlobalHttpProxy(
            final String httpProxyAddress,
            final int port, 
            final String httpProxyUser,
            final String httpProxyPass, 
            final Properties systemProperties)
    {
        // lets add some global system properties if there's an http host
        systemProperties.setProperty( PRO_HTTP_SOCKET_PROXY_FLAG, PROXY_FLAG_VALUE);
        systemProperties.setProperty( PRO_HTTP_SOCKET_PROXY_HOST, httpProxyAddress);
        systemProperties.setProperty( PRO_HTTP_SOCKET_PROXY_PORT, Integer.toString(port).toString());

        if (!StringUtility.isEmptyString(httpProxyUser))
        {            
            Authenticator.setDefault(new DeviceEngineProxyAuthenticator(httpProxyUser, httpProxyPass));
        }
    }

    /**
     * Creates a proxy specific socket factory based on various criteria such as the SOCKS proxy IP, 
     * port etc.. specified. If no valid proxy parameter configuration is specified the default 
     * socket factory object is returned. 
     * 
     * @param socksProxyAddress Server IP of the SOCKS Proxy to be accessed. This parameter must
     * not be empty if you expect a valid proxy socket factory object to be returned.
     * Otherwise, the JVM default socket factory is returned.
     * @param port The port to access the proxy.
     * @param socksProxyUser The username of the user who is looking to access the proxy.
     * @param socksProxyPass The password of the user who is looking to access the proxy.
     * @param resolveAddrLocally Under normal SOCK5 proxy settings the proxy will determine the where to 
     * connect and connect to that address. There may be congifurations where this is not acceptable. 
     * In this scenario, the destination address is resolved to the IP locally and passed to the proxy.
     * @return The socketFactory of the specified proxy to be accessed. It is not advisable to store 
     * a reference in the caller class to avoid linking the lifecycles of the proxy and caller class.
     */
    public SocketFactory createProxySocketFactory(
    		final String socksProxyAddress,
            final int port, 
            final String socksProxyUser,
            final String socksProxyPass,
            final boolean resolveAddrLocally)
    {
    	SocketFactory socketFactoryObj = null;
    	
        if (StringUtility.isEmptyString(socksProxyAddress))
        {
            socketFactoryObj = SocketFactory.getDefault();
        }
        else
        {
            // lets create the proxy for this connection
            String socksProxyString = socksProxyAddress + "" + Integer.toString(port);
            if (!StringUtility.isEmptyString(socksProxyUser))
            {
                socksProxyString += "" + socksProxyUser;
            }
            if (!StringUtility.isEmptyString(socksProxyPass))
            {
            	socksProxyString += "" + socksProxyPass;
            }
            final CProxy soxProxy = CProxy.parseProxy(socksProxyString);
            if (soxProxy instanceof Socks5Proxy)
            {
            	((Socks5Proxy) soxProxy).resolveAddrLocally(resolveAddrLocally);
            }

            final ProxySocketFactory tempFactory = new ProxySocketFactory();
            
            tempFactory.setProxy(soxProxy);
            
            socketFactoryObj = tempFactory;
            
            logInfo(LogMessages.SERVER_VIA_PROXY, new Object[]{socksProxyAddress,port,socksProxyUser});
        }
     
        return socketFactoryObj;
    }
    
    /**
     * Checks if the socket factory object is the proxy based socket factory and the proxy IP
     * and port number are the same. This method is used when checking if you need to recreate
     * a proxy. This method could be used to decide if you can recreate a new proxy socket factory
     * if it is needed.
     * 
     * @param socketFactory The socket factory that needs to be checked to ensure that it is proxy
     * based.
     * @param socksProxyAddress The IP address of the proxy to be checked against.
     * @param socksProxyPort The port number of the proxy to be checked against.
     * @param username Not used in the comparison.
     * @param password Not used in the comparison.
     * @return True is the socket factory is based on the same proxy specified by the proxy
     * address and port passed into this method. False otherwise
     */
    public boolean isSameProxySocketFactory(final SocketFactory socketFactory,
            final String socksProxyAddress, final int socksProxyPort, final String username,
            final String password)
    {
        boolean isSameProxySocketFactory = false;
        if (socketFactory instanceof ProxySocketFactory)
        {
            ProxySocketFactory tempProxyFactory = (ProxySocketFactory)socketFactory;
            if (tempProxyFactory.isTheSameProxy(socksProxyAddress, socksProxyPort))
            {
                isSameProxySocketFactory = true;
            }
        }

        return isSameProxySocketFactory;

    }

}
