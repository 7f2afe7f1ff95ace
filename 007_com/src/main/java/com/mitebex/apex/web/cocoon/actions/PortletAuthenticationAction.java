/*
 * Signs a user on from request parameters and, on success, prepares the session for that user. act
 * reads username, password and company name, runs local checks, then calls an authentication
 * service fetched from the Spring root web application context. If the resulting person is
 * authenticated, active and not deleted, the session is filled with identity, license, permission,
 * locale, time zone, company, last-login and data-lock values, the login is saved, and the
 * returned redirect function changes to the details page. Otherwise an error message goes on the
 * request. contextualize must run before act, because every service lookup goes through the stored
 * environment context.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.access.Permission;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.Authentication;
import com.mitebex.apex.model.AuthenticationImpl;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.datalock.ExternalDataLock;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.web.view.BreadCrumbHelper;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.Context;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;
import org.apache.cocoon.environment.SourceResolver;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Marked ThreadSafe, so one instance can serve concurrent requests; its only instance state is
 * envContext, set in contextualize, and all per-user data goes to the request or the session.
 */
public class PortletAuthenticationAction  extends ServiceableAction implements ThreadSafe, Contextualizable {
	

	//Attribute names
	
	// Session Attribute Keys
	private static final String LM_MY_DETAILS = "MyDetails";
	private static final String ATTR_LOGGED_IN_USER_ID = "loggedInUserId";
	private static final String ATTR_SELECTED_LEFT_MENU_ID = "selectedLeftMenuId";
	private static final String ATTR_CURRENT_PERMISSIONS = "currentPermissions";
	private static final String ATTR_LOGGED_IN_FULL_NAME = "loggedInFullName";
	private static final String ATTR_TIME_ZONE = "timeZone";
	private static final String ATTR_LOCALE = "locale";
	private static final String ATTR_CURRENT_COMPANY_NAME = "currentCompanyName";
	private static final String ATTR_COMPANY_ID = "companyId";
	private static final String ATTR_COMPANY_STATE = "companyState";
	private static final String ATTR_BREADCRUMB_HELPER = "BreadCrumbHelper";
	private static final String ATTR_ALTERNATE_HELP_PAGE = "alternateHelpPage";
	private static final String ATTR_ALL_PERMISSIONS = "allPermissions";
	private static final String ATTR_LAST_LOGIN = "lastLogin";
	private static final String ATTR_LICENSED_VERSION = "LICENSED_VERSION";
	private static final String ATTR_ERROR_MESSAGE = "errorMessage";
	//Parameters
	private static final String PARA_USER_NAME = "username";
	private static final String PARA_PASSWORD = "password";
	private static final String PARA_COMPANY_NAME = "companyName";
	private static final String PERM_LICENSES = "Licenses";
    private static final String PERM_VIEW_MENU_ADMIN = "view.menu.Admin";

    /**
     * The length message in authenticateRequest spells out 100 literally, so that text must change
     * with this value.
     */
    private final int MAX_USERNAME_LENGTH = 100;
	//Redirect Key
	private static final String REDIRECT_FUNCTION = "functionName";
	
	
	/** <em>Required.</em> The environment context information. */
	protected Context envContext;

	
	
	/* (non-Javadoc)
	 * @see org.apache.avalon.framework.context.Contextualizable#contextualize(org.apache.avalon.framework.context.Context)
	 */
	public void contextualize(org.apache.avalon.framework.context.Context context) throws ContextException {
		// Kept for getApplicationContext, which reads the Spring root context from this
		// environment context.
		this.envContext = ( Context ) context.get( "environment-context" );
	}
	
	/* (non-Javadoc)
	 * @see org.apache.cocoon.acting.ServiceableAction#act(org.apache.cocoon.environment.Redirector, org.apache.cocoon.environment.SourceResolver, java.util.Map, java.lang.String, org.apache.avalon.framework.parameters.Parameters)
	 */
	public Map act(
			Redirector redirector,
			SourceResolver sourceResolver,
			@SuppressWarnings("unchecked")
			Map objectModel,
			String source,
			Parameters parameters)
			throws Exception {

		// Default result, returned unchanged on any failure, so act always hands back a map whose
		// function is "signOn" unless the login succeeds.
		Map<String, String> returnValues = new HashMap<String, String>();
		returnValues.put(REDIRECT_FUNCTION, "signOn");

		Request request = ObjectModelHelper.getRequest(objectModel);
		Authentication authentication = authenticateRequest(request);
		String errMsg = validateAuthentication(authentication);
		// validateAuthentication returns null only for an authenticated, active, non-deleted
		// person.
		if (errMsg == null) {
			// sets up objects associated with logged in user into session scope
			Session session = request.getSession();
			handleAuthentication(authentication, session, returnValues);
		} else {
			// Set on the request rather than the session, so the message lasts only for this
			// request.
			request.setAttribute(ATTR_ERROR_MESSAGE, errMsg);
		}

		return returnValues;
	}
	
