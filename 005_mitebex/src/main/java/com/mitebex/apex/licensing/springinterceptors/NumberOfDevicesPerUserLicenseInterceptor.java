/*
 * Limits how many devices one owner may have. Before any saveOrUpdate* or persist* call whose
 * first argument is a Device, a new device is rejected when NUMBER_OF_DEVICES_PER_USER is missing,
 * or when the limit is not -1 and the owner's device count already reaches it.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.services.view.DeviceService;

import java.lang.reflect.Method;

public class NumberOfDevicesPerUserLicenseInterceptor extends LicenseInterceptor {

  public void before(Method method, Object[] args, Object target) throws Throwable {
	  if ((method.getName().startsWith("saveOrUpdate") || 
			  method.getName().startsWith("persist")) &&
			  args[0] instanceof Device) {
		  Device d = (Device) args[0];			
		  if (d.isNew()) {
			  Integer value = getIntegerRegistryValue(LicensedComponent.NUMBER_OF_DEVICES_PER_USER);

			  // Example: with a limit of 2 and an owner who already holds 2 devices, the third is
			  // refused; the count is taken before the save, hence >=.
			  if (value == null || (value.intValue() != -1 && (getDeviceService().getDeviceCount(d.getOwner()) >= value.intValue()))) {
			   	 throw new TelviRoLicenseViolatedException	(logString(
			   			 LogMessages.DEVICE_EXCEED, 
			   			 value == null ? "None" : value.toString()));
			  }
		  }
      }
  }

	public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
	}

	private DeviceService getDeviceService() {
        return (DeviceService) getBean("deviceService");    
	}
}
