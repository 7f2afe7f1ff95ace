/*
 * Holds the settings for a JDBC connection (driver class, URL, user, password) as properties of
 * the inherited ConnectionInfo, each stored under an XML tag that Localization derives from a key
 * string, and opens connections from them. Property keys and the driver error text are built once
 * in the static initializer, so the initializer must run before the key constants are read. The
 * package-private constructors fill the properties either from explicit values or from an Element,
 * and getConnection first loads the driver class and then asks DriverManager for a connection.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.connection;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.foundation.log.ExceptionLogging;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.w3c.dom.Element;

public class JDBCConnectionInfo extends ConnectionInfo {

    private static final JoinPoint.EnclosingStaticPart joinPoint;

    // Encoded strings, decoded once when the class is loaded
    private static final String[] texts;

    static {
        try {
            // Each entry passes through prepare and then decode; entries 0 to 4 become the key and
            // message constants declared below, and 5 and 6 feed the join-point factory.
            texts = new String[] {
                    decode(prepare("")),
                    decode(prepare("")),
                    decode(prepare("")),
                    decode(prepare("")),
                    decode(prepare("")),
                    decode(prepare("")),
                    decode(prepare(""))
            };
            Factory factory = new Factory(texts[6], Class.forName(texts[5]));
            joinPoint = factory.makeESJP(decode(prepare("")),
                    factory.makeMethodSig("", decode(prepare("")), texts[5], "",
                    "", decode(prepare("")),
                    decode(prepare(""))), 39);
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked ones included, leave the initializer unchanged;
            // writing it as a throw statement tells the language that the final fields need no
            // value on this path.
            throw rethrow(thrown);
        }
    }

    /**
     * These declarations must stay below the static block, because they read texts, which is only
     * assigned there.
     */
    private static final String P_PASSWORD = texts[0];
    private static final String P_URL = texts[1];
    private static final String E_DRIVER_GENERAL = texts[2];
    private static final String P_USER = texts[3];
    private static final String P_DRIVER = texts[4];
    
	@Override
	public Connection getConnection() throws SQLException {
		
		try {
			// Instantiating the driver class runs its static initialization, which is where a JDBC
			// driver normally registers itself with DriverManager.
			Class.forName(getDriver()).newInstance();
		} catch (Exception e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
			// A missing class or a failed instantiation is logged through the ExceptionLogging
			// aspect and then rethrown as an SQLException built from the driver message, the
			// driver name and the cause's message.
			throw StandardExceptions.newInstance(SQLException.class, E_DRIVER_GENERAL, getDriver(), e.getMessage());
		}
		
		// SQLExceptions from DriverManager, such as a bad URL or rejected credentials, pass to the
		// caller unwrapped.
		return DriverManager.getConnection(getURL(), getUser(), getPassword());
	}
	
	public String getDriver() {
		return getProperty(Localization.getXMLTag(P_DRIVER));
	}
	
	public String getURL() {
		return getProperty(Localization.getXMLTag(P_URL));
	}
	
	public String getUser() {
		return getProperty(Localization.getXMLTag(P_USER));
	}
	
	public String getPassword() {
		return getProperty(Localization.getXMLTag(P_PASSWORD));
	}
	
	JDBCConnectionInfo(String name, String driver, String url, String user, String password) {
		super(name);
		
		setDriver(driver);
		setURL(url);
		setUser(user);
		setPassword(password);
	}
	
	/**
	 * All four properties come from the element through the superclass; no setter runs here.
	 */
	JDBCConnectionInfo(Element element) {
		super(element);
	}
	
	void setDriver(String driver) {
		setProperty(Localization.getXMLTag(P_DRIVER), driver);
	}
	
	void setURL(String URL) {
		setProperty(Localization.getXMLTag(P_URL), URL);
	}
	
	void setUser(String user) {
		setProperty(Localization.getXMLTag(P_USER), user);
	}
	
	void setPassword(String password) {
		setProperty(Localization.getXMLTag(P_PASSWORD), password);
	}

	// Single-character strings get an extra XOR step before decoding
	private static char[] prepare(String s) {
		char[] cs = s.toCharArray();
		if (cs.length == 1) {
			cs[0] ^= 0x53;
		}
		return cs;
	}

	/**
	 * XORs each char with a key that repeats every five positions, so index 7 uses the same key as
	 * index 2; the result is interned.
	 */
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 11;
				break;
			case 1:
				key = 85;
				break;
			case 2:
				key = 73;
				break;
			case 3:
				key = 117;
				break;
			default:
				key = 83;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
