/*
 * Decrypts incoming query parameters and rewrites outgoing URLs in both directions of a request.
 * Each request is wrapped so that parameter lookups see values decrypted by the shared
 * HttpQueryCryptor first and the container's own parameters second. Each response is wrapped so
 * that encodeURL and encodeRedirectURL add the session id, then the user id, then the company id,
 * and finally pass the URL through the cryptor. The appended parameter names are the ones
 * EncodedURLValidationFilter compares against the session. The cryptor must be set before the
 * first request, because both wrappers use it directly.
 */
package com.mitebex.apex.web.cocoon.filter;

import com.mitebex.apex.web.cocoon.filter.query.HttpQueryCryptor;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * This class is a servlet filter that will append a company id to all anchors and forms in request responses
 * and modify request adapter methods so that all anchors and form parameters a properly mapped by their
 * respective keys and request adapter methods can be used seamlessly.
 * 
 */
public class HttpQueryParameterFilter extends OncePerRequestFilter {
    /**
     * Read by the response wrapper on every URL it encodes, so changing it affects URLs built
     * afterwards.
     */
    private boolean appendCompanyId = true;
    private boolean appendUserId = true;
    /**
     * Shared by both wrappers; decrypts incoming requests and encrypts outgoing URLs.
     */
    private HttpQueryCryptor queryStringCryptor;

    /**
     * Are company ids automatically appended to request URLs?
     * 
     * @return If company id should be automatically appended
     */
    public boolean isAppendCompanyId() {
        return appendCompanyId;
    }

    /**
     * By default, a company id will be appended to each request URL in the event that one is not present.
     * This setter can be used if you do not wish this behavior.
     * 
     * @param appendCompanyId
     *            Specifies whether or not company ids should be appended if not found
     */
    public void setAppendCompanyId(boolean appendCompanyId) {
        this.appendCompanyId = appendCompanyId;
    }

    /**
     * Are user ids automatically appended to request URLs?
     * 
     * @return If user id should be automatically appended
     */
    public boolean isAppendUserId() {
        return appendUserId;
    }

    /**
     * By default, a user id will be appended to each request URL in the event that one is not present.
     * This setter can be used if you do not wish this behavior.
     * 
     * @param appendUserId
     *            Specifies whether or not user ids should be appended if not found
     */
    public void setAppendUserId(boolean appendUserId) {
        this.appendUserId = appendUserId;
    }

    /**
     * Gets the cryptor used to encode and decode query strings
     * 
     * @return The query string cryptor
     */
    public HttpQueryCryptor getQueryStringCryptor() {
        return queryStringCryptor;
    }

    /**
     * Sets the cryptor used to encode and decode query strings
     * 
     * @param queryStringCryptor
     *            The query string cryptor
     */
    public void setQueryStringCryptor(HttpQueryCryptor queryStringCryptor) {
        this.queryStringCryptor = queryStringCryptor;
    }

    /**
     * {@inheritDoc}
     */
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        // Both stay null if either constructor throws, which is how the code below tells that
        // decryption failed.
        ProcessedQueryHttpServletRequestWrapper requestWrapper = null;
        ProcessedQueryHttpServletResponseWrapper responseWrapper = null;

        try {
            // Building the request wrapper runs the decryption, so a malformed or undecryptable
            // query surfaces here as an exception.
            requestWrapper = new ProcessedQueryHttpServletRequestWrapper(request, queryStringCryptor);
            responseWrapper = new ProcessedQueryHttpServletResponseWrapper(response, request,
                    queryStringCryptor);
        } catch (Exception ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("HttpQueryParameterFilter: parameter decryption failure");
                HttpSession session = request.getSession(false);
                if (session != null) {
                    logger.debug("User Id: " + session.getAttribute("loggedInUserId"));
                }
                logger.debug(request.getRequestURL() + "?" + request.getQueryString());
            }

            // After the 400 is sent, the chain is not invoked, because the guard below finds a
            // null wrapper.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }

