package com.mitebex.apex.model.location;

import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.security.UniversalTripleDES;

import java.io.InputStream;
import java.util.Properties;

public class LDAPProperties {

	public static final String LDAP_PROPERTY_FILE = "ldap.properties";
	public static final String LDAP_PROPERTY_BASE = "base";
	public static final String LDAP_PROPERTY_QUERYDN = "queryDN";
	public static final String LDAP_PROPERTY_FILTER_PREFIX = "filterPrefix";
	public static final String LDAP_PROPERTY_BINDDN = "bindDN";
	public static final String LDAP_PROPERTY_PASSWORD = "password";
	
	private static LDAPProperties instance;

	// encoded value compared against the queryDN property
	private static final String[] STRINGS = { decode("") };
	
	// static instance maker - singleton
	
	protected LDAPProperties() {
	}
	
	public static LDAPProperties getInstance() {
		
		// go find the LDAP properties file
		if (instance == null) {
			instance = new LDAPProperties();
			Properties ldapProps = openProperties();
			if (ldapProps != null) {
				if (ldapProps.containsKey(LDAP_PROPERTY_QUERYDN) &&
					ldapProps.getProperty(LDAP_PROPERTY_QUERYDN).compareToIgnoreCase(STRINGS[0]) == 0) {
					instance.queryDN = true;
				}
				if (ldapProps.containsKey(LDAP_PROPERTY_BASE)) {
					// load the base path from property file
					instance.base = ldapProps.getProperty(LDAP_PROPERTY_BASE);
				}
				if (ldapProps.containsKey(LDAP_PROPERTY_FILTER_PREFIX)) {
					// load the filter prefix from property file
					instance.filterPrefix = ldapProps.getProperty(LDAP_PROPERTY_FILTER_PREFIX);
				}
				if (ldapProps.containsKey(LDAP_PROPERTY_BINDDN)) {
					// load the bind DN from property file
					instance.bindDN = ldapProps.getProperty(LDAP_PROPERTY_BINDDN);
				}
				if (ldapProps.containsKey(LDAP_PROPERTY_PASSWORD)) {
					// load the password from property file
					instance.password = ldapProps.getProperty(LDAP_PROPERTY_PASSWORD);
				}
			}
		}
		return instance;
	}
	
	@SuppressExceptionLogging
	private static Properties openProperties(){
		Properties ldapProps = null;
		// first we'll try and load in the properties file as plaintext
		ldapProps = loadPropertiesAsPlaintext(LDAP_PROPERTY_FILE);
		if(ldapProps != null && ldapProps.containsKey(LDAP_PROPERTY_QUERYDN) 
								&& ldapProps.containsKey(LDAP_PROPERTY_BASE)
								&& ldapProps.containsKey(LDAP_PROPERTY_FILTER_PREFIX)){
			return ldapProps;
		}
		// otherwise perhaps need to open as encrypted
		ldapProps = null;
    	try {
    		InputStream is = LDAPProperties.class.getClassLoader().getResourceAsStream(LDAP_PROPERTY_FILE);
	   		if (is != null) {
	   			// we have found the properties file
	   			UniversalTripleDES des = new UniversalTripleDES();
	   			des.loadKey();
	   			ldapProps = des.loadProperties(LDAP_PROPERTY_FILE);
	   		}
   		} catch(Exception e) {
   			e.printStackTrace();
   			ldapProps = null;
   		}
   		return ldapProps;
	}

	@SuppressExceptionLogging
	private static Properties loadPropertiesAsPlaintext(String propertyFilePath) {
		Properties props = null;
		try{
			InputStream is = LDAPProperties.class.getClassLoader().getResourceAsStream(propertyFilePath);
			if(is != null){
				props = new Properties();
				props.load(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
			props = null;
		}
		return props;
	}
	
	private boolean queryDN;
	private String base;
	private String filterPrefix;
	private String bindDN;
	private String password;
	// public methods for retrieval
	
	public boolean getQueryDN() { return queryDN; }

	public String getBase() { return base; }
	
	public String getFilterPrefix() { return filterPrefix; }
	
	public String getBindDN() { return bindDN; }
	
	public String getPassword() { return password; }

	// single-character values get an extra XOR before the rotating five-value key is applied
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 7;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 66;
					break;
				case 1:
					key = 75;
					break;
				case 2:
					key = 84;
					break;
				case 3:
					key = 26;
					break;
				default:
					key = 7;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
