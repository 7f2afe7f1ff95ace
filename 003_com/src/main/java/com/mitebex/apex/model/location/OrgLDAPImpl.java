package com.mitebex.apex.model.location;

import com.mitebex.apex.exceptions.TelviRoNetworkException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPConstraints;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;
import com.novell.ldap.LDAPSocketFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.regex.Matcher;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A generic object for abstracting data from various LDAP interfaces
 */
public class OrgLDAPImpl extends TelviRoAuditableModelObject implements
        OrgLDAP {
    private static final long serialVersionUID = -3205449576965418865L;
    private String name = "";
    private String description;
    // Org fields
    private Organization organization;
    private int rankingNumber;
    private String secondaryHost = "";
    private String primaryHost = "";
    private long primaryPort = 389;
    private Long secondaryPort;
    private boolean secondarySecure = false;
    private boolean primarySecure = false;
    private OrgLDAPImpl.LdapType type = LdapType.SIMPLE;
    // Search type fields
    private String baseDn;
    private String searchFilter;
    private String bindDn;
    private String bindPassword;

    // Encoded string constants, decoded once at class load
    private static final String[] STRINGS = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    private static String decode(String encoded) {
        char[] charArray = encoded.toCharArray();
        for (int characterIndex = 0; characterIndex < charArray.length; characterIndex++) {
            int xorMod;
            switch (characterIndex % 5) {
                case 0:
                    xorMod = 81;
                    break;
                case 1:
                    xorMod = 64;
                    break;
                case 2:
                    xorMod = 99;
                    break;
                case 3:
                    xorMod = 99;
                    break;
                default:
                    xorMod = 24;
                    break;
            }
            charArray[characterIndex] = (char) (charArray[characterIndex] ^ xorMod);
        }
        return new String(charArray).intern();
    }

    public List<Object> registerMyEquates() {
        return createEquatesList(getPrimaryHost());
    }

    /**
     * Getter
     * 
     * @return the primaryHost
     */
    @Override
    public String getPrimaryHost() {
        return this.primaryHost;
    }

    /**
     * Setter
     * 
     * @param primaryHost the primaryHost to set
     */
    @Override
    public void setPrimaryHost(String primaryHost) {
        checkLength(STRINGS[3], primaryHost, null, 100);
        this.primaryHost = primaryHost;
    }

    /**
     * Getter
     * 
     * @return the primaryPort
     */
    @Override
    public long getPrimaryPort() {
        return this.primaryPort;
    }

    /**
     * Setter
     * 
     * @param primaryPort the primaryPort to set
     */
    @Override
    public void setPrimaryPort(long primaryPort) {
        checkRange(STRINGS[1], primaryPort, new Long(1), new Long(65535));
        this.primaryPort = primaryPort;
        // Fall back to the default port when out of range
        if(primaryPort < 0 || primaryPort > 65535) {
            if(this.isPrimarySecure()) {
                this.primaryPort = 636;
            } else {
                this.primaryPort = 389;
            }
        }
    }

    /**
     * Getter
     * 
     * @return the primarySecure
     */
    @Override
    public boolean isPrimarySecure() {
        return this.primarySecure;
    }

    /**
     * Setter
     * 
     * @param primarySecure the primarySecure to set
     */
    @Override
    public void setPrimarySecure(boolean primarySecure) {
        this.primarySecure = primarySecure;
    }

    /**
     * getter
     * 
     * @return the secondaryHost
     */
    @Override
    public String getSecondaryHost() {
        return this.secondaryHost;
    }
    
    /**
     * setter
     * 
     * @param secondaryHost the secondaryHost to set
     */
    @Override
    public void setSecondaryHost(String secondaryHost) {
        checkLength(STRINGS[4], secondaryHost, null, 100);
        this.secondaryHost = secondaryHost;
    }
    
    /**
     * Getter
     * 
     * @return the secondaryPort
     */
    @Override
    public Long getSecondaryPort() {
        return this.secondaryPort;
    }

    /**
     * Setter
     * 
     * @param secondaryPort the secondaryPort to set
     */
    @Override
    public void setSecondaryPort(Long secondaryPort) {
        checkRange(STRINGS[6], secondaryPort, new Long(1),
                   new Long(65535));
        this.secondaryPort = secondaryPort;
        // Fall back to the default port when out of range
        if(secondaryPort != null && (secondaryPort < 0 || secondaryPort > 65535)) {
            if(this.isSecondarySecure()) {
                this.secondaryPort = 636L;
            } else {
                this.secondaryPort = 389L;
            }
        }
    }
    
    /**
     * Getter
     * 
     * @return the secondarySecure
     */
    @Override
    public boolean isSecondarySecure() {
        return this.secondarySecure;
    }

    /**
     * Setter
     * 
     * @param secondarySecure the secondarySecure to set
     */
    @Override
    public void setSecondarySecure(boolean secondarySecure) {
        this.secondarySecure = secondarySecure;
    }

    @Override
    public int compareTo(OrgLDAP ldap) {
        return Integer.valueOf(this.getRankingNumber()).compareTo(Integer.valueOf(ldap.getRankingNumber()));
    }
    
    /**
     * Performs a BIND (login) dry-run against the primary host, falling
     * back to the secondary host if the primary cannot be reached.
     * 
     * @param loginContext Name of the login context.
     * @param username username
     * @param password password
     * 
     * @return <code>true</code> if we bind with this username and password.
     * 
     */
    @Override
    public boolean validateLDAP(String loginContext, String username,
                                String password) {
        TelviRoNetworkException toThrow = null;
        // Try first server
        try {
            logDebug(LogMessages.LDAP_PRIMARY_ATTEMPT, loginContext,
                     username, getPrimaryHost());
            return validateLDAP(loginContext, username, password,
                                getPrimaryHost(), (int)getPrimaryPort(),
                                isPrimarySecure());
            // Try second server
        } catch (TelviRoNetworkException e) {
            toThrow = e;
            logDebug(LogMessages.LDAP_PRIMARY_FAILED, loginContext,
                     username, getPrimaryHost());
        }
        logDebug(LogMessages.LDAP_SECONDARY_ATTEMPT, loginContext,
                 username, getSecondaryHost());
        if(StringUtility.isEmptyString(getSecondaryHost()) && (toThrow != null))
            throw toThrow;
        // Use the default port if the secondary port is not specified
        if(getSecondaryPort() == null) {
            return validateLDAP(loginContext, username, password,
                                getSecondaryHost(),
                                isSecondarySecure() ? 636 : 389,
                                isSecondarySecure());
        } else {
            return validateLDAP(loginContext, username, password,
                                getSecondaryHost(),
                                getSecondaryPort().intValue(),
                                isSecondarySecure());
        }
    }

    /**
     * Performs a BIND (login) dry-run against a single host.
     * 
     * @param loginContext Name of the login context.
     * 
     * @param username username
     * 
     * @param password password
     * 
     * @param host the LDAP host
     * @param port the LDAP port
     * @param secure whether to connect over SSL
     * 
     * @return <code>true</code> if we bind with this username and password.
     */
    private boolean validateLDAP(String loginContext, String username,
                                 String password, String host, int port,
                                 boolean secure) {
        boolean result = false;
        logDebug(LogMessages.LDAP_LOGIN, loginContext, username, host);
        if(username == null || username.length() == 0) {
            logInfo(LogMessages.LDAP_EMPTY_USERNAME);
            return false;
        }
        if(password == null || password.length() == 0) {
            logInfo(LogMessages.LDAP_EMPTY_PASSWORD);
            return false;
        }
        if(host == null || host.length() == 0) {
            logInfo(LogMessages.LDAP_EMPTY_HOST);
            return false;
        }
        LDAPProperties properties = LDAPProperties.getInstance();
        LDAPConnection connection;
        try {
            connection = createConnection(host, port, secure,
                                          properties.getConnectTimeout(),
                                          properties.getSoTimeout());
        } catch (LDAPException e) {
            logError(LogMessages.LDAP_CONNECTION_ERROR, loginContext, host,
                     port, e.getMessage());
            throw new TelviRoNetworkException(e);
        }
        try {
            String dnResult = determineDistinguishedName(connection,
                                                         username,
                                                 true);
            if(dnResult != null) {
                // Attempt to bind with the DN and password
                try {
                    logDebug(LogMessages.LDAP_USER_BIND, dnResult);
                    LDAPConstraints ldapConstraints = new LDAPConstraints();
                    ldapConstraints.setTimeLimit(properties.getSoTimeout());
                    connection.bind(LDAPConnection.LDAP_V3, dnResult,
                                    password.getBytes(STRINGS[0]),
                                    ldapConstraints);
                } catch (UnsupportedEncodingException eaee) {
                    throw new LDAPException(STRINGS[7],
                                            LDAPException.LOCAL_ERROR,
                                            null, eaee);
                }
                result = connection.isBound(); // true when the bind succeeded
                if(!result) {
                    logInfo(LogMessages.LDAP_INVALID_LOGIN_NO_MESSAGE, host);
                }
            }
        } catch (LDAPException e) {
            result = false;
            logError(LogMessages.LDAP_INVALID_LOGIN_WITH_MESSAGE,
                     loginContext, host, e.getMessage());
        } catch (Exception e) {
            result = false;
            logError(LogMessages.LDAP_INVALID_LOGIN_WITH_MESSAGE,
                     loginContext, host, e.getMessage());
        } finally {
            try {
                if(connection != null) {
                    connection.disconnect();
                }
            } catch (Exception disconnectExp) {
                // Ignore failures while disconnecting
            }
        }
        return result;
    }

    LDAPConnection createConnection(String host, int port,
                                    boolean isSecure, int connectTimeout,
                                    int soTimeout) throws LDAPException {
        LDAPSocketFactory socketFactory =
            new TimeOutEnabledSocketFactory(isSecure, connectTimeout,
                                                                soTimeout);
        LDAPConnection connection =
            new LDAPConnection(socketFactory);
        connection.connect(host, port);
        return connection;
    }

    private String determineDistinguishedName(LDAPConnection conn,
                                              String username,
                                              boolean allowAnonymous) {
        String dnResult = null;
        if(LdapType.SIMPLE != getType()) {
            logDebug(LogMessages.LDAP_SEARCH_DN, username);
            // Other types search for the DN
            String searchFilterRaw = getSearchFilter();
            // Substitute the (filter-escaped) username into the search filter
            String newSearchFilter =
                applyUIDReplacement(searchFilterRaw, escapeFilterValue(username));
            dnResult = findDistinguishedName(conn, newSearchFilter,
                                             getBaseDn(), getBindDn(),
                                             getBindPassword());
            if(dnResult == null) {
                logError(LogMessages.LDAP_USER_SEARCH_FAILED,
                         newSearchFilter);
            }
        } else {
            logDebug(LogMessages.LDAP_SIMPLE_DN);
            // Settings from LDAPProperties
            LDAPProperties properties = LDAPProperties.getInstance();
            String base = properties.getBase();
            String filterPrefix = properties.getFilterPrefix();
            String userSearchFilter = properties.getUserSearchFilter();
            String searchDN = properties.getBindDN();
            String searchPassword = properties.getPassword();

            // Only look up the DN when querying is enabled
            if(properties.getQueryDN()) {
                logDebug(LogMessages.LDAP_QUERY_DN);
                if(base == null) {
                    logError(LogMessages.LDAP_QUERY_MISSING_BASE);
                }

                // if the base isn't set, searching won't work
                if(base != null) {
                    dnResult =
                            findDistinguishedName(conn,
                                                  getUserSearchFilter(filterPrefix,
                                                                      userSearchFilter,
                                                                      username),
                                                  base, searchDN,
                                                  searchPassword);
                    // Log an error if we can't find the DN
                    if(dnResult == null) {
                        logError(LogMessages.LDAP_DN_LOOKUP_FAILED,
                                 applyUIDReplacement(getBaseDn(), username));
                    }
                }
            }

            // If failure and anonymous fallback allowed,
            // apply replacements to base DN and go!
            if(dnResult == null && allowAnonymous) {
                dnResult =
                        applyUIDReplacement(getBaseDn(), username);
            }
        }
        return dnResult;
    }

    private String getUserSearchFilter(String filterPrefix,
                                       String userSearchFilter,
                                       String username) {
        String usernameValue =
            applyUIDReplacement(getBaseDn(), escapeFilterValue(username));

        // If the userSearchFilter is set, use the
        // filter as the search filter
        if(!StringUtility.isEmptyString(userSearchFilter)) {
            if(userSearchFilter.indexOf(STRINGS[2]) != -1) {
                logDebug(LogMessages.LDAP_SEARCH_ADDING_USER_FILTER,
                         userSearchFilter);
                return userSearchFilter.replaceAll(STRINGS[2],
                                                   Matcher.quoteReplacement(usernameValue));
            }
            logWarn(LogMessages.LDAP_SEARCH_INVALID_USER_FILTER,
                    userSearchFilter);
        }

        // If the filterPrefix is set, add it before the
        // context name(s), and use that as the search filter
        if(!StringUtility.isEmptyString(filterPrefix)) {
            logDebug(LogMessages.LDAP_SEARCH_ADDING_FILTER_PREFIX,
                     filterPrefix);
            return new StringBuilder(filterPrefix).append(usernameValue).toString();
        }

        logDebug(LogMessages.LDAP_SEARCH_FILTER_EMPTY);
        return usernameValue;
    }

    private String findDistinguishedName(LDAPConnection conn,
                                         String searchFilter,
                                         String baseContext,
                                         String bindDN,
                                         String bindPassword) {
        String dnResult = null;
        try {
            // Bind to the root if we have a dn and password
            if((bindDN != null) && (bindPassword != null)) {
                conn.bind(LDAPConnection.LDAP_V3, bindDN,
                          bindPassword.getBytes(STRINGS[0]));
                if(!conn.isBound()) {
                    logError(LogMessages.LDAP_BIND_FAILED,
                             bindDN);
                    return null;
                }
            }
            logDebug(LogMessages.LDAP_SEARCH_PARMS,
                     baseContext, searchFilter);
            LDAPSearchResults searchResults =
                conn.search(baseContext, LDAPConnection.SCOPE_SUB,
                            searchFilter, (String[])null, false);
            // Grab the first (only?) result
            if(searchResults.hasMore()) {
                dnResult = searchResults.next().getDN();
                logDebug(LogMessages.LDAP_FOUND_DN, dnResult);
            }
        } catch (UnsupportedEncodingException uee) {
            logError(LogMessages.LDAP_ERROR, uee.getMessage());
            dnResult = null;
        } catch (LDAPException ldapEx) {
            logError(LogMessages.LDAP_ERROR, ldapEx.getLDAPErrorMessage());
            dnResult = null;
        }
        return dnResult;
    }

    private String applyUIDReplacement(String context,
                                       String replacement) {
        return context.replaceAll(STRINGS[5], Matcher.quoteReplacement(replacement));
    }

    // Escapes the characters that are special in an LDAP search filter value
    private static String escapeFilterValue(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            switch (ch) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(ch);
                    break;
            }
        }
        return escaped.toString();
    }

    /**
     * Returns <code>true</code> if LDAP information is set. 
     * 
     * @return <code>true</code> if LDAP is setup.
     *          <code>false</code> if LDAP is not setup
     */
    @Override
    public boolean hasLDAP() {
        return !StringUtility.isEmptyString(primaryHost) &&
            !StringUtility.isEmptyString(baseDn);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String ldapName) {
        this.name = ldapName;
    }

    /**
     * Getter
     * 
     * @return the description
     */
    @Override
    public String getDescription() {
        return this.description;
    }

    /**
     * Setter
     * 
     * @param description the description to set
     */
    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Getter
     * 
     * @return the type
     */
    @Override
    public LdapType getType() {
        return this.type;
    }

    /**
     * Setter
     * 
     * @param type the type to set
     */
    @Override
    public void setType(LdapType type) {
        this.type = type;
    }

    /**
     * Getter
     * 
     * @return the type
     */
    public String getLDAPType() {
        return this.type.name();
    }

    /**
     * Setter
     * 
     * @param type the type to set
     */
    public void setLDAPType(String type) {
        this.type = LdapType.valueOf(type);
    }

    /**
     * Getter
     * 
     * @return the baseDn
     */
    @Override
    public String getBaseDn() {
        return this.baseDn;
    }
    
    /**
     * Setter
     * 
     * @param baseDn the baseDn to set
     */
    @Override
    public void setBaseDn(String baseDn) {
        this.baseDn = baseDn;
    }
    
    /**
     * Getter
     * 
     * @return the searchFilter
     */
    @Override
    public String getSearchFilter() {
        return this.searchFilter;
    }
    
    /**
     * Setter
     * 
     * @param searchFilter the searchFilter to set
     */
    @Override
    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
    }
    
    /**
     * Getter
     * 
     * @return the bindDn
     */
    @Override
    public String getBindDn() {
        return this.bindDn;
    }

    /**
     * Setter
     * 
     * @param bindDn the bindDn to set
     */
    @Override
    public void setBindDn(String bindDn) {
        this.bindDn = bindDn;
    }

    /**
     * Getter
     * 
     * @return the bindPassword
     */
    @Override
    public String getBindPassword() {
        return this.bindPassword;
    }

    /**
     * Setter
     * 
     * @param bindPassword the bindPassword to set
     */
    @Override
    public void setBindPassword(String bindPassword) {
        this.bindPassword = bindPassword;
    }

    /**
     * Getter
     * 
     * @return the organization
     */
    @Override
    public Organization getOrganization() {
        return this.organization;
    }

    /**
     * Setter
     * 
     * @param organization the organization to set
     */
    @Override
    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    /**
     * Getter
     * 
     * @return the rankingNumber
     */
    @Override
    public int getRankingNumber() {
        return this.rankingNumber;
    }

    /**
     * Setter
     * 
     * @param rankingNumber the rankingNumber to set
     */
    @Override
    public void setRankingNumber(int rankingNumber) {
        this.rankingNumber = rankingNumber;
    }

    /**
     * This class provides timeout capability to the LDAPSocketFactory interface
     */
    private class TimeOutEnabledSocketFactory implements LDAPSocketFactory {
        private final SSLSocketFactory sslSocketFactory;
        private int connectTimeout;
        private int soTimeout;
        private boolean isSecure;

        public TimeOutEnabledSocketFactory(boolean isSecure, int connectTimeout,
                                           int soTimeout) {
            this.isSecure = isSecure;
            this.connectTimeout = connectTimeout;
            this.soTimeout = soTimeout;
            sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }

        private Socket connectSocketWithTimeouts(Socket socket, String host,
                                                 int port) throws IOException {
            // set the socket timeout once connected
            socket.setSoTimeout(soTimeout);
            // now connect with the connect timeout
            socket.connect(new InetSocketAddress(host, port), connectTimeout);
            return socket;
        }

        private Socket createSecuredSocket(String host, int port) throws IOException {
            SSLSocket sslSocket =
                (SSLSocket) sslSocketFactory.createSocket(createPlainSocket(host, port),
                                                          host, port,
                                                          false /* autoclose */);
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("LDAPS");
            sslSocket.setSSLParameters(sslParameters);
            return sslSocket;
        }

        private Socket createPlainSocket(String host, int port) throws IOException {
            Socket socket = new Socket();
            return connectSocketWithTimeouts(socket, host, port);
        }

        public Socket createSocket(String host, int port) throws IOException {
            if(isSecure) {
                return createSecuredSocket(host, port);
            } else {
                return createPlainSocket(host, port);
            }
        }
    }
}
