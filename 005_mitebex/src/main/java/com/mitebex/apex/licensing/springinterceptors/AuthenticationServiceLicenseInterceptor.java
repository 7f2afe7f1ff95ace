/*
 * Blocks authentication when no version license is loaded. Every authenticate* call except
 * authenticateWebLogin is refused before it runs. authenticateWebLogin is checked only after it
 * returns, because its result is needed to tell whether the authenticated person is a super admin,
 * who is let through regardless.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.Authentication;

import java.lang.reflect.Method;

/**
 * Interceptor for AuthenticationService used to verify Version License
 */
public class AuthenticationServiceLicenseInterceptor extends LicenseInterceptor {

  public void before(Method method, Object[] args, Object target) throws Throwable {

	  if (!method.getName().equals("authenticateWebLogin") && 
			  method.getName().startsWith("authenticate") && 
			  getLicenseService().getLicenseComponentRegistry().getLicensedVersionComponent() == null) {
		  throw new TelviRoLicenseViolatedException	(logString(LogMessages.NO_LICNESE));
	  }
  }

	public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {

		// A null result skips the check entirely, so the check applies only once a login has
		// produced an Authentication.
		if (returnValue != null && method.getName().equals("authenticateWebLogin")) {
	    	Authentication auth = (Authentication)returnValue;
	    	
	    	//super admins are let in without a version license
	    	if (auth.getAuthenticatedPerson() != null && auth.getAuthenticatedPerson().isSuperAdmin()) {
	    		return;
	    	}
	    	
	    	else if (getLicenseService().getLicenseComponentRegistry().getLicensedVersionComponent() == null) {
	    		throw new TelviRoLicenseViolatedException	(logString(LogMessages.NO_LICNESE));
	    	}
		}
	}
}
