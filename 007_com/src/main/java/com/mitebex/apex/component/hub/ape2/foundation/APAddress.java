/*
 * Holds a network endpoint made of resolved host address text, a port and an EOM string, all set
 * only during construction. The constructor splits the input with decodeAddress, resolves the
 * first part through InetAddress and keeps its host address. A port in the input overrides the
 * port argument.
 */
package com.mitebex.apex.component.hub.ape2.foundation;

import java.net.InetAddress;
import java.util.StringTokenizer;

public final class APAddress
{
    private static final String DEFAULT_EOM = decode(unmask(""));

    private String address;
    private InetAddress inetAddress;
    private int port = 0;
    /**
     * Every instance starts with DEFAULT_EOM, and only the three-argument constructor replaces it.
     */
    private String eom = DEFAULT_EOM;

    public APAddress(String address, int port)
    {
        String[] addressToDecode = null;
        InetAddress inetAddress = null;

        addressToDecode = APAddress.decodeAddress(address);
        try
        {
            inetAddress = InetAddress.getByName(addressToDecode[0]);
        }
        catch (Exception ex)
        {
        }

        this.setInetAddress(inetAddress);
        // Stores the resolved address text rather than the input, so a host name passed in is not
        // kept.
        this.setAddress(inetAddress.getHostAddress());
        this.setPort(port);

        // A parsable port part overrides the port argument: [host, 8080] with port 9000 gives
        // 8080, while [host, abc] keeps 9000.
        if ((addressToDecode.length == 2))
        {
            try
            {
                this.setPort(Integer.parseInt(addressToDecode[1]));
            }
            catch (NumberFormatException nfex)
            {
            }
        }
    }

    public APAddress(String address, int port, String eom)
    {
        // Runs the full two-argument setup first, then replaces only the EOM.
        this(address, port);
        this.setEOM(eom);
    }

    /**
     * Trims the first two tokens and ignores the rest. Returns null for a null address or an empty
     * first token, one element when the second token is missing or empty, and [host, port]
     * otherwise.
     */
    public static String[] decodeAddress(String address)
    {
        String[] addressResult = null;
        final String addressDelimiter = "";
        StringTokenizer stringTokenizer = null;
        String addressPart[] = new String[2];
        String portPart = null;

        if (address != null)
        {
            stringTokenizer = new StringTokenizer(address, addressDelimiter);
            addressPart[0] = stringTokenizer.nextToken().trim();
            if (stringTokenizer.hasMoreTokens())
            {
                addressPart[1] = stringTokenizer.nextToken().trim();
            }

            if (addressPart[0] != null && addressPart[0].length() > 0)
            {
                if (addressPart[1] != null && addressPart[1].length() > 0)
                {
                    portPart = addressPart[1];
                    addressResult = new String[2];
                    addressResult[0] = addressPart[0];
                    addressResult[1] = portPart;
                }
                else
                {
                    addressResult = new String[1];
                    addressResult[0] = addressPart[0];
                }
            }
        }

        return addressResult;
    }

    public String getAddress()
    {
        return address;
    }

    public String getEOM()
    {
        return this.eom;
    }

    public InetAddress getInetAddress()
    {
        return inetAddress;
    }

    public int getPort()
    {
        return this.port;
    }

    /**
     * Equal when the host addresses match ignoring case and the ports match. Because both sides
     * hold resolved text, different names that resolve to one address compare equal. The argument
     * must be non-null.
     */
    public boolean equals(APAddress address)
    {
        boolean isEqual = false;

        if (this.getAddress().equalsIgnoreCase(address.getAddress()))
        {
            if (this.getPort() == address.getPort())
            {
                isEqual = true;
            }
        }

        return isEqual;
    }

    public String toString()
    {
        // Joins the address and port with a separator constant.
        return getAddress() + "" + getPort();
    }

    private void setAddress(String address)
    {
        this.address = address;
    }

    private void setInetAddress(InetAddress inetAddress)
    {
        this.inetAddress = inetAddress;
    }

    private void setPort(int port)
    {
        this.port = port;
    }

    private void setEOM(String eom)
    {
        this.eom = eom;
    }

    // First stage of decoding a masked string constant: single characters get an extra mask.
    private static char[] unmask(String text)
    {
        char[] chars = text.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 0x1e;
        }
        return chars;
    }

    // Second stage of decoding a masked string constant: each character is masked by position.
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            // The mask cycles every five positions, so index 5 uses the same mask as index 0.
            switch (i % 5)
            {
                case 0:
                    mask = 18;
                    break;
                case 1:
                    mask = 69;
                    break;
                case 2:
                    mask = 67;
                    break;
                case 3:
                    mask = 50;
                    break;
                default:
                    mask = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
