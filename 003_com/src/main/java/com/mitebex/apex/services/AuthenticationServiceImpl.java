/*
 * Decides login attempts for several channels (web password, mobile gateway, URL alias, single
 * sign-on, SAML, phone, web service and sudo) and records audit entries for them. Most entry
 * points first resolve the organization through checkOrganizationById or checkOrganizationByName,
 * which return a finished failure when no organization is found. Otherwise the entry point asks
 * PersonDAO or WebServiceUserDAO to verify the user and fills in a user-facing message, and for
 * most channels it saves a SecurityAudit through logAuthentication when the organization has
 * auditing on. Name-based overloads turn the company name into an id and delegate to their
 * id-based twin. getMessageForActiveObjects applies the shared account, company and license state
 * rules and sets the person's authenticated flag, and the DAOs and services must be injected
 * through the setters before any call.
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
import com.mitebex.foundation.utility.StringUtility;

import org.apache.log4j.Logger;

/**
 * The implementation of Authentication Service.
 */
public class AuthenticationServiceImpl implements AuthenticationService {

    /**
     * Used only to record, at debug level, an unknown company name in checkOrganizationByName.
     */
    private static final Logger logger = Logger
            .getLogger(AuthenticationServiceImpl.class);

    /**
     * These collaborators start unset and are filled by the setters; every login path reads them
     * through the getters, so a missing injection shows up as a NullPointerException on first use.
     */
    private PersonDAO personDAO = null;
    private SecurityAuditDAO securityAuditDAO = null;
    private OrganizationService organizationService = null;
    private WebServiceUserDAO webServiceUserDAO;
    private LicenseService licenseService;

    /**
     * Logs a person in by username alone, with no password check. The result is UNKNOW_USER when
     * no person is found, otherwise SUCCESSFUL, downgraded to UNSUCCESSFUL if the person lacks
     * mobile access.
     */
    @Override
    public Authentication authenticateMobileGatewayURLAliasLogin(String username, long orgId) {

        // A non-null pre-check result means the organization was not found; it has already been
        // audited, so it is returned unchanged.
        Authentication preAuth = checkOrganizationById(orgId, username,
                SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION);
        if (preAuth != null) {
            return preAuth;
        }

        Authentication auth = new AuthenticationImpl();
        auth.setAttemptedUsername(username);

        Person authenticatedPerson = getPersonDAO().getPersonByTargetNameInOrg(username, orgId);
        if (authenticatedPerson == null) {
            auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
            auth.setAuthenticationMessage("Invalid username or password.");
        }
        else {
            // The person is marked authenticated first, then unmarked if mobile access is missing;
            // the message step below may clear the flag again while the result stays SUCCESSFUL.
            authenticatedPerson.setAuthenticated(true);
            auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
            auth.setAuthenticatedPerson(authenticatedPerson);
            auth.setAuthenticatedPersonId(authenticatedPerson.getId());
            if (!authenticatedPerson.getHasMobileAccess()) {
                authenticatedPerson.setAuthenticated(false);
                auth.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
                auth.setAuthenticationMessage("This account is not permitted to access Mobile Gateway. Please contact your quabeLor Administrator. ");
            }
            else {
                // Passing true skips the license-version gate and the no-access-user check in
                // getMessageForActiveObjects.
                auth.setAuthenticationMessage(getMessageForActiveObjects(authenticatedPerson, true));
            }
        }

        // The organization is fetched again instead of reusing the pre-check lookup; when it has
        // auditing on, successes and failures are logged alike.
        Organization org = getOrganizationService().getOrganization(orgId);
        if (org.isAuditEnabled()) {
            logAuthentication(auth, SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION, org);
        }

        return auth;
    }