	/**
	 * Called only after validation passed, so the authenticated person is present. The licensed
	 * version falls back to "UNKNOWN" when there is no version component or its name is empty.
	 */
	private void handleAuthentication(Authentication authentication,
			Session session, Map<String, String> returnValues) {
		Person loggedInUser = authentication.getAuthenticatedPerson();
		session.setAttribute(ATTR_LOGGED_IN_USER_ID, Long.toString(loggedInUser.getId()));
		LicensedComponent versionComponent = getWebUtil().getLicenseComponentRegistry().getLicensedVersionComponent();
		if (versionComponent != null && !StringUtility.isEmptyString(versionComponent.getName())) {
		    session.setAttribute(ATTR_LICENSED_VERSION, versionComponent.getName());
		} else {
		    session.setAttribute(ATTR_LICENSED_VERSION, "UNKNOWN");
		}
		associateUserWithSession(loggedInUser, session);
		session.setAttribute(ATTR_SELECTED_LEFT_MENU_ID, LM_MY_DETAILS);
		// Replaces the default "signOn", so a successful login redirects to MyDetails; the same
		// value marks the selected left menu.
		returnValues.put(REDIRECT_FUNCTION, LM_MY_DETAILS);
	}

	
	/**
	 * Checks run in order and stop at the first failure: empty username or password, then username
	 * length, then company name. For example, a 101-character username with any password gets the
	 * length message, and the authentication service is never called.
	 */
	private Authentication authenticateRequest(Request httpRequest) {
		String user = httpRequest.getParameter(PARA_USER_NAME);
		String pwd = httpRequest.getParameter(PARA_PASSWORD);
		if (StringUtility.isEmptyString(user) || StringUtility.isEmptyString(pwd)) {
			return new AuthenticationImpl("Invalid Username/Password. Please try again.");
		} else if (user.length() > MAX_USERNAME_LENGTH) {
			return new AuthenticationImpl("The Login ID cannot exceed 100 characters");
		}
		String companyName = getCompanyName(httpRequest);
	      if (companyName == null)
		  return new AuthenticationImpl("Company does not exist. Please contact your TelviRo Administrator. ");
		
		// Reached only with a non-empty username, a password, and a non-empty company name.
		return getWebUtil().getAuthenticationService().authenticateWebLogin(user, pwd, companyName);
	}

	/**
	 * An authenticated but inactive or deleted person gets the inactive-account message; any other
	 * failure returns the message carried by the authentication itself.
	 */
	private String validateAuthentication(Authentication authentication) {
		Person loggedInUser = authentication.getAuthenticatedPerson();
		if (loggedInUser != null && loggedInUser.isAuthenticated()) {
			if (!(loggedInUser.isActive()) || (loggedInUser.getIsDeleted())) {
				return "Your Account is not active. For details, contact your TelviRo Administrator. ";
			} else {
				return null;
			}

		} else {
			return authentication.getAuthenticationMessage();
		}
	}
	
