/*
 * Routes every HTTP request through a fixed series of handlers: sign-out, sudo switch, requests
 * from an already logged-in session, the post-login landing step, header-based SSO, and form
 * sign-on. The first handler that returns true has fully answered the request, and anything none
 * of them claims is redirected to the sign-out URL. The form, SSO and sudo paths all store a user
 * id in a fresh session and then redirect to /authenticated.do. There handleAuthenticated reloads
 * the person, fills the session through associateUserWithSession and picks the landing page.
 * Session attributes named by the ATTR_ constants carry state from one request to the next, and a
 * transaction or Hibernate JDBC failure inside any handler becomes a 503 response.
 */
package com.mitebex.apex.web.cocoon.filter;

import com.mitebex.apex.access.Permission;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.Authentication;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.datalock.ExternalDataLock;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.web.cocoon.actions.WebUIUtility;
import com.mitebex.apex.web.view.BreadCrumbHelper;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.orm.hibernate3.HibernateJdbcException;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.web.filter.GenericFilterBean;

// TODO refactor this class into separate responsibility based handlers so it's more understandable/readable/tweakable/extensible
public class WebAuthenticationFilter extends GenericFilterBean {
    /**
     * Keys for session and request attributes. The logged-in user id is always stored as a decimal
     * String made by Long.toString and read back with Long.parseLong, so its stored type must stay
     * String.
     */
    private static final String ATTR_LOGGED_IN_USER_ID = "loggedInUserId";
    private static final String ATTR_LOGGED_IN_SUPER_ADMIN = "loggedInSuperAdmin";
    private static final String ATTR_SUDO_USER_ID = "sudoUserId";
    private static final String ATTR_ERROR_MESSAGE = "errorMessage";
    private static final String ATTR_SELECTED_LEFT_MENU_ID = "selectedLeftMenuId";
    private static final String ATTR_CURRENT_PERMISSIONS = "currentPermissions";
    private static final String ATTR_LOGGED_IN_FULL_NAME = "loggedInFullName";
    private static final String ATTR_SUDO_FULL_NAME = "sudoFullName";
    private static final String ATTR_TIME_ZONE = "timeZone";
    private static final String ATTR_LOCALE = "locale";
    private static final String ATTR_CURRENT_COMPANY_NAME = "currentCompanyName";
    private static final String ATTR_COMPANY_ID = "companyId";
    private static final String ATTR_COMPANY_STATE = "companyState";
    private static final String ATTR_BREADCRUMB_HELPER = "BreadCrumbHelper";
    private static final String ATTR_ALTERNATE_HELP_PAGE = "alternateHelpPage";
    private static final String ATTR_HOME_PAGE = "homePage";
    private static final String ATTR_ALL_PERMISSIONS = "allPermissions";
    private static final String ATTR_LAST_LOGIN = "lastLogin";
    private static final String ATTR_REFERER = "Referer";
    private static final String ATTR_REFERER_QUERY_STRING = "RefererQueryString";
    private static final String ATTR_SIGN_OUT_REFERER = "SIGN_OUT_REFERER";
    private static final String ATTR_LICENSED_VERSION = "LICENSED_VERSION";
    private static final String ATTR_SSO_SIGNED_IN = "SSOSignedIn";
    private static final String ATTR_LOGGED_IN_USER_WEB_CREDENTIAL = "loggedInUserWebCredential";
    /**
     * enforceChangePassword only tests whether this session attribute is non-null. The "TRUE"
     * value itself is never compared.
     */
    private static final String ATTR_PWD_UPDATE_REQED = "PWD_UPDATE_REQED";
    private static final String PWD_UPDATE_REQED_TRUE = "TRUE";

    /**
     * Names of request parameters read by the form sign-on and sudo handlers.
     */
    private static final String PARA_USER_NAME = "username";
    private static final String PARA_PASSWORD = "password";
    private static final String PARA_COMPANY_ID = "companyId";
    private static final String PARA_COMPANY_NAME = "companyName";
    private static final String PARA_SUDO_USERNAME = "sudoUsername";
    private static final String PARA_TARGET_USER = "targetUser";
    private static final String PARA_REFERER_URL = "refererURL";

    /**
     * Paths appended to the servlet path, and for redirects also to the context path. Handlers
     * match them against the request URI with startsWith or endsWith, depending on the handler.
     */
    private static final String URL_AUTHENTICATED = "/authenticated.do";
    private static final String URL_SSO_ACCESS_ERROR = "/SSOAccessError.do";
    private static final String URL_SIGN_ON = "/signOn.do";
    private static final String URL_SUDO_AUTHENTICATION = "/SUDOAuthentication.do";
    private static final String URL_SSO_SIGN_ON = "/SSOSignOn.do";
    private static final String URL_SIGN_OUT = "/signOut.do";
    private static final String URL_CHANGE_PASSWORD = "/MyProfile/ChangePassword/ChangePassword.do";
    private static final String URL_LICENSES = "/Admin/ActiveLicenses/Licenses.do";
    private static final String URL_INDEX = "/MyProfile/index/index.do";
    private static final String URL_COMPANIES = "/Admin/Companies/Companies.do";

    private static final String LM_MY_DETAILS = "MyDetails";
    private static final String LM_ACTIVE_LICENSES = "ActiveLicenses";
    private static final String LM_INDEX = "index";
    private static final String LM_COMPANIES = "Companies";

