/*
 * Holds one organization's LDAP settings and checks a user's login against them. The public
 * validateLDAP tries the primary host and moves to the secondary only when connecting to the
 * primary fails. Each attempt opens its own connection, finds the user's distinguished name, binds
 * it with the password and then disconnects. For the SIMPLE type, the name comes from the %UID%
 * slot of baseDn, which a search driven by LDAPProperties settings can replace. Any other type
 * runs this object's search filter under baseDn. The user ID is escaped for filter or DN syntax
 * before it goes into any template.
 */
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
import java.util.List;
import java.util.regex.Matcher;

/**
 * The checkLength, checkRange, createEquatesList and log helpers used below come from the
 * auditable model base class.
 */
public class OrgLDAPImpl extends TelviRoAuditableModelObject implements OrgLDAP 
{
    // Key attributes.
    private long id;
    private Organization organization;
    private int rankingNumber;

    private String name = "";
    private String description;
    private String secondaryHost = "";
    private String primaryHost = "";
    /**
     * Default unsecured port, also used by setPrimaryPort's fallback when the secure flag is off.
     */
    private long primaryPort = 389;
    /**
     * Null means no explicit port, and validateLDAP then connects on 389, or 636 when
     * secondarySecure is set.
     */
    private Long secondaryPort = null;
    private boolean secondarySecure = false;
    private boolean primarySecure = false;
    /**
     * SIMPLE selects the template path in determineDistinguishedName; any other type searches with
     * searchFilter and the bind credentials below.
     */
    private LdapType type = LdapType.SIMPLE;
    /**
     * Under SIMPLE this is the %UID% template for the user DN and for the lookup filter; under
     * other types it is the search base.
     */
    private String baseDn;
    private String searchFilter;
    /**
     * Used for the search bind only when both bindDn and bindPassword are non-null.
     */
    private String bindDn;
    private String bindPassword;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    @Override
    public List<Object> registerMyEquates()
    {
        // Only the primary host is passed, so it is the single value registered as this object's
        // equates.
        return createEquatesList(new Object[]
                {
                        getPrimaryHost() });
    }

    public String getPrimaryHost()
    {
        return primaryHost;
    }

    public void setPrimaryHost(String primaryHost)
    {
        checkLength("Primary Host", primaryHost, null, 100);
        this.primaryHost = primaryHost;
    }

    public long getPrimaryPort()
    {
        return primaryPort;
    }

    public void setPrimaryPort(long primaryPort)
    {
        // If an out-of-range value is stored, the fallback below replaces it using the secure flag
        // as it stands at this call, so set primarySecure first. For example, 70000 with the flag
        // on becomes 636, and with it off becomes 389.
        checkRange("Primary Port", primaryPort, new Long(1), new Long(65535));
        this.primaryPort = primaryPort;
        if ((primaryPort < 0) || (primaryPort > 65535))
        {
            if (isPrimarySecure())
            {
                this.primaryPort = 636;
            }
            else
            {
                this.primaryPort = 389;
            }
        }
    }

    public boolean isPrimarySecure()
    {
        return primarySecure;
    }

    public void setPrimarySecure(boolean primarySecure)
    {
        this.primarySecure = primarySecure;
    }

    public String getSecondaryHost()
    {
        return secondaryHost;
    }

    public void setSecondaryHost(String secondaryHost)
    {
        checkLength("Secondary Host", secondaryHost, null, 100);
        this.secondaryHost = secondaryHost;
    }

    /**
     * @see com.mitebex.apex.model.location.OrgLDAP#getSecondaryPort() 
     */
    public Long getSecondaryPort()
    {
        return secondaryPort;
    }

    /**
     * @see com.mitebex.apex.model.location.OrgLDAP#setSecondaryPort(Long secondaryPort) 
     */
    public void setSecondaryPort(Long secondaryPort)
    {
        // A null port is stored unchanged. The secure-flag fallback applies only to non-null
        // values outside 0 to 65535 and reads secondarySecure as it is now.
        checkRange("Secondary Port", secondaryPort, new Long(1), new Long(65535));
        this.secondaryPort = secondaryPort;
        if ((secondaryPort != null) && ((secondaryPort < 0) || (secondaryPort > 65535)))
        {
            if (isSecondarySecure())
            {
                this.secondaryPort = 636L;
            }
            else
            {
                this.secondaryPort = 389L;
            }
        }
    }

