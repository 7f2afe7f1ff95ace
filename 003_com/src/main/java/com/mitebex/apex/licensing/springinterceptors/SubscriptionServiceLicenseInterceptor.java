package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.services.view.SubscriptionService;

import java.lang.reflect.Method;

/**
 * This is the interceptor for the SubscriptionService.  It provides interception and verification for the
 * CREATE SUBSCRIPTION PANEL license.
 */
public class SubscriptionServiceLicenseInterceptor extends LicenseInterceptor {

	private static final String[] STRINGS=Constants.register(new String[] {
		"qd|wp[}oe{v|", "qd|wp\"", "qd|wp[}oe{v|@"

	});
	
	
	  public void before(Method method, Object[] mobjects, Object object) throws Throwable {
		 
		if (method.getName().equals(STRINGS[1])) {
    	    // If this is a create then check the number of active subscription domains.
	    	SubscriptionDomain subDomain = (SubscriptionDomain)mobjects[0];
    		if (subDomain != null && subDomain.getId() == 0) {
    			Integer subCount = (Integer)getIntegerRegistryValue(LicensedComponent.NUMBER_OF_SUBSCRIPTION_PANELS);

				if (subCount == null) {
	    			// No subscription panel license value is registered.
					throw new TelviRoLicenseViolatedException(logString(LogMessages.SUBDOMAIN_EXCEED, subCount == null ? STRINGS[2] : subCount.toString()));
				}

				if (subCount != -1) {
					int subDomainCount = getSubscriptionService().getSystemActiveSubscriptionDomainCount(subDomain.getOrganization());
		    		if (subDomainCount >= subCount) {
		    			// The subscription domain count exceeds available room - test the license.
						throw new TelviRoLicenseViolatedException(logString(LogMessages.SUBDOMAIN_EXCEED, subCount == null ? STRINGS[2] : subCount.toString()));
		    		}
				}
    		}
	    }
    }

    public void afterReturning(Object object, Method method, Object[] objects, Object object1) throws Throwable {
    }
    public SubscriptionService getSubscriptionService() {
		return (SubscriptionService)getBean(STRINGS[0]);
	}   
    
}