    /**
     * Matched with contains against permission names. Any permission whose name includes "License"
     * survives the expired-license filter in associateUserWithSession.
     */
    private static final String PERM_LICENSES = "License";

    /**
     * Compared with equalsIgnoreCase against getMethod, so these lower-case spellings match "GET"
     * and "POST".
     */
    private static final String HTTP_METHOD_GET = "get";
    private static final String HTTP_METHOD_POST = "post";

    /**
     * Default SSO header names. Each can be replaced through its setter, and getHeader also tries
     * the same name with an "HTTP_" prefix.
     */
    private static final String HTTP_HEADER_SM_AUTHENTIC = "SM_AUTHENTIC";
    private static final String HTTP_HEADER_SM_AUTHORIZED = "SM_AUTHORIZED";
    private static final String HTTP_HEADER_SM_USER = "SM_USER";

    private static final String ERR_MSG_HTTP_ONLY = "AuthenticationFilter only supports HTTP requests";

    /**
     * Helper that supplies the person, license, authentication, access, organization and data-lock
     * services. It must be set before requests arrive, or any handler that reaches a service fails
     * with a NullPointerException.
     */
    private WebUIUtility webUtil;
    private String authenticateHeader = HTTP_HEADER_SM_AUTHENTIC;
    private String authorizedHeader = HTTP_HEADER_SM_AUTHORIZED;
    private String userHeader = HTTP_HEADER_SM_USER;

    /**
     * Dispatcher path used to forward .jspa requests in handleValidSessionRequests; it can be
     * changed through setJspServletName.
     */
    private String jspServletName = "*.jsp";

    /**
     * Upper bound on the posted username, checked before authentication is attempted. The error
     * text in handleWebAuthentication repeats the number 100, so both must change together.
     */
    private final int MAX_USERNAME_LENGTH = 100;