    /**
     * @see com.mitebex.apex.model.location.OrgLDAP#isSecondarySecure() 
     */
    public boolean isSecondarySecure()
    {
        return secondarySecure;
    }

    /**
     * @see com.mitebex.apex.model.location.OrgLDAP#setSecondarySecure(boolean secondarySecure) 
     */
    public void setSecondarySecure(boolean secondarySecure)
    {
        this.secondarySecure = secondarySecure;
    }

    /**
     * @see com.mitebex.apex.model.location.OrgLDAP#validateLDAP(String org, String uid, String
     * pwd) 
     */
    public boolean validateLDAP(String org, String uid, String pwd)
    {
        // we need to try the primary and secondary host depending on which is populated
        TelviRoNetworkException e = null;
        boolean loginStatusPrimary = false;
        // The secondary host is tried only when the primary throws TelviRoNetworkException,
        // which happens on a failed connect. A primary bind that reaches the server and is refused
        // returns false here without trying the secondary.
        try
        {
            logDebug(LogMessages.LDAP_PRIMARY_ATTEMPT, new Object[]
                    { org, uid, getPrimaryHost() });

            // The int cast keeps every port from 0 to 65535 intact. Any result, true or false,
            // returns at once; only a connect failure reaches the catch.
            loginStatusPrimary = validateLDAP(org, uid, pwd, getPrimaryHost(), (int)getPrimaryPort(), isPrimarySecure());
            return loginStatusPrimary;
        }
        catch (TelviRoNetworkException exception)
        {
            // Kept so it can be rethrown when there is no secondary host.
            e = exception;
            logDebug(LogMessages.LDAP_PRIMARY_FAILED, new Object[]
                    { org, uid, getPrimaryHost() });
        }

        boolean loginStatusSecondary = false;
        logDebug(LogMessages.LDAP_SECONDARY_ATTEMPT, new Object[]
                { org, uid, getSecondaryHost() });
        
        // An empty secondary host means there is nothing to fall back to.
        if (!StringUtility.isEmptyString(getSecondaryHost()))
        {
            // With no explicit secondary port, the default follows the secure flag: 389, or 636
            // when secure.
            if (getSecondaryPort() == null)
            {
                int port1 = 389;
                if (isSecondarySecure())
                {
                    port1 = 636;
                }
                loginStatusSecondary = validateLDAP(org, uid, pwd, getSecondaryHost(), port1, isSecondarySecure());
                return loginStatusSecondary;
            }
            else
            {
                // A connect failure here throws a new TelviRoNetworkException straight to the
                // caller, and the primary's exception is dropped.
                loginStatusSecondary = validateLDAP(org, uid, pwd, getSecondaryHost(), (int)getSecondaryPort().longValue(), 
                        isSecondarySecure());
                return loginStatusSecondary;
            }
        }
        else
        {
            if (e != null)
            {
                /*
                 * We have an exception from the primary connection and we have no secondary 
                 * connection to try.  Re-throw this exception to indicate there was some sort of problem.
                 */
                throw e;
            }
        }
        
        return false;
    }

