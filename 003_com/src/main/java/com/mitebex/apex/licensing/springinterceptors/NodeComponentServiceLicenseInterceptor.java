package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.component.DeviceEngineCategoryType;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.services.view.NodeComponentService;

import java.lang.reflect.Method;

/**
 * Before-advice that refuses to save a new device engine once the licensed number of engines of
 * that type is in use.
 */
public class NodeComponentServiceLicenseInterceptor extends LicenseInterceptor {

	/* (non-Javadoc)
	 * @see org.springframework.aop.MethodBeforeAdvice#before(java.lang.reflect.Method, java.lang.Object[], java.lang.Object)
	 */
	public void before(Method method, Object[] args, Object target) throws Throwable {

		if (method.getName().equals("saveOrUpdate")) {
			// The node component is expected as the first argument.
			NodeComponentModel nodeComponent = (NodeComponentModel)args[0];

			// License check the # of device engines of a particular type
			// when a new engine component is saved.
			if (nodeComponent != null && nodeComponent.isNew()) { 		
				// Only the first matching engine type is checked. A new component of any other
				// type is saved without a check.
				if (nodeComponent.isTextEngine()) {
					checkNumberOfEngines(DeviceEngineCategoryType.TEXT);        	            
				} 
				else if (nodeComponent.isVoiceEngine()) {
					checkNumberOfEngines(DeviceEngineCategoryType.VOICE);        	            
				}
				else if (nodeComponent.isSIPEngine()) {
					checkNumberOfEngines(DeviceEngineCategoryType.SIP);        	            
				}
				else if (nodeComponent.isBESEngine()) {
					checkNumberOfEngines(DeviceEngineCategoryType.BES);        	            
				}
				else if (nodeComponent.isAppleEngine()) {
					checkNumberOfEngines(DeviceEngineCategoryType.APPLE_PUSH);        	            
				}
				else if (nodeComponent.isHTTPEngine()) {
					checkNumberOfEngines(DeviceEngineCategoryType.HTTP_CLIENT);        	            
				}
			}
		}        
	}
	
    /* (non-Javadoc)
	 * @see org.springframework.aop.AfterReturningAdvice#afterReturning(java.lang.Object, java.lang.reflect.Method, java.lang.Object[], java.lang.Object)
	 */
	public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
		// not required
	}	

	/**
	 * Checks the number of device engines by type allowable in the system and throws
	 * an exception as soon as it no longer has more device engines of the passed in
	 * type to add.
	 */
	protected void checkNumberOfEngines(DeviceEngineCategoryType engineType) {
		
		Integer allowedEngines = getLicenseService().getValidMaxDeviceEngineOfType(engineType);	
		NodeComponentService componentService = getNodeComponentService();
		Integer currentEngines = componentService.getSystemActiveDeviceEngineCount(engineType);
		// A null allowance always rejects and -1 never does; a null current count passes. Example:
		// with 2 allowed, a current count of 2 throws and 1 does not.
		if (allowedEngines == null || (allowedEngines.intValue() != -1 && currentEngines != null && 
				currentEngines.intValue() >= allowedEngines.intValue())) {
			 throw new TelviRoLicenseViolatedException("Maximum number of " + engineType.toString() + " Device Engines Allowed (" + 
				   (allowedEngines == null ? "None" : allowedEngines.toString()) + ") exceeded.");
		} 
	}	
	  
	/**
	 * @return the NodeComponentService
	 */
	public NodeComponentService getNodeComponentService() {
		return (NodeComponentService) getBean("nodeComponentService");

	}
}
