/*
 * Authenticates web, phone, web-service, mobile-gateway, sudo and SSO logins and gives each
 * outcome a message taken by index from the static strings table. Most entry points first check
 * that the organization exists through checkOrganizationState, which returns a finished failure
 * when it is missing and null otherwise. Name-based overloads then resolve the org id, keeping 1
 * for an empty name, and delegate to the id-based overload. The id-based methods ask a DAO to
 * check credentials, then run ordered checks that set the message and, through
 * getMessageForActiveObjects, the person's authenticated flag. Web, mobile-gateway, sudo and SSO
 * paths save the result as a security audit record when the organization has auditing enabled.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.SecurityAuditDAO;
import com.mitebex.apex.dao.WebServiceUserDAO;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.Authentication;
import com.mitebex.apex.model.AuthenticationImpl;
import com.mitebex.apex.model.AuthenticationResultType;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.SecurityAudit;
import com.mitebex.apex.model.SecurityAuditImpl;
import com.mitebex.apex.model.SecurityAuditType;
import com.mitebex.apex.model.WebServiceAuthentication;
import com.mitebex.apex.model.WebServiceAuthenticationImpl;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.OrgLDAP;
import com.mitebex.apex.model.location.OrgLDAPImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.AuthenticationService;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

public class AuthenticationServiceImpl implements AuthenticationService
{
	/**
	 * Collaborators are injected through the setters below and none is created here, so each must
	 * be set before the first authenticate call or the getter returns null and the call throws
	 * NullPointerException.
	 */
	private PersonDAO personDAO = null;
	private SecurityAuditDAO securityAuditDAO = null;
	private OrganizationService organizationService = null;
	private WebServiceUserDAO webServiceUserDAO;
	private LicenseService licenseService;

	// Authentication messages, stored scrambled
	private static final String[] strings = {
		unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""),
		unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""),
		unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble(""), unscramble("")
	};
	
	public AuthenticationServiceImpl() {}
	
	@Override
	public Authentication authenticateWebLogin(String username, String password, String orgName) {
		// A non-null result is a finished failure for a missing organization, already audited, so
		// it is returned unchanged.
		Authentication authentication = checkOrganizationByName(orgName, username, SecurityAuditType.AUTHENTICATION);
		if (authentication != null)
		{
			return authentication;
		}
		// With an empty name the id lookup is skipped and id 1 is used, pairing with
		// checkOrganizationByName having checked the default organization in that case.
		long orgId = 1;
		
		if (!StringUtility.isEmptyString(orgName))
		{
			orgId = getOrganizationService().getOrgIdByName(orgName);
		}
		
		return authenticateWebLogin(username, password, orgId);
	}

	@Override
	public Authentication authenticateWebLogin(String username, String password, long orgId)
	{
		Authentication authentication = checkOrganizationById(orgId, username, SecurityAuditType.AUTHENTICATION);
		if (authentication != null)
		{
			return authentication;
		}

		// The DAO's Authentication carries the result type and the person that the checks below
		// read; they only change its message and the person's flag.
		authentication = getPersonDAO().authenticateWebUser(username, password, orgId);
		
		Person person = authentication.getAuthenticatedPerson();
		
		// The labelled block lets each failure leave early, so the first match in the order
		// lockout, LDAP error, unknown person decides the message; without the breaks a later
		// check would overwrite it.
		checks:
		{
			if (authentication.getAuthenticationResult().isUserLockedOut()) {
				authentication.setAuthenticationMessage(strings[2]);
				if (!LogMessages.z) {
					break checks;
				}
			}
			if (authentication.getAuthenticationResult().isLdapConnectionError()){
				authentication.setAuthenticationMessage(strings[5]);
				if (!LogMessages.z){
					break checks;
				}
			}
			if (person == null)
			{
				authentication.setAuthenticationMessage(strings[3]);
				if (!LogMessages.z)
				{
					break checks;
				}
			}

			// An expired credential fails the login unless the person holds the permission named
			// by strings[0]; otherwise the organization and license rules in
			// getMessageForActiveObjects decide.
			if (person.hasCredentialExpired() && !person.hasPermission(strings[0]))
			{
				person.setAuthenticated(false);
				authentication.setAuthenticationMessage(strings[4]);
				
				if (LogMessages.z)
				{
					person.setAuthenticated(true);
					authentication.setAuthenticationMessage(getMessageForActiveObjects(person));
				}
			} else {
				person.setAuthenticated(true);
				authentication.setAuthenticationMessage(getMessageForActiveObjects(person));
			}
		}
		
		// Auditing covers every outcome past the organization check, success or failure, but only
		// when the organization enables it.
		Organization organization = getOrganizationService().getOrganization(orgId);
		if (organization.isAuditEnabled())
		{
			logAuthentication(authentication, organization);
			// A lockout reset reported by the DAO produces a second audit record with result
			// USER_LOCKED_OUT and message strings[1], separate from the login record itself.
			if (authentication.isLockOutReset())
			{
				Authentication unlocked = new AuthenticationImpl();
				unlocked.setAttemptedUsername(authentication.getAttemptedUsername());
				unlocked.setAuthenticationResult(AuthenticationResultType.USER_LOCKED_OUT);
				unlocked.setAuthenticationMessage(strings[1]);
				logAuthentication(unlocked, organization);
			}
		}
		
		return authentication;
	}

	/**
	 * Web form with mobileServer false, so the license and no-access rules stay active.
	 */
	private String getMessageForActiveObjects(Person person)
	{
		return getMessageForActiveObjects(person, false);
	}

	/**
	 * Rules run in a fixed order and the first match wins; each failing branch clears the
	 * authenticated flag and returns its message. Example: a plain user with no admin, super-admin
	 * or support role, logging in on the web under a STANDARD or EXPRESS license, gets strings[7]
	 * before any organization state is checked, while a mobile caller passing true skips that rule
	 * and the no-access rule.
	 */
	private String getMessageForActiveObjects(Person person, boolean mobileServer)
	{
		LicensedComponent licensedVersion = getLicenseService().getLicenseComponentRegistry().getLicensedVersionComponent();
		if (!mobileServer && !person.isCompanyAdmin() && !person.isSuperAdmin() && !person.isSupportUser() && (licensedVersion.equals(LicensedComponent.VERSION_STANDARD) || licensedVersion.equals(LicensedComponent.VERSION_EXPRESS))) {
			person.setAuthenticated(false);
			return strings[7];
		}
		// Super-admins bypass every organization and site rule below but not the inactive-person
		// rule; company admins and developers are also exempt from the test or assigned
		// organization rule.
		if ((person.isInTestOrganization() || person.isInAssignedOrganization()) && !person.isSuperAdmin() && !person.isCompanyAdmin() && !person.isDeveloper())
		{
			person.setAuthenticated(false);
			return strings[12];
		}
		else if (person.isInTerminatedOrganization() && !person.isSuperAdmin())
		{
			person.setAuthenticated(false);
			return strings[10];
		}
		else if (person.isInMaintenanceOrganization() && !person.isSuperAdmin() && !person.isCompanyAdmin())
		{
			person.setAuthenticated(false);
			return strings[14];
		}
		else if (!person.isInActiveSite() && !person.isSuperAdmin())
		{
			person.setAuthenticated(false);
			return strings[13];
		}
		else if (!person.isActive())
		{
			person.setAuthenticated(false);
			return strings[11];
		}
		else if (!mobileServer && person.isNoAccessUser())
		{
			person.setAuthenticated(false);
			return strings[9];
		}
		else
		{
			// Reached only when no rule matched; this is the one branch here that sets the flag
			// true.
			person.setAuthenticated(true);
			return strings[8];
		}
	}
	
	private void logAuthentication(Authentication authentication, Organization organization)
	{
		logAuthentication(authentication, SecurityAuditType.AUTHENTICATION, organization);
	}

	/**
	 * Copies the authentication into a new audit record through the SecurityAuditImpl constructor,
	 * tags it with the audit type and organization, and saves it; callers decide whether auditing
	 * applies.
	 */
	private void logAuthentication(Authentication authentication, SecurityAuditType auditType, Organization organization)
	{
		SecurityAudit auth = new SecurityAuditImpl(authentication);
		auth.setSecurityAuditType(auditType);
		auth.setOrg(organization);
		getSecurityAuditDAO().saveOrUpdateSecurityAudit(auth);
	}

	@SuppressExceptionLogging
	private Authentication checkOrganizationByName(String orgName, String username, SecurityAuditType authenticationType)
	{
		Organization organization = null;
		// An empty name checks the default organization instead of a named one.
		if (StringUtility.isEmptyString(orgName))
		{
			organization = getOrganizationService().getDefaultOrganization();
		}
		else
		{
			try
			{
				organization = getOrganizationService().getOrganizationByName(orgName);
			}
			catch (TelviRoNotFoundException e)
			{
				// an unknown organization stays null and is reported by checkOrganizationState
			}
		}
		return checkOrganizationState(organization, username, authenticationType);
	}
	
	private Authentication checkOrganizationById(long orgId, String username, SecurityAuditType authenticationType)
	{
		return checkOrganizationState(getOrganizationService().getOrganization(orgId), username, authenticationType);
	}
	
	/**
	 * Returns null as the signal to continue when the organization exists; otherwise builds an
	 * UNSUCCESSFUL result with message strings[6] and audits it against the default organization,
	 * whatever that organization's audit setting.
	 */
	private Authentication checkOrganizationState(Organization organization, String username, SecurityAuditType authenticationType)
	{
		Authentication authentication = new AuthenticationImpl();
		authentication.setAttemptedUsername(username);
		authentication.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);

		if (organization == null)
		{
			authentication.setAuthenticationMessage(strings[6]);
			logAuthentication(authentication, authenticationType, getOrganizationService().getDefaultOrganization());
			return authentication;
		}
		
		return null;
	}
	
	@Override
	public Authentication authenticatePhoneLogin(String username, String password)
	{
		// Phone logins without an organization use id 1.
		return authenticatePhoneLogin(username, password, 1l);
	}
	
	@Override
	public Authentication authenticatePhoneLogin(String username, String password, long orgId)
	{
		Authentication authentication = checkOrganizationById(orgId, username, SecurityAuditType.AUTHENTICATION);
		if (authentication != null)
		{
			return authentication;
		}

		// The phone DAO returns the person directly, so this method builds its own Authentication
		// and sets no result type, authenticated flag or audit record.
		Person person = getPersonDAO().authenticatePhoneUser(username, password, orgId);

		Authentication personAuth = new AuthenticationImpl();

		if (person == null)
		{
			personAuth.setAuthenticatedPerson(null);
			personAuth.setAuthenticationMessage(strings[3]);
			if (!LogMessages.z) 
			{
				return personAuth;
			}
		}
		 // if the org is deactivated
		if (person.getOrganization() != null && !person.getOrganization().isActive())
		{
			// A deactivated organization is checked before a deactivated person, so it supplies
			// the message when both hold; the person stays attached to the refused result.
			personAuth.setAuthenticationMessage(strings[17]);
			personAuth.setAuthenticatedPerson(person);
			if (!LogMessages.z)
			{
				return personAuth;
			}
		}

		// if the person is deactivated
		if (!person.isActive())
		{
			personAuth.setAuthenticationMessage(strings[11]);
			personAuth.setAuthenticatedPerson(person);
			if (!LogMessages.z)
			{
				return personAuth;
			}
		}

		personAuth.setAuthenticatedPerson(person);
		return personAuth;
	}

	@Override
	public WebServiceAuthentication authenticateWebServiceLogin(String username, String password, String orgName)
	{
		// Failures from the organization check are copied field by field, since
		// checkOrganizationState returns a plain Authentication and not the web-service type.
		WebServiceAuthentication service = new WebServiceAuthenticationImpl();
		Authentication authentication = checkOrganizationByName(orgName, username, SecurityAuditType.WEB_SERVICE_AUTHENTICATION);
		if (authentication != null)
		{
			service.setAttemptedUsername(username);
			service.setAuthenticationResult(authentication.getAuthenticationResult());
			service.setAuthenticationMessage(authentication.getAuthenticationMessage());
			return service;
		}
		long orgId = 1;
		if (!StringUtility.isEmptyString(orgName))
		{
			orgId = getOrganizationService().getOrgIdByName(orgName);
		}
		// Web-service users come from their own DAO, with no active-state or license rules and no
		// audit record afterwards.
		WebServiceUser wsUser = getWebServiceUserDAO().authenticateWebServiceUser(username, password, orgId);
		if (wsUser == null)
		{
			service.setAuthenticatedWebServiceUser(null);
			service.setAuthenticationMessage(strings[3]);
			if (!LogMessages.z)
			{
				return service;
			}
		}
		
		service.setAuthenticatedWebServiceUser(wsUser);
		
		return service;
	}

	@Override
	public Authentication authenticateMobileGatewayURLAliasLogin(String targetName, long orgId)
	{
		// The target name stands as the attempted username, so a missing organization is audited
		// under it.
		Authentication authentication = checkOrganizationById(orgId, targetName, SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION);
		if (authentication != null)
		{
			return authentication;
		}
		authentication = new AuthenticationImpl();
		authentication.setAttemptedUsername(targetName);
		
		// No password is checked: the person is found by target name within the organization
		// alone.
		Person person = getPersonDAO().getPersonByTargetNameInOrg(targetName, orgId);
		checks:
		{
			if (person == null){
				authentication.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
				authentication.setAuthenticationMessage(strings[3]);
				if (!LogMessages.z){
					break checks;
				}
			}
			
			// Success is recorded first and downgraded only when mobile access is missing;
			// getMessageForActiveObjects may still clear the person's flag while the result type
			// stays SUCCESSFUL.
			person.setAuthenticated(true);
			authentication.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
			authentication.setAuthenticatedPerson(person);
			authentication.setAuthenticatedPersonId(person.getId());
			if (!person.getHasMobileAccess()){
				person.setAuthenticated(false);
				authentication.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
				authentication.setAuthenticationMessage(strings[16]);
				if (LogMessages.z){
					authentication.setAuthenticationMessage(getMessageForActiveObjects(person, true));
				}
			}
			else {
				authentication.setAuthenticationMessage(getMessageForActiveObjects(person, true));
			}
		}
		
		// Audited as MOBILE_GATEWAY_AUTHENTICATION, and only when the organization enables
		// auditing.
		Organization organization = getOrganizationService().getOrganization(orgId);
		if (organization.isAuditEnabled())
		{
			logAuthentication(authentication, SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION, organization);
		}
		
		return authentication;
	}

	@Override
	public Authentication authenticateMobileGatewayLogin(String username, String password, String orgName, int mobileServerPropertyConcurrentUser)
	{
		Authentication authentication = checkOrganizationByName(orgName, username, SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION);
		if (authentication != null)
		{
			return authentication;
		}
		long orgId = 1;
		if (!StringUtility.isEmptyString(orgName))
		{
			orgId = getOrganizationService().getOrgIdByName(orgName);
		}
		
		return authenticateMobileGatewayLogin(username, password, orgId, mobileServerPropertyConcurrentUser);
	}

	@Override
	public Authentication authenticateMobileGatewayLogin(String username, String password, long orgId, int mobileServerPropertyConcurrentUser)
	{
		Authentication authentication = checkOrganizationById(orgId, username, SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION);
		if (authentication != null)
		{
			return authentication;
		}
		// Uses the DAO overload that also takes mobileServerPropertyConcurrentUser, passed through
		// unchanged.
		authentication = getPersonDAO().authenticateWebUser(username, password, orgId, mobileServerPropertyConcurrentUser);
		Person person = authentication.getAuthenticatedPerson();
		checks:
		{
			if (person == null)
			{
				authentication.setAuthenticationMessage(strings[3]);
				if (!LogMessages.z)
				{
					break checks;
				}
			}
			
			// Users without mobile access fail with strings[16]; others go through
			// getMessageForActiveObjects with mobileServer true, which skips the license and
			// no-access rules.
			if (!person.getHasMobileAccess()){
				person.setAuthenticated(false);
				authentication.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
				authentication.setAuthenticationMessage(strings[16]);
				if (LogMessages.z){
					person.setAuthenticated(true);
					authentication.setAuthenticationMessage(getMessageForActiveObjects(person, true));
				}
			} else {
				person.setAuthenticated(true);
				authentication.setAuthenticationMessage(getMessageForActiveObjects(person, true));
			}
		}
		
		Organization organization = getOrganizationService().getOrganization(orgId);
		if (organization.isAuditEnabled())
		{
			logAuthentication(authentication, SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION, organization);
		}

		return authentication;
	}

	public void setPersonDAO(PersonDAO personDAO)
	{
		this.personDAO = personDAO;
	}

	public PersonDAO getPersonDAO()
	{
		return personDAO;
	}

	public OrgLDAP createLDAPServer(Organization org) {
		return new OrgLDAPImpl();
	}

	public SecurityAuditDAO getSecurityAuditDAO()
	{
		return securityAuditDAO;
	}

	public void setSecurityAuditDAO(SecurityAuditDAO securityAuditDAO)
	{
		this.securityAuditDAO = securityAuditDAO;
	}

	public OrganizationService getOrganizationService()
	{
		return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService)
	{
		this.organizationService = organizationService;
	}

	public WebServiceUserDAO getWebServiceUserDAO() {
		return webServiceUserDAO;
	}

	public void setWebServiceUserDAO(WebServiceUserDAO webServiceUserDAO) {
		this.webServiceUserDAO = webServiceUserDAO;
	}

	@Override
	public Authentication authenticateSudoLogin(String username, String password, long orgId) {
		// Sudo logins skip the organization existence check and go straight to the DAO.
		Authentication authentication = getPersonDAO().authenticateSudoLogin(username, password, orgId);
		
		Person person = authentication.getAuthenticatedPerson();
		
		// A found person is marked authenticated and then judged by the web rules; a missing one
		// gets strings[15].
		if (person != null) {
			person.setAuthenticated(true);
			authentication.setAuthenticationMessage(getMessageForActiveObjects(person));
		}
		else {
			authentication.setAuthenticationMessage(strings[15]);
			
			if (LogMessages.z) {
				person.setAuthenticated(true);
				authentication.setAuthenticationMessage(getMessageForActiveObjects(person));
			}
		}

		Organization organization = getOrganizationService().getOrganization(orgId);
		if (organization.isAuditEnabled()) {
			// Recorded with its own SUDO_AUTHENTICATION type so sudo attempts are told apart from
			// ordinary logins.
			logAuthentication(authentication, SecurityAuditType.SUDO_AUTHENTICATION, organization);
		}
		
		return authentication;
	}
	
	@Override
	public Authentication authenticateSSOWebLogin(String username, String doaminName, String company, long orgId) {
		Authentication authentication = checkOrganizationById(orgId, username, SecurityAuditType.AUTHENTICATION);
		if (authentication != null)
		{
			return authentication;
		}

		authentication = getPersonDAO().authenticateSSOWebUser(username, doaminName, company, orgId);
		
		Person person = authentication.getAuthenticatedPerson();
		
		// A result the DAO marks unsuccessful gets strings[15] even when a person is present,
		// instead of a rule-based message.
		if (person == null || !authentication.getAuthenticationResult().isSuccessful()) {
			authentication.setAuthenticationMessage(strings[15]);
			
			if (LogMessages.z) {
				authentication.setAuthenticationMessage(getMessageForActiveObjects(person));
			}
		}
		else {
			// The flag is set only by getMessageForActiveObjects here, not beforehand as in the
			// other web paths.
			authentication.setAuthenticationMessage(getMessageForActiveObjects(person));
		}
		
		Organization organization = getOrganizationService().getOrganization(orgId);
		if (organization.isAuditEnabled())
		{
			// Audited under the ordinary AUTHENTICATION type, the same as web logins.
			logAuthentication(authentication, organization);
		}
		
		return authentication;
	}

	@Override
	public Authentication authenticateMobileGatewayURLAliasLogin(String username, String orgName)
	{
		Authentication authentication = checkOrganizationByName(orgName, username, SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION);
		if (authentication != null)
		{
			return authentication;
		}
		// As in the web overload, an empty name keeps id 1 and skips the id lookup.
		long orgId = 1;
		
		if (!StringUtility.isEmptyString(orgName))
		{
			orgId = getOrganizationService().getOrgIdByName(orgName);
		}
		
		return authenticateMobileGatewayURLAliasLogin(username, orgId);
	}

	public LicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	/**
	 * Runs at class load to fill the strings table: each character is XORed with a mask chosen by
	 * its index modulo 5 (39, 93, 111, 22, 116). Each outcome in this class reads a fixed index,
	 * so reordering the table changes which message it reports.
	 */
	private static String unscramble(String scrambled)
	{
		char[] chars = scrambled.toCharArray();
		// A one-character input is XORed with 0x74 first, so with the index-0 mask of 39 it is
		// XORed with 0x53 in all.
		if (chars.length == 1)
		{
			chars[0] ^= 0x74;
		}
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 39;
					break;
				case 1:
					mask = 93;
					break;
				case 2:
					mask = 111;
					break;
				case 3:
					mask = 22;
					break;
				default:
					mask = 116;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning makes equal messages share one String instance.
		return new String(chars).intern();
	}
	
}