    /**
     * Attempts to bind the given uid with its password against a single LDAP host.
     */
    @SuppressExceptionLogging
    private boolean validateLDAP(String org, String uid, String pwd, String host, int port, 
            boolean isPortSecure)
    {
        logDebug(LogMessages.LDAP_LOGIN, new Object[]
                { org, uid, host });
        
        boolean status = false;
        // An empty username, password or host returns false before any connection is opened, so
        // these cases never move on to the secondary host. An empty primary host therefore gives
        // false without trying the secondary.
        if (uid == null || uid.length() == 0)
        {
            logInfo(LogMessages.LDAP_EMPTY_USERNAME);
            return status;
        }
        if (pwd == null || pwd.length() == 0)
        {
            logInfo(LogMessages.LDAP_EMPTY_PASSWORD);
            return status;
        }
        if (host == null || host.length() == 0)
        {
            logInfo(LogMessages.LDAP_EMPTY_HOST);
            return status;
        }

        LDAPConnection connection = null;
        try
        {
            // Only a connect failure escapes as TelviRoNetworkException. Errors from the lookup
            // or bind below end as a false result.
            connection = createConnection(host, port, isPortSecure);
        }
        catch (LDAPException exception)
        {
            logError(LogMessages.LDAP_CONNECTION_ERROR, new Object[]{org, host, port, exception.getMessage()});
            // Wrapping the connect error as TelviRoNetworkException is what lets the public method
            // move on to the secondary host.
            throw new TelviRoNetworkException(exception);
        }
        
        try
        {
            // If the lookup binds with search credentials, the user bind below replaces that bind
            // on the same connection.
            String dn = determineDistinguishedName(connection, uid, true);
            if (dn == null)
            {
                // No distinguished name was found, so there is nothing to bind.
            }
            else
            {
                // Now bind the user with their password.
                try
                {
                    logDebug(LogMessages.LDAP_USER_BIND, new Object[]
                            { dn });
                    // The password is sent as UTF-8 bytes. An encoding failure becomes an
                    // LDAPException so that the catch below turns it into false.
                    connection.bind(LDAPConnection.LDAP_V3, dn, pwd.getBytes("UTF8"));
                }
                catch (UnsupportedEncodingException exception)
                {
                    throw new LDAPException("UTF8 Invalid Encoding", LDAPException.LOCAL_ERROR, null, exception);
                }
                // A bind error thrown by the library goes to the catch below instead of reaching
                // this check.
                status = connection.isBound();
                if (!status)
                {
                    logInfo(LogMessages.LDAP_INVALID_LOGIN_NO_MESSAGE, new Object[]{host});
                }
            }
        }
        catch (LDAPException exception)
        {
            logError(LogMessages.LDAP_INVALID_LOGIN_WITH_MESSAGE, new Object[]{org, host, exception.getMessage()});
            status = false;
        } 
        catch (Exception exception)
        {
            // Any other runtime error also ends as false. An example is a NullPointerException
            // from a null baseDn or searchFilter template.
            logError(LogMessages.LDAP_INVALID_LOGIN_WITH_MESSAGE, new Object[]{org, host, exception.getMessage()});
            status = false;
        }
        finally
        {
            // shut down the ldap connection for this request.
            try
            {
                if (connection != null)
                {
                    // Disconnect errors are swallowed so they cannot replace the login result.
                    connection.disconnect();
                }
            }
            catch (Exception e)
            {
                // The connection is already disconnected or broken.
            }
        }
        return status;
    }

    private LDAPConnection createConnection(String host, int port, boolean isPortSecure)
            throws LDAPException
    {
        LDAPConnection connection = null;
        // The JSSE factory wraps the socket in TLS from the moment it connects, rather than
        // upgrading a plain connection.
        if (isPortSecure)
        {
            // Uses the default JSSE socket factory, which validates the server certificate.
            connection = new LDAPConnection(new LDAPJSSESecureSocketFactory());
        }
        else
        {
            connection = new LDAPConnection();
        }
        // A connect failure escapes as LDAPException, and the caller wraps it.
        connection.connect(host, port);
        return connection;
    }

