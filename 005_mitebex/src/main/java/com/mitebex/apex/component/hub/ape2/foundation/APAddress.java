package com.mitebex.apex.component.hub.ape2.foundation;

import com.mitebex.foundation.log.ExceptionLogging;

import java.net.InetAddress;
import java.util.StringTokenizer;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Encapsulates an IP address, port and EOM (End of Message).
 *
 */
public final class APAddress {
    /**
     * The textual IP address.
     */
    private String address;

    /**
     * The IP address as an InetAddress.
     */
    private InetAddress inetAddress;

    /**
     * Unique End Of Message string.
     */
    private String eom = strings[0];

    /**
     * The port.
     */
    private int port = 0;

    /**
     * AP Address Constructor
     *
     * @param address   A string containing the address.
     * @param port      The physical IP port number
     * @param eom       A unique End of message string.
     */
    public APAddress(String address, int port, String eom) {
        this(address, port);
        setEOM(eom);
    }

    /**
     * AP Address Constructor
     *
     * @param address   A string containing the address.
     * @param port      The physical IP port number
     */
    public APAddress(String address, int port) {
        InetAddress inetAddr = null;
        String[] addressArray = decodeAddress(address);
        try {
            inetAddr = InetAddress.getByName(addressArray[0]);
        }
        catch (Exception e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
        }
        setInetAddress(inetAddr);
        setAddress(inetAddr.getHostAddress());
        setPort(port);
        if (addressArray.length == 2) {
            try {
                setPort(Integer.parseInt(addressArray[1]));
            }
            catch (NumberFormatException e) {
                ExceptionLogging.aspectOf()
                        .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
            }
        }
    }

    /**
     * Breaks down the address string.  If the string contains
     * the address and port, the new String array will include
     * both.  If the string contains only the address, the the
     * new String array will contain only the address at
     * index 0.
     *
     * @param address An address string.
     * @return        The String array of parsed address.
     */
    public static String[] decodeAddress(String address) {
        String[] addressArray = null;
        StringTokenizer st;
        String address2;
        String port = null;

        if (address != null) {
            st = new StringTokenizer(address, "");
            address2 = st.nextToken().trim();

            if (st.hasMoreTokens()) {
                port = st.nextToken().trim();
            }
            if ((address2 != null) && (address2.length() > 0)) {
                if ((port != null) && (port.length() > 0)) {
                    addressArray = new String[2];
                    addressArray[0] = address2;
                    addressArray[1] = port;
                } else {
                    addressArray = new String[1];
                    addressArray[0] = address2;
                }
            }
        }
        return addressArray;
    }


    /**
     * Returns the address as a String
     *
     * @return The address
     */
    public String getAddress() {
        return address;
    }


    /**
     * Returns the EOM string
     *
     * @return The EOM string
     */
    public String getEOM() {
        return eom;
    }


    /**
     * Returns the remote InetAddress
     *
     * @return The remote InetAddress.
     */
    public InetAddress getInetAddress() {
        return inetAddress;
    }


    /**
     * Returns the port as an integer
     *
     * @return The port
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets the address
     *
     * @param address
     *
     */
    private void setAddress(String address) {
        this.address = address;
        return;
    }


    /**
     * Sets the EOM string
     *
     * @param eom A unique EOM string.
     */
    private void setEOM(String eom) {
        this.eom = eom;
        return;
    }


    /**
     * Sets the InetAddress
     *
     * @param inetAddress
     */
    private void setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
        return;
    }


    /**
     * Sets the port
     *
     * @param port
     */
    private void setPort(int port) {
        this.port = port;
        return;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param object  The object to be compared.
     * @return        Whether the other object is equal to this one.
     */
    public boolean equals(APAddress object) {
        boolean isEqual = false;
        if (getAddress().equalsIgnoreCase(object.getAddress()) && (getPort() == object.getPort())) {
            isEqual = true;
        }
        return (isEqual);
    }

    /**
     * Returns a String representation of this object.
     *
     * @return the string represntation of this object.
     */
    public String toString() {
        StringBuffer buff = new StringBuffer();

        buff.append(getAddress());
        buff.append("");
        buff.append(getPort());
        return (buff.toString());
    }

    private static final String [] strings ;
    static {
        try {
            String [] decoderArray = new String[3] ;
            String [] tmp = decoderArray ;
            int tmpIndex = 0 ;
            String decoderString = "" ;
            int decoderState = -1 ;
            while (true) {
                String processedStr = decode(decode(decoderString)) ;
                switch (decoderState) {
                    case 0:
                        tmp[tmpIndex] = processedStr ;
                        tmp = decoderArray ;
                        tmpIndex = 2 ;
                        decoderString = "" ;
                        decoderState = 1 ;
                        continue ;
                    case 1:
                        tmp[tmpIndex] = processedStr ;
                        strings = decoderArray ;
                        Factory fact = new Factory(strings[2], Class.forName(strings[1]));
                        joinPoint = fact.makeESJP(decode(decode(decoderString)), fact.makeConstructorSig(decoderString, strings[1], decode(decode(decoderString)), decode(decode(decoderString)), decoderString), 62);
                        break ;
                    default:
                        tmp[tmpIndex] = processedStr ;
                        tmp = decoderArray ;
                        tmpIndex = 1 ;
                        decoderString = "" ;
                        decoderState = 0 ;
                        continue ;
                }
                break ;
            }
        } catch (Throwable tmp) {
            throw rethrow(tmp);
        }
    }

    // Single characters are masked with a fixed key; longer input is returned as is.
    private static char [] decode(String input) {
        char [] chars = input.toCharArray();
        for ( char [] tmp = chars ; tmp.length < 2 ; tmp = chars ) {
            if (tmp.length != 0) {
                int i = chars[0] ;
                chars[0] = (char)(i^0xe) ;
                break ;
            }
        }
        return chars;
    }

    // XORs each character with a five-value rolling key.
    private static String decode(char [] value) {
        char [] chars = value;
        int length = value.length;
        int index = 0;
        boolean reset = length <= 1 ? false : true;
        while (true) {
            if (reset) {
                if (length <= index)
                    return new String(chars).intern();
                reset = false;
                continue;
            }
            char [] target = chars ;
            int position = index ;
            char current ;
            for ( ; ; ) {
                current = target[position] ;
                int key ;
                switch (index % 5) {
                    case 0: {
                        key = 84;
                        break;
                    }
                    case 1: {
                        key = 124;
                        break;
                    }
                    case 2: {
                        key = 79;
                        break;
                    }
                    case 3: {
                        key = 22;
                        break;
                    }
                    default: {
                        key = 14;
                        break;
                    }
                }
                target[position] = (char)(current^key) ;
                index++ ;
                if (length != 0) {
                    reset = true ;
                    break ;
                }
                target = chars ;
                position = length ;
            }
        }
    }

    static private final JoinPoint.EnclosingStaticPart joinPoint ;
    static private <T extends Throwable> RuntimeException rethrow(Throwable ee) throws T
    {
        throw (T) ee ;
    }
}
