package com.mitebex.apex.model.location;

import com.mitebex.apex.exceptions.TelviRoNetworkException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;
import com.novell.ldap.LDAPSearchResults;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Class for mapping the LDAP properties to the organization.
 */
public class OrgLDAPImpl extends TelviRoAuditableModelObject implements OrgLDAP {

	private long id;
	private String secondaryHost = "";
	private String primaryHost = "";
	private long secondaryPort = 389L;
	private long primaryPort = 389L;
	private boolean secondarySecure = false;
	private boolean primarySecure = false;
	
	private Collection<OrgLDAPDomain> orgLDAPDomains;
	private Organization organization;

	// encoded string constants, decoded once at class load
	private static final String[] STRINGS;

	static {
		String[] strings = new String[6];
		strings[0] = decode(toChars(""));
		strings[1] = decode(toChars(""));
		strings[2] = decode(toChars(""));
		strings[3] = decode(toChars(""));
		strings[4] = decode(toChars(""));
		strings[5] = decode(toChars(""));
		STRINGS = strings;
	}

	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public void setId(long id)
	{
		this.id = id;
	}

	public Organization getOrganization()
	{
		return organization;
	}

	public void setOrganization(Organization organization)
	{
		this.organization = organization;
	}

	@Override
	public List<Object> registerMyEquates()
	{
		return createEquatesList(new Object[] { getPrimaryHost() });
	}

	/**
	 * @return the primaryHost
	 */
	@Override
	public String getPrimaryHost() {
		return primaryHost;
	}

	/**
	 * @param primaryHost the primaryHost to set
	 */
	@Override
	public void setPrimaryHost(String primaryHost) {
		checkLength(STRINGS[3], primaryHost, null, 100);
		this.primaryHost = primaryHost;
	}

	/**
	 * @return the primaryPort
	 */
	@Override
	public long getPrimaryPort() {
		return primaryPort;
	}

	/**
	 * @param primaryPort the primaryPort to set
	 */
	@Override
	public void setPrimaryPort(long primaryPort) {
		checkRange(STRINGS[2], primaryPort, 1L, 65535L);
		this.primaryPort = primaryPort;

		//If it is not set, or has been set to a bad value, then set it to 389 or 636.
		if(primaryPort < 0 || primaryPort > 65535) {
			this.primaryPort = isPrimarySecure() ? 636 : 389;
		}
	}

	/**
	 * @return the primarySecure
	 */
	@Override
	public boolean isPrimarySecure() {
		return primarySecure;
	}

	/**
	 * @param primarySecure the primarySecure to set
	 */
	@Override
	public void setPrimarySecure(boolean primarySecure) {
		this.primarySecure = primarySecure;
	}

	/**
	 * @return the secondaryHost
	 */
	@Override
	public String getSecondaryHost() {
		return secondaryHost;
	}

	/**
	 * @param secondaryHost the secondaryHost to set
	 */
	@Override
	public void setSecondaryHost(String secondaryHost) {
		checkLength(STRINGS[0], secondaryHost, null, 100);
		this.secondaryHost = secondaryHost;
	}

	/**
	 * @return the secondaryPort
	 */
	@Override
	public long getSecondaryPort() {
		return secondaryPort;
	}

	/**
	 * @param secondaryPort the secondaryPort to set
	 */
	@Override
	public void setSecondaryPort(long secondaryPort) {
		checkRange(STRINGS[4], secondaryPort, 1L, 65535L);
		this.secondaryPort = secondaryPort;

		//If it is not set, or has been set to a bad value, then set it to 389 or 636.
		if(secondaryPort < 0 || secondaryPort > 65535) {
			this.secondaryPort = isSecondarySecure() ? 636 : 389;
		}
	}

	/**
	 * @return the secondarySecure
	 */
	@Override
	public boolean isSecondarySecure() {
		return secondarySecure;
	}

	/**
	 * @param secondarySecure the secondarySecure to set
	 */
	@Override
	public void setSecondarySecure(boolean secondarySecure) {
		this.secondarySecure = secondarySecure;
	}

	/**
	 * @return the orgLDAPDomains
	 */
	@Override
	public Collection<OrgLDAPDomain> getOrgLDAPDomains() {
		if(orgLDAPDomains == null)
			orgLDAPDomains = new HashSet<OrgLDAPDomain>();
		return orgLDAPDomains;
	}

	/**
	 * @param orgLDAPDomains the orgLDAPDomains to set
	 */
	@Override
	public void setOrgLDAPDomains(Collection<OrgLDAPDomain> orgLDAPDomains) {
		this.orgLDAPDomains = orgLDAPDomains;
	}

	@Override
	public void modifyOrgLDAPDomains(Collection<OrgLDAPDomain> newOrgLDAPDomains) {
		
		getOrgLDAPDomains().clear();
		getOrgLDAPDomains().addAll(newOrgLDAPDomains);
	}
	@Override
	public int compareTo(Object compObject) {
				
		return 0;
	}
	
	/**
	 * This function will attempt to validate the username and password provided with the primary LDAP instance 
	 * if that cannot be reached then we will try the secondary 
	 * @param loginAs, userName, password
	 * @return true or false
	 */

	@Override
	public boolean validateLDAP(String loginAs, String userName, String password) 
	{
		try {
			return validateLDAP(loginAs, userName, password, getPrimaryHost(), (int) getPrimaryPort(), isPrimarySecure());
		} catch (TelviRoNetworkException e) {
			return validateLDAP(loginAs, userName, password, getSecondaryHost(), (int) getSecondaryPort(), isSecondarySecure());
		}
	}