	/**
	 * Method associateUserWithSession.
	 *
	 * @param loggedInUser Person
	 * @param session Session
	 */
	private void associateUserWithSession(Person loggedInUser, Session session) {
		LicensedComponent version = getWebUtil().getLicenseService().getLicenseComponentRegistry().getLicensedVersionComponent();
		Collection<Integer> licenseIds = getWebUtil().getLicenseService().getLicenseComponentRegistry().getAllLicenseIds();
		// Copied into a new ArrayList, so the filtering below removes entries from this local list
		// only.
		ArrayList<Permission> permissions = new ArrayList<Permission>(loggedInUser.getAuthorizedPermissions(licenseIds));
		// remove anything but licenses if license component does not exist
		if (version == null && loggedInUser.isSuperAdmin()) {
			// For a super admin when no licensed version component exists, only permissions whose
			// names end in "Licenses", plus "view.menu.Admin", are kept. For example,
			// "edit.Licenses" stays and "view.menu.Reports" is dropped. Iterator.remove avoids a
			// ConcurrentModificationException during the loop.
			Iterator<Permission> iter = permissions.iterator();
			while (iter.hasNext()) {
				Permission permission = iter.next();
				if (!permission.getName().endsWith(PERM_LICENSES) && !permission.getName().equals(PERM_VIEW_MENU_ADMIN))
					iter.remove();
			}
			session.setAttribute(ATTR_CURRENT_PERMISSIONS, permissions);
		} else {
			session.setAttribute(ATTR_CURRENT_PERMISSIONS, permissions);
		}
		
		session.setAttribute(ATTR_LOGGED_IN_FULL_NAME, loggedInUser.getFullName());
		// The preferred time zone is used when one is set; otherwise the alternate time zone is
		// used.
		if (loggedInUser.hasPreferredTimezone()){
			session.setAttribute(ATTR_TIME_ZONE, loggedInUser.getPreferredTimezone().getTimeZone());
		}else{
			session.setAttribute(ATTR_TIME_ZONE, loggedInUser.getAlternateTimezone().getTimeZone());
		}
		session.setAttribute(ATTR_LOCALE, loggedInUser.getPreferredLanguage().getCode());
		// Company values are stored only when the person has an organization, and companyState is
		// stored only when that organization's status is not ACTIVE.
		if (loggedInUser.getOrganization() != null)  
		{
			session.setAttribute(ATTR_CURRENT_COMPANY_NAME, loggedInUser.getOrganization().getName());
			String companyIdStr = Long.toString(loggedInUser.getOrganization().getId());
			session.setAttribute(ATTR_COMPANY_ID, companyIdStr);
			if (loggedInUser.getOrganization().getStatus() != OrganizationStatus.ACTIVE) {
				session.setAttribute(ATTR_COMPANY_STATE, loggedInUser.getOrganization().getStatus().getFormattedName());
			}
		}
		// Stored before updateLastLogin, so the session holds the previous login time rather than
		// the one being recorded now.
		if (loggedInUser.getLastLogin() != null) {
			session.setAttribute(ATTR_LAST_LOGIN, loggedInUser.getLastLogin());
		}

		loggedInUser.updateLastLogin();
		// Persists the updated last-login time.
		getWebUtil().getPersonService().saveOrUpdatePerson(loggedInUser);
		session.setAttribute(ATTR_BREADCRUMB_HELPER, new BreadCrumbHelper());
		session.setAttribute(ATTR_ALTERNATE_HELP_PAGE, "");

		// Fetched only if the session does not already hold it, so it is computed at most once for
		// a session that stays alive.
		Object allPermissions = session.getAttribute(ATTR_ALL_PERMISSIONS);
		if (allPermissions == null) {
			AccessService accessService = getWebUtil().getAccessService();
			session.setAttribute(ATTR_ALL_PERMISSIONS, accessService.getAllPermissionNames());
		}

		// Each lock is stored in the session under its own name.
		registerAffectingDataLocks(loggedInUser, session);
	}	

	private void registerAffectingDataLocks(Person user, Session session) {
		if (user != null) {
			List<ExternalDataLock> affectingLocks = getWebUtil().getExternalDataLockService().getAffectingLocks(user);
			Iterator<ExternalDataLock> iter = affectingLocks.iterator();
			ExternalDataLock lock;
			while (iter.hasNext()) {
				lock = iter.next();
				session.setAttribute(lock.getName(), lock);
			}
		}
	}	


     private ApplicationContext getApplicationContext(){
		// Only works after contextualize has set envContext.
		return (ApplicationContext) envContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
	 }
     
	 /**
	  * Looks up the webUIUtility bean through the application context on every call; nothing is
	  * cached.
	  */
	 private WebUIUtility getWebUtil() {
		 ApplicationContext appContext = getApplicationContext();
		 return (WebUIUtility) appContext.getBean("webUIUtility");
	 }

    /**
     * Maps a missing or empty company name to null, so authenticateRequest needs a single null
     * check.
     */
    private String getCompanyName(Request httpRequest) {
		String companyName = httpRequest.getParameter(PARA_COMPANY_NAME);
		if (!StringUtility.isEmptyString(companyName)){
			return companyName;
		}
		else{ return null;
		}
	}

}
