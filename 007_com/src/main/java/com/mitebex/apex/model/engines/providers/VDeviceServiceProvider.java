/*
 * Holds the connection settings for a VDEVICE pager provider: a port, a target address and an
 * optional split size, checked with the inherited checkRange before they are stored. The split
 * size uses -1 as a sentinel, and the web accessors turn it into null and back. isLocalIP compares
 * the configured address with the static local constants and then with the names the JVM reports
 * for the local host; if that lookup fails, it treats the address as local. The static initializer
 * fills the string constants and the join-point objects before any instance exists, and any
 * failure there is rethrown unchecked, so class initialisation fails.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class VDeviceServiceProvider extends PagerServiceProvider {

	private static final int DEFAULT_PAGER_PORT = 8819;

    private int port = DEFAULT_PAGER_PORT;

    private String ipAddress = LOCAL_IP_ADDRESS;

    /**
     * -1 is the sentinel. Any other stored value has either passed checkRange with 10 as the lower
     * argument or been set through setWebSplitSize.
     */
    private int splitSize = -1;

	private static final String LOCAL_IP_ADDRESS;
    
	private static final String LOCAL_HOST;

	private static final String[] STRINGS;

	// join points handed to the exception logging aspect from the catch blocks
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;

    public VDeviceServiceProvider() {
        setProtocolCategory(MessageProtocol.VDEVICE);
    }

    @Override
    public int getSplitSize() {
        return this.splitSize;
    }

    @Override
    public void setSplitSize(int splitSize) {
		// Both 0 and -1 become -1, so getWebSplitSize returns null for either. For example,
		// setSplitSize(0) followed by getWebSplitSize() gives null.
		if (splitSize == 0 || splitSize == -1) {
			this.splitSize = -1; // don't split
			return;
		}
		// Other values reach checkRange with 10 as the lower argument and null as the upper one.
		checkRange(STRINGS[0], splitSize, 10, null);

		this.splitSize = splitSize;
	}

    @Override
    public Integer getWebSplitSize() {
        if (splitSize == -1) return null;
        else return splitSize;
    }

    @Override
    public void setWebSplitSize(Integer value) {
        // null becomes -1. Unlike setSplitSize, this method does not turn 0 into -1, so 0 goes to
        // checkRange.
        if (value == null) this.splitSize = -1;
        else {
            if (value != -1) {
				checkRange(STRINGS[0], value, 10, null);
            }
            this.splitSize = value;
        }
    }

    public int getPort() {
        return this.port;
    }


	public void setPort(int port) {
		// The port is checked against 8000 and 65535, and the default 8819 lies inside that span.
		checkRange(STRINGS[1], port, 8000, 65535);
		this.port = port;
	}

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    
    public boolean isLocalIP () {
    	String ip = getIpAddress();
        // An empty address counts as local. The comparisons with the constants run before any host
        // lookup.
        if (StringUtility.isEmptyString(ip)) return true;
        if (ip.equalsIgnoreCase(LOCAL_IP_ADDRESS)) return true;
        if (ip.equalsIgnoreCase(LOCAL_HOST)) return true;
        try {
        	// Matching ignores case and covers the local host's name, canonical name and textual
        	// address. Getting the canonical name may need a reverse lookup.
        	InetAddress localAddress = InetAddress.getLocalHost();
			String hostName = localAddress.getHostName();
			String hostedCanonicalName = localAddress.getCanonicalHostName();
			String addr = localAddress.getHostAddress();
        	if (ip.equalsIgnoreCase(hostName)) return true;
        	if (ip.equalsIgnoreCase(hostedCanonicalName)) return true;
        	if (ip.equalsIgnoreCase(addr)) return true;
        } catch (UnknownHostException e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
			// If the local host cannot be resolved, the exception goes to the logging aspect and
			// the address is then treated as local.
			return true;
		}
        return false;
    }
    
    public String getLocalHostAddress() {
    	String address = null;
    	try {
    		// If resolution fails, the exception is logged and null is returned, so callers must
    		// handle a null result.
    		address = InetAddress.getByName(LOCAL_IP_ADDRESS).getCanonicalHostName();
    	} catch (UnknownHostException e) {
    		ExceptionLogging.aspectOf()
    				.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
    	}
    	return address;
    }

    // string constants are stored obfuscated and decoded here
    private static String decode(String value) {
		char[] chars = value.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x36;
		}
		// Each character is XORed with a key chosen by its position modulo 5, and the result is
		// interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 125;
					break;
				case 1:
					key = 4;
					break;
				case 2:
					key = 49;
					break;
				case 3:
					key = 62;
					break;
				default:
					key = 54;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

    static {
		try {
			LOCAL_IP_ADDRESS = decode("");
			LOCAL_HOST = decode("");
			STRINGS = new String[] {decode(""), 
				decode(""), 
				decode(""), 
				decode("")};

			// The Factory builds the two static-part join points that the catch blocks pass to
			// ExceptionLogging. Class.forName must find STRINGS[3], or class initialisation fails.
			Factory factory = new Factory(STRINGS[2], Class.forName(STRINGS[3]));
			ajc$tjp_0 = factory.makeESJP(decode(""),
					factory.makeMethodSig("", decode(""), STRINGS[3], "", "", "", decode("")), 111);
			ajc$tjp_1 = factory.makeESJP(decode(""),
					factory.makeMethodSig("", decode(""), STRINGS[3], "", "", "", decode("")), 143);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
}
