/*
 * Rejects saving people beyond licensed or per-organization limits, running before service calls
 * whose names start with saveOrUpdatePerson, persist or addCustomField. The first argument is cast
 * to the person being saved. A new person is checked against the user limit. Any person with
 * mobile access, new or existing, is then checked against the mobile gateway user limit. Under a
 * multi-tenant license both checks use the organization's quota after a license-level quota check;
 * otherwise the license value is compared with a count. Violations throw
 * TelviRoLicenseViolatedException with a logged message, and afterReturning does nothing.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.QuotaType;
import com.mitebex.apex.model.location.OrgQuota;
import com.mitebex.apex.model.location.Organization;

import java.lang.reflect.Method;

/**
 * This class implements a {@link LicenseInterceptor} that will verify the number of maximum users based
 * on license restrictions.
 */
public class NumberOfUsersLicenseInterceptor extends LicenseInterceptor {

	/*
	 * Throws an exception if saving the person would exceed the licensed or quota limits
	 * for users or mobile gateway users, otherwise it returns
	 */
	public void before(Method method, Object[] args, Object target)
			throws Throwable {
		if (method.getName().startsWith("saveOrUpdatePerson") || method.getName().startsWith("persist") || method.getName().startsWith("addCustomField")) {
            Person p = (Person) args[0];
            // The organization is reloaded through the service by id, so p.getOrganization() must
            // not be null; a null person leaves org null, and both later checks then skip it.
            Organization org = p == null ? null : getOrganizationService().getOrganization(p.getOrganization().getId());

            if(p!=null && p.isNew()) {
                OrgQuota quota = org.getQuota(QuotaType.MAX_USERS);
            	License license = getLicense(LicensedComponent.NUMBER_OF_USERS);
            	
            	// Without a NUMBER_OF_USERS license no new person can be saved at all, and the
            	// message shows "None".
            	if(license==null) throw new TelviRoLicenseViolatedException(logString(LogMessages.PERSON_EXCEED,new Object[]{"None"}));
				
            	if(hasMultiTenantLicense()) {
					if (hasUserQuotaExceededLicense(license.getValue())) {
						throw new TelviRoLicenseViolatedException(logString(LogMessages.LICENSE_EXPIRE_LESS_THAN_USER_QUOTAS,new Object[]{String.valueOf(license.getValue())}));
					}
					
					// Because && binds tighter than ||, a missing quota always throws and an
					// unlimited quota always passes. Otherwise the active person count for the
					// organization is compared with the quota.
					if(quota==null || !quota.isUnlimited() && quota.meetsOrExceedsValue(getPersonService().getActivePersonCountByOrg(org))) {
            			throw new TelviRoLicenseViolatedException(logString(LogMessages.PERSON_EXCEED,new Object[]{(quota==null?"None":quota.getQuotaValue().toString())}));
            		}

            	} else if(!license.isUnlimited() && license.meetsOrExceedsValue(getPersonService().getSystemActivePersonCount())) {
            		throw new TelviRoLicenseViolatedException(logString(LogMessages.PERSON_EXCEED,new Object[]{license.getValue().toString()}));
            	}
            }

            // The mobile gateway user limit is checked for persons with mobile access, except when
            // saveOrUpdatePerson is called with the login flag set for a super or company admin
            boolean login = false;
           // The login flag is read only from two-argument saveOrUpdatePerson calls whose second
           // argument is a Boolean. Every other call leaves it false.
           if(method.getName().startsWith("saveOrUpdatePerson") && args.length==2 && args[1] != null && args[1] instanceof Boolean) {
               login = ((Boolean) args[1]).booleanValue();
            }
            
            // Only login saves of super or company admins skip this check, so other existing users
            // with mobile access are rechecked on every save.
            if(!(login && p != null && (p.isSuperAdmin() || p.isCompanyAdmin())) && p != null && p.getHasMobileAccess()) {
            	License license = getLicense(LicensedComponent.NUMBER_OF_MOBILE_GATEWAY_USERS);
            	
               	if(license==null) throw new TelviRoLicenseViolatedException(logString(LogMessages.MOBILE_GATEWAY_USER_EXCEED,new Object[]{"None"}));

               	int numberOfMobileUsers = 0;
               	// New persons are counted against the whole organization. Existing ones pass their
               	// own id to the ExcluseUser query.
               	if(p.isNew()) {
               		numberOfMobileUsers = getPersonService().getNumberOfMobileGatewayUsersByOrg(p.getOrganization());
               	} else {
               		numberOfMobileUsers = getPersonService().getNumberOfMobileGatewayUsersExcluseUserByOrg(p.getId(), p.getOrganization());
               	}

            	if(hasMultiTenantLicense()) {
					if (hasMobileUserQuotaExceededLicense(license.getValue())) {
						throw new TelviRoLicenseViolatedException(logString(LogMessages.LICENSE_EXPIRE_LESS_THAN_MOBILE_USER_QUOTAS,new Object[]{String.valueOf(license.getValue())}));
					}
					
					OrgQuota quota = org.getQuota(QuotaType.MAX_MOBILE_GATEWAY_USERS);
					
            		// Same null and unlimited handling as the user quota, with the mobile count
            		// computed above.
            		if(quota==null || !quota.isUnlimited() && quota.meetsOrExceedsValue(numberOfMobileUsers)) {
            			throw new TelviRoLicenseViolatedException(logString(LogMessages.MOBILE_GATEWAY_USER_EXCEED,new Object[]{(quota==null?"None":quota.getQuotaValue().toString())}));
            		}
            	} else if(!license.isUnlimited() && license.meetsOrExceedsValue(numberOfMobileUsers)) {
            		throw new TelviRoLicenseViolatedException(logString(LogMessages.MOBILE_GATEWAY_USER_EXCEED,new Object[]{license.getValue().toString()}));
            	}
            }
        }
	}

	@Override
	public void afterReturning(Object returnValue, Method method,
			Object[] args, Object target) throws Throwable {
		// not used
	}
}
