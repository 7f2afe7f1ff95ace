/*
 * Enforces the licensed maximum of device engines per category when a new node component is saved.
 * Before saveOrUpdate runs, a new component is classified as a text, voice, SIP or BES engine,
 * tested in that order, and the active count for that category is compared with the licensed
 * maximum. Components that are not new, or that are none of these kinds, are saved without a
 * check.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.component.DeviceEngineCategoryType;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.services.view.NodeComponentService;

import java.lang.reflect.Method;

public class NodeComponentServiceLicenseInterceptor extends LicenseInterceptor {

  /* (non-Javadoc)
   * @see org.springframework.aop.MethodBeforeAdvice#before(java.lang.reflect.Method, java.lang.Object[], java.lang.Object)
   */
  public void before(Method method, Object[] args, Object target) throws Throwable {
	  
	  if (method.getName().equals("saveOrUpdate")) {
		  
		NodeComponentModel nodeComponent = (NodeComponentModel)args[0];
		if (nodeComponent != null && nodeComponent.isNew()) {
			if (nodeComponent.isTextEngine()) { 
				checkNumberOfEngines(DeviceEngineCategoryType.TEXT);
			} else if (nodeComponent.isVoiceEngine()) {
				checkNumberOfEngines(DeviceEngineCategoryType.VOICE);
			} else if (nodeComponent.isSIPEngine()) {
				checkNumberOfEngines(DeviceEngineCategoryType.SIP);
			} else if (nodeComponent.isBESEngine()) {
				checkNumberOfEngines(DeviceEngineCategoryType.BES);
			}
		}
      }
  }


	/**
	 * Passes when the limit is -1, when no current count is reported, or when the current count is
	 * still below the limit. A missing limit always fails and shows as None in the message.
	 * Example: a limit of 2 with 2 active engines throws, while 1 active engine lets the new one
	 * be saved.
	 */
	protected void checkNumberOfEngines(DeviceEngineCategoryType engineType) {

		Integer allowedEngines = getLicenseService().getValidMaxDeviceEngineOfType(engineType);
		NodeComponentService componentService = getNodeComponentService();
		Integer currentEngines = componentService.getSystemActiveDeviceEngineCount(engineType);

		// -1 indicates unlimited number of engines so verification is not needed
		if
			(allowedEngines != null &&
					(allowedEngines.intValue() == -1 || 
							(currentEngines == null || 
							 currentEngines.intValue() < allowedEngines.intValue()))
		) {
			return;
		} else {
			throw new TelviRoLicenseViolatedException("Maximum number of " + engineType
																				+ " Device Engines Allowed (" + (allowedEngines == null ? "None" : allowedEngines) + 
																				") exceeded.");

		}
	}


  /* (non-Javadoc)
   * @see org.springframework.aop.AfterReturningAdvice#afterReturning(java.lang.Object, java.lang.reflect.Method, java.lang.Object[], java.lang.Object)
   */
  public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
  }

	public NodeComponentService getNodeComponentService() {
        return (NodeComponentService) getBean("nodeComponentService");
    }
	
}
