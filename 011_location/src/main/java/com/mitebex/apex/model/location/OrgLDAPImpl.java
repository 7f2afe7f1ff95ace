package com.mitebex.apex.model.location;

import com.mitebex.apex.exceptions.TelviRoNetworkException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;
import com.novell.ldap.LDAPSearchResults;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class OrgLDAPImpl extends TelviRoAuditableModelObject implements OrgLDAP {

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	private long id;

	private String secondaryHost = "";

	private String primaryHost = "";

	private long secondaryPort = 389;

	private long primaryPort = 389;

	private boolean secondarySecure = false;

	private boolean primarySecure = false;

	private Collection<OrgLDAPDomain> orgLDAPDomains;

	public List<Object> registerMyEquates() {
		return createEquatesList(new Object[] { getPrimaryHost() });
	}

	public String getPrimaryHost() {
		return primaryHost;
	}

	public void setPrimaryHost(String primaryHost) {
		checkLength("Primary Host", primaryHost, null, 100);
		this.primaryHost = primaryHost;
	}

	public long getPrimaryPort() {
		return primaryPort;
	}

	/**
	 * Values outside 0..65535 that reach the assignment are replaced by the default for the
	 * current secure flag (636 secure, 389 plain), so that default depends on setPrimarySecure
	 * being called first.
	 */
	public void setPrimaryPort(long primaryPort) {
		checkRange("Primary Port", primaryPort, new Long(1), new Long(65535));
		this.primaryPort = primaryPort;
		if( primaryPort < 0 || primaryPort > 65535 ) {
			if (isPrimarySecure()) {
				this.primaryPort = 636;
			} else {
				this.primaryPort = 389;
			}
		}
	}

	public boolean isPrimarySecure() {
		return primarySecure;
	}

	public void setPrimarySecure(boolean isPrimarySecure) {
		this.primarySecure = isPrimarySecure;
	}

	public String getSecondaryHost() {
		return secondaryHost;
	}

	public void setSecondaryHost(String secondaryHost) {
		checkLength("Secondary Host", secondaryHost, null, 100);
		this.secondaryHost = secondaryHost;
	}

	public long getSecondaryPort() {
		return secondaryPort;
	}

	/**
	 * Same rule as setPrimaryPort, using the secondary secure flag.
	 */
	public void setSecondaryPort(long secondaryPort) {
		checkRange("Secondary Port", secondaryPort, new Long(1), new Long(65535));
		this.secondaryPort = secondaryPort;
		if( secondaryPort < 0 || secondaryPort > 65535 ) {
			if (isSecondarySecure()) {
				this.secondaryPort = 636;
			} else {
				this.secondaryPort = 389;
			}
		}
	}

	public boolean isSecondarySecure() {
		return secondarySecure;
	}

	public void setSecondarySecure(boolean isSecondarySecure) {
		this.secondarySecure = isSecondarySecure;
	}

	/**
	 * The collection is created lazily, so this never returns null.
	 */
	public Collection<OrgLDAPDomain> getOrgLDAPDomains() {
		if (this.orgLDAPDomains == null) {
			this.orgLDAPDomains = new HashSet<OrgLDAPDomain>();
		}
		return this.orgLDAPDomains;
	}

	public void setOrgLDAPDomains(Collection<OrgLDAPDomain> orgLDAPDomains) {
		this.orgLDAPDomains = orgLDAPDomains;
	}

	/**
	 * The existing collection is emptied and refilled rather than replaced. Passing the collection
	 * returned by getOrgLDAPDomains leaves it empty, because it is cleared before addAll.
	 */
	public void modifyOrgLDAPDomains(Collection<OrgLDAPDomain> orgLDAPDomains) {
		getOrgLDAPDomains().clear();
		getOrgLDAPDomains().addAll(orgLDAPDomains);
	}

	public int compareTo(Object arg0) {
		return 0;
	}


    /**
     * Only an TelviRoNetworkException (the connection could not be opened) makes this fall back
     * to the secondary host. A rejected login on the primary returns false without trying the
     * secondary, and a network failure on the secondary reaches the caller.
     */
    public boolean validateLDAP(String companyName, String name, String passwd) {
        try {
            logDebug(LogMessages.LDAP_PRIMARY_ATTEMPT,new Object[] {companyName, name, getPrimaryHost()});
            return validateLDAP(companyName, name, passwd, getPrimaryHost(), (int) getPrimaryPort(), isPrimarySecure());
        } catch (TelviRoNetworkException aee) {
            logDebug(LogMessages.LDAP_PRIMARY_FAILED,new Object[]{companyName, name, getPrimaryHost()});
            logDebug(LogMessages.LDAP_SECONDARY_ATTEMPT,new Object[]{companyName, name, getSecondaryHost()});
            return validateLDAP(companyName, name, passwd, getSecondaryHost(), (int) getSecondaryPort(), isSecondarySecure());
        }
    }

    /**
     * An empty name, password or host returns false before any connection is made. The password
     * check also keeps a blank password from becoming an unauthenticated LDAP bind that would
     * report success.
     */
    @SuppressExceptionLogging
	private boolean validateLDAP(String companyName, String name, String passwd, String host, int port, boolean isSecure) {

        logDebug(LogMessages.LDAP_LOGIN, new Object[]{companyName, name, host});
        if ((name == null) || (name.length() == 0)) {
            logInfo(LogMessages.LDAP_EMPTY_USERNAME);
            return false;
        }
        if ((passwd == null) || (passwd.length() == 0)) {
            logInfo(LogMessages.LDAP_EMPTY_PASSWORD);
            return false;
        }
        if ((host == null) || (host.length() == 0)) {
            logInfo(LogMessages.LDAP_EMPTY_HOST);
            return false;
        }

        boolean successfullLogin = false;
        LDAPConnection conn = null;

        // Connecting has its own try so that only connection failures turn into
        // TelviRoNetworkException, which the public overload uses to switch hosts.
        try {
            if (isSecure) {
                conn = new LDAPConnection(
                        new LDAPJSSESecureSocketFactory());
            } else {
                conn = new LDAPConnection();
            }
            conn.connect(host, port);
        } catch (LDAPException e) {
            logError(LogMessages.LDAP_CONNECTION_ERROR, new Object[]{companyName, host, port, e.getMessage()});
            throw new TelviRoNetworkException(e);
        }
        try {
            LDAPProperties ldapProperties = LDAPProperties.getInstance();

            String distinguishedName = null;
            String base = ldapProperties.getBase();
            String filterPrefix = ldapProperties.getFilterPrefix();
            String userSearchFilter = ldapProperties.getUserSearchFilter();
            String bindDN = ldapProperties.getBindDN();
            String password = ldapProperties.getPassword();
            boolean queryDN = ldapProperties.getQueryDN();

            // The DN lookup runs only when queryDN is set and a base is configured. Otherwise, or
            // when no entry matches, the plain name is used as the bind DN.
            if (queryDN) {
                logDebug(LogMessages.LDAP_QUERY_DN, new Object[] {companyName, host, port});
                if (base == null) {
                    logError(LogMessages.LDAP_QUERY_MISSING_BASE, new Object[] {companyName, host, port});
                }

                if (base != null) {
                    distinguishedName = findDistinguishedName(conn, getUserSearchFilter(filterPrefix, userSearchFilter, name), base, bindDN, password);
                    if (distinguishedName == null) {
                        logError(LogMessages.LDAP_DN_LOOKUP_FAILED, new Object[] {name});
                    }
                }
            }

            if(distinguishedName == null) {
                distinguishedName = name;
            }

            // This bind replaces any lookup identity bound in findDistinguishedName, so isBound
            // afterwards reflects the user's own credentials.
            try {
                logDebug(LogMessages.LDAP_USER_BIND, new Object[]{distinguishedName});
                conn.bind(3, distinguishedName, passwd.getBytes("UTF8"));
            } catch (UnsupportedEncodingException e) {
                throw new LDAPException("UTF8 Invalid Encoding", 82, null, e);
            }

            if (conn.isBound()) {
                successfullLogin = true;
            } else {
                logInfo(LogMessages.LDAP_INVALID_LOGIN_NO_MESSAGE, new Object[] {host});
            }

            conn.disconnect();

        } catch (LDAPException e) {
            logError(LogMessages.LDAP_INVALID_LOGIN_WITH_MESSAGE,
                    new Object[] { companyName, host, e.getMessage() });
        } catch (Exception e) {
            logError(LogMessages.LDAP_INVALID_LOGIN_WITH_MESSAGE,
                    new Object[] { companyName, host, e.getMessage() });
        } finally {
            try {
                conn.disconnect();
            } catch (LDAPException e) {
                // the connection is being discarded; nothing more to do
            }
        }

        return successfullLogin;
    }

    /**
     * Determine the search filter to be used when attempting to find the user's DN in
     * the LDAP directory.
     *
     * @param filterPrefix used to find the user's DN if just appending the username isn't enough
     * @param userSearchFilter used to find the user's DN if just appending the username to a filterPrefix isn't enough
     *                          (takes precedence over filterPrefix)
     * @param name the user name being validated
     * @return a <code>String</code> to be used as the search filter to find the user's DN; the plain
     *              name if neither a filter nor a prefix is configured
     */
    private String getUserSearchFilter(String filterPrefix, String userSearchFilter, String name) {
        // A configured user filter wins over the prefix, but only if it contains %TMPL%. Every
        // occurrence is replaced by the escaped name, e.g. "(uid=%TMPL%)" with "a*b" gives
        // "(uid=a\2ab)". Without the token a warning is logged and the prefix is tried.
        if (!StringUtility.isEmptyString(userSearchFilter)) {
            if (userSearchFilter.indexOf("%TMPL%") != -1) {
                logDebug(LogMessages.LDAP_SEARCH_ADDING_USER_FILTER, new Object[]{userSearchFilter});   
                return userSearchFilter.replace("%TMPL%", escapeFilterValue(name));
            }
            logWarn(LogMessages.LDAP_SEARCH_INVALID_USER_FILTER, new Object[]{userSearchFilter});
        }
        if(!StringUtility.isEmptyString(filterPrefix)) {
            logDebug(LogMessages.LDAP_SEARCH_ADDING_FILTER_PREFIX, new Object[]{filterPrefix});
            // The escaped name is appended as is, e.g. prefix "uid=" and "jo(e" give "uid=jo\28e".
            return filterPrefix + escapeFilterValue(name);
        }

        logDebug(LogMessages.LDAP_SEARCH_FILTER_EMPTY);
        // With neither filter nor prefix, the name itself is used as the filter, unescaped.
        return name;
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter value.
     */
    private static String escapeFilterValue(String value) {
        // Each character is handled on its own, so a backslash added here is never escaped twice.
        // The value must not be null; callers pass only names already checked as non-empty.
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Given a search filter for the user, try to find the user's DN.
     *
     * @param connection used to find the user
     * @param userFilter the search filter used to find the user's entry
     * @param base the base DN for the LDAP directory
     * @param bindDN optional user to login as when performing the lookup
     * @param password optional password used when performing the lookup
     * @return a <code>String</code> representing the user's DN, or <code>null</code>
     *          if the user could not be found or an error occurred
     */
    private String findDistinguishedName(LDAPConnection connection, String userFilter, String base, String bindDN, String password) {

        String distinguishedName = null;

        try {
            // The lookup bind happens only when both bindDN and password are set; otherwise the
            // search runs on the connection as it is.
            if (bindDN != null && password != null) {
                connection.bind(3, bindDN, password.getBytes("UTF8"));
                if(!connection.isBound()) {
                    logError(LogMessages.LDAP_BIND_FAILED, new Object[] {bindDN});
                    return null;
                }
            }

            logDebug(LogMessages.LDAP_SEARCH_PARMS, new Object[]{base, userFilter});
            LDAPSearchResults searchResults = connection.search(base, LDAPConnection.SCOPE_SUB, userFilter, null, false);

            // Only the first match is used; further entries are ignored.
            if (searchResults.hasMore()) {
                LDAPEntry nextEntry = searchResults.next();
                distinguishedName = nextEntry.getDN();
                logDebug(LogMessages.LDAP_FOUND_DN, new Object[]{distinguishedName});
            }

        } catch (UnsupportedEncodingException e) {
            logError(LogMessages.LDAP_ERROR, new Object[]{e.getMessage()});
            distinguishedName = null;
        } catch (LDAPException e) {
            logError(LogMessages.LDAP_ERROR, new Object[]{e.getLDAPErrorMessage()});
            distinguishedName = null;
        }

        return distinguishedName;

    }

    /**
     * Whether credentials are verified against an LDAP directory.
     * @return true if a primary host is configured, false otherwise.
     */
	public boolean hasLDAP() {
		// Only the primary host counts; a secondary host alone does not enable LDAP.
		if(primaryHost != null && primaryHost.length() > 0){
			return true;
		}
		return false;
	}
}