    /**
     * Ensures that the user has been forced through the user authentication page before
     * allowing access to any protected resources.
     *
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse,
     *      javax.servlet.FilterChain)
     */
    public final void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
                    throws ServletException, IOException {
        // Only HTTP requests are handled. Any other request type is rejected with a
        // ServletException instead of being passed down the chain.
        if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
            throw new ServletException(ERR_MSG_HTTP_ONLY);
        }
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Each handler runs in its own try block, so a database failure stops processing with a
        // 503. The order matters because handlers overlap: sign-out has to run first, or
        // handleValidSessionRequests would pass /signOut.do down the chain for any logged-in
        // session.
        try {
            // URL: /signOut.do
            if (handleSignOut(httpRequest, httpResponse, filterChain)) {
                return;
            }
        } catch (CannotCreateTransactionException e) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            "Database resources may be exhausted.  Please check with your administrator.");
            return;
        } catch (HibernateJdbcException hje) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            "Database resources may be exhausted.  Please check with your administrator.");
            return;
        }

        try {
            // URL: /SUDOAuthentication.do?targetUser=jdoe&sudoUsername=admin
            if (httpRequest.isRequestedSessionIdValid()) {
                if (handleSUDOAuthentication(httpRequest, httpResponse, filterChain)) {
                    return;
                }
            }
        } catch (CannotCreateTransactionException e) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            "Database resources may be exhausted.  Please check with your administrator.");
            return;
        } catch (HibernateJdbcException hje) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            "Database resources may be exhausted.  Please check with your administrator.");
            return;
        }

        // This step must come after sudo. It passes every logged-in request except
        // /authenticated.do down the chain, so it would otherwise swallow the sudo GET.
        try {
            // any other request with a valid, logged in session
            if (httpRequest.isRequestedSessionIdValid()) {
                if (handleValidSessionRequests(httpRequest, httpResponse, filterChain)) {
                    return;
                }
            }
        } catch (CannotCreateTransactionException e) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            "Database resources may be exhausted.  Please check with your administrator.");
            return;
        } catch (HibernateJdbcException hje) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            "Database resources may be exhausted.  Please check with your administrator.");
            return;
        }

        try {
            // URL: /authenticated.do
            if (httpRequest.isRequestedSessionIdValid()) {
                // Reached for /authenticated.do on a valid session. handleValidSessionRequests
                // deliberately declines that URL, so the landing logic runs here instead.
                if (handleAuthenticated(httpRequest, httpResponse)) {
                    return;
                }
            }
        } catch (CannotCreateTransactionException e) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            "Database resources may be exhausted.  Please check with your administrator.");
            return;
        } catch (HibernateJdbcException hje) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            "Database resources may be exhausted.  Please check with your administrator.");
            return;
        }

        try {
            // requests carrying SSO headers
            if (handleSSOAuthentication(httpRequest, httpResponse)) {
                return;
            }
        } catch (CannotCreateTransactionException e) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            "Database resources may be exhausted.  Please check with your administrator.");
            return;
        } catch (HibernateJdbcException hje) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            "Database resources may be exhausted.  Please check with your administrator.");
            return;
        }

        try {
            // URL: /signOn.do
            if (handleWebAuthentication(httpRequest, httpResponse, filterChain)) {
                return;
            }
        } catch (CannotCreateTransactionException e) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            "Database resources may be exhausted.  Please check with your administrator.");
            return;
        } catch (HibernateJdbcException hje) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            "Database resources may be exhausted.  Please check with your administrator.");
            return;
        }

        // a request to the root web app will not match the cases above therefore we redirect them to the a logout page
        // this page will either go to the logon (single tenant since we have not forced the sessionID) or the
        // login page
        // this could occur when forms from those pages are submitting to the application root
        try {
            // Fallback for requests no handler claimed, such as a form posting to the application
            // root. The sign-out handler then passes the request on in multi-tenant mode, or
            // redirects to sign-on in single-tenant mode.
            httpResponse.sendRedirect(httpResponse.encodeURL(httpRequest.getContextPath() + httpRequest.getServletPath()
                            + URL_SIGN_OUT));
        } catch (CannotCreateTransactionException e) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            "Database resources may be exhausted.  Please check with your administrator.");
        } catch (HibernateJdbcException hje) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                            "Database resources may be exhausted.  Please check with your administrator.");
        }
    }

    /**
     * Serves requests from a session that already holds a logged-in user id, except
     * /authenticated.do. Before the chain, it may forward on an SSO user mismatch, forward .jspa
     * URLs, force the change-password page or redirect a sign-on GET home. It returns false when
     * the session has no user, so the later handlers can authenticate.
     */
    private boolean handleValidSessionRequests(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                    FilterChain filterChain) throws ServletException, IOException {
        String requestedUrl = httpRequest.getRequestURI();

        HttpSession session = httpRequest.getSession(false);

        if (session != null && session.getAttribute(ATTR_LOGGED_IN_USER_ID) != null
                        && !requestedUrl.startsWith(httpRequest.getServletPath() + URL_AUTHENTICATED)) {
            String requestedUser = getHeader(httpRequest, getUserHeader());

            // An SSO-signed-in session whose SSO user header names someone else is forwarded to
            // the SSO access error page instead of being served as the old user. For example, a
            // stored credential "jdoe" with a header of "JDOE" passes (case is ignored), while
            // "asmith" goes to the error page.
            if ((!StringUtility.isEmptyString(requestedUser))
                            && (session.getAttribute(ATTR_SSO_SIGNED_IN) != null)
                            && (!requestedUser.toString().equalsIgnoreCase(
                                            (String) session.getAttribute(ATTR_LOGGED_IN_USER_WEB_CREDENTIAL)))) {
                RequestDispatcher rd = getServletContext().getRequestDispatcher(
                                httpRequest.getServletPath() + URL_SSO_ACCESS_ERROR);
                rd.forward(httpRequest, httpResponse);
                return true;
            }

            // simulate the j_security_check filter for urls with *.jspa
            if (requestedUrl.endsWith(".jspa")
                            || (httpRequest.getPathInfo() != null && httpRequest.getPathInfo().endsWith(".jspa"))
                            || requestedUrl.matches(".*\\.jspa.*")) {
                // for now just forward to uri *.jsp so this won't be processed by filterchain
                RequestDispatcher rd = getServletContext().getRequestDispatcher(getJspServletName());
                // Forwarding to the JSP servlet path serves the .jspa request there, so it is not
                // processed by the rest of the filter chain.
                rd.forward(httpRequest, httpResponse);
                return true;
            }

            // While the password-update flag is set, every request except the change-password page
            // is redirected there. The flag is set at login when the credential has expired, and
            // nothing in this filter clears it.
            if (enforceChangePassword(session)) {
                if (!requestedUrl.startsWith(httpRequest.getServletPath() + URL_CHANGE_PASSWORD)) {
                    httpResponse.sendRedirect(httpResponse.encodeRedirectURL(httpRequest.getContextPath()
                                    + httpRequest.getServletPath() + URL_CHANGE_PASSWORD));
                    return true;
                }
            }

            // Matches either sign-on page by prefix under the servlet path or by suffix anywhere
            // in the URI. A GET from a logged-in session is sent to the home page; a POST just
            // continues down the chain without re-authenticating.
            if ((requestedUrl.startsWith(httpRequest.getServletPath() + URL_SSO_SIGN_ON) || requestedUrl
                            .startsWith(httpRequest.getServletPath() + URL_SIGN_ON))
                            || requestedUrl.endsWith(URL_SSO_SIGN_ON) || requestedUrl.endsWith(URL_SIGN_ON)) {
                if ((httpRequest.getMethod().equalsIgnoreCase(HTTP_METHOD_GET))) {
                    // trying to re-sign in then send them to home page

                    Person loggedInUser =
                                    getWebUtil().getPersonService().getPerson(
                                                    Long.parseLong((String) session
                                                                    .getAttribute(ATTR_LOGGED_IN_USER_ID)));

                    sendLoggedInUserToHomePage(loggedInUser, httpRequest, httpResponse, session);
                }
            }

            // All other requests from a logged-in session continue down the chain. Returning true
            // tells doFilter the request has been answered.
            filterChain.doFilter(httpRequest, httpResponse);
            return true;
        }
        return false;
    }

    /**
     * Returns null when the authentication produced an authenticated, active, non-deleted person,
     * and an error message otherwise. A failed login gives the service's own message; an inactive
     * or deleted account gives the fixed text. The request and response parameters are not used.
     */
    private String validateAuthentication(Authentication authentication, HttpServletRequest httpRequest,
                    HttpServletResponse httpResponse) throws ServletException, IOException {
        Person loggedInUser = authentication.getAuthenticatedPerson();

        if ((loggedInUser == null || !loggedInUser.isAuthenticated())) {
            return authentication.getAuthenticationMessage();
        }

        if ((!loggedInUser.isActive()) || loggedInUser.getIsDeleted()) {
            return "Your Account is not active. For details, contact your quabeLor Administrator. ";
        }
        return null;
    }

    /**
     * Fills a freshly logged-in session: permissions, name, time zone, locale, company details,
     * last login, helpers, the permission-name list and data locks. It also records the new login
     * time on the person.
     */
    private void associateUserWithSession(Person loggedInUser, HttpSession session) {
        // A null licensed version component is treated as an expired license, both here and in
        // handleAuthenticated.
        LicensedComponent version =
                        getWebUtil().getLicenseService().getLicenseComponentRegistry().getLicensedVersionComponent();
        Collection licenseIds = getWebUtil().getLicenseService().getLicenseComponentRegistry().getAllLicenseIds();

        // The permissions are copied into a new ArrayList. Filtering below removes entries only
        // from the list stored in the session.
        ArrayList permissions = new ArrayList(loggedInUser.getAuthorizedPermissions(licenseIds));
        // a super admin on an expired license is only shown the license permissions
        boolean superUser = loggedInUser.isSuperAdmin();
        session.setAttribute(ATTR_LOGGED_IN_SUPER_ADMIN, superUser);
        // Example: a super admin on an expired license holding "License", "Users" and
        // "ViewLicenses" keeps only "License" and "ViewLicenses". Everyone else keeps the full
        // list.
        if (version == null && superUser) {
            // If it is an expired license, we don't show any other permissions.
            Iterator iter = permissions.iterator();
            while (iter.hasNext()) {
                Permission permission = (Permission) iter.next();
                if (!permission.getName().contains(PERM_LICENSES)) {
                    iter.remove();
                }
            }
            session.setAttribute(ATTR_CURRENT_PERMISSIONS, permissions);
        } else {
            session.setAttribute(ATTR_CURRENT_PERMISSIONS, permissions);
        }

        session.setAttribute(ATTR_LOGGED_IN_FULL_NAME, loggedInUser.getFullName());

        // Falls back to the alternate time zone when the person has no preferred one.
        if (loggedInUser.hasPreferredTimezone()) {
            session.setAttribute(ATTR_TIME_ZONE, loggedInUser.getPreferredTimezone().getTimeZone());
        } else {
            session.setAttribute(ATTR_TIME_ZONE, loggedInUser.getAlternateTimezone().getTimeZone());
        }

        session.setAttribute(ATTR_LOCALE, loggedInUser.getPreferredLanguage().getCode());

        // Company attributes are written only for people with an organization. The company state
        // is stored only when the status is not ACTIVE, so its presence means a non-active
        // company.
        if (loggedInUser.getOrganization() != null) {
            session.setAttribute(ATTR_CURRENT_COMPANY_NAME, loggedInUser.getOrganization().getName());

            String companyIdStr = Long.toString(loggedInUser.getOrganization().getId());
            session.setAttribute(ATTR_COMPANY_ID, companyIdStr);

            if (loggedInUser.getOrganization().getStatus() != OrganizationStatus.ACTIVE) {
                session.setAttribute(ATTR_COMPANY_STATE, loggedInUser.getOrganization().getStatus().getFormattedName());
            }
        }

        // record the person's last login
        if (loggedInUser.getLastLogin() != null) {
            // The previous login time is stored before updateLastLogin replaces it, so the session
            // shows the prior visit rather than the current one.
            session.setAttribute(ATTR_LAST_LOGIN, loggedInUser.getLastLogin());
        }

        loggedInUser.updateLastLogin();
        // Persists the updated login time each time a user lands on /authenticated.do.
        getWebUtil().getPersonService().saveOrUpdatePerson(loggedInUser, true);

        session.setAttribute(ATTR_BREADCRUMB_HELPER, new BreadCrumbHelper());
        session.setAttribute(ATTR_ALTERNATE_HELP_PAGE, "");

        Object allPermissions = session.getAttribute(ATTR_ALL_PERMISSIONS);

        // The full list of permission names is fetched only when the session does not already hold
        // it.
        if (allPermissions == null) {
            AccessService accessService = getWebUtil().getAccessService();

            session.setAttribute(ATTR_ALL_PERMISSIONS, accessService.getAllPermissionNames());
        }
        registerAffectingDataLocks(loggedInUser, session);
    }

    /**
     * Stores each data lock that affects the user as a session attribute under the lock's own
     * name. A null user stores nothing.
     */
    private void registerAffectingDataLocks(Person user, HttpSession session) {
        if (user != null) {
            List affectingLocks = getWebUtil().getExternalDataLockService().getAffectingLocks(user);
            Iterator iter = affectingLocks.iterator();
            while (iter.hasNext()) {
                ExternalDataLock lock = (ExternalDataLock) iter.next();
                session.setAttribute(lock.getName(), lock);
            }
        }
    }

    /**
     * Non-merged super admins land on the Companies page and everyone else on the index page. The
     * chosen page and its left-menu id are stored in the session with the redirect.
     */
    private void sendLoggedInUserToHomePage(Person loggedInUser, HttpServletRequest httpRequest,
                    HttpServletResponse httpResponse, HttpSession session) throws ServletException, IOException {
        // check if user is superadmin if so direct to Companies page
        if (!loggedInUser.isMergedAccount() && loggedInUser.isSuperAdmin()) {
            session.setAttribute(ATTR_SELECTED_LEFT_MENU_ID, LM_COMPANIES);
            session.setAttribute(ATTR_HOME_PAGE, URL_COMPANIES);

            httpResponse.sendRedirect(httpResponse.encodeRedirectURL(httpRequest.getContextPath()
                            + httpRequest.getServletPath() + URL_COMPANIES));
        } else {
            session.setAttribute(ATTR_SELECTED_LEFT_MENU_ID, LM_INDEX);
            session.setAttribute(ATTR_HOME_PAGE, URL_INDEX);
            httpResponse.sendRedirect(httpResponse.encodeRedirectURL(httpRequest.getContextPath()
                            + httpRequest.getServletPath() + URL_INDEX));
        }
    }

    /**
     * Uses a forward rather than a redirect, so the original URI and the message set as request
     * attributes are still readable by the SSO sign-on page during the same request.
     */
    private void forwardToSSOSignOn(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String message)
                    throws ServletException, IOException {
        ServletContext context = getServletContext();
        String requestedURL = httpRequest.getRequestURI();
        httpRequest.setAttribute(ATTR_REFERER, requestedURL);
        httpRequest.setAttribute(ATTR_ERROR_MESSAGE, message);

        context.getRequestDispatcher(httpRequest.getServletPath() + URL_SSO_SIGN_ON)
                        .forward(httpRequest, httpResponse);
    }

    // TODO refactor this
    private boolean handleSSOAuthentication(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
                    throws ServletException, IOException {
        // if this is the right url then handle this
        String requestedUrl = httpRequest.getRequestURI();
        String servletPath = httpRequest.getServletPath();

        // SSO headers are examined only on non-POST requests to URLs other than the SSO sign-on
        // page. For example, a POST carrying the headers falls through to form sign-on.
        if (!requestedUrl.endsWith(servletPath + URL_SSO_SIGN_ON)
                        && !httpRequest.getMethod().equalsIgnoreCase(HTTP_METHOD_POST)) {
            String sso_authentic = getHeader(httpRequest, getAuthenticateHeader());
            String sso_authorized = getHeader(httpRequest, getAuthorizedHeader());
            String requestedUser = getHeader(httpRequest, getUserHeader());

            // If any of the three headers is missing, the method returns false and the request
            // continues to form sign-on or the fallback redirect.
            if (StringUtility.isEmptyString(sso_authentic) || StringUtility.isEmptyString(sso_authorized)
                            || StringUtility.isEmptyString(requestedUser)) {
                return false;
            }

            // Let user perform SSO SignOn for a different user without signout
            if (httpRequest.getRequestURI().startsWith(httpRequest.getServletPath() + URL_AUTHENTICATED)
                            || httpRequest.getRequestURI().startsWith(httpRequest.getServletPath() + URL_SIGN_OUT)) {
                // redirect to SSO SignOn page, which will use these headers to sign in
                httpResponse.sendRedirect(httpRequest.getContextPath() + servletPath + URL_SSO_SIGN_ON);
                return true;
            }

            // The target company comes from the request through the helper. SSO authentication is
            // attempted only if that company allows it.
            Organization company = getWebUtil().getRequestedOrganization(httpRequest);
            if (company.isSingleSignOnAllowed()) {

                // we have sufficient data to initiate authentication.
                Authentication authentication =
                                getWebUtil().getAuthenticationService().authenticateSSOWebLogin(requestedUser,
                                                sso_authentic, sso_authorized, company.getId());

                String errMsg = validateAuthentication(authentication, httpRequest, httpResponse);

                if (errMsg == null) {
                    // On success, any existing session is invalidated before a new one is created.
                    // The session id changes at login, and nothing from an earlier user carries
                    // over.
                    HttpSession oldSession = httpRequest.getSession(false);
                    if (oldSession != null) {
                        oldSession.invalidate();
                    }
                    HttpSession session = httpRequest.getSession();
                    // The requested URI and query string are saved so handleAuthenticated can
                    // return the user to the page first asked for.
                    session.setAttribute(ATTR_REFERER, httpRequest.getRequestURI());
                    session.setAttribute(ATTR_REFERER_QUERY_STRING, httpRequest.getQueryString());
                    // SSO users are sent back to the SSO sign-on page when they sign out.
                    session.setAttribute(ATTR_SIGN_OUT_REFERER, servletPath + URL_SSO_SIGN_ON);
                    session.setAttribute(ATTR_LOGGED_IN_USER_ID, Long.toString(authentication
                                    .getAuthenticatedPersonId()));
                    // These two attributes drive the SSO user mismatch check in
                    // handleValidSessionRequests on later requests.
                    session.setAttribute(ATTR_SSO_SIGNED_IN, "YES");
                    session.setAttribute(ATTR_LOGGED_IN_USER_WEB_CREDENTIAL, authentication
                                    .getAuthenticatedPerson().getWebCredential().getName());

                    httpResponse.sendRedirect(httpResponse.encodeRedirectURL(httpRequest.getContextPath()
                                    + httpRequest.getServletPath() + URL_AUTHENTICATED));
                } else {
                    // forward to sso sign on with error message
                    forwardToSSOSignOn(httpRequest, httpResponse, errMsg);
                }
                return true;
            } else {

                // The company does not allow SSO.
                // Inform user and give them option to retry
                forwardToSSOSignOn(
                                httpRequest,
                                httpResponse,
                                "Company is not enabled for SSO Authentication. Please contact your quabeLor Administrator. ");
                return true;
            }
        }
        return false;
    }

    // TODO refactor this
    private boolean handleWebAuthentication(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                    FilterChain filterChain) throws ServletException, IOException {
        String requestedUrl = httpRequest.getRequestURI();

        if (requestedUrl.endsWith(URL_SIGN_ON) || requestedUrl.endsWith(URL_SSO_SIGN_ON)) {
            // if there is no post to this page then just forward on through the filter chain
            if (httpRequest.getMethod().equalsIgnoreCase(HTTP_METHOD_GET)) {
                filterChain.doFilter(httpRequest, httpResponse);
                return true;
            }

            // if this is a post then looks for those attributes passed from the web or application layer
            if (httpRequest.getMethod().equalsIgnoreCase(HTTP_METHOD_POST)) {

                String user = httpRequest.getParameter(PARA_USER_NAME);
                String pwd = httpRequest.getParameter(PARA_PASSWORD);

                // A missing username or password sets an error attribute and lets the chain render
                // the sign-on page again, without calling the authentication service.
                if (StringUtility.isEmptyString(user) || StringUtility.isEmptyString(pwd)) {
                    httpRequest.setAttribute(ATTR_ERROR_MESSAGE, "Invalid Username/Password. Please try again.");
                    // try logging in again - the forwarded signon page will display the error message.
                    filterChain.doFilter(httpRequest, httpResponse);
                    return true;
                }

                if (user.length() > MAX_USERNAME_LENGTH) {
                    httpRequest.setAttribute(ATTR_ERROR_MESSAGE, "The Login ID cannot exceed 100 characters");
                    filterChain.doFilter(httpRequest, httpResponse);
                    return true;
                }

                // try to authenticate based on the parameters
                String companyName = getCompanyName(httpRequest);

                // we have sufficient data to initiate authentication.
                Authentication authentication =
                                getWebUtil().getAuthenticationService().authenticateWebLogin(user, pwd, companyName);

                Person loggedInUser = authentication.getAuthenticatedPerson();
                String errMsg = validateAuthentication(authentication, httpRequest, httpResponse);

                if (errMsg == null) {
                    // The old session is discarded and a new one created, so the session id
                    // changes at login and earlier attributes are dropped.
                    HttpSession oldSession = httpRequest.getSession(false);
                    if (oldSession != null) {
                        oldSession.invalidate();
                    }
                    HttpSession session = httpRequest.getSession();
                    // Sign-out returns to the page that handled this sign-on POST.
                    session.setAttribute(ATTR_SIGN_OUT_REFERER, httpRequest.getRequestURI());

                    // An optional refererURL parameter is kept as the return page.
                    // handleAuthenticated follows it only if it passes the path checks there.
                    String referer = httpRequest.getParameter(PARA_REFERER_URL);
                    if (!StringUtility.isEmptyString(referer)) {
                        session.setAttribute(ATTR_REFERER, referer);
                    }

                    session.setAttribute(ATTR_LOGGED_IN_USER_ID, Long.toString(loggedInUser.getId()));

                    httpResponse.sendRedirect(httpResponse.encodeRedirectURL(httpRequest.getContextPath()
                                    + httpRequest.getServletPath() + URL_AUTHENTICATED));
                } else {
                    // A failed login stays on the sign-on page with the error message. No session
                    // is created or changed.
                    httpRequest.setAttribute(ATTR_ERROR_MESSAGE, errMsg);
                    // try logging in again - the forwarded signon page will display the error message.
                    filterChain.doFilter(httpRequest, httpResponse);
                }
                return true;
            }
        }
        return false;
    }

    // TODO rename this method
    private boolean handleAuthenticated(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
                    throws ServletException, IOException {
        // if this is the right url then handle this
        String requestedUrl = httpRequest.getRequestURI();
        // Landing step that every successful login redirects to. It fills the session from the
        // stored user id and then picks one of several destinations: change password, licenses,
        // the saved referer, or the home page.
        String servletPath = httpRequest.getServletPath();

        if (requestedUrl.startsWith(servletPath + URL_AUTHENTICATED)) {

            // getSession(false) is non-null here because doFilter calls this only after
            // isRequestedSessionIdValid returned true.
            HttpSession session = httpRequest.getSession(false);
            LicensedComponent version =
                            getWebUtil().getLicenseComponentRegistry().getLicensedVersionComponent();

            // The session always gets a licensed version string, either the component's name or
            // "UNKNOWN" when there is no component or its name is empty.
            if (version != null && !StringUtility.isEmptyString(version.getName()))
                session.setAttribute(ATTR_LICENSED_VERSION, version.getName());
            else {
                session.setAttribute(ATTR_LICENSED_VERSION, "UNKNOWN");
            }

            // Refresh the person entity
            Person loggedInUser =
                            getWebUtil().getPersonService().getPerson(
                                            Long.parseLong((String) session
                                                            .getAttribute(ATTR_LOGGED_IN_USER_ID)));

            // Must run before the redirects below, because those pages rely on the session
            // attributes it writes.
            associateUserWithSession(loggedInUser, session);

            // User with credential expiry
            // Allow user to try logging in with expired credentials but send them straight away to update password
            // and set field
            if (loggedInUser.hasCredentialExpired()) {
                // An expired credential still logs in, but the user is sent straight to change
                // password. The flag set here makes enforceChangePassword keep them there on later
                // requests.
                session.setAttribute(ATTR_SELECTED_LEFT_MENU_ID, LM_MY_DETAILS);
                session.setAttribute(ATTR_PWD_UPDATE_REQED, PWD_UPDATE_REQED_TRUE);

                httpResponse.sendRedirect(httpResponse.encodeRedirectURL(httpRequest.getContextPath()
                                + httpRequest.getServletPath() + URL_CHANGE_PASSWORD));
                return true;
            }

            // A super admin on an expired license (null version) or with any quota-exceeded
            // license lands on the Licenses page instead of the usual destination.
            if (loggedInUser.isSuperAdmin()) {
                // This is where superadmins get redirected to the Licenses page when they first login.
                if (version == null || getWebUtil().getOrgService().hasAnyQuotaExceededLicense()) {
                    session.setAttribute(ATTR_SELECTED_LEFT_MENU_ID, LM_ACTIVE_LICENSES);
                    httpResponse.sendRedirect(httpResponse.encodeRedirectURL(httpRequest.getContextPath()
                                    + httpRequest.getServletPath() + URL_LICENSES));
                    return true;
                }
            }

            // If there is a referer then go there
            String referer = (String) session.getAttribute(ATTR_REFERER);

            if (referer == null || !referer.startsWith("/") || referer.startsWith("//") || referer.startsWith("/\\")
                            || referer.endsWith(URL_SIGN_ON) || referer.endsWith(URL_SSO_SIGN_ON)) {
                sendLoggedInUserToHomePage(loggedInUser, httpRequest, httpResponse, session);
                return true;
            }

            // The query string is appended after a '?' only when one was saved, which only the SSO
            // path does. Example: referer "/a/b.do" with "id=5" redirects to the context path plus
            // "/a/b.do?id=5".
            String refererQueryString = (String) session.getAttribute(ATTR_REFERER_QUERY_STRING);
            // Redirect to the calling referer page
            if (!StringUtility.isEmptyString(refererQueryString))
                httpResponse.sendRedirect(httpResponse.encodeRedirectURL(httpRequest.getContextPath() + referer
                                + '?' + refererQueryString));
            else
                httpResponse.sendRedirect(httpResponse.encodeRedirectURL(httpRequest.getContextPath() + referer));
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever the password-update attribute is present, whatever its value.
     */
    private boolean enforceChangePassword(HttpSession session) {

        Object attributeValue = session.getAttribute(ATTR_PWD_UPDATE_REQED);

        if (attributeValue != null) {
            // If user logs in with expired password then he cannot go to another page until he changes the password.
            return true;
        }

        return false;
    }

    /**
     * Handles /signOut.do. Without a valid session it either passes the request on (multi-tenant
     * license) or redirects to sign-on; with one, it invalidates the session and redirects to the
     * stored sign-out referer.
     */
    private boolean handleSignOut(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                    FilterChain filterChain) throws ServletException, IOException {
        // if this is the right url then handle this
        String requestedUrl = httpRequest.getRequestURI();
        String servletPath = httpRequest.getServletPath();

        if (requestedUrl.startsWith(servletPath + URL_SIGN_OUT)) {
            // to get the value from the request the session has to be valid
            if (httpRequest.isRequestedSessionIdValid() == false) {
                // this should only be done when we are in the single tenant mode
                // the filter needs to do its best to determine this now.
                // checks the license to see if it is multi tenant or not
                if (getWebUtil().getLicenseComponentRegistry().isMultiTenantLicense()) {
                    // In multi-tenant mode the request continues down the chain, so the sign-out
                    // page itself is served.
                    filterChain.doFilter(httpRequest, httpResponse);
                } else {
                    httpResponse.sendRedirect(httpRequest.getContextPath() + httpRequest.getServletPath()
                                    + URL_SIGN_ON);
                }
                return true;
            }

            // Invalidate session before signing out.
            HttpSession session = httpRequest.getSession(false);

            // The sign-out referer must be read before invalidate, because attributes cannot be
            // read from an invalidated session.
            Object referer = session.getAttribute(ATTR_SIGN_OUT_REFERER);

            session.invalidate();

            // Redirects to the context path plus the page the user originally signed on through,
            // such as the form page or the SSO sign-on page.
            httpResponse.sendRedirect(httpResponse.encodeRedirectURL(httpRequest.getContextPath() + referer));
            return true;
        }
        return false;
    }

    public WebUIUtility getWebUtil() {
        return webUtil;
    }

    public void setWebUtil(WebUIUtility webUtil) {
        this.webUtil = webUtil;
    }

    /**
     * Lets a logged-in user switch to acting as targetUser in company companyId, using a GET to
     * the sudo URL. The sudoUsername parameter must match the session user's target name (case is
     * ignored) and must pass authenticateSudoLogin. The original user's id and name survive in the
     * new session under the sudo keys.
     */
    public boolean handleSUDOAuthentication(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                    FilterChain filterChain) throws ServletException, IOException {
        // if this is the right url then handle this
        String requestedUrl = httpRequest.getRequestURI();
        String servletPath = httpRequest.getServletPath();

        if (requestedUrl.startsWith(servletPath + URL_SUDO_AUTHENTICATION)
                        && httpRequest.getMethod().equalsIgnoreCase(HTTP_METHOD_GET)) {
            String targetUser = httpRequest.getParameter(PARA_TARGET_USER);
            String sudoUsername = httpRequest.getParameter(PARA_SUDO_USERNAME);

            // Get the orgid from the request
            Long orgId = Long.parseLong(httpRequest.getParameter(PARA_COMPANY_ID));

            if (StringUtility.isEmptyString(targetUser) || StringUtility.isEmptyString(sudoUsername)) {
                httpRequest.setAttribute(ATTR_ERROR_MESSAGE, "Username is not in the system. Please try again.");
                filterChain.doFilter(httpRequest, httpResponse);
                return true;
            }

            Person sessionUser = getWebUtil().getPersonService().getPerson(
                            (String) httpRequest.getSession(false).getAttribute(ATTR_LOGGED_IN_USER_ID));
            // The same error text is used whether the session user is missing or the name differs,
            // so the page does not reveal which check failed.
            if (sessionUser == null || !sudoUsername.equalsIgnoreCase(sessionUser.getTargetName())) {
                httpRequest.setAttribute(ATTR_ERROR_MESSAGE, "Username is not in the system. Please try again.");
                filterChain.doFilter(httpRequest, httpResponse);
                return true;
            }

            Authentication authentication =
                            getWebUtil().getAuthenticationService().authenticateSudoLogin(sudoUsername, targetUser,
                                            orgId);

            Person loggedInUser = authentication.getAuthenticatedPerson();

            // Besides an authenticated person, the result must carry a sudo username. Otherwise
            // the service's message is shown and the session is left untouched.
            if (loggedInUser == null || authentication.getSudoUsername() == null
                            || !loggedInUser.isAuthenticated()) {
                httpRequest.setAttribute(ATTR_ERROR_MESSAGE, authentication.getAuthenticationMessage());
                filterChain.doFilter(httpRequest, httpResponse);
                return true;
            }

            if ((!loggedInUser.isActive()) || loggedInUser.getIsDeleted()) {
                httpRequest
                                .setAttribute(
                                                ATTR_ERROR_MESSAGE,
                                                "Your Account is not active. For details, contact your quabeLor Administrator. ");
                filterChain.doFilter(httpRequest, httpResponse);
                return true;
            }

            // Get the session from the current request
            HttpSession session = httpRequest.getSession(false);

            // set the super user data into the session
            String sudoUserId = (String) session.getAttribute(ATTR_LOGGED_IN_USER_ID);
            String sudoFullName = (String) session.getAttribute(ATTR_LOGGED_IN_FULL_NAME);

            Object referer = session.getAttribute(ATTR_SIGN_OUT_REFERER);

            session.invalidate();

            // Create a new session
            session = httpRequest.getSession(true);

            session.setAttribute(ATTR_SUDO_USER_ID, sudoUserId);
            session.setAttribute(ATTR_SUDO_FULL_NAME, sudoFullName);

            // set the referer so that the sign out link is valid
            session.setAttribute(ATTR_SIGN_OUT_REFERER, referer);

            // The new logged-in id is the target user's. The redirect to /authenticated.do then
            // refills the session for that user.
            session.setAttribute(ATTR_LOGGED_IN_USER_ID, Long.toString(loggedInUser.getId()));

            httpResponse.sendRedirect(httpResponse.encodeRedirectURL(httpRequest.getContextPath()
                            + httpRequest.getServletPath() + URL_AUTHENTICATED));
            return true;
        }
        return false;
    }

    /**
     * Get the company name
     */
    private String getCompanyName(HttpServletRequest httpRequest) {
        // by default multi tenant application requires one of these pieces of data.
        // in a single tenant application there is no company data.
        String companyName = httpRequest.getParameter(PARA_COMPANY_NAME);

        // Returns null rather than an empty string, so the authentication service receives either
        // a real name or null.
        if (StringUtility.isEmptyString(companyName) == false) {
            return companyName;
        }
        return null;
    }

    /**
     * Method to get the headers from the request. Handles the difference between portal requests and WebSeal Requests
     * Portal Requests: the attributes are set in the request.set(attributeName, attributeValue) WebSeal Requests: the
     * attributes are set as HTTP headers.
     */
    public String getHeader(ServletRequest request, String headerName) {

        // The cast assumes an HTTP request; every caller in this filter passes one.
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        String header = httpRequest.getHeader(headerName);

        if (StringUtility.isEmptyString(header)) {
            // Falls back to the same name prefixed with "HTTP_". For example, if "SM_USER" is
            // empty, "HTTP_SM_USER" is read instead.
            header = httpRequest.getHeader("HTTP_" + headerName);
        }

        return header;
    }

    /**
     * Through GenericFilterBean, filter init parameters with matching property names are applied
     * via these setters, so the SSO header names can be configured without code changes.
     */
    public String getAuthenticateHeader() {
        return authenticateHeader;
    }

    public void setAuthenticateHeader(String authenticHeader) {
        this.authenticateHeader = authenticHeader;
    }

    public String getAuthorizedHeader() {
        return authorizedHeader;
    }

    public void setAuthorizedHeader(String authorizedHeader) {
        this.authorizedHeader = authorizedHeader;
    }

    public String getUserHeader() {
        return userHeader;
    }

    public void setUserHeader(String userHeader) {
        this.userHeader = userHeader;
    }

    /**
     * Read by handleValidSessionRequests each time it forwards a .jspa request.
     */
    public String getJspServletName() {
        return jspServletName;
    }

    public void setJspServletName(String jspServletName) {
        this.jspServletName = jspServletName;
    }

}
