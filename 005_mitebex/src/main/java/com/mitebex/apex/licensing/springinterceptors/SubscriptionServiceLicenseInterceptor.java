package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.services.view.SubscriptionService;

import java.lang.reflect.Method;

/**
 * This class implements a {@link LicenseInterceptor} that will check if 
 * a new subscription domain can be added based on the license
 */
public class SubscriptionServiceLicenseInterceptor extends LicenseInterceptor {

	/* throws an exception if the limit is exceeded */
	public void before(Method method, Object[] args, Object target) throws Throwable {
		
            if(method.getName().equals("saveOrUpdateSubscriptionDomain")) {
            	SubscriptionDomain subscriptionDomain = (SubscriptionDomain)args[0];
            	
            	// Only new domains, marked by id 0, are checked; null and existing domains pass.
            	if(subscriptionDomain!=null && subscriptionDomain.getId()==0) {
            		Integer value = getIntegerRegistryValue(LicensedComponent.NUMBER_OF_SUBSCRIPTION_PANELS);
            		
            		// A missing registry value blocks every new subscription domain, while -1
            		// means unlimited.
            		if(value==null) throw new TelviRoLicenseViolatedException(logString(LogMessages.SUBDOMAIN_EXCEED,new Object[]{(value==null?"None":value.toString())}));
            		if(value==-1) return;
            		
            		// The count is for the domain's organization and is taken before saving, so a
            		// limit of 5 refuses the sixth.
            		if(getSubscriptionService().getSystemActiveSubscriptionDomainCount(subscriptionDomain.getOrganization()) >= value) {
        				throw new TelviRoLicenseViolatedException(logString(LogMessages.SUBDOMAIN_EXCEED,new Object[]{(value==null?"None":value.toString())}));
            		}
            	}
            }
	}

	/* Not used */
	public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
		//not used

	}
	
    /**
     * returns our subscriptionService
     * 
     * @return our subscriptionService
     */
    public SubscriptionService getSubscriptionService() {
        // Looked up by bean name on every call.
        return (SubscriptionService)getBean("subscriptionService");
    }
}