    /**
     * Returns the DN to bind for uid, or null when the search finds nothing or fails.
     */
    private String determineDistinguishedName(LDAPConnection connection, String uid,
            boolean performInternalLookup)
    {

        String dn = null;
        if (getType() == LdapType.SIMPLE)
        {
            logDebug(LogMessages.LDAP_SIMPLE_DN);

            // The lookup's base, prefix, filter and search credentials are read from
            // LDAPProperties.getInstance(), not from this object's fields.
            LDAPProperties ldapProperties = LDAPProperties.getInstance();
            String base = ldapProperties.getBase();
            String hostnameFilterPrefix = ldapProperties.getFilterPrefix();
            String hostnameSearchFilter = ldapProperties.getUserSearchFilter();
            String bindDN = ldapProperties.getBindDN();
            String bindPassword = ldapProperties.getPassword();

            // Should we override the simple distinguished name with an LDAP lookup?
            if (ldapProperties.getQueryDN())
            {
                logDebug(LogMessages.LDAP_QUERY_DN);
                if (base == null)
                {
                    logError(LogMessages.LDAP_QUERY_MISSING_BASE);
                }
                // Attempt the DN lookup.
                if (base != null)
                {
                    // Construct the search filter string.
                    String multipleSearch = getUserSearchFilter(hostnameFilterPrefix, hostnameSearchFilter, uid);
                    // The search runs under the properties' base, while the filter is built from
                    // this object's baseDn template. A null result leaves the fallback below to
                    // build the DN.
                    dn = findDistinguishedName(connection, multipleSearch, base, bindDN, bindPassword);

                    if (dn == null)
                    {
                        logError(LogMessages.LDAP_DN_LOOKUP_FAILED, new Object[]{applyUIDReplacement(getBaseDn(), escapeDnValue(uid))});
                    }
                }
            }

            // Fall back to the base DN template with the user ID filled in.
            if (dn == null)
            {
                // For example, template uid=%UID%,ou=people with uid #a b gives uid=\#a
                // b,ou=people, which is bound without any search.
                dn = applyUIDReplacement(getBaseDn(), escapeDnValue(uid));
            }
        }
        else
        {
            logDebug(LogMessages.LDAP_SEARCH_DN, new Object[]{uid});
            // Filter escaping makes special characters match literally. For example, template
            // (uid=%UID%) with uid a*b gives (uid=a\2ab), where the asterisk is not a wildcard.
            String searchFilter = applyUIDReplacement(getSearchFilter(), escapeFilterValue(uid));
            // Searches under this object's baseDn with its own bind credentials. A null result
            // skips the user bind, so the login returns false.
            dn = findDistinguishedName(connection, searchFilter, getBaseDn(), getBindDn(), 
                    getBindPassword());
            if (dn == null)
            {
                logError(LogMessages.LDAP_USER_SEARCH_FAILED, new Object[]{searchFilter});
            }
        }
        return dn;
    }

    /**
     * Builds the SIMPLE lookup filter from this object's baseDn template and the filter-escaped
     * uid. The result is inserted into the user filter's %TMPL% slot or, failing that, prefixed.
     */
    private String getUserSearchFilter(String filterPrefix, String userSearchFilter, String uid)
    {
        String filter = applyUIDReplacement(getBaseDn(), escapeFilterValue(uid));
        if (!StringUtility.isEmptyString(userSearchFilter))
        {
            // A user filter without %TMPL% is ignored with a warning, and the prefix rule below
            // applies instead.
            if (userSearchFilter.indexOf(TMPL_REGEX) == -1)
            {
                logWarn(LogMessages.LDAP_SEARCH_INVALID_USER_FILTER, new Object[]{userSearchFilter});
            }
            else
            {
                logDebug(LogMessages.LDAP_SEARCH_ADDING_USER_FILTER, new Object[]{userSearchFilter});
                // quoteReplacement keeps the backslash escapes intact. For example,
                // (&(objectClass=person)%TMPL%) with filter (uid=a\2ab) gives
                // (&(objectClass=person)(uid=a\2ab)).
                return userSearchFilter.replaceAll(TMPL_REGEX, Matcher.quoteReplacement(filter));
            }
        }

        if (StringUtility.isEmptyString(filterPrefix))
        {
            logDebug(LogMessages.LDAP_SEARCH_FILTER_EMPTY);
            return filter;
        }

        logDebug(LogMessages.LDAP_SEARCH_ADDING_FILTER_PREFIX, new Object[]{filterPrefix});
        // Plain concatenation, with no separator or closing parenthesis added.
        return filterPrefix + filter;
    }

