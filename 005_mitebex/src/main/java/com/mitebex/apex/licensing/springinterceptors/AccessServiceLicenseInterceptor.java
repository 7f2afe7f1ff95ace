/*
 * Filters the permission list returned by getAllPermissions so that a licensed permission appears
 * only when one of the currently loaded license ids covers it, while unlicensed permissions always
 * stay. The list is trimmed in place through its iterator, so the caller receives the same list
 * object, which must support removal. Calls to other methods pass through untouched.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.access.Permission;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Interceptor for AccessService used to verify License  
 */
public class AccessServiceLicenseInterceptor extends LicenseInterceptor {

	public void before(Method method, Object[] args, Object target) throws Throwable {
	}

	public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {
		
		if (method.getName().equals("getAllPermissions")) {
			Collection<Integer> allLicenseIds =
				getLicenseService().getLicenseComponentRegistry().getAllLicenseIds();

			List<Permission> returnedPermissions =  (List<Permission>) returnValue;

			for (Iterator<Permission> iter = returnedPermissions.iterator(); iter.hasNext();) {
				Permission permission = iter.next();
				if (permission.isLicensed()) {
					if (!permission.isLicensedBy(allLicenseIds)) {
						iter.remove();
					}
				}
			}
			return;
		}						
	}
}
