/*
 * Pager provider of the VDEVICE category, addressed by a host string and a port and holding an
 * optional split size. The value -1 stands for no split size, and the web accessors show it as
 * null. Setters check port and split size through the base-class checkRange. isLocalIP decides
 * whether the configured address refers to this machine by comparing it with the local constants
 * and with the names of the local host. The constants and messages are filled by the static block
 * through decode.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.foundation.utility.StringUtility;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * VDeviceServiceProvider is the pager service provider of the VDEVICE protocol category,
 * reached through an IP address and port.
 */
public class VDeviceServiceProvider extends PagerServiceProvider
{
    private static final long serialVersionUID = -5735997616239920381L;

    private static final int DEFAULT_PAGER_PORT = 8819;
    private int port = DEFAULT_PAGER_PORT;
    private String ipAddress = LOCAL_IP_ADDRESS;
    /**
     * -1 means no split size; both setters store that value for no split size, and getWebSplitSize
     * maps it to null.
     */
    private int splitSize = -1;

    public VDeviceServiceProvider()
    {
        setProtocolCategory(MessageProtocol.VDEVICE);
    }

    public int getSplitSize()
    {
        return splitSize;
    }

    public void setSplitSize(int splitSize)
    {
        // Both 0 and -1 are stored as -1. Any other value goes through checkRange with a minimum
        // of 10 and no upper bound.
        if (splitSize == 0 || splitSize == -1)
        {
            this.splitSize = -1;
        }
        else
        {
            checkRange(MESSAGES[0], splitSize, 10, null);
            this.splitSize = splitSize;
        }
    }

    public Integer getWebSplitSize()
    {
        if (splitSize == -1)
        {
            return null;
        }
        else
        {
            return Integer.valueOf(splitSize);
        }
    }

    public void setWebSplitSize(Integer splitSize)
    {
        if (splitSize == null)
        {
            this.splitSize = -1;
        }
        else
        {
            // -1 skips the range check and is stored as is; null also ends up as -1 above.
            if (splitSize.intValue() != -1)
            {
                checkRange(MESSAGES[0], splitSize, 10, null);
            }
            this.splitSize = splitSize;
        }
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        // Ports are limited to 8000 through 65535; the default of 8819 lies inside that range.
        checkRange(MESSAGES[1], port, 8000, 65535);
        this.port = port;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public boolean isLocalIP()
    {
        boolean isLocalIP = false;
        String fullIPAddress = getIpAddress();
        // An empty address counts as local, then the two constants are tried. Only after that is
        // the local host looked up, and the address is compared, ignoring case, with its host
        // name, its canonical name and its address text.
        if (StringUtility.isEmptyString(fullIPAddress))
        {
            isLocalIP = true;
        }
        else if (fullIPAddress.equalsIgnoreCase(LOCAL_IP_ADDRESS))
        {
            isLocalIP = true;
        }
        else if (fullIPAddress.equalsIgnoreCase(LOCAL_HOST))
        {
            isLocalIP = true;
        }
        else
        {
            try
            {
                InetAddress localHostInetAddress = InetAddress.getLocalHost();
                String hostname = localHostInetAddress.getHostName();
                String canonicalHostname = localHostInetAddress.getCanonicalHostName();
                String hostnameAddress = localHostInetAddress.getHostAddress();
                if (fullIPAddress.equalsIgnoreCase(hostname))
                {
                    isLocalIP = true;
                }
                else if (fullIPAddress.equalsIgnoreCase(canonicalHostname))
                {
                    isLocalIP = true;
                }
                else if (fullIPAddress.equalsIgnoreCase(hostnameAddress))
                {
                    isLocalIP = true;
                }
            }
            catch (UnknownHostException e)
            {
                // A failed local host lookup counts as local.
                isLocalIP = true;
            }
        }
        return isLocalIP;
    }

    public String getLocalHostAddress()
    {
        String localHostInetAddress = null;
        try
        {
            // Resolves LOCAL_IP_ADDRESS and returns its canonical host name; a failure is logged
            // and null is returned.
            localHostInetAddress = InetAddress.getByName(LOCAL_IP_ADDRESS).getCanonicalHostName();
        }
        catch (UnknownHostException e)
        {
            getLogger().error(e.toString(), e);
        }
        return localHostInetAddress;
    }

    private static final String[] MESSAGES;
    private static final String LOCAL_IP_ADDRESS;
    private static final String LOCAL_HOST;
    static
    {
        String[] MSG = new String[2];

        LOCAL_HOST = decode("");
        LOCAL_IP_ADDRESS = decode("");
        MSG[0] = decode("");
        MSG[1] = decode("");
        MESSAGES = MSG;
    }

    // Decodes an obfuscated message key or host constant
    private static String decode(String encoded)
    {
        // XORs each character with the key value at its position modulo 5 and interns the result.
        char[] key = {88, 13, 69, 10, 7};
        char[] chars = encoded.toCharArray();
        for (int ii = 0, length = chars.length; ii < length; ii++)
        {
            chars[ii] ^= key[ii % key.length];
        }
        return new String(chars).intern();
    }
}
