/*
 * Loads LDAP connection settings from a classpath properties resource into one lazily created
 * shared instance. On its first call, getInstance asks openProperties for the data, which reads
 * the resource as plain text and re-reads it through UniversalTripleDES when required keys are
 * missing. Recognised keys are copied into fields. The two timeouts keep their raw text and are
 * parsed only when their getters run, with class constants as the fallback.
 */
package com.mitebex.apex.model.location;

import com.mitebex.foundation.security.UniversalTripleDES;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LDAPProperties {
	/**
	 * Fallback timeout texts, used both when the key is absent and when the configured text does
	 * not parse as an integer.
	 */
	private static final String	SO_TIMEOUT					= decode("");
	private static final String	CONNECT_TIMEOUT				= decode("");
	public static final String LDAP_PROPERTY_FILE = "ldap.properties";
	public static final String LDAP_PROPERTY_BASE = "base";
	public static final String LDAP_PROPERTY_QUERYDN = "queryDN";
	public static final String LDAP_PROPERTY_FILTER_PREFIX = "filterPrefix";
	public static final String LDAP_PROPERTY_SEARCH_FILTER = "userSearchFilter";
	public static final String LDAP_PROPERTY_BINDDN = "bindDN";
	public static final String LDAP_PROPERTY_PASSWORD = "password";
	public static final String LDAP_PROPERTY_CONNECT_TIMEOUT = "connectTimeout";
	public static final String LDAP_PROPERTY_SO_TIMEOUT = "soTimeout";
	public static final Logger logger = Logger.getLogger(LDAPProperties.class);
			
	/**
	 * Holds the result of the first getInstance call and is never reset, so later edits to the
	 * resource are not picked up.
	 */
	private static LDAPProperties instance = null;
	
	private static final String[] STRINGS = { decode(""), decode("") };
	
	// Strings are stored XOR-masked and unmasked on class load
	private static String decode(String encoded){
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++){
			int mask;
			switch (i % 5){
				case 0:
					mask = 3;
					break;
				case 1:
					mask = 26;
					break;
				case 2:
					mask = 85;
					break;
				case 3:
					mask = 12;
					break;
				default:
					mask = 96;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	protected LDAPProperties(){}
	
	/**
	 * When no usable properties are found, the instance keeps its field defaults: queryDN is
	 * false, the strings are null and both timeouts are null. The timeout getters then return
	 * their constants.
	 */
	public static LDAPProperties getInstance(){
		if (instance == null){
			instance = new LDAPProperties();
			Properties ldapproperties = openProperties();
			if (ldapproperties != null){
				// queryDN becomes true only when the key is present and its value matches
				// STRINGS[0] ignoring case. Any other value leaves it false.
				if (ldapproperties.containsKey(LDAP_PROPERTY_QUERYDN) &&
						ldapproperties.getProperty(LDAP_PROPERTY_QUERYDN).compareToIgnoreCase(STRINGS[0]) == 0){
					instance.queryDN = true;
				}
				if (ldapproperties.containsKey(LDAP_PROPERTY_BASE)){
					instance.base = ldapproperties.getProperty(LDAP_PROPERTY_BASE);
				}
				if (ldapproperties.containsKey(LDAP_PROPERTY_FILTER_PREFIX)){
					instance.filterPrefix = ldapproperties.getProperty(LDAP_PROPERTY_FILTER_PREFIX);
				}
				if (ldapproperties.containsKey(LDAP_PROPERTY_SEARCH_FILTER)){
					instance.userSearchFilter = ldapproperties.getProperty(LDAP_PROPERTY_SEARCH_FILTER);
				}
				if (ldapproperties.containsKey(LDAP_PROPERTY_BINDDN)){
					instance.bindDN = ldapproperties.getProperty(LDAP_PROPERTY_BINDDN);
				}
				if (ldapproperties.containsKey(LDAP_PROPERTY_PASSWORD)){
					instance.password = ldapproperties.getProperty(LDAP_PROPERTY_PASSWORD);
				}//now numbers, default if not set; the getters fall back if not an integer
				// Unlike the other keys, the timeouts always receive a value here, taking the
				// constant when the key is missing.
				if (ldapproperties.containsKey(LDAP_PROPERTY_CONNECT_TIMEOUT)){
					instance.connectTimeout = ldapproperties.getProperty(LDAP_PROPERTY_CONNECT_TIMEOUT);
				} else {
					instance.connectTimeout = CONNECT_TIMEOUT;
				}
				if (ldapproperties.containsKey(LDAP_PROPERTY_SO_TIMEOUT)){
					instance.soTimeout = ldapproperties.getProperty(LDAP_PROPERTY_SO_TIMEOUT);
				} else {
					instance.soTimeout = SO_TIMEOUT;
				}
			} else {
				// A missing configuration is only logged at debug level and nothing is thrown, so
				// callers must cope with null fields.
				logger.debug(STRINGS[1]);
				
			}
		}
		return instance;
	}

	/**
	 * Plain text is accepted only if it has queryDN and base plus at least one of filterPrefix and
	 * userSearchFilter. For example, base, queryDN and userSearchFilter pass, while base and
	 * queryDN alone send the code down the encrypted path.
	 */
	private static Properties openProperties(){
		Properties props = null;
		props = loadPropertiesAsPlaintext(LDAP_PROPERTY_FILE);
		if (props == null || !props.containsKey(LDAP_PROPERTY_QUERYDN) || 
				!props.containsKey(LDAP_PROPERTY_BASE) ||
				((!props.containsKey(LDAP_PROPERTY_FILTER_PREFIX)) && 
				(!props.containsKey(LDAP_PROPERTY_SEARCH_FILTER)))){
			props = null;
			//fall back to reading the resource as an encrypted properties file
			try {
				// This stream only shows that the resource exists. loadProperties reads it again
				// by name, and any exception during key loading or decryption yields null.
				InputStream turn = LDAPProperties.class
				.getClassLoader()
				.getResourceAsStream(LDAP_PROPERTY_FILE);
				if (turn !=null)
				{
					UniversalTripleDES des = new UniversalTripleDES();
					des.loadKey();
					props = des.loadProperties(LDAP_PROPERTY_FILE);
				}
			} catch (Exception e){
				props = null;
			}
		}
		return props;
	}
	
	/**
	 * Returns null when the resource is missing or fails to load. A resource that loads but lacks
	 * the expected keys still comes back as a non-null Properties.
	 */
	private static Properties loadPropertiesAsPlaintext(String fileName){
		Properties props = null;
		try {
			InputStream fileStream = LDAPProperties.class.getClassLoader().getResourceAsStream(fileName);
			if (fileStream != null){
				props = new Properties();
				props.load(fileStream);
			}
		} catch (Exception e){
			props = null;
		}
		return props;
	}
	
	private boolean queryDN;
	private String base;
	private String filterPrefix;
	private String userSearchFilter;
	private String bindDN;
	private String password;
	private String connectTimeout;
	private String soTimeout;

	public boolean getQueryDN(){
		return queryDN;
	}
	public String getBase(){
		return base;
	}
	public String getFilterPrefix(){
		return filterPrefix;
	}	
	public String getUserSearchFilter(){
		return userSearchFilter;
	}
	public String getBindDN(){
		return bindDN;
	}	
	public String getPassword(){
		return password;
	}
	
	/**
	 * Starts from the constant parsed as an integer and overwrites it only when the stored text
	 * parses. Null or non-numeric text is swallowed, so a soTimeout of "abc" returns the
	 * constant's value.
	 */
	public int getSoTimeout(){
		int timeout = Integer.valueOf(SO_TIMEOUT);
		try{
			timeout = Integer.valueOf(soTimeout);
		} catch (Exception ignored){}
		return timeout;
	}
	
	/**
	 * Uses the same fallback scheme as getSoTimeout, applied to the connect timeout text.
	 */
	public int getConnectTimeout(){
		int timeout = Integer.valueOf(CONNECT_TIMEOUT);
		try{
			timeout = Integer.valueOf(connectTimeout);
		} catch (Exception ignored){}
		return timeout;
	}

}
