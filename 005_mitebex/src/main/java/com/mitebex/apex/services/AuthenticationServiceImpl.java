/*
 * Authenticates logins from several channels (web by company name or id, single sign-on, phone,
 * mobile gateway by password or by URL alias, web service and sudo) and returns an Authentication
 * holding a result, a user message and the matched person. Almost every entry point first runs an
 * organization pre-check: checkOrganizationByName or checkOrganizationById passes its organization
 * to checkOrganizationState, which returns an audited failure when there is none, or null to let
 * the login go on. Name-based overloads then resolve an org id and delegate to the id-based
 * overload. After the DAO checks credentials, getMessageForActiveObjects applies license,
 * organization, site and account rules that can clear the person's authenticated flag. When the
 * organization has auditing enabled, logAuthentication saves a SecurityAudit.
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

public class AuthenticationServiceImpl implements AuthenticationService {

	/**
	 * Collaborators injected through the setters below; the login paths call them through the
	 * getters with no null check, so all must be set before the first login.
	 */
	private PersonDAO personDAO = null;
	private SecurityAuditDAO securityAuditDAO = null;
	private OrganizationService organizationService = null;
	private WebServiceUserDAO webServiceUserDAO;
	private LicenseService licenseService;

	public AuthenticationServiceImpl() {
	}

	/**
	 * Logs a person in by name alone, with no password check, by looking the name up within the
	 * organization. An unknown name gives UNKNOW_USER, and missing mobile access gives
	 * UNSUCCESSFUL. Otherwise the result is SUCCESSFUL and the message comes from the mobile-mode
	 * rules, which may clear the person's flag without changing that result type.
	 */
	public Authentication authenticateMobileGatewayURLAliasLogin(
			String username, long orgId) {

		// Non-null only when no organization exists for this id; that failure has already been
		// audited, so it is returned as is.
		Authentication preAuth = checkOrganizationById(orgId, username,
				SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION);

		if (preAuth != null) {
			return preAuth;
		}

		Authentication auth = new AuthenticationImpl();

		// add username to authentication for auditing security purposes
		auth.setAttemptedUsername(username);

		Person authenticatedPerson = getPersonDAO().getPersonByTargetNameInOrg(
				username, orgId);

		// Invalid Username/Password
		if (authenticatedPerson == null) {
			auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
			auth
					.setAuthenticationMessage("Invalid Username/Password. Please try again.");
		} else {
			// Set before the mobile-access check so that the success path starts authenticated; it
			// is reset to false just below if the account lacks mobile access.
			authenticatedPerson.setAuthenticated(true);

			auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
			auth.setAuthenticatedPerson(authenticatedPerson);
			auth.setAuthenticatedPersonId(authenticatedPerson.getId());

			if (!authenticatedPerson.getHasMobileAccess()) {
				authenticatedPerson.setAuthenticated(false);
				auth
						.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
				auth
						.setAuthenticationMessage("This account is not permitted to access Mobile Gateway. Please contact your quabeLor Administrator. ");
			} else {
				auth
						.setAuthenticationMessage(getMessageForActiveObjects(
								authenticatedPerson, true));
			}
		}
		// Fetched again for the audit decision; the pre-check above has already returned early
		// when this id found no organization.
		Organization org = getOrganizationService().getOrganization(orgId);

		if (org.isAuditEnabled()) {
			logAuthentication(auth,
					SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION, org);
		}
		return auth;
	}

	/**
	 * Password-based mobile login: the DAO builds the Authentication, including its result, using
	 * the timeout. This method only adds the message and the authenticated flag, and it forces
	 * UNSUCCESSFUL only when the person has no mobile access.
	 */
	public Authentication authenticateMobileGatewayLogin(String user,
			String password, long orgId, int timeout) {

		Authentication preAuth = checkOrganizationById(orgId, user,
				SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION);

		if (preAuth != null) {
			return preAuth;
		}

		Authentication auth = getPersonDAO()
				.authenticateWebUser(user, password, orgId, timeout);
		Person authenticatedPerson = auth.getAuthenticatedPerson();
		// Invalid Username/Password
		if (authenticatedPerson == null) {
			// The result type is left as the DAO set it; only the message is replaced.
			auth
					.setAuthenticationMessage("Invalid Username/Password. Please try again.");
		} else if (!authenticatedPerson.getHasMobileAccess()) {
			authenticatedPerson.setAuthenticated(false);
			auth.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
			auth
					.setAuthenticationMessage("This account is not permitted to access Mobile Gateway. Please contact your quabeLor Administrator. ");
		} else {
			// Set true first; getMessageForActiveObjects may set it back to false when an
			// organization, site or account rule blocks the login.
			authenticatedPerson.setAuthenticated(true);
			auth
					.setAuthenticationMessage(getMessageForActiveObjects(
							authenticatedPerson, true));
		}

		Organization org = getOrganizationService().getOrganization(orgId);

		if (org.isAuditEnabled()) {
			logAuthentication(auth,
					SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION, org);
		}
		return auth;
	}

	/**
	 * Authenticates the web user.
	 * 
	 * @param user
	 *            the username.
	 * @param password
	 *            the password.
	 */
	public Authentication authenticateWebLogin(String user, String password,
			String companyName) {

		// An empty company name makes the pre-check use the default organization. An unknown name
		// yields an audited "Company does not exist" failure.
		Authentication preAuth = checkOrganizationByName(companyName, user,
				SecurityAuditType.AUTHENTICATION);

		if (preAuth != null) {
			return preAuth;
		}

		// Org id 1 is used when companyName is empty; otherwise the name is resolved. The id
		// overload then runs the organization check again for the resolved id.
		long orgId = 1;

		if (!StringUtility.isEmptyString(companyName)) {
			orgId = getOrganizationService().getOrgIdByName(companyName);
		}

		return authenticateWebLogin(user, password, orgId);
	}

	/**
	 * Authenticates the web user.
	 * 
	 * @param user
	 *            the username.
	 * @param password
	 *            the password.
	 */
	public Authentication authenticateWebLogin(String user, String password,
			long orgId) {

		Authentication preAuth = checkOrganizationById(orgId, user,
				SecurityAuditType.AUTHENTICATION);

		if (preAuth != null) {
			return preAuth;
		}

		Authentication auth = getPersonDAO().authenticateWebUser(user,
				password, orgId);
		Person authenticatedPerson = auth.getAuthenticatedPerson();

		// Checks run in order, so lockout and LDAP connection errors get their own message before
		// the null-person test, even when the DAO attached no person.
		if (auth.getAuthenticationResult().isUserLockedOut()) {
			auth
					.setAuthenticationMessage("This account has been locked out.  Please Contact your quabeLor Administrator for help.");
		} else if (auth.getAuthenticationResult().isLdapConnectionError()) {
			auth
					.setAuthenticationMessage("Unable to contact the LDAP server for authentication. Please contact your quabeLor Administrator.");
		} else if (authenticatedPerson == null) { // Invalid Username/Password
			auth
					.setAuthenticationMessage("Invalid Username/Password. Please try again.");
		} else if (authenticatedPerson.hasCredentialExpired()
				&& !authenticatedPerson
						.hasPermission("view.screen.ChangePassword")) {
			// An expired credential blocks login only when the person lacks the ChangePassword
			// screen permission. With that permission the login goes on to the normal checks, so
			// the password can be changed after logging in.
			authenticatedPerson.setAuthenticated(false);
			auth
					.setAuthenticationMessage("Your password has expired and you do not have the required permission to change it. Please contact your quabeLor Administrator. ");
		} else {
			authenticatedPerson.setAuthenticated(true);
			auth
					.setAuthenticationMessage(getMessageForActiveObjects(authenticatedPerson));
		}

		Organization org = getOrganizationService().getOrganization(orgId);

		if (org.isAuditEnabled()) {
			logAuthentication(auth, org);

			// we need to log locked out account reset
			if (auth.isLockOutReset()) {
				// When the DAO reports a reset lockout counter, a second, separate audit record is
				// written after the main one, with the same attempted username and a
				// USER_LOCKED_OUT result.
				Authentication authResetLockedOut = new AuthenticationImpl();
				authResetLockedOut.setAttemptedUsername(auth
						.getAttemptedUsername());
				authResetLockedOut
						.setAuthenticationResult(AuthenticationResultType.USER_LOCKED_OUT);
				authResetLockedOut
						.setAuthenticationMessage("Locked out count for this account is reset.");
				logAuthentication(authResetLockedOut, org);
			}
		}

		return auth;
	}

	/**
	 * Records the audit under the AUTHENTICATION type.
	 */
	private void logAuthentication(Authentication auth, Organization org) {
		logAuthentication(auth, SecurityAuditType.AUTHENTICATION, org);
	}

	/**
	 * Single sign-on: the DAO decides from the user name and the authenticated/authorized strings.
	 * A failed result or a missing person both get the not-in-system message. The flag is not set
	 * here before the rules run; their last branch sets it true.
	 */
	public Authentication authenticateSSOWebLogin(String user,
			String authenticated, String authorized, long orgId) {

		Authentication preAuth = checkOrganizationById(orgId, user,
				SecurityAuditType.AUTHENTICATION);

		if (preAuth != null) {
			return preAuth;
		}

		Authentication auth = getPersonDAO().authenticateSSOWebUser(user,
				authenticated, authorized, orgId);
		Person authenticatedPerson = auth.getAuthenticatedPerson();

		if (authenticatedPerson == null
				|| !auth.getAuthenticationResult().isSuccessful()) {
			auth
					.setAuthenticationMessage("Username is not in the system. Please try again.");
		} else {
			auth
					.setAuthenticationMessage(getMessageForActiveObjects(authenticatedPerson));
		}

		Organization org = getOrganizationService().getOrganization(orgId);

		if (org.isAuditEnabled()) {
			logAuthentication(auth, org);
		}

		return auth;
	}

	/**
	 * Desktop variant: applies the license-version restriction and the no-access-user check.
	 */
	private String getMessageForActiveObjects(Person authenticatingPerson) {
		return getMessageForActiveObjects(authenticatingPerson, false);
	}

	/**
	 * Returns the user message and, as a side effect, sets the person's authenticated flag. The
	 * first matching rule wins. For example, a company admin in a maintenance organization whose
	 * site is inactive passes the maintenance rule but fails the site rule, because only super
	 * admins pass it.
	 */
	private String getMessageForActiveObjects(Person authenticatingPerson,
			boolean isMobileGateway) {

		LicensedComponent version = getLicenseService()
				.getLicenseComponentRegistry().getLicensedVersionComponent();

		if (!isMobileGateway && !authenticatingPerson.isCompanyAdmin()
				&& !authenticatingPerson.isSuperAdmin()
				&& !authenticatingPerson.isSupportUser()) {
			// Only Standard and Express license versions restrict non-mobile logins to company
			// admins, super admins and support users; any other version skips this block.
			if (version.equals(LicensedComponent.VERSION_STANDARD)
					|| version.equals(LicensedComponent.VERSION_EXPRESS)) {
				authenticatingPerson.setAuthenticated(false);
				return "This login is not available for this licensed version. Please contact your quabeLor Administrator. ";

			}
		}

		// Organization state rules are tested in this order, so a person matching several states
		// gets the first one's message.
		if ((authenticatingPerson.isInTestOrganization() || authenticatingPerson
				.isInAssignedOrganization())
				&& !authenticatingPerson.isSuperAdmin()
				&& !authenticatingPerson.isCompanyAdmin()
				&& !authenticatingPerson.isDeveloper()) {
			authenticatingPerson.setAuthenticated(false);
			return "Your company is not Active. Only company administrators and developers can log in. ";

		} else if (authenticatingPerson.isInTerminatedOrganization()
				&& !authenticatingPerson.isSuperAdmin()) {
			authenticatingPerson.setAuthenticated(false);
			return "Your company is not Active. Only super admins can log in. ";

		} else if (authenticatingPerson.isInMaintenanceOrganization()
				&& !authenticatingPerson.isSuperAdmin()
				&& !authenticatingPerson.isCompanyAdmin()) {
			authenticatingPerson.setAuthenticated(false);
			return "Your company is not Active. Only super admins and company administrators can log in. ";

		} else if (!authenticatingPerson.isInActiveSite()
				&& !authenticatingPerson.isSuperAdmin()) {
			authenticatingPerson.setAuthenticated(false);
			return "Your Site is not active. For details, contact your quabeLor Administrator. ";

		} else if (!authenticatingPerson.isActive()) {
			// Reached only when no earlier rule matched; an inactive account is refused whatever
			// the person's role.
			authenticatingPerson.setAuthenticated(false);
			return "Your Account is not active. For details, contact your quabeLor Administrator. ";

		} else if (!isMobileGateway && authenticatingPerson.isNoAccessUser()) {
			authenticatingPerson.setAuthenticated(false);
			return "This account is not permitted to access TelviRo. Please contact your quabeLor Administrator. ";

		} else {
			// The only branch that leaves the person authenticated.
			authenticatingPerson.setAuthenticated(true);

			return "Authentication was successful.";
		}
	}

	/**
	 * Builds a SecurityAudit from the finished Authentication, tags it with the type and
	 * organization, and persists it. Callers invoke it after the result and message are final.
	 */
	private void logAuthentication(Authentication auth,
			SecurityAuditType type, Organization org) {
		SecurityAudit securityAudit = new SecurityAuditImpl(auth);
		securityAudit.setSecurityAuditType(type);
		securityAudit.setOrg(org);
		getSecurityAuditDAO().saveOrUpdateSecurityAudit(securityAudit);
	}

	/**
	 * An empty name selects the default organization. A not-found exception from the name lookup
	 * is swallowed, leaving org null, so checkOrganizationState reports the missing company.
	 */
	@SuppressExceptionLogging
	private Authentication checkOrganizationByName(String companyName,
			String user, SecurityAuditType auditType) {
		Organization org = null;

		if (StringUtility.isEmptyString(companyName)) {
			org = getOrganizationService().getDefaultOrganization();
		} else {
			try {
				org = getOrganizationService().getOrganizationByName(
						companyName);
			} catch (TelviRoNotFoundException e) {
				// do nothing here, checked below
			}
		}

		return checkOrganizationState(org, user, auditType);
	}

	private Authentication checkOrganizationById(long orgId, String user,
			SecurityAuditType auditType) {
		Organization org = getOrganizationService().getOrganization(orgId);

		return checkOrganizationState(org, user, auditType);
	}

	/**
	 * Null means "continue". A non-null result is always UNSUCCESSFUL with the company-missing
	 * message and is audited against the default organization, with no check of that
	 * organization's audit setting.
	 */
	private Authentication checkOrganizationState(Organization org,
			String user, SecurityAuditType auditType) {
		// Built up front but discarded when the organization exists.
		Authentication auth = new AuthenticationImpl();

		// add username to authentication for auditing security purposes
		auth.setAttemptedUsername(user);
		// default in unsuccessful state
		auth.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);

		if (org == null) {
			auth
					.setAuthenticationMessage("Company does not exist. Please contact your quabeLor Administrator. ");

			logAuthentication(auth, auditType, getOrganizationService()
					.getDefaultOrganization());

			return auth;
		}

		return null;
	}

	/**
	 * Authenticates the phone user
	 * 
	 * @param user
	 *            the username.
	 * @param password
	 *            the password.
	 */
	public Authentication authenticatePhoneLogin(String user, String password) {
		// Uses org id 1.
		return authenticatePhoneLogin(user, password, 1);
	}

	/**
	 * Phone login: the DAO returns only a Person, and the Authentication is built here with no
	 * result type or authenticated flag set. Inactive company and inactive account still attach
	 * the person and differ from success only by their message.
	 */
	public Authentication authenticatePhoneLogin(String user, String password,
			long orgId) {

		Authentication preAuth = checkOrganizationById(orgId, user,
				SecurityAuditType.AUTHENTICATION);

		if (preAuth != null) {
			return preAuth;
		}

		Person authenticatedPerson = getPersonDAO().authenticatePhoneUser(
				user, password, orgId);

		Authentication authentication = new AuthenticationImpl();

		if (authenticatedPerson == null) {
			authentication.setAuthenticatedPerson(null);
			authentication
					.setAuthenticationMessage("Invalid Username/Password. Please try again.");
		} else if (authenticatedPerson.getOrganization() != null
				&& !authenticatedPerson.getOrganization().isActive()) {
			// A person with no organization skips the company-active check and goes straight to
			// the account check.
			authentication
					.setAuthenticationMessage("Your Company is not active. For details, contact your quabeLor Administrator. ");
			authentication.setAuthenticatedPerson(authenticatedPerson);
		} else if (!authenticatedPerson.isActive()) {
			authentication
					.setAuthenticationMessage("Your Account is not active. For details, contact your quabeLor Administrator. ");
			authentication.setAuthenticatedPerson(authenticatedPerson);
		} else {
			authentication.setAuthenticatedPerson(authenticatedPerson);
		}

		return authentication;
	}

	/**
	 * Web service login returns a WebServiceAuthentication. On a pre-check failure it copies the
	 * username, result and message but leaves the web service user unset.
	 */
	public WebServiceAuthentication authenticateWebServiceLogin(String user,
			String password, String companyName) {
		WebServiceAuthentication authentication = new WebServiceAuthenticationImpl();

		Authentication preAuth = checkOrganizationByName(companyName, user,
				SecurityAuditType.WEB_SERVICE_AUTHENTICATION);

		if (preAuth != null) {

			// correct to set properties based on pre-authentication failure
			// result but not set WebServiceUser
			authentication.setAttemptedUsername(user);
			authentication.setAuthenticationResult(preAuth
					.getAuthenticationResult());
			authentication.setAuthenticationMessage(preAuth
					.getAuthenticationMessage());

			return authentication;
		}

		// Org id 1 when companyName is empty; otherwise the name the pre-check already found is
		// resolved to its id.
		long orgId = 1;

		if (!StringUtility.isEmptyString(companyName)) {
			// above would have failed if not existed thus safe not to be null here
			orgId = getOrganizationService().getOrgIdByName(companyName);
		}

		WebServiceUser authenticatedWebServiceUser;
		// No result type is set by this method; a null user only gets the invalid-credentials
		// message.
		authenticatedWebServiceUser = getWebServiceUserDAO()
				.authenticateWebServiceUser(user, password, orgId);

		// Invalid Username/Password
		if (authenticatedWebServiceUser == null) {
			authentication.setAuthenticatedWebServiceUser(null);
			authentication
					.setAuthenticationMessage("Invalid Username/Password. Please try again.");
		} else {
			authentication
					.setAuthenticatedWebServiceUser(authenticatedWebServiceUser);
		}

		return authentication;
	}

	public void setPersonDAO(PersonDAO personDAO) {
		this.personDAO = personDAO;
	}

	public PersonDAO getPersonDAO() {
		return personDAO;
	}

	public OrgLDAP createLDAPServer(Organization organization) {
		return new OrgLDAPImpl();
	}

	/**
	 * @return the securityAuditDAO
	 */
	public SecurityAuditDAO getSecurityAuditDAO() {
		return securityAuditDAO;
	}

	/**
	 * @param securityAuditDAO
	 *            the securityAuditDAO to set
	 */
	public void setSecurityAuditDAO(SecurityAuditDAO securityAuditDAO) {
		this.securityAuditDAO = securityAuditDAO;
	}

	public OrganizationService getOrganizationService() {
		return organizationService;
	}

	public void setOrganizationService(OrganizationService orgService) {
		this.organizationService = orgService;
	}

	public WebServiceUserDAO getWebServiceUserDAO() {
		return webServiceUserDAO;
	}

	public void setWebServiceUserDAO(WebServiceUserDAO webServiceUserDAO) {
		this.webServiceUserDAO = webServiceUserDAO;
	}

	// Implements a limited sudo functionality to login to quabeLor as a target
	// user.
	public Authentication authenticateSudoLogin(String sudoUsername,
			String targetUser, long orgId) {

		// note we do not check organization here

		Authentication auth = getPersonDAO().authenticateSudoLogin(sudoUsername, targetUser, orgId);
		// The DAO's Authentication supplies the person. When one is present, the flag is set true
		// and the desktop rules run, which may clear it again.
		Person authenticatedPerson = auth.getAuthenticatedPerson();
		
		if (authenticatedPerson == null) { 
			auth.setAuthenticationMessage("Username is not in the system. Please try again.");
		} else {
			authenticatedPerson.setAuthenticated(true);
			auth.setAuthenticationMessage(getMessageForActiveObjects(authenticatedPerson));
		}

		// No pre-check runs in this method, so this fetch is its first lookup of the organization.
		Organization org = getOrganizationService().getOrganization(orgId);
		
		if (org.isAuditEnabled()) {
			// Audited under its own SUDO_AUTHENTICATION type.
			logAuthentication(auth, SecurityAuditType.SUDO_AUTHENTICATION, org);
		}
		
		return auth;
	}

	/**
	 * Same name-to-id resolution as the web login; the id overload repeats the organization check.
	 */
	public Authentication authenticateMobileGatewayURLAliasLogin(
			String user, String companyName) {

		Authentication preAuth = checkOrganizationByName(companyName,
				user, SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION);

		if (preAuth != null) {
			return preAuth;
		}

		long orgId = 1;

		if (!StringUtility.isEmptyString(companyName)) {
			orgId = getOrganizationService().getOrgIdByName(companyName);
		}

		return authenticateMobileGatewayURLAliasLogin(user, orgId);

	}

	/**
	 * The timeout is passed through unchanged to the id overload and from there to the DAO.
	 */
	public Authentication authenticateMobileGatewayLogin(String user,
			String password, String companyName, int timeout) {

		Authentication preAuth = checkOrganizationByName(companyName, user,
				SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION);

		if (preAuth != null) {
			return preAuth;
		}

		long orgId = 1;

		if (!StringUtility.isEmptyString(companyName)) {
			orgId = getOrganizationService().getOrgIdByName(companyName);
		}

		return authenticateMobileGatewayLogin(user, password, orgId, timeout);
	}

	/**
	 * Used only by getMessageForActiveObjects to read the licensed version.
	 */
	public LicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

}
