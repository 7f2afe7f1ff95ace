package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.dao.IntegrationServiceDAO;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.agent.integration.IntegrationService;

import java.lang.reflect.Method;

/**
 * This class implements a {@link LicenseInterceptor} that will check to see if limiting the
 * number of Integration Services exists on this License and if so verify the user they be allowed
 * to continue.
 */
public class NumberOfIntegrationServicesLicenseInterceptor extends LicenseInterceptor {

	@Override
	public void before(Method method, Object[] args, Object target) throws Throwable {
		// Matches every method whose name begins with saveOrUpdateIntegrationService; the service
		// is expected as the first argument.
		if(method.getName().startsWith("saveOrUpdateIntegrationService")) {
            IntegrationService service = (IntegrationService)args[0];
            // An id of 0 marks a service not yet saved, so only additions count against the
            // license; updates and a null argument pass through.
            if(service!=null && service.getId()==0) {
            	
            	License license = getLicense(LicensedComponent.NUMBER_OF_INTEGRATION_SERVICES);
            	Integer value = null;
            	
            	// Used only for the exception message, which shows None when there is no license
            	// component.
            	if(license!=null) value = license.getValue().intValue();
            	
            	if(hasLicenseRestriction(license,getIntegrationServiceDAO().getNumberOfIntegrationServices())) {
            		throw new TelviRoLicenseViolatedException(logString(LogMessages.INTEGRATION_SERVICES_EXCEED,new Object[]{(value==null?"None":value.toString())}));
            	}
            }
		}
	}

	@Override
	public void afterReturning(Object returnValue, Method method,
			Object[] args, Object target) throws Throwable {
		// not used
	}

    /**
     * returns our integrationServiceDAO
     * 
     * @return our integrationServiceDAO
     */
    public IntegrationServiceDAO getIntegrationServiceDAO() {
        return (IntegrationServiceDAO)getBean("integrationServiceDAO");
    }
}
