/*
 * Loads LDAP connection settings (search base, query flag, filter prefix, user search filter, bind
 * DN and password) from ldap.properties on the classpath into a singleton built on first use.
 * openProperties first reads the file as plain text and accepts it only when the required keys are
 * present. Otherwise it has UniversalTripleDES load the same file as encrypted properties. Any
 * load failure yields null, and getInstance then keeps an instance whose fields hold their
 * defaults.
 */
package com.mitebex.apex.model.location;

import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.security.UniversalTripleDES;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LDAPProperties {
    public static final String LDAP_PROPERTY_FILE = "ldap.properties";

    public static final String LDAP_PROPERTY_BASE = "base";
    public static final String LDAP_PROPERTY_QUERYDN = "queryDN";
    public static final String LDAP_PROPERTY_FILTER_PREFIX = "filterPrefix";
    public static final String LDAP_PROPERTY_SEARCH_FILTER = "userSearchFilter";
    public static final String LDAP_PROPERTY_BINDDN = "bindDN";
    public static final String LDAP_PROPERTY_PASSWORD = "password";

    public static final Logger logger = Logger.getLogger(LDAPProperties.class);

/* Member variables
   ------------------------------------------------------------------------ */
    private boolean queryDN;
    private String base;
    private String filterPrefix;
    private String userSearchFilter;
    private String bindDN;
    private String password;

    /**
     * Built on the first getInstance call and reused after that; it is cached even when loading
     * failed, so the file is not read again.
     */
    private static LDAPProperties instance = null;

    protected LDAPProperties() {
    }

    public static LDAPProperties getInstance() {
        if (instance == null) {
            instance = new LDAPProperties();

            Properties properties = openProperties();

            if (properties != null) {
                // Only a value equal to "true" ignoring case sets the flag: "TRUE" sets it, while
                // "yes" or a missing key leaves it false.
                if (properties.containsKey(LDAP_PROPERTY_QUERYDN) &&
                        (properties.getProperty(LDAP_PROPERTY_QUERYDN)).compareToIgnoreCase("true") == 0) {
                    instance.queryDN = true;
                }

                // Each key that is missing leaves its field null.
                if (properties.containsKey(LDAP_PROPERTY_BASE)) {
                    instance.base = properties.getProperty(LDAP_PROPERTY_BASE);
                }

                if (properties.containsKey(LDAP_PROPERTY_FILTER_PREFIX)) {
                    instance.filterPrefix = properties.getProperty(LDAP_PROPERTY_FILTER_PREFIX);
                }

                if (properties.containsKey(LDAP_PROPERTY_SEARCH_FILTER)) {
                    instance.userSearchFilter = properties.getProperty(LDAP_PROPERTY_SEARCH_FILTER);
                }

                if (properties.containsKey(LDAP_PROPERTY_BINDDN)) {
                    instance.bindDN = properties.getProperty(LDAP_PROPERTY_BINDDN);
                }

                if (properties.containsKey(LDAP_PROPERTY_PASSWORD)) {
                    instance.password = properties.getProperty(LDAP_PROPERTY_PASSWORD);
                }
            } else {
                // All fields keep their defaults here: queryDN is false and every string is null.
                logger.debug("LDAP Properties - unable to load the ldap.properties file.");
            }
        }
        return instance;
    }

    @SuppressExceptionLogging
    private static Properties openProperties() {
        Properties properties = null;

        // Try to find ldap.properties as an unencrypted property file
        properties = loadPropertiesAsPlaintext(LDAP_PROPERTY_FILE);
        // Plain text is accepted only with queryDN, base, and at least one of filterPrefix or
        // userSearchFilter. For example, a file with base and filterPrefix but no queryDN falls
        // through to the encrypted path.
        if (properties != null &&
             properties.containsKey(LDAP_PROPERTY_QUERYDN) &&
             properties.containsKey(LDAP_PROPERTY_BASE) &&
             (properties.containsKey(LDAP_PROPERTY_FILTER_PREFIX) || properties.containsKey(LDAP_PROPERTY_SEARCH_FILTER))) {
            // We got the plain-text properties
            return properties;
        }

        //
        // We didn't get the plain-text properties
        //
        properties = null;

        try {
            // The stream is only used to test that the resource exists; loadProperties is given
            // the file name, not the stream.
            InputStream inputStream = LDAPProperties.class.getClassLoader().getResourceAsStream(LDAP_PROPERTY_FILE);

            if (inputStream != null) {
                UniversalTripleDES symmetric = new UniversalTripleDES();

                symmetric.loadKey();

                // Load the properties
                properties = symmetric.loadProperties(LDAP_PROPERTY_FILE);
            }
        } catch (Exception e) {
            // Any failure while reading the key or the file is swallowed and reaches the caller as
            // null.
            properties = null;
        }

        return properties;
    }

    /**
   	 * This method is used to load and parse the property
   	 *
   	 * @param fileName <code>String</code> name of property file to load
   	 * @return <code>Properties</code> object with the contents of the property file.
   	 */
    @SuppressExceptionLogging
    private static Properties loadPropertiesAsPlaintext(String fileName) {

       Properties properties = null;

       // Returns null when the resource is not on the classpath or fails to load. A readable file
       // yields Properties even when it lacks the required keys, and openProperties checks for
       // those afterward.
       try {
           InputStream inputStream = LDAPProperties.class.getClassLoader().getResourceAsStream(fileName);

           // If we got an input stream, create a property object and load the properties from it
           if (inputStream != null) {

               properties = new Properties();

               properties.load(inputStream);
           }
       } catch (Exception e) {
           properties = null;
       }

       return properties;
   }

    public boolean getQueryDN() {
        return queryDN;
    }

    public String getBase() {
        return base;
    }

    public String getFilterPrefix() {
        return filterPrefix;
    }

    public String getUserSearchFilter() {
        return userSearchFilter;
    }

    public String getBindDN() {
        return bindDN;
    }

    public String getPassword() {
        return password;
    }
}