    /**
     * Binds with the given credentials, if any, and returns the DN of the first entry
     * matching the search filter below the base.
     */
    private String findDistinguishedName(LDAPConnection connection, String searchFilter, String base, 
            String userId, String password)
    {
        String dn = null;

        try
        {
            // Bind first if search credentials are configured.
            if ((userId != null) && (password != null))
            {
                // Without credentials, no bind is made here, and the search runs as the
                // connection's current bind state, which is anonymous on a fresh connection.
                connection.bind(LDAPConnection.LDAP_V3, userId, password.getBytes("UTF8"));

                if (!connection.isBound())
                {
                    logError(LogMessages.LDAP_BIND_FAILED, new Object[]{userId});
                    return null;
                }
            }
            logDebug(LogMessages.LDAP_SEARCH_PARMS, new Object[]{base, searchFilter});
            // Subtree search under base; the null attribute list asks for all attributes, and
            // false asks for values as well as types.
            LDAPSearchResults results = connection.search(base, LDAPConnection.SCOPE_SUB, 
                    searchFilter, null, false);
            // Only the first match is used. If a filter matches several entries, the login binds
            // as whichever entry the server returns first.
            if (results.hasMore())
            {
                LDAPEntry entry = results.next();
                dn = entry.getDN();
                logDebug(LogMessages.LDAP_FOUND_DN, new Object[] { dn });
            }

        }
        catch (UnsupportedEncodingException e)
        {
            logError(LogMessages.LDAP_ERROR, new Object[]{e.getMessage()});
            dn = null;
        }
        catch (LDAPException exception)
        {
            logError(LogMessages.LDAP_ERROR, new Object[]{exception.getLDAPErrorMessage()});
            dn = null;
        }

        return dn;
    }

    private String applyUIDReplacement(String source, String uid)
    {
        // %UID% has no regex metacharacters, so it matches literally, and every occurrence is
        // replaced. quoteReplacement stops a $ or \ in the uid being read as a group reference. A
        // null source throws NullPointerException.
        return source.replaceAll(UID_REGEX, Matcher.quoteReplacement(uid));
    }

    /**
     * Escapes the characters that have a special meaning in an LDAP search filter.
     */
    private String escapeFilterValue(String value)
    {
        StringBuilder escaped = new StringBuilder();
        // Each special character becomes a backslash and two hex digits. For example, a*(b)
        // becomes a\2a\28b\29.
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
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
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Escapes the characters that have a special meaning in a distinguished name value.
     */
    private String escapeDnValue(String value)
    {
        StringBuilder escaped = new StringBuilder();
        // For an empty value, last is -1 and the loop does not run, so the result is an empty
        // string.
        int last = value.length() - 1;
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case ',':
                case '+':
                case '"':
                case '\\':
                case '<':
                case '>':
                case ';':
                case '=':
                    // These characters get a plain backslash in front, so a,b becomes a\,b.
                    escaped.append('\\').append(c);
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    // A space is escaped only at the first or last position, and # only at the
                    // first. For example, " x " becomes "\ x\ ".
                    if ((c == ' ' && (i == 0 || i == last)) || (c == '#' && i == 0))
                    {
                        escaped.append('\\');
                    }
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public boolean hasLDAP()
    {
        // Only the primary host and baseDn are checked, so a setup with only a secondary host
        // reports false.
        if (!StringUtility.isEmptyString(primaryHost)
                && !StringUtility.isEmptyString(baseDn))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public int compareTo(Object o)
    {
        // Returns 0 for any argument, so every pair of instances compares equal and rankingNumber
        // plays no part.
        return 0;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public LdapType getType()
    {
        return type;
    }

    public void setType(LdapType type)
    {
        this.type = type;
    }
    
    // String form of the LDAP type.
    public String getLDAPType()
    {
        return type.name();
    }
    
    public void setLDAPType(String type)
    {
        // valueOf needs the exact constant name. An unknown name throws IllegalArgumentException,
        // and null throws NullPointerException.
        this.type = LdapType.valueOf(type);
    }

    public String getBaseDn()
    {
        return baseDn;
    }

    public void setBaseDn(String baseDn)
    {
        this.baseDn = baseDn;
    }

    public String getSearchFilter()
    {
        return searchFilter;
    }

    public void setSearchFilter(String searchFilter)
    {
        this.searchFilter = searchFilter;
    }

    public String getBindDn()
    {
        return bindDn;
    }

    public void setBindDn(String bindDn)
    {
        this.bindDn = bindDn;
    }

    public String getBindPassword()
    {
        return bindPassword;
    }

    public void setBindPassword(String bindPassword)
    {
        this.bindPassword = bindPassword;
    }


    public Organization getOrganization()
    {
        return organization;
    }

    public void setOrganization(Organization organization)
    {
        this.organization = organization;
    }

    public int getRankingNumber()
    {
        return rankingNumber;
    }

    public void setRankingNumber(int rankingNumber)
    {
        this.rankingNumber = rankingNumber;
    }
}