    /**
     * Same flow as the mobile URL-alias login without the mobile-access test, and audited as
     * URL_ALIAS_AUTHENTICATION.
     */
    @Override
    public Authentication authenticateWebURLAliasLogin(String username, long orgId) {

        Authentication preAuth = checkOrganizationById(orgId, username, SecurityAuditType.URL_ALIAS_AUTHENTICATION);
        if (preAuth != null) {
            return preAuth;
        }

        Authentication auth = new AuthenticationImpl();
        auth.setAttemptedUsername(username);

        Person authenticatedPerson = getPersonDAO().getPersonByTargetNameInOrg(username, orgId);
        if (authenticatedPerson == null) {
            auth.setAuthenticationResult(AuthenticationResultType.UNKNOW_USER);
            auth.setAuthenticationMessage("Invalid username or password.");
        }
        else {
            authenticatedPerson.setAuthenticated(true);
            auth.setAuthenticationResult(AuthenticationResultType.SUCCESSFUL);
            auth.setAuthenticatedPerson(authenticatedPerson);
            auth.setAuthenticatedPersonId(authenticatedPerson.getId());
            // The result is already SUCCESSFUL before this call, and getMessageForActiveObjects
            // changes only the person's flag and the message, so a refused state still carries a
            // SUCCESSFUL result type.
            auth.setAuthenticationMessage(getMessageForActiveObjects(authenticatedPerson, true));
        }

        Organization org = getOrganizationService().getOrganization(orgId);
        if (org.isAuditEnabled()) {
            logAuthentication(auth, SecurityAuditType.URL_ALIAS_AUTHENTICATION, org);
        }
        return auth;
    }

    /**
     * Password login for the mobile gateway. The DAO builds the Authentication and its result, and
     * timeout is passed to it unchanged; this method adjusts only the message, the person's flag
     * and, when mobile access is missing, the result.
     */
    @Override
    public Authentication authenticateMobileGatewayLogin(String user, String password, long orgId, int timeout) {

        Authentication preAuth = checkOrganizationById(orgId, user, SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION);
        if (preAuth != null) {
            return preAuth;
        }
        Authentication auth = getPersonDAO().authenticateWebUser(user, password, orgId, timeout);
        Person authenticatedPerson = auth.getAuthenticatedPerson();
        // With no person, the DAO's result type is kept and only the message is replaced.
        if (authenticatedPerson == null) {
            auth.setAuthenticationMessage("Invalid username or password.");
        }
        else if (!authenticatedPerson.getHasMobileAccess()) {
            authenticatedPerson.setAuthenticated(false);
            auth.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);
            auth.setAuthenticationMessage("This account is not permitted to access Mobile Gateway. Please contact your quabeLor Administrator. ");
        }
        else {
            authenticatedPerson.setAuthenticated(true);
            auth.setAuthenticationMessage(getMessageForActiveObjects(authenticatedPerson, true));
        }

        Organization org = getOrganizationService().getOrganization(orgId);
        if (org.isAuditEnabled()) {
            logAuthentication(auth, SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION, org);
        }

