package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.QuotaType;
import com.mitebex.apex.model.location.OrgQuota;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Group;

import java.lang.reflect.Method;

/**
 * Implementation of a method interceptor for group saving methods for handling
 * number of escalation groups licensing.
 */
public class NumberOfGroupsLicenseInterceptor extends LicenseInterceptor {
	
	/* (non-Javadoc)
	 * @see org.springframework.aop.MethodBeforeAdvice#before(java.lang.reflect.Method, java.lang.Object[], java.lang.Object)
	 */
	public void before(Method method, Object[] args, Object target) throws Throwable {

		/**
         * Check the escalation group license information ...
         */
		if (method.getName().startsWith("saveOrUpdateGroup") || method.getName().startsWith("persistGroup") || method.getName().startsWith("addGroupFromScenario")) {
        	// Takes the first argument whose class name contains "Group"; when there is none, no
        	// check is made.
        	Group group = getGroup(args);
        	
        	//check for the save and update of a new Group..
        	if (group != null && group.isNew()) {
        		// Reloads the organization by id, so the group must already carry an organization.
        		Organization org = getOrganizationService().getOrganization(group.getOrganization().getId());
        		License license = getLicense(LicensedComponent.NUMBER_OF_GROUPS);
        		
                // Without a group license, every new group is rejected.
                if (license == null) {
                	throw new TelviRoLicenseViolatedException(logString(LogMessages.GROUP_EXCEED, new Object[] { "None" }));
                }
                
                //check the group quotas
                if (hasMultiTenantLicense()) {
                	// In multi-tenant mode, the license must first cover the sum of all
                	// organization group quotas. After that, the organization's own quota must not
                	// be reached.
                	if (hasGroupQuotaExceededLicense(license.getValue())) {
                    	throw new TelviRoLicenseViolatedException(logString(LogMessages.LICENSE_EXPIRE_LESS_THAN_GROUP_QUOTAS, new Object[] { String.valueOf(license.getValue()) }));
                	}
                	
                	//Check the Group quota..
                	OrgQuota quota = org.getQuota(QuotaType.MAX_GROUPS);
                	// && binds tighter than ||, so a missing quota always rejects. Otherwise it
                	// rejects when the quota is limited and the organization's active group count
                	// meets or exceeds it.
                	if (quota == null || !quota.isUnlimited() && quota.meetsOrExceedsValue(getGroupService().getActiveGroupCountByOrg(org))) {
                    	throw new TelviRoLicenseViolatedException(logString(LogMessages.GROUP_EXCEED, new Object[] { quota == null ? "None" : quota.getQuotaValue().toString() }));
                	}
                }
                else {
                	// With a single tenant, the system-wide active group count is compared
                	// directly with the license value.
                	if (!license.isUnlimited() && license.meetsOrExceedsValue(getGroupService().getSystemActiveGroupCount())) {
                    	throw new TelviRoLicenseViolatedException(logString(LogMessages.GROUP_EXCEED, new Object[] { license.getValue().toString() }));
                	}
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
     * @param args the arguments passed to the method.
     * @return The Group found in the arguments passed into the method.
     */
    public Group getGroup(Object[] args) {
        for (int i = 0; i < args.length; i++) {
        	Object o = args[i];
            // Matches on the class name substring, so any class whose name contains "Group" is
            // cast. Every argument must be non-null, since getClass is called on each.
            if (o.getClass().getName().indexOf("Group") >= 0) {
            	return (Group)o;
            }
        }
        return null;
    }    
}
