package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class VDeviceServiceProvider extends PagerServiceProvider
{
    private static final int DEFAULT_PAGER_PORT = 8819;
    private static final String LOCAL_IP_ADDRESS = "127.0.0.1";
    private static final String LOCAL_HOST = "localhost";

    private int port;
    private String ipAddress;
    private int splitSize;

    // join points handed to the ExceptionLogging aspect
    private static final JoinPoint.EnclosingStaticPart IS_LOCAL_IP_JOIN_POINT;
    private static final JoinPoint.EnclosingStaticPart LOCAL_HOST_ADDRESS_JOIN_POINT;

    /**
     * Built once at class load. A static initializer cannot throw checked exceptions, so any
     * failure, including ClassNotFoundException, is rethrown unchecked and class initialization
     * fails.
     */
    static
    {
        try
        {
            Factory factory = new Factory("VDeviceServiceProvider.java",
                Class.forName("com.mitebex.apex.model.engines.providers.VDeviceServiceProvider"));
            IS_LOCAL_IP_JOIN_POINT = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "isLocalIP",
                    "com.mitebex.apex.model.engines.providers.VDeviceServiceProvider", "", "", "", "boolean"), 111);
            LOCAL_HOST_ADDRESS_JOIN_POINT = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "getLocalHostAddress",
                    "com.mitebex.apex.model.engines.providers.VDeviceServiceProvider", "", "", "",
                    "java.lang.String"), 143);
        }
        catch (Throwable thrown)
        {
            // rethrow never returns. The throw keyword tells the compiler the block ends here,
            // which the definite assignment of the final fields needs.
            throw rethrow(thrown);
        }
    }

    public VDeviceServiceProvider()
    {
        super();
        this.port = DEFAULT_PAGER_PORT;
        this.ipAddress = LOCAL_IP_ADDRESS;
        // -1 is the unset value; getWebSplitSize reports it as null.
        this.splitSize = -1;
        setProtocolCategory(MessageProtocol.VDEVICE);
    }

    public int getSplitSize()
    {
        return splitSize;
    }

    public void setSplitSize(int val)
    {
        // 0 and -1 are both stored as -1. Any other value is checked against a lower bound of 10
        // with no upper bound passed.
        if ((val == 0) || (val == -1))
        {
            this.splitSize = -1;
        }
        else
        {
            checkRange("Split Size", Integer.valueOf(val), Integer.valueOf(10), null);
            this.splitSize = val;
        }
    }

    /**
    * Convenience method for web ops.  Does the same thing as getSplitSize,
    * except that value=-1 returns null.
    *
    * This way the web ops can leave the form empty in the case that the
    * variable is set to -1.
    */
    public Integer getWebSplitSize()
    {
        if (splitSize == -1)
        {
            return null;
        }
        else
        {
            return splitSize;
        }
    }

    /**
    * Convenience method for web ops.  Does the same thing as setSplitSize,
    * except that value=null sets the variable to -1.
    *
    * This way the web ops can set the variable to -1 when the form it submitted
    * empty.
    */
    public void setWebSplitSize(Integer val)
    {
        if (val == null)
        {
            this.splitSize = -1;
        }
        else
        {
            // Unlike setSplitSize, 0 is not mapped to -1 here; it goes to checkRange like any
            // other value.
            if (val.intValue() != -1)
            {
                checkRange("Split Size", val, Integer.valueOf(10), null);
            }
            this.splitSize = val.intValue();
        }
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        // Accepted ports run from 8000 to 65535; the default 8819 lies in that range.
        checkRange("Port", Integer.valueOf(port), Integer.valueOf(8000), Integer.valueOf(65535));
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

    /**
     * isLocalIP - determines if the IP address is for the current server
     * There are multiple ways to address the local server:
     *  IP Address
     *  Host Name
     *  Fully-Qualified Host Name
     *  LocalHost
     * The current ServiceProvider can be defined for any of these naming methods
     * so all have to be evaluated to determine if the IP address defined
     * is actually the local server
     * @return true if the address refers to the local server
     */
    public boolean isLocalIP()
    {
        boolean retValue = false;
        String address = this.getIpAddress();
        // An empty address counts as local.
        if (StringUtility.isEmptyString(address))
        {
            retValue = true;
        }
        else
        {
            // The literal loopback and "localhost" are compared first because they need no lookup;
            // the remaining checks call InetAddress and may query name services.
            if (address.equalsIgnoreCase(VDeviceServiceProvider.LOCAL_IP_ADDRESS))
            {
                retValue = true;
            }
            else
            {
                if (address.equalsIgnoreCase(VDeviceServiceProvider.LOCAL_HOST))
                {
                    retValue = true;
                }
                else
                {
                    try
                    {   // get the hostname for the local host and determine if this matches the string in the IpAddress
                        InetAddress addr = InetAddress.getLocalHost();
                        String hostname = addr.getHostName();
                        String hostnameCanonical = addr.getCanonicalHostName();
                        String localAddr = addr.getHostAddress();
                        if (address.equalsIgnoreCase(hostname))
                        {
                            retValue = true;
                        }
                        else
                        {
                            if (address.equalsIgnoreCase(hostnameCanonical))
                            {
                                retValue = true;
                            }
                            else
                            {
                                if (address.equalsIgnoreCase(localAddr))
                                {
                                    retValue = true;
                                }
                            }
                        }
                    }
                    catch (UnknownHostException uhe)
                    {
                        ExceptionLogging.aspectOf()
                            .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(uhe, IS_LOCAL_IP_JOIN_POINT);
                        // A failed local host lookup is treated as local rather than remote.
                        retValue = true; // assume that it is local
                    }
                }
            }
        }
        return retValue;
    }

    /**
     * This gets the canonical hostname for the local host.
     * @return the canonical hostname, or null if it cannot be resolved
     */
    public String getLocalHostAddress()
    {
        String host = null;
        try
        {
            // Despite the method name, this returns the canonical host name of 127.0.0.1.
            // InetAddress returns the address text when no name can be found.
            InetAddress addr = InetAddress.getByName(VDeviceServiceProvider.LOCAL_IP_ADDRESS);
            host = addr.getCanonicalHostName();
        }
        catch (UnknownHostException uhe)
        {
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(uhe, LOCAL_HOST_ADDRESS_JOIN_POINT);
        }
        return host;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, and T is inferred as RuntimeException at the call
        // site, so checked throwables pass unchanged without a throws clause.
        throw (T) thrown;
    }
}