        return auth;
    }

    /**
     * The organization is checked by name first, so an unknown name fails here with an audit
     * entry; the id overload then repeats the organization check by id before authenticating.
     */
    @Override
    public Authentication authenticateWebLogin(String user, String password, String companyName) {

        Authentication preAuth = checkOrganizationByName(companyName, user, SecurityAuditType.AUTHENTICATION);
        if (preAuth != null) {
            return preAuth;
        }

        long orgId;
        // Mirrors checkOrganizationByName, which a non-empty name has already passed at this
        // point.
        if (StringUtility.isEmptyString(companyName)) {
            orgId = 1L;
        }
        else {
            orgId = getOrganizationService().getOrgIdByName(companyName);
        }

        return authenticateWebLogin(user, password, orgId);
    }

    /**
     * Core password login. The DAO decides the credentials and the result. The chain below picks
     * the first matching reason in this order: lockout, LDAP connection error, unknown person,
     * expired password without the ChangePassword permission, a SAML-enabled organization, then
     * the shared state checks; reordering changes which message a user sees when several apply.
     */
    @Override
    public Authentication authenticateWebLogin(String user, String password, long orgId) {

        Authentication preAuth = checkOrganizationById(orgId, user, SecurityAuditType.AUTHENTICATION);
        if (preAuth != null) {
            return preAuth;
        }

        Authentication auth = getPersonDAO().authenticateWebUser(user, password, orgId);
        Person authenticatedPerson = auth.getAuthenticatedPerson();
        // Lockout and LDAP errors are tested before the null-person case, so their messages win
        // even when the DAO returns no person.
        if (auth.getAuthenticationResult().isUserLockedOut()) {
            auth.setAuthenticationMessage("This account has been locked out.  Please Contact your quabeLor Administrator for help.");
        }
        else if (auth.getAuthenticationResult().isLdapConnectionError()) {
            auth.setAuthenticationMessage("Unable to contact the LDAP server for authentication. Please contact your quabeLor Administrator.");
        }
        else if (authenticatedPerson == null) {
            auth.setAuthenticationMessage("Invalid username or password.");
        }
        else if (authenticatedPerson.hasCredentialExpired() && !authenticatedPerson.hasPermission("view.screen.ChangePassword")) {
            authenticatedPerson.setAuthenticated(false);
            auth.setAuthenticationMessage("Your password has expired and you do not have the required permission to change it. Please contact your quabeLor Administrator. ");
        }
        else if (authenticatedPerson.getOrganization().isSamlEnabled()
                && !authenticatedPerson.hasPermission("ability.act.OverrideSamlSsoLogin")
                && !authenticatedPerson.isCompanyAdmin() && !authenticatedPerson.isSuperAdmin()) {
            // Reached in a SAML-enabled organization when the person has neither
            // ability.act.OverrideSamlSsoLogin nor company-admin or super-admin rights; a plain
            // user there gets this denial.
            authenticatedPerson.setAuthenticated(false);
            auth.setAuthenticationMessage("Login denied to SAML user.");
        }
        else {
            authenticatedPerson.setAuthenticated(true);
            auth.setAuthenticationMessage(getMessageForActiveObjects(authenticatedPerson));
        }

        // When auditing is on, every outcome is logged, including the refusals above.
        Organization org = getOrganizationService().getOrganization(orgId);

        // Log the user authentication attempt and the account lockout reset authentication
        if (org.isAuditEnabled()) {
            logAuthentication(auth, org);

            // A lockout reset reported by the DAO gets a second audit entry, built from a fresh
            // Authentication holding only the username, a USER_LOCKED_OUT result and a fixed
            // message.
            if (auth.isLockOutReset()) {
                Authentication authResetLockedOut = new AuthenticationImpl();
                authResetLockedOut.setAttemptedUsername(auth.getAttemptedUsername());
                authResetLockedOut.setAuthenticationResult(AuthenticationResultType.USER_LOCKED_OUT);
                authResetLockedOut.setAuthenticationMessage("Locked out count for this account is reset.");

                logAuthentication(authResetLockedOut, org);
            }
        }

        return auth;
    }

    /**
     * Shorthand for audits of the plain AUTHENTICATION type.
     */
    private void logAuthentication(Authentication auth, Organization org) {
        logAuthentication(auth, SecurityAuditType.AUTHENTICATION, org);
    }

    /* Authentication SSO and SAML login */

    /**
     * Authenticates a user who is logging into the system through a single sign-on web interface.
     *
     * @param user the user attempting login.
     * @param authenticated the pkey of the user that the third party appliance has already verified.
     * @param authorized the pkey of the user that the third party appliance has been authorized to log in.
     * @param orgId pkey of the organization the user is trying to login to
     *
     * @return Authentication The authentication information.
     */
    @Override
    public Authentication authenticateSSOWebLogin(String user, String authenticated, String authorized, long orgId) {

        Authentication preAuth = checkOrganizationById(orgId, user, SecurityAuditType.AUTHENTICATION);
        if (preAuth != null) {
            return preAuth;
        }

        // The result comes from authenticateSSOWebUser; this method sets only the message and
        // leaves the person's flag to getMessageForActiveObjects.
        Authentication auth = getPersonDAO().authenticateSSOWebUser(user, authenticated, authorized, orgId);
        Person authenticatedPerson = auth.getAuthenticatedPerson();
        // Both a person and a successful DAO result are needed; otherwise the generic message
        // replaces the DAO's, while the DAO's result type is kept.
        if (authenticatedPerson != null && auth.getAuthenticationResult().isSuccessful()) {
            auth.setAuthenticationMessage(getMessageForActiveObjects(authenticatedPerson));
        }
        else {
            auth.setAuthenticationMessage("Username not present in the system.");
        }

        Organization org = getOrganizationService().getOrganization(orgId);

        if (org.isAuditEnabled()) {
            logAuthentication(auth, org);
        }

        return auth;
    }

    /**
     * Authenticates a user who is logging into the system through a Security Assertion Markup Language interface.
     *
     * @param user the user attempting login.
     * @param authenticated the pkey of the user that the third party appliance has already verified.
     * @param authorized the pkey of the user that the third party appliance has been authorized to log in.
     * @param orgId pkey of the organization the user is trying to login to
     *
     * @return Authentication The authentication information.
     */
    @Override
    public Authentication authenticateSAMLWebLogin(String user, String authenticated, String authorized, long orgId) {

        // Organization failures on this path are audited as SAML_AUTHENTICATION.
        Authentication preAuth = checkOrganizationById(orgId, user, SecurityAuditType.SAML_AUTHENTICATION);
        if (preAuth != null) {
            return preAuth;
        }

        // Uses the same SSO DAO call as authenticateSSOWebLogin, but every refusal gets the same
        // not-permitted message.
        Authentication auth = getPersonDAO().authenticateSSOWebUser(user, authenticated, authorized, orgId);
        Person authenticatedPerson = auth.getAuthenticatedPerson();
        if (authenticatedPerson == null) {
            auth.setAuthenticationMessage("This account is not permitted to access quabeLor. Please contact your quabeLor Administrator. ");
        }
        else if (!auth.getAuthenticationResult().isSuccessful()) {
            // The DAO can return a person together with a non-successful result; the person is
            // then marked unauthenticated.
            authenticatedPerson.setAuthenticated(false);
            auth.setAuthenticationMessage("This account is not permitted to access quabeLor. Please contact your quabeLor Administrator. ");
        }
        else {
            authenticatedPerson.setAuthenticated(true);
            auth.setAuthenticationMessage(getMessageForActiveObjects(authenticatedPerson));
        }

        Organization org = getOrganizationService().getOrganization(orgId);
        if (org.isAuditEnabled()) {
            logAuthentication(auth, SecurityAuditType.SAML_AUTHENTICATION, org);
        }
        return auth;
    }

    /**
     * Uses the strict mode, which also applies the license-version and no-access-user checks; the
     * web, SSO, SAML and sudo logins call this form.
     */
    private String getMessageForActiveObjects(Person authenticatingPerson) {
        return getMessageForActiveObjects(authenticatingPerson, false);
    }

    /**
     * Checks to see if the authenticating person is allowed to be authenticated in their current state.
     *
     * @param authenticatingPerson - The person to check.
     *
     * @return String A message showing the persons valid state and if the person is allowed to proceed with login.
     */
    private String getMessageForActiveObjects(Person authenticatingPerson, boolean allowNoAccess) {

        // Ordered state checks: the first one that fails clears the person's authenticated flag
        // and returns its message. The license version counts as invalid when it is unset,
        // STANDARD or EXPRESS, and in strict mode only company admins, super admins and support
        // users then pass this first gate.
        LicensedComponent version = getLicenseService().getLicenseComponentRegistry().getLicensedVersionComponent();
        boolean invalidVersion = version == null || version.equals(LicensedComponent.VERSION_STANDARD)
                || version.equals(LicensedComponent.VERSION_EXPRESS);
        if (!allowNoAccess && !authenticatingPerson.isCompanyAdmin() && !authenticatingPerson.isSuperAdmin()
                && !authenticatingPerson.isSupportUser() && invalidVersion) {
            authenticatingPerson.setAuthenticated(false);
            return "This login is not available for this licensed version. Please contact your quabeLor Administrator. ";
        }
        // Test and assigned organizations admit only super admins, company admins and developers.
        // A developer in a test organization goes on to the later checks, while a plain user stops
        // here.
        if ((authenticatingPerson.isInTestOrganization()
                || authenticatingPerson.isInAssignedOrganization())
                && !authenticatingPerson.isSuperAdmin()
                && !authenticatingPerson.isCompanyAdmin()
                && !authenticatingPerson.isDeveloper()) {
            authenticatingPerson.setAuthenticated(false);
            return "Your company is not Active. Only company administrators and developers can log in. ";
        }
        // A terminated organization admits super admins only, so even company admins are refused.
        if (authenticatingPerson.isInTerminatedOrganization()
                && !authenticatingPerson.isSuperAdmin()) {
            authenticatingPerson.setAuthenticated(false);
            return "Your company is not Active. Only super admins can log in. ";
        }
        // A maintenance organization admits super admins and company admins.
        if (authenticatingPerson.isInMaintenanceOrganization()
                && !authenticatingPerson.isSuperAdmin()
                && !authenticatingPerson.isCompanyAdmin()) {
            authenticatingPerson.setAuthenticated(false);
            return "Your company is not Active. Only super admins and company administrators can log in. ";
        }
        // An inactive site stops everyone except super admins; the account-active check after it
        // has no admin exception.
        if (!authenticatingPerson.isInActiveSite()
                && !authenticatingPerson.isSuperAdmin()) {
            authenticatingPerson.setAuthenticated(false);
            return "Your Site is not active. For details, contact your quabeLor Administrator. ";
        }
        if (!authenticatingPerson.isActive()) {
            authenticatingPerson.setAuthenticated(false);
            return "Your Account is not active. For details, contact your quabeLor Administrator. ";
        }
        // This last gate is skipped when allowNoAccess is true, so a no-access user can still pass
        // the URL-alias and mobile paths.
        if (!allowNoAccess && authenticatingPerson.isNoAccessUser()) {
            authenticatingPerson.setAuthenticated(false);
            return "This account is not permitted to access quabeLor. Please contact your quabeLor Administrator. ";
        }
        // Reached only when every check passed; it overwrites whatever flag value the caller set
        // beforehand.
        authenticatingPerson.setAuthenticated(true);
        return "Authentication was successful.";
    }

    /**
     * Audit without a target organization, so the username gets no suffix.
     */
    private SecurityAudit logAuthentication(Authentication auth, SecurityAuditType type, Organization org) {
        return logAuthentication(auth, type, org, null);
    }

    /**
     * Builds the audit from the Authentication, sets its type and owning organization, saves it
     * and returns it. When a target organization with a different id is given, its name is
     * appended in brackets; for example, audit username 'admin' with host id 1 and target id 7
     * named 'Branch' becomes 'admin [Branch]'.
     */
    SecurityAudit logAuthentication(Authentication auth, SecurityAuditType type, Organization org,
            Organization targetOrg) {

        SecurityAudit securityAudit = new SecurityAuditImpl(auth);
        securityAudit.setAuditUsername(securityAudit.getAuditUsername() + (targetOrg != null
                && org.getId() != targetOrg.getId() ? " [" + targetOrg.getName() + "]" : ""));
        securityAudit.setSecurityAuditType(type);
        securityAudit.setOrg(org);

        getSecurityAuditDAO().saveOrUpdateSecurityAudit(securityAudit);
        return securityAudit;
    }

    /**
     * An empty name resolves to organization 1. An unknown name makes getOrganizationByName throw
     * TelviRoNotFoundException, which is logged and leaves organization null, so
     * checkOrganizationState reports the failure.
     */
    private Authentication checkOrganizationByName(String companyName, String user, SecurityAuditType auditType) {
        Organization organization = null;
        if (StringUtility.isEmptyString(companyName)) {
            organization = getOrganizationService().getOrganization(1L);
        }
        else {
            try {
                organization = getOrganizationService().getOrganizationByName(companyName);
            }
            catch (TelviRoNotFoundException ex) {
                logger.debug(ex.toString(), ex);
            }
        }
        return checkOrganizationState(organization, user, auditType);
    }

    /**
     * A null organization from this lookup becomes a failure in checkOrganizationState.
     */
    private Authentication checkOrganizationById(long orgId, String user, SecurityAuditType auditType) {
        Organization org = getOrganizationService().getOrganization(orgId);
        return checkOrganizationState(org, user, auditType);
    }

    /**
     * Returns null to mean 'continue'. A non-null result is a finished UNSUCCESSFUL Authentication
     * that callers return at once; it is audited whatever the audit setting and filed under
     * organization 1.
     */
    private Authentication checkOrganizationState(Organization org, String user, SecurityAuditType auditType) {

        Authentication auth = new AuthenticationImpl();
        auth.setAttemptedUsername(user);
        auth.setAuthenticationResult(AuthenticationResultType.UNSUCCESSFUL);

        if (org == null) {
            auth.setAuthenticationMessage("Company does not exist. Please contact your quabeLor Administrator. ");
            logAuthentication(auth, auditType, getOrganizationService().getOrganization(1L));
            return auth;
        }

        return null;
    }

    /* Authentication Phone Login */
    @Override
    public Authentication authenticatePhoneLogin(String user, String password) {
        // Uses organization 1 when no organization is given.
        return authenticatePhoneLogin(user, password, 1L);
    }

    @Override
    public Authentication authenticatePhoneLogin(String user, String password, long orgId) {
        // After this pre-check, phone login writes no audit entry of its own.
        Authentication preAuth = checkOrganizationById(orgId, user, SecurityAuditType.AUTHENTICATION);
        if (preAuth != null) {
            return preAuth;
        }

        Person authenticatedPerson = getPersonDAO().authenticatePhoneUser(user, password, orgId);
        // The phone Authentication gets only a person and a message and no result type. The person
        // is attached in every case except an unknown user, so refusals differ from success only
        // by their message.
        Authentication authentication = new AuthenticationImpl();
        if (authenticatedPerson == null) {
            authentication.setAuthenticatedPerson(null);
            authentication.setAuthenticationMessage("Invalid username or password.");
        }
        else if (authenticatedPerson.getOrganization() != null && !authenticatedPerson.getOrganization().isActive()) {
            authentication.setAuthenticationMessage("Your Company is not active. For details, contact your quabeLor Administrator. ");
            authentication.setAuthenticatedPerson(authenticatedPerson);
        }
        else if (!authenticatedPerson.isActive()) {
            authentication.setAuthenticationMessage("Your Account is not active. For details, contact your quabeLor Administrator. ");
            authentication.setAuthenticatedPerson(authenticatedPerson);
        }
        else {
            authentication.setAuthenticatedPerson(authenticatedPerson);
        }
        return authentication;
    }

    /**
     * Authenticates the web service user.
     *
     * @param user the user attempting login.
     * @param password password entered by the user attempting login.
     * @param companyName optional company name parameter.
     *
     * @return Authentication The authentication information.
     */
    @Override
    public WebServiceAuthentication authenticateWebServiceLogin(String user, String password, String companyName) {
        // The organization pre-check is the only audited step here. A pre-check failure is copied
        // into a WebServiceAuthentication field by field: username, result and message.
        WebServiceAuthentication authentication = new WebServiceAuthenticationImpl();
        Authentication preAuth = checkOrganizationByName(companyName, user,
                SecurityAuditType.WEB_SERVICE_AUTHENTICATION);
        if (preAuth != null) {
            authentication.setAttemptedUsername(user);
            authentication.setAuthenticationResult(preAuth.getAuthenticationResult());
            authentication.setAuthenticationMessage(preAuth.getAuthenticationMessage());
            return authentication;
        }

        // Reached only after checkOrganizationByName found an organization for this name, or
        // organization 1 when the name is empty or missing.
        long orgId = StringUtility.isEmptyString(companyName) ? 1L
                : getOrganizationService().getOrgIdByName(companyName);
        // Credentials are checked against web service users, not persons; success or failure shows
        // in whether authenticatedWebServiceUser is set.
        WebServiceUser authenticatedWebServiceUser = getWebServiceUserDAO().authenticateWebServiceUser(
                user, password, orgId);
        if (authenticatedWebServiceUser == null) {
            authentication.setAuthenticatedWebServiceUser(null);
            authentication.setAuthenticationMessage("Invalid username or password.");
        }
        else {
            authentication.setAuthenticatedWebServiceUser(authenticatedWebServiceUser);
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
        OrgLDAP orgLDAP = new OrgLDAPImpl();
        return orgLDAP;
    }

    public SecurityAuditDAO getSecurityAuditDAO() {
        return securityAuditDAO;
    }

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

    /* Authentication Sudo Login */
    @Override
    public Authentication authenticateSudoLogin(String sudoUsername, String targetUser, long orgId,
            long targetOrgId) {

        // Sudo login runs no organization pre-check; the DAO receives both usernames and both
        // organization ids and decides the result.
        Authentication auth = getPersonDAO().authenticateSudoLogin(sudoUsername, targetUser, orgId, targetOrgId);
        Person authenticatedPerson = auth.getAuthenticatedPerson();
        if (authenticatedPerson == null) {
            auth.setAuthenticationMessage("Username not present in the system.");
        }
        else {
            // The flag is set true before the state checks, which may clear it again.
            authenticatedPerson.setAuthenticated(true);
            auth.setAuthenticationMessage(getMessageForActiveObjects(authenticatedPerson));
        }

        // Both organizations are loaded for the audit, but only the host organization's audit
        // setting decides whether anything is logged.
        Organization org = getOrganizationService().getOrganization(orgId);
        Organization targetOrg = getOrganizationService().getOrganization(targetOrgId);
        if (org.isAuditEnabled()) {
            SecurityAudit securityAudit = logAuthentication(auth, SecurityAuditType.SUDO_AUTHENTICATION, org,
                    targetOrg);

            // A cross-organization sudo also gets an entry in the target organization's log,
            // copied from the host entry just saved.
            if (orgId != targetOrgId) {
                logMSPSudoLogin(securityAudit, targetOrg, targetUser);
            }
        }

        return auth;
    }

    /**
     * Records a copy of the host company's sudo audit entry in the target company's audit log.
     */
    void logMSPSudoLogin(SecurityAudit hostCompanyAudit, Organization org, String targetUser) {
        // Copies type, message, person id, result and time from the host entry. It records
        // targetUser as the username, the host organization's name in the sudo-username field, and
        // the target organization as the owner.
        SecurityAudit securityAudit = new SecurityAuditImpl();
        securityAudit.setSecurityAuditType(hostCompanyAudit.getSecurityAuditType());
        securityAudit.setAuditMessage(hostCompanyAudit.getAuditMessage());
        securityAudit.setAuditPersonId(hostCompanyAudit.getAuditPersonId());
        securityAudit.setAuditResult(hostCompanyAudit.getAuditResult());
        securityAudit.setAuditUsername(targetUser);
        securityAudit.setSudoUsername(hostCompanyAudit.getOrg().getName());
        securityAudit.setAuditTime(hostCompanyAudit.getAuditTime());
        securityAudit.setOrg(org);

        getSecurityAuditDAO().saveOrUpdateSecurityAudit(securityAudit);
    }

    /**
     * The name-based overloads below check the organization by name, then pass its id to the
     * id-based overload, which checks it again by id.
     */
    @Override
    public Authentication authenticateMobileGatewayURLAliasLogin(String user, String companyName) {

        Authentication preAuth = checkOrganizationByName(companyName, user,
                SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION);
        if (preAuth != null) {
            return preAuth;
        }

        long orgId = getOrganizationService().getOrgIdByName(companyName);
        return authenticateMobileGatewayURLAliasLogin(user, orgId);
    }

    @Override
    public Authentication authenticateWebURLAliasLogin(String username, String companyName) {

        Authentication preAuth = checkOrganizationByName(companyName, username,
                SecurityAuditType.URL_ALIAS_AUTHENTICATION);
        if (preAuth != null) {
            return preAuth;
        }

        long orgId = getOrganizationService().getOrgIdByName(companyName);
        return authenticateWebURLAliasLogin(username, orgId);
    }

    /**
     * timeout is passed through unchanged to the id-based overload.
     */
    @Override
    public Authentication authenticateMobileGatewayLogin(String user, String password, String companyName,
            int timeout) {

        Authentication preAuth = checkOrganizationByName(companyName, user,
                SecurityAuditType.MOBILE_GATEWAY_AUTHENTICATION);
        if (preAuth != null) {
            return preAuth;
        }

        long orgId = getOrganizationService().getOrgIdByName(companyName);
        return authenticateMobileGatewayLogin(user, password, orgId, timeout);
    }

    public LicenseService getLicenseService() {
        return licenseService;
    }

    public void setLicenseService(LicenseService licenseService) {
        this.licenseService = licenseService;
    }
}
