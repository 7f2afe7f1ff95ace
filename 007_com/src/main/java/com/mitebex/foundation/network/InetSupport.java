package com.mitebex.foundation.network;

import com.mitebex.foundation.log.ExceptionLogging;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Provides IP address retrieval utility.
 */
public class InetSupport
{
    /**
     * Value that is resolved to the local host IP by {@link #getLocalHostIP(String)}.
     */
    public static final String LOOPBACK_ADDRESS = "";
    /**
     * Value that is resolved to the local host IP by {@link #getLocalHostIP(String)}.
     */
    public static final String LOCALHOST = "";

    private static final String[] strings;
    private static final JoinPoint.EnclosingStaticPart exceptionJoinPoint;

    static
    {
        try
        {
            String[] tempStrings = new String[2];
            tempStrings[0] = fromXorChars(toXorChars(""));
            tempStrings[1] = fromXorChars(toXorChars(""));
            strings = tempStrings;
            Factory joinPointFactory = new Factory(strings[1], Class.forName(strings[0]));
            exceptionJoinPoint = joinPointFactory.makeESJP(fromXorChars(toXorChars("")), joinPointFactory.makeMethodSig("", fromXorChars(toXorChars("")), strings[0], "", "", "", fromXorChars(toXorChars(""))), 37);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /**
     * Utility method, if the IP is LOOPBACK_ADDRESS or LOCALHOST, it will use getLocalHostIP() to resolve
     * the IP address and then return it instead.
     * @param ip
     *      The IP address provided by the caller.
     * @return
     *      If the IP is LOOPBACK_ADDRESS or LOCALHOST, returns the local host IP address. Otherwise, the given address.
     */
    public static String getLocalHostIP(String ip)
    {
        if (ip.equalsIgnoreCase(LOOPBACK_ADDRESS) || ip.equals(LOCALHOST))
        {
            ip = getLocalHostIP();
        }

        return ip;
    }

    /**
     * Gets the application's host IP address.
     * @return
     *      The IP address for the application's machine.
     */
    public static String getLocalHostIP()
    {
        String result = "";
        try
        {
            result = InetAddress.getLocalHost().getHostAddress();
        }
        catch (Exception e)
        {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, exceptionJoinPoint);
            System.out.println(e.getLocalizedMessage());
            e.printStackTrace();
        }

        // Fall back to scanning the network interfaces when the local host lookup gave no address.
        if (result.equals(""))
        {
            try
            {
                for (Enumeration<NetworkInterface> ifaceList = NetworkInterface.getNetworkInterfaces(); ifaceList.hasMoreElements();)
                {
                    for( Enumeration<InetAddress> addressList = ifaceList.nextElement().getInetAddresses(); addressList.hasMoreElements();)
                    {
                        InetAddress currentAddress = addressList.nextElement();

                        // If the address is an IPv6 address then skip it, continue on.
                        // Addresses with an empty host address are skipped as well.
                        if( currentAddress instanceof Inet6Address || currentAddress.getHostAddress().equals(LOOPBACK_ADDRESS) )
                        {
                            continue;
                        }

                        // The first accepted IPv4 address is the result.
                        result = currentAddress.getHostAddress();
                        return result;
                    }
                }
            }
            catch (Exception e)
            {
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, exceptionJoinPoint);
                System.out.println(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        return result;
    }

    private static char[] toXorChars(String s)
    {
        char[] chars = s.toCharArray();
        // A single character gets its own key.
        if (chars.length == 1)
        {
            chars[0] ^= 0x14;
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
                key = 109;
                break;

            case 1:
                key = 29;
                break;

            case 2:
                key = 55;
                break;

            case 3:
                key = 65;
                break;

            default:
                key = 20;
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
