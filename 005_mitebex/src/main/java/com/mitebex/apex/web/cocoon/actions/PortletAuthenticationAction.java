/*
 * Handles a sign-on form post by reading the username, password and company name, authenticating
 * them through a service fetched from the Spring web application context, and checking the
 * account's status. On success it swaps the request onto a new session that keeps the old
 * attributes, then fills it with the user's id, permissions, time zone, locale, company details
 * and data locks. The returned map's functionName value is MyDetails on success and signOn
 * otherwise, and on failure the reason goes into the request's errorMessage attribute. Every
 * service lookup goes through envContext, so contextualize must run before act.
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
import java.util.Enumeration;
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

public class PortletAuthenticationAction extends ServiceableAction
                        implements ThreadSafe, Contextualizable {
    private static final String             LM_MY_DETAILS                 = "MyDetails";
    private static final String             ATTR_LOGGED_IN_USER_ID        = "loggedInUserId";
    private static final String             ATTR_SELECTED_LEFT_MENU_ID    = "selectedLeftMenuId";
    private static final String             ATTR_CURRENT_PERMISSIONS      = "currentPermissions";
    private static final String             ATTR_LOGGED_IN_FULL_NAME      = "loggedInFullName";
    private static final String             ATTR_TIME_ZONE                = "timeZone";
    private static final String             ATTR_LOCALE                   = "locale";
    private static final String             ATTR_CURRENT_COMPANY_NAME     = "currentCompanyName";
    private static final String             ATTR_COMPANY_ID               = "companyId";
    private static final String             ATTR_COMPANY_STATE            = "companyState";
    private static final String             ATTR_BREADCRUMB_HELPER        = "BreadCrumbHelper";
    private static final String             ATTR_ALTERNATE_HELP_PAGE      = "alternateHelpPage";
    private static final String             ATTR_ALL_PERMISSIONS          = "allPermissions";
    private static final String             ATTR_LAST_LOGIN               = "lastLogin";
    private static final String             ATTR_LICENSED_VERSION         = "LICENSED_VERSION";
    private static final String             ATTR_ERROR_MESSAGE            = "errorMessage";
    private static final String             PARA_USER_NAME                = "username";
    private static final String             PARA_PASSWORD                 = "password";
    private static final String             PARA_COMPANY_NAME             = "companyName";
    private static final String             PERM_LICENSES                 = "Licenses";
    private static final String             PERM_VIEW_MENU_ADMIN          = "view.menu.Admin";
    /**
     * Usernames longer than this are rejected before any service call: a 101-character login ID
     * gets the length message, while one of exactly 100 characters passes on to the company check.
     */
    private final int 						MAX_USERNAME_LENGTH           = 100;

    private static final String             REDIRECT_FUNCTION             = "functionName";
    /**
     * Set only by contextualize. getApplicationContext reads the root Spring context from it, so
     * each getWebUtil call depends on it being set.
     */
    protected Context                       envContext;

    public void contextualize( org.apache.avalon.framework.context.Context context )
                    throws ContextException {
        envContext = (Context) context.get( "environment-context" );
    }

    public Map act( Redirector redirector, SourceResolver resolver,
                    Map objectModel, String src, Parameters params ) throws Exception {
        // The map is pre-filled with signOn so that every failure path returns it unchanged; only
        // handleAuthentication overwrites it.
        Map returnValues = new HashMap();
        returnValues.put( REDIRECT_FUNCTION, "signOn" );
        Request httpRequest = ObjectModelHelper.getRequest( objectModel );
        Authentication authentication = authenticateRequest( httpRequest );
        // A null message is the only success signal; any non-null string is shown to the user as
        // is.
        String errMsg = validateAuthentication( authentication );
        if ( errMsg == null ) {
            // The session is renewed before handleAuthentication so that every login attribute is
            // written to the new session rather than the invalidated one.
            Session session = renewSession( httpRequest );
            handleAuthentication( authentication, session, returnValues );
        } else {
            // On failure the session is left untouched and the message travels in request scope
            // only.
            httpRequest.setAttribute( ATTR_ERROR_MESSAGE, errMsg );
        }
        return returnValues;
    }

    private Session renewSession( Request httpRequest ) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        // Passing false means no session is created here when none exists, and then nothing is
        // copied.
        Session oldSession = httpRequest.getSession( false );
        if ( oldSession != null ) {
            Enumeration names = oldSession.getAttributeNames();
            while ( names.hasMoreElements() ) {
                String name = (String) names.nextElement();
                // Attributes are copied out before invalidate, because an invalidated session no
                // longer gives access to its attributes.
                attributes.put( name, oldSession.getAttribute( name ) );
            }
            oldSession.invalidate();
        }
        // After invalidation this creates a fresh session, and the saved attributes are replayed
        // into it. For example, a locale stored before sign-on is still present afterwards.
        Session session = httpRequest.getSession( true );
        for ( Map.Entry<String, Object> entry : attributes.entrySet() ) {
            session.setAttribute( entry.getKey(), entry.getValue() );
        }
        return session;
    }

    private void handleAuthentication( Authentication authentication, Session session, Map returnValues ) {
        Person loggedInUser = authentication.getAuthenticatedPerson();
        session.setAttribute( ATTR_LOGGED_IN_USER_ID, Long.toString( loggedInUser.getId() ));
        LicensedComponent versionComponent = getWebUtil().getLicenseComponentRegistry().getLicensedVersionComponent();
        // The licensed version name is stored when a component exists with a non-empty name;
        // otherwise the literal UNKNOWN is stored, so the attribute is always set.
        if ( versionComponent != null && !StringUtility.isEmptyString( versionComponent.getName() ) ) {
            session.setAttribute( ATTR_LICENSED_VERSION, versionComponent.getName() );
        }else {
            session.setAttribute( ATTR_LICENSED_VERSION, "UNKNOWN" );
        }

        // Associate loggedinUser to the new session.
        associateUserWithSession( loggedInUser, session );

        // Set the first menu item as the selected menu
        session.setAttribute( ATTR_SELECTED_LEFT_MENU_ID, LM_MY_DETAILS );

        // Set final return values
        returnValues.put( REDIRECT_FUNCTION, LM_MY_DETAILS );
    }

    private Authentication authenticateRequest( Request httpRequest ) {
        String user         = httpRequest.getParameter( PARA_USER_NAME );
        String pwd          = httpRequest.getParameter( PARA_PASSWORD );
        // Both fields must be non-empty; a missing or blank value in either one yields the generic
        // invalid username/password message without contacting the authentication service.
        if ( !StringUtility.isEmptyString(user) && !StringUtility.isEmptyString(pwd)){
        	
        	// Restrict user length
            if (user.length() > MAX_USERNAME_LENGTH){
            	return new AuthenticationImpl( "The Login ID cannot exceed 100 characters" );
            }
            
            // validate company name
            String companyName = getCompanyName(httpRequest);
            // getCompanyName returns null for both a missing and an empty companyName parameter,
            // so both cases produce this message.
            if (companyName == null){
            	return new AuthenticationImpl( "Company does not exist. Please contact your Contoso Administrator. ");
            	
            }
            
            // The service's result, success or failure, is judged afterwards by
            // validateAuthentication.
            return getWebUtil().getAuthenticationService().authenticateWebLogin(user, pwd, companyName);
        } else
            return new AuthenticationImpl( "Invalid Username/Password. Please try again." );
    }

    private String validateAuthentication( Authentication authentication ) {
        Person loggedInUser = authentication.getAuthenticatedPerson();
        // With no person or an unauthenticated one, the service-supplied message is passed through
        // to the user.
        if ( loggedInUser == null || !loggedInUser.isAuthenticated() ) {
            return authentication.getAuthenticationMessage();
        } else {
            // Account Status validation
            if ( !loggedInUser.isActive() || loggedInUser.getIsDeleted() ) {
                return ( "Your Account is not active. For details, contact your Contoso Administrator. " );
            }
        }

        return null;
    }

    private void associateUserWithSession( Person loggedInUser, Session session ) {

        LicensedComponent versionComponent = getWebUtil().getLicenseService().getLicenseComponentRegistry().getLicensedVersionComponent();
        Collection<Integer> licenseIds     = getWebUtil().getLicenseService().getLicenseComponentRegistry().getAllLicenseIds();

        // Copied into a new ArrayList so entries can be removed without touching the person's own
        // collection.
        ArrayList<Permission> permissions = new ArrayList<Permission>(
                                loggedInUser.getAuthorizedPermissions( licenseIds ) );

        /*
        * Without a licensed version, the 'Super Admin' person keeps only the
        * License screen permissions in the Admin section
        */
        if ( versionComponent == null && loggedInUser.isSuperAdmin() ) {
            // With no licensed version, a super admin keeps only permissions whose name ends in
            // Licenses or equals view.menu.Admin. For example, edit.Licenses stays and
            // view.menu.Reports is removed.
            final Iterator<Permission> iter = permissions.iterator();
            while ( iter.hasNext() ) {
                final Permission permission = iter.next();
                if ( !permission.getName().endsWith(PERM_LICENSES) && !permission.getName().equals(PERM_VIEW_MENU_ADMIN)) {
                    iter.remove();
                }
            }
            session.setAttribute( ATTR_CURRENT_PERMISSIONS, permissions );
        } else {
            session.setAttribute( ATTR_CURRENT_PERMISSIONS, permissions );
        }

        session.setAttribute( ATTR_LOGGED_IN_FULL_NAME, loggedInUser.getFullName() );
        // Falls back to the alternate time zone when no preferred one is set.
        if(loggedInUser.hasPreferredTimezone()){
            session.setAttribute( ATTR_TIME_ZONE, loggedInUser.getPreferredTimezone().getTimeZone() );
        }else{
            session.setAttribute( ATTR_TIME_ZONE, loggedInUser.getAlternateTimezone().getTimeZone());
        }
        session.setAttribute( ATTR_LOCALE, loggedInUser.getPreferredLanguage().getCode() );
        if ( loggedInUser.getOrganization() != null ) {
            session.setAttribute( ATTR_CURRENT_COMPANY_NAME, loggedInUser.getOrganization().getName() );

            String companyIdStr = Long
                            .toString( loggedInUser.getOrganization().getId() );
            session.setAttribute( ATTR_COMPANY_ID, companyIdStr );

            // The company state attribute is written only when the organization is not ACTIVE, so
            // its absence means active.
            if ( loggedInUser.getOrganization().getStatus() != OrganizationStatus.ACTIVE ) {
                session.setAttribute( ATTR_COMPANY_STATE , loggedInUser.getOrganization().getStatus().getFormattedName());
            }
        }

        // The previous login time is stored before updateLastLogin runs, so the session shows the
        // earlier visit rather than the current one; swapping these steps would change that.
        if ( loggedInUser.getLastLogin() != null )
        {
            session.setAttribute( ATTR_LAST_LOGIN, loggedInUser.getLastLogin());
        }

        loggedInUser.updateLastLogin();
        getWebUtil().getPersonService().saveOrUpdatePerson(loggedInUser);

        session.setAttribute( ATTR_BREADCRUMB_HELPER, new BreadCrumbHelper() );

        // Reset any stale temporary session information
        session.setAttribute( ATTR_ALTERNATE_HELP_PAGE, "" );

        // Because renewSession carries attributes over, a permission-name list already in the
        // session is reused and only fetched when absent.
        Object allPermissions = session.getAttribute( ATTR_ALL_PERMISSIONS );
        if ( allPermissions == null ) {
            AccessService accessService = getWebUtil().getAccessService();
            session.setAttribute( ATTR_ALL_PERMISSIONS, accessService.getAllPermissionNames() );
        }

        registerAffectingDataLocks( loggedInUser, session );
    }

    /**
     * Get all External Data Locks affecting the specified user and store them
     * in the session.
     *
     * @param user
     *            - Person that may be restricted by locks
     */
    private void registerAffectingDataLocks( Person user, Session session ) {

        if ( user != null ) {
            List<ExternalDataLock> affectingLocks = getWebUtil().getExternalDataLockService().getAffectingLocks( user );

            // Each lock is stored under its own name as the session key; a later lock with the
            // same name replaces an earlier one.
            for ( ExternalDataLock lock : affectingLocks ) {
                session.setAttribute( lock.getName(), lock );
            }
        }
    }

    private ApplicationContext getApplicationContext() {
        return (ApplicationContext) envContext
                        .getAttribute( WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE );
    }

    private WebUIUtility getWebUtil() {
        ApplicationContext appContext = getApplicationContext();
        // The context and the webUIUtility bean are looked up on every call rather than cached in
        // a field.
        return (WebUIUtility) appContext.getBean( "webUIUtility" );
    }
    
    private String getCompanyName(Request httpRequest){
    	
    	// A non-empty value is returned as given; missing or empty becomes null for the caller to
    	// reject.
    	String companyName = httpRequest.getParameter( PARA_COMPANY_NAME );
    	
    	// Return null if the company name parameter is missing or empty
    	if(!StringUtility.isEmptyString(companyName)){
    		return companyName;
    	} else {    		
    		return null;
    	}
    }
}
