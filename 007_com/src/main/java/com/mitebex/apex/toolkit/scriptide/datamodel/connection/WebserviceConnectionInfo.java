package com.mitebex.apex.toolkit.scriptide.datamodel.connection;

import com.mitebex.apex.toolkit.scriptide.util.Localization;

import org.w3c.dom.Element;

/**
 * The <code>WebserviceConnectionInfo</code> class represents a connection to
 * a webservice.
 */
public class WebserviceConnectionInfo extends ConnectionInfo {
    /* Lock */
    private final Object lock = new Object();
	/* The calculated connection to the service*/
	private ScriptService scriptService;
    /* Encoded string constants */
    private static final String[] STRINGS;
    static
    {
        STRINGS = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
        };
    }

    /* Reverses the XOR encoding of a string constant */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
	/**
	 * Creates a new <code>WebserviceConnectionInfo</code>
	 * @param name The name of this connection
	 * @param url The URL of this connection
	 * @param user The username to use for this connection
	 * @param password The password to use for this connection
	 * @param company The name of the company to connect to
	 */
	WebserviceConnectionInfo(String name, String url, String user, String password, 
                   String company)
	{
		super(name);
		setURL(url);
		setUser(user);
		setPassword(password);
		setCompany(company);
	}
	/**
	 * Creates the connection information from the given XML DOM Element
	 * 
	 * @param element The element to parse
	 */
	WebserviceConnectionInfo(Element element) {
	    super(element);
	}
	
	/**
	 * Returns the url of the connection
	 * @return The URL of this connection
	 */
	public String getURL()
	{
	    return getProperty(Localization.getXMLTag(STRINGS[2]));
	}
	/**
	 * Returns the user of the connection
	 * @return The username to use for this connection
	 */
	public String getUser()
	{
	    return getProperty(Localization.getXMLTag(STRINGS[0]));
	}
	/**
	 * Returns the password of the connection
	 * @return The password to use for this connection
	 */
	public String getPassword()
	{
	    return getProperty(Localization.getXMLTag(STRINGS[3]));
	}
    /**
     * Returns the company name of the connection
     * @return The name of the company to connect to
     */
    public String getCompany()
    {
        return getProperty(Localization.getXMLTag(STRINGS[1]));
    }
    
    /**
     * Sets the URL of the connection
     * @param url The new URL of this connection
     */
    void setURL(String url)
    {
    	synchronized (lock)
        {
        	setProperty(Localization.getXMLTag(STRINGS[2]), url);
        	scriptService = null;
        }
    }
    /**
     * Sets the username to use for this connection
     * @param user The new username to use for this connection
     */
    void setUser(String user)
    {
        setProperty(Localization.getXMLTag(STRINGS[0]), user);
    }
    /**
     * Sets the password to use for this connection
     * @param password The new password to use for this connection
     */
    void setPassword(String password)
    {
        setProperty(Localization.getXMLTag(STRINGS[3]), password);
    }
    /**
     * Sets the name of the company to connect to
     * @param company The new name of the company to connect to
     */
    void setCompany(String company)
    {
        setProperty(Localization.getXMLTag(STRINGS[1]), company);
    }
    
	public ScriptService getService()
    {
	    synchronized (lock)
        {
        	if (scriptService == null) {
    			scriptService = new ScriptService(this);
        	}
        }
	    return scriptService;
    }

}