	@SuppressExceptionLogging
	private boolean validateLDAP(String loginAs, String userName, String password, String host, int port, boolean secure) 
	{
		logDebug(LogMessages.LDAP_LOGIN, new Object[] { loginAs, userName, host });

		// tuck out early if the user or passwords are null or zero length
		if(userName == null || userName.length() == 0) {
			logInfo(LogMessages.LDAP_EMPTY_USERNAME, new Object[0]);
			// return login fail, do one log, and leave
			return false;
		}
		if(password == null || password.length() == 0) {
			logInfo(LogMessages.LDAP_EMPTY_PASSWORD, new Object[0]);
			// return login fail, do one log, and leave
			return false;
		}
		if(host == null || host.length() == 0) {
			logWarn(LogMessages.LDAP_EMPTY_HOST, new Object[0]);
			// return login fail, do one log, and leave
			return false;
		}

		boolean authenticated = false;
		LDAPConnection connection = null;
		
		try	{
			// get the connection

			if (secure)	{
				connection = new LDAPConnection(new LDAPJSSESecureSocketFactory());
			} else
				connection = new LDAPConnection();

			connection.connect(host, port);

		} catch ( LDAPException ex)	{
			logError(LogMessages.LDAP_CONNECTION_ERROR, new Object[] { loginAs, host, port, ex.getMessage()});
			throw new TelviRoNetworkException(ex);
		}

		try	{
			LDAPProperties ldapProps = LDAPProperties.getInstance();

			String base = ldapProps.getBase();
			String filterPrefix = ldapProps.getFilterPrefix();
			String dn = null;

			if (ldapProps.getQueryDN() && base != null && filterPrefix != null)	{			
				// get the distinguished name (DN)
				String filter = filterPrefix + escapeFilterValue(userName);
				dn = findDistinguishedName(connection, filter, base, ldapProps.getBindDN(), ldapProps.getPassword());

				if (dn == null) {
					logInfo(LogMessages.LDAP_DN_LOOKUP_FAILED, new Object[] { userName });
				}
			}

			// simple bind - version 3
			if (dn == null)	{
				// this will happen if the above lookup don't work, or it hasn't been set
				dn = userName;
			}

			try {
				connection.bind(LDAPConnection.LDAP_V3, dn, password.getBytes(STRINGS[1]));
			} catch (UnsupportedEncodingException e) {
				throw new LDAPException(STRINGS[5], LDAPException.LOCAL_ERROR, null, e);
			}

			//we never get here if we have exceptioned 
			authenticated = connection.isBound();
			if( ! authenticated)
				logInfo(LogMessages.LDAP_INVALID_LOGIN_NO_MESSAGE, new Object[] { host });
			connection.disconnect();
		} catch (LDAPException e) {
			authenticated = false;
			logError(LogMessages.LDAP_INVALID_LOGIN_WITH_MESSAGE, new Object[] { loginAs, host, e.getMessage() });
		} catch (Exception e) {
			authenticated = false;
			logError(LogMessages.LDAP_INVALID_LOGIN_WITH_MESSAGE, new Object[] { loginAs, host, e.getMessage() });
		} finally {
			try {
				connection.disconnect();
			} catch (LDAPException e) {
				// the connection is being discarded; nothing more to do
			}
		}

		return authenticated;
	}

	private String findDistinguishedName(LDAPConnection lc, String filter, String base, String ldapUser, String ldapPassword)
	{
		String retVal = null;
		String attrs[] = null;
		LDAPSearchResults results;

		try {
			if (ldapUser != null && ldapPassword != null) {
				lc.bind(LDAPConnection.LDAP_V3,ldapUser, ldapPassword.getBytes(STRINGS[1]));
                                if (!lc.isBound()) { return null; }
			}
		} catch (UnsupportedEncodingException e) {
			logError(LogMessages.LDAP_ERROR, new Object[] { e.getMessage()} );
			return null;
		} catch (LDAPException e) {
			logError(LogMessages.LDAP_ERROR, new Object[] { e.getLDAPErrorMessage() });
			return null;
		}
		
		try {
			results = lc.search(
			  base,
			  LDAPConnection.SCOPE_SUB,
			  filter,
			  attrs,
			  false
			);

			if (results.hasMore())	{
				LDAPEntry entry = results.next();
				retVal = entry.getDN();			
				logDebug(LogMessages.LDAP_FOUND_DN, new Object[] { retVal });
			}
		}
		catch (LDAPException e){
			logError(LogMessages.LDAP_ERROR, new Object[] { e.getLDAPErrorMessage()} );
			return null;
		}

		return retVal;
	}

	// escapes the characters that have a special meaning in an LDAP search filter value
	private static String escapeFilterValue(String value)
	{
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\':
					sb.append("\\5c");
					break;
				case '*':
					sb.append("\\2a");
					break;
				case '(':
					sb.append("\\28");
					break;
				case ')':
					sb.append("\\29");
					break;
				case '\u0000':
					sb.append("\\00");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
	
	@Override
	public boolean hasLDAP()
	{
		if(primaryHost != null && primaryHost.length() > 0) {
			return true;
		}
		return false;
	}

	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x6f;
		}
		return chars;
	}

	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 76;
					break;
				case 1:
					key = 109;
					break;
				case 2:
					key = 34;
					break;
				case 3:
					key = 67;
					break;
				default:
					key = 111;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