        if (requestWrapper != null && responseWrapper != null) {
            filterChain.doFilter((ServletRequest) requestWrapper, (ServletResponse) responseWrapper);
        }
    }

    /**
     * This wrapper class will intercept all get methods and modify them so that all form parameters a
     * properly mapped by their respective keys and the request adapter methods can be used seamlessly.
     */
    private class ProcessedQueryHttpServletRequestWrapper extends HttpServletRequestWrapper {

        /**
         * Stores a parameter key/value table from the query string
         */
        private HashMap<String, Object> requestMap;

        /**
         * Stores the plain text query string
         */
        private String queryString;

        public ProcessedQueryHttpServletRequestWrapper(HttpServletRequest request,
                HttpQueryCryptor queryStringCryptor) throws Exception {
            super(request);

            // The map values are later cast to String[], so decryptURL must store each parameter's
            // values as a String array.
            requestMap = queryStringCryptor.decryptURL(request);
            queryString = queryStringCryptor.decryptQueryString(request);
        }

        /**
         * Gets a table of key/value pairs from the query string
         * 
         * @return A hash table of key value pairs.
         */
        private HashMap<String, Object> getRequestMap() {
            // Substitutes an empty map if decryptURL returned null, so the lookups below never see
            // null.
            if (requestMap == null) {
                requestMap = new HashMap<String, Object>();
            }

            return requestMap;
        }

        /**
         * Gets the plain text query string
         * 
         * @return The plain text query string
         * @see javax.servlet.http.HttpServletRequestWrapper#getQueryString()
         */
        public String getQueryString() {
            // Returns the decrypted query string, not the raw one the client sent.
            return queryString;
        }

        /**
         * Get the request adapter object by key
         * 
         * @param name
         *            User defined name of the attribute
         * @return The attribute or null if no attribute is found.
         */
        public Object get(String name) {

            // Decrypted values take precedence; a name absent from them falls back to the
            // container's parameter.
            if (getRequestMap().containsKey(name)) {
                return getRequestMap().get(name);
            } else {
                return getRequest().getParameter(name);
            }
        }

        /**
         * Returns an Enumeration of String objects containing the names of the parameters contained in this
         * request.
         * 
         * @return The enumeration of strings representing parameter names
         * @see javax.servlet.ServletRequest#getParameterNames()
         */
        public Enumeration getParameterNames() {
            Vector keys = null;
            Enumeration paramNames = null;
            // With nothing decrypted, the container's names are returned as is; otherwise both key
            // sets are joined, and a name found in both is listed twice.
            if (getRequestMap().keySet().isEmpty()) {
                paramNames = getRequest().getParameterNames();
            } else {
                keys = new Vector();
                keys.addAll(getRequestMap().keySet());
                keys.addAll(getRequest().getParameterMap().keySet());
                paramNames = keys.elements();
            }

            return paramNames;
        }

        /**
         * Returns the value of a request parameter as a String, or null if the parameter does not exist.
         * 
         * @param name
         *            The name of the attribute whose values we want
         * @return The attribute value, or null if no attribute exists for the given name
         * @see javax.servlet.ServletRequest#getParameterValues(java.lang.String)
         */
        public String getParameter(String name) {
            if (getRequestMap().containsKey(name)) {
                // Gives the first decrypted value, e.g. {"a","b"} yields "a", matching the servlet
                // rule for multi-valued parameters.
                return getParameterValues(name)[0];
            } else {
                return getRequest().getParameter(name);
            }
        }

        /**
         * Returns an array of String objects containing all of the values the given request parameter has, or
         * null if the parameter does not exist.
         * 
         * @param name
         *            The name of the attribute whose values we want
         * @return The attribute values, or null if no attribute exists for the given name
         * @see javax.servlet.ServletRequest#getParameterValues(java.lang.String)
         */
        public String[] getParameterValues(String name) {
            if (getRequestMap().containsKey(name)) {
                return (String[]) getRequestMap().get(name);
            } else {
                return getRequest().getParameterValues(name);
            }
        }

        /**
         * Returns a map of the request parameters, including those from the plain text query string.
         * 
         * @return The map of parameter names to their values
         * @see javax.servlet.ServletRequest#getParameterMap()
         */
        public Map getParameterMap() {
            // Copies the container's map and then overlays the decrypted entries, so a decrypted
            // value replaces a container value under the same name.
            Map parameterMap = new HashMap(getRequest().getParameterMap());
            parameterMap.putAll(getRequestMap());
            return parameterMap;
        }
    }

    /**
     * This wrapper class will intercept all encodeURL() and encodeRedirectURL() method calls and modify them
     * so that a session ID is properly inserted into the URL. In addition, will append company and user ids
     * to modify URLs (if specified).
     */
    private class ProcessedQueryHttpServletResponseWrapper extends HttpServletResponseWrapper {
        /**
         * Parameters this wrapper appends are joined with ";" rather than "&", e.g. "/a.do?x=1"
         * becomes "/a.do?x=1;telviroLoggedInUserCompanyId=7".
         */
        private static final String QUERY_STRING_DELIMITER = ";";
        private static final String QUERY_STRING_INDICATOR = "?";
        private static final String ATTR_COMPANY_ID = "companyId";
        private static final String ATTR_USER_ID = "loggedInUserId";
        private static final String QUERY_COMPANY_ID_PREFIX = "telviroLoggedInUserCompanyId=";
        private static final String QUERY_USER_ID_PREFIX = "telviroLoggedInUserId=";
        private static final String ATTR_LOGGED_IN_SUPER_ADMIN = "loggedInSuperAdmin";

        private final HttpQueryCryptor queryStringCryptor;
        /**
         * The session is looked up from this request at encoding time, because the session may not
         * exist when the wrapper is built.
         */
        private final HttpServletRequest request;

        /**
         * Create a new ProcessedQueryHttpServletResponseWrapper for the given response.
         * 
         * @param response
         *            The HttpServletResponse to be wrapped
         * @param queryStringCryptor
         *            The query string cryptor that will encode the applciation URL if necessary
         */
        public ProcessedQueryHttpServletResponseWrapper(HttpServletResponse response,
                HttpServletRequest request, HttpQueryCryptor queryStringCryptor) {
            super(response);

            this.queryStringCryptor = queryStringCryptor;
            this.request = request;
        }

        /**
         * Gets the HttpServletResponse that is wrapped by this wrapper
         * 
         * @return The HttpServletResponse of this wrapper
         */
        private HttpServletResponse getHttpResponse() {
            return (HttpServletResponse) getResponse();
        }


        /**
         * Encodes the specified URL by including the session ID, or, if encoding is not needed, returns the
         * URL unchanged.
         * 
         * @return The encoded URL if encoding is needed; the unchanged URL otherwise.
         * @see javax.servlet.http.HttpServletResponse#encodeURL(java.lang.String)
         */
        public String encodeURL(String url) {
            String encodedURL = url;
            
            // Does not create a session; with none, the session id is null and neither id is
            // appended.
            HttpSession session = request.getSession(false);
            String sessionID = session != null ? session.getId() : null;
            
            // Skips container encoding when the session id already appears in the URL, so it is
            // not inserted a second time.
            if (sessionID != null && url.indexOf(sessionID) < 0) {
                encodedURL = getHttpResponse().encodeURL(url);
            }

            // The user id is appended first, so "/x.do" becomes
            // "/x.do?telviroLoggedInUserId=u;telviroLoggedInUserCompanyId=c".
            encodedURL = appendCompanyId(session, appendUserId(session, encodedURL));

            try {
                // The cryptor receives the session id, which may be null, together with the URL
                // that now carries the ids.
                return queryStringCryptor.encodeURL(sessionID, encodedURL);
            } catch (Exception ex) {
                if (logger.isDebugEnabled()) {
                    logger.debug(ex);
                    logger
                            .debug("HttpQueryParameterFilter: parameter encryption failure");
                    logger.debug(url);
                }
            }

            // Reached only when the cryptor throws; the URL is returned with the session and ids
            // added but not passed through the cryptor.
            return encodedURL;
        }

        /**
         * Encodes the specified URL for use in the sendRedirect method.
         * 
         * @return The encoded URL.
         * @see javax.servlet.http.HttpServletResponse#encodeRedirectURL(java.lang.String)
         */
        public String encodeRedirectURL(String url) {
            String encodedURL = url;

            // Follows the same steps as encodeURL, but uses the redirect variants of the container
            // and cryptor calls.
            HttpSession session = request.getSession(false);
            String sessionID = session != null ? session.getId() : null;
            
            if (sessionID != null && url.indexOf(sessionID) < 0) {
                encodedURL = getHttpResponse().encodeRedirectURL(url);
            }
            
            encodedURL = appendCompanyId(session, appendUserId(session, encodedURL));

            try {
                return queryStringCryptor.encodeRedirectURL(sessionID, encodedURL);
            } catch (Exception ex) {
                if (logger.isDebugEnabled()) {
                    logger.debug(ex);
                    logger
                            .debug("HttpQueryParameterFilter: parameter encryption failure");
                    logger.debug(url);
                }
            }

            return encodedURL;
        }

        /**
         * Appends the company id to a query string.
         * 
         * @param session
         *            The user's http session
         * @param encodedURL
         *            The URL to which the company id will be appended
         * @return If no company id could be found in the session, the URL will be unchanged. Otherwise, the
         *         url is return with the company id appended.
         */
        private String appendCompanyId(HttpSession session, String encodedURL) {
            // If there is a session and company ids should be appended
            if (session != null && isAppendCompanyId() && !queryStringCryptor.isEncoded(encodedURL)) {
                
                // The session attribute names here match those read by EncodedURLValidationFilter,
                // so the values appended now are the ones it later compares.
                Boolean superAdmin = (Boolean) session.getAttribute(ATTR_LOGGED_IN_SUPER_ADMIN);
                
                // Nothing is appended for super admins, or when the flag is missing from the
                // session.
                if (superAdmin != null && !superAdmin) {                
                    String companyId = (String) session.getAttribute(ATTR_COMPANY_ID);

                    // Without a company id in the session, the URL is returned unchanged.
                    if (companyId == null) {
                        logger
                                .debug("HttpQueryParameterFilter: could not find company id for current session");
                        return encodedURL;
                    }

                    // Uses "?" only when the URL has no query part yet; otherwise joins with ";".
                    // After appendUserId has run, a query part is usually already present.
                    if (encodedURL.indexOf(QUERY_STRING_INDICATOR) == -1) {
                        return encodedURL + QUERY_STRING_INDICATOR + QUERY_COMPANY_ID_PREFIX + companyId;
                    } else {
                        return encodedURL + QUERY_STRING_DELIMITER + QUERY_COMPANY_ID_PREFIX
                                + companyId;
                    }
                } else {
                    logger.debug("HttpQueryParameterFilter: super admin does not require company id in URL");
                }
            }

            return encodedURL;
        }

        /**
         * Appends the user id to a query string.
         * 
         * @param session
         *            The user's http session
         * @param encodedURL
         *            The URL to which the user id will be appended
         * @return If no user id could be found in the session, the URL will be unchanged. Otherwise, the url
         *         is return with the user id appended.
         */
        private String appendUserId(HttpSession session, String encodedURL) {
            // If there is a session and user ids should be appended
            if (session != null && isAppendUserId() && !queryStringCryptor.isEncoded(encodedURL)) {
                
                // Runs before appendCompanyId in both encode methods, so its parameter comes first
                // in the query.
                Boolean superAdmin = (Boolean) session.getAttribute(ATTR_LOGGED_IN_SUPER_ADMIN);
                 
                if (superAdmin != null && !superAdmin) {   
                    String userId = (String) session.getAttribute(ATTR_USER_ID);

                    // A missing user id leaves the URL unchanged; the company id may still be
                    // appended afterwards.
                    if (userId == null) {
                        logger.debug("HttpQueryParameterFilter: could not find user id for current session");
                        return encodedURL;
                    }

                    // Example: "/x.do" becomes "/x.do?telviroLoggedInUserId=u", while "/x.do?a=1"
                    // becomes "/x.do?a=1;telviroLoggedInUserId=u".
                    if (encodedURL.indexOf(QUERY_STRING_INDICATOR) == -1) {
                        return encodedURL + QUERY_STRING_INDICATOR + QUERY_USER_ID_PREFIX + userId;
                    } else {
                        return encodedURL + QUERY_STRING_DELIMITER + QUERY_USER_ID_PREFIX + userId;
                    }
                } else {
                    logger.debug("HttpQueryParameterFilter: super admin does not require company id in URL");
                }
            }

            return encodedURL;
        }
    }
}
