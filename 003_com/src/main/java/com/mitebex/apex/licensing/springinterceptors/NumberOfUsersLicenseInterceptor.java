/*
 * Enforces the user-count and mobile-gateway-user licenses before intercepted calls run, throwing
 * TelviRoLicenseViolatedException when a limit is reached. before() acts only on methods whose
 * names start with STRINGS[0], STRINGS[2] or STRINGS[3], and takes the Person from the first
 * argument. A new person is first checked against the NUMBER_OF_USERS license: the organization's
 * MAX_USERS quota when a multi-tenant license is present, otherwise the system-wide active count.
 * A person with mobile access is then checked against the NUMBER_OF_MOBILE_GATEWAY_USERS license
 * in the same two ways, unless the call flags an admin.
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
 * This is the interceptor for a number of users (person) license. This license is based on
 * the number of active person records in the system.
 */
public class NumberOfUsersLicenseInterceptor extends LicenseInterceptor {
	
    /**
     * Takes no settings; services and licenses come from the LicenseInterceptor base.
     */
    public NumberOfUsersLicenseInterceptor(){
    }

    public void before(Method method, Object[] o, Object object) throws Throwable {
    	if (method.getName().startsWith(STRINGS[0]) || method.getName().startsWith(STRINGS[2])||method.getName().startsWith(STRINGS[3]))
    	{
    		// The first argument must be a Person, and the cast fails on anything else.
    		Person person = (Person)o[0];
    		// The organization is loaded once by id and used for both the user quota and the
    		// mobile quota lookups below.
    		Organization org = getOrganizationService().getOrganization(person.getOrganization().getId());
			
    		//对于创建用户来说
    		if (person != null && person.isNew())
    		{
    			//取该组织配置的用户数主体限制
    			OrgQuota orgQuota = org.getQuota(QuotaType.MAX_USERS);
    			License max_users = getLicense(LicensedComponent.NUMBER_OF_USERS);
    			
    			// A missing user license counts as a violation, with STRINGS[1] shown in place of
    			// a limit value.
    			if (max_users == null)
    			{
	    			throw new TelviRoLicenseViolatedException(logString(LogMessages.PERSON_EXCEED, STRINGS[1]));
    			}
    			
    			// With a multi-tenant license the limit comes from the organization's own quota
    			// rather than from the system-wide license value.
    			if (hasMultiTenantLicense())
    			{
    				// Rejects the call when hasUserQuotaExceededLicense reports true for the
    				// license value, before the organization's quota is checked.
    				if (hasUserQuotaExceededLicense(max_users.getValue()) )
	    			{
	    				 throw new TelviRoLicenseViolatedException(logString(LogMessages.LICENSE_EXPIRE_LESS_THAN_USER_QUOTAS, String.valueOf(max_users.getValue())));
	    			}
	    			
	    			//先判断是否存在该组织的实例
	    			if (orgQuota == null || (!orgQuota.isUnlimited() && orgQuota.meetsOrExceedsValue(this.getPersonService().getActivePersonCountByOrg(org)) )) {
		    			// A missing organization quota is a violation, an unlimited one passes,
		    			// and otherwise the organization's active person count is tested.
		    			throw new TelviRoLicenseViolatedException(logString(LogMessages.PERSON_EXCEED, orgQuota == null ? STRINGS[1] :  orgQuota.getQuotaValue().toString()));
		    		}
    			}
    			else if (!max_users.isUnlimited())
	    		{
    				// Without a merged account, one active person is left out of the count, so 11
    				// active persons are tested as 10.
    				int totalActivePersons =getPersonService().isMergedAccount() ? getPersonService().getSystemActivePersonCount() : getPersonService().getSystemActivePersonCount() - 1;
    				// Clamps the count at zero, so a system with no active persons and no merged
    				// account is tested as 0 rather than -1.
    				if (totalActivePersons<0)
    					totalActivePersons = 0;
    				
	    			// The user count has exceeded available room - test the license.
	    			if (max_users.meetsOrExceedsValue(totalActivePersons)) {
	    				throw new TelviRoLicenseViolatedException(logString(LogMessages.PERSON_EXCEED, max_users.getValue().toString()));
	    			}
	    		}
     		}
    		// The flag is read only for STRINGS[0] calls with exactly two arguments whose second
    		// is a non-null Boolean, and otherwise stays false.
    		boolean isSuperMaster = false;
    		if(method.getName().startsWith(STRINGS[0]) && o.length==2 && o[1]!=null && o[1] instanceof Boolean)
    			isSuperMaster = (Boolean)o[1];
    		
    		// Flagged super or company admins skip the mobile user check.
    		if (isSuperMaster &&(person.isSuperAdmin() || person.isCompanyAdmin() ) )
    		{
    			
    		}
    		else if (person != null && person.getHasMobileAccess() )
    		{
    			// Only reached for persons with mobile access; a missing mobile license is a
    			// violation.
    			License nume = getLicense(LicensedComponent.NUMBER_OF_MOBILE_GATEWAY_USERS);
    			
    			if (nume == null)
    			{
	    				throw new TelviRoLicenseViolatedException(logString(LogMessages.MOBILE_GATEWAY_USER_EXCEED, STRINGS[1]));
    			}
    			
    			// The current mobile user count is chosen below according to whether the person is
    			// new.
    			int currentMobileUserCount  = 0;
    			
    			//对应更新用户的时候需要排除自己
    			if (person.isNew())
    			{
    				currentMobileUserCount = getPersonService().getNumberOfMobileGatewayUsersByOrg(person.getOrganization());
    			}
    			else
    			{
    				// An existing person is excluded by id so that saving them again does not
    				// count them against their own slot.
    				currentMobileUserCount = getPersonService().getNumberOfMobileGatewayUsersExcluseUserByOrg(person.getId(),person.getOrganization());
    			}
 				
    			// This branch mirrors the user check: the license-against-quotas test first, then
    			// the MAX_MOBILE_GATEWAY_USERS quota of the organization.
    			if (hasMultiTenantLicense())
    			{
    				if (hasMobileUserQuotaExceededLicense(nume.getValue()) )
	    			{
	    				 throw new TelviRoLicenseViolatedException(logString(LogMessages.LICENSE_EXPIRE_LESS_THAN_MOBILE_USER_QUOTAS, String.valueOf(nume.getValue())));
	    			}
	    			OrgQuota orgQuota = org.getQuota(QuotaType.MAX_MOBILE_GATEWAY_USERS);
    				//先判断是否存在该组织的实例
	    			if (orgQuota == null || (!orgQuota.isUnlimited() && orgQuota.meetsOrExceedsValue(currentMobileUserCount)) )  {
	    				throw new TelviRoLicenseViolatedException(logString(LogMessages.MOBILE_GATEWAY_USER_EXCEED, orgQuota == null ? STRINGS[1] :  orgQuota.getQuotaValue().toString()));
	    			}
    			}
    			
    			else 
    				if (!nume.isUnlimited())
	    			{
	    				// Without a multi-tenant license, a limited license value is compared
	    				// directly with the organization's mobile user count.
	    				if (nume.meetsOrExceedsValue(currentMobileUserCount))
	    				{
		    				throw new TelviRoLicenseViolatedException(logString(LogMessages.MOBILE_GATEWAY_USER_EXCEED, nume.getValue().toString()));
	    				}
	    			}
    		}
    	}
    }

    /**
     * No check runs after the call returns.
     */
    public void afterReturning(Object object, Method method, Object[] objects, Object object1) throws Throwable {
    }
}
