package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.dao.IntegrationServiceDAO;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.location.Organization;

import java.lang.reflect.Method;

/**
 * Implementation of a method interceptor for the Integration Service DAO interface for handling
 * number of integration service licensing.
 */
public class NumberOfIntegrationServicesLicenseInterceptor extends LicenseInterceptor {

	/* (non-Javadoc)
	 * @see org.springframework.aop.MethodBeforeAdvice#before(java.lang.reflect.Method, java.lang.Object[], java.lang.Object)
	 */
	public void before(Method method, Object[] args, Object target) throws Throwable {
        
        //check for the save and update of a new Integration service instance..
		if (method.getName().startsWith("saveOrUpdateIntegrationService")) {
			// The integration service is expected as the first argument.
			IntegrationService service = (IntegrationService)args[0];
			// An id of 0 is treated as a new service, and only new services are counted against
			// the license.
			if (service != null && service.getId() == 0) {

				//check the values
				License license = getLicense(LicensedComponent.NUMBER_OF_INTEGRATION_SERVICES);
				// Stays null when there is no license, which rejects the save below.
				Integer value = null;
			    if (license != null) {
			    	value = license.getValue();
			    }
				
				//check for the license restriction, not counting the template organization's services
				int numberOfIntegrationServices = getIntegrationServiceDAO().getNumberOfIntegrationServices();
				// A transient Organization carrying only the template id is passed to the DAO to
				// count that organization's services.
				Organization template = new Organization(); 
				template.setId(Organization.TEMPLATE_ORG_ID);
				int templateIntegrationServices = getIntegrationServiceDAO().getIntegrationServices(template).size();
				// Services of the template organization are left out of the count. Example: 12
				// services in total, 2 of them in the template, and a license of 10 gives 10 >=
				// 10, so the save is rejected.
				if (value == null || hasLicenseRestriction(license, (numberOfIntegrationServices - templateIntegrationServices))) {
					String message = logString(LogMessages.INTEGRATION_SERVICES_EXCEED, new Object[] { value == null ? "None" : value.toString() });
					throw new TelviRoLicenseViolatedException(message);
				}
			}        
		}        
	}
	    
	/* (non-Javadoc)
	 * @see org.springframework.aop.AfterReturningAdvice#afterReturning(java.lang.Object, java.lang.reflect.Method, java.lang.Object[], java.lang.Object)
	 */
	public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
		// not needed		
	}

	/**
	 * @return the IntegrationServiceDAO
	 */
	public IntegrationServiceDAO getIntegrationServiceDAO() {
		return (IntegrationServiceDAO) getBean("integrationServiceDAO");
	}
}
