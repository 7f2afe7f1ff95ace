/*
 * Lets a request through only if the user and company ids it carries match the current session.
 * When there is a session and its super-admin flag is false, the filter compares the request's
 * telviroLoggedInUserCompanyId and telviroLoggedInUserId parameters with the session's companyId
 * and loggedInUserId attributes. On a mismatch it forwards to the access error page instead of
 * continuing the chain.
 */
package com.mitebex.apex.web.cocoon.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * This class is a servlet filter that will check all encoded company IDs(encrypted one) in request  
 * imformation against the company ID and ApxUser ID in current user session. If they don't
 * match, forward to error page.
 * 
 */
public class EncodedURLValidationFilter extends OncePerRequestFilter {
  protected final Log logger = LogFactory.getLog(getClass());
  
  private static final String ATTR_COMPANY_ID = "companyId";
  private static final String ATTR_USER_ID = "loggedInUserId";
  private static final String ATTR_LOGGED_IN_SUPER_ADMIN = "loggedInSuperAdmin";
  
  private static final String PARAM_COMPANY_ID = "telviroLoggedInUserCompanyId";
  private static final String PARAM_USER_ID = "telviroLoggedInUserId";
  
  private static final String URL_ACCESS_ERROR = "/SSOAccessError.do";
  
  /**
   * For users who are not super admins, forwards to the access error page when the company id or
   * user id given in the request differs from the one in the session.
   */
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, 
          FilterChain filterChain) throws ServletException, IOException {

      // Passing false means no session is created here, so a request with no session goes straight
      // on to the chain unchecked.
      HttpSession session = request.getSession(false);

      if (session != null) {
          Boolean superAdmin = (Boolean) session.getAttribute(ATTR_LOGGED_IN_SUPER_ADMIN);
          
          // Checks run only when the flag is present and false; a missing flag or a true flag
          // skips both checks.
          if (superAdmin != null && !superAdmin) {              
              String requestedCompanyId = request.getParameter(PARAM_COMPANY_ID);              
              String currentCompanyId = (String) session.getAttribute(ATTR_COMPANY_ID);
              
              // A request without the parameter is not checked; when present, both sides are
              // trimmed, so " 42" matches a session value of "42".
              if(requestedCompanyId != null && !requestedCompanyId.trim().equals(currentCompanyId.trim())){
                  // The error path is prefixed with the current servlet path, e.g. "/app" gives
                  // "/app/SSOAccessError.do".
                  RequestDispatcher dispatcher = getServletContext().
                   getRequestDispatcher(request.getServletPath() + URL_ACCESS_ERROR);

                  dispatcher.forward(request, response);
                  // Returning after the forward keeps the chain from also running for the same
                  // request.
                  return;     
              }
              
              String requestedUserId = request.getParameter(PARAM_USER_ID);              
              String currentUserId = (String) session.getAttribute(ATTR_USER_ID);   
              
              if(requestedUserId != null && !requestedUserId.trim().equals(currentUserId.trim())){
                  RequestDispatcher dispatcher = getServletContext().
                   getRequestDispatcher(request.getServletPath() + URL_ACCESS_ERROR);

                  dispatcher.forward(request, response);
                  return;     
              }              
          }
      }
      
      // Reached when there is no session, the user is a super admin, or both ids matched or were
      // absent.
      filterChain.doFilter(request, response);
  }

}
