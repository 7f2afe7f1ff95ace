/*
 * Enforces group limits before saveOrUpdateGroup* or persistGroup* stores a new group. Without a
 * NUMBER_OF_GROUPS license, every new group is refused. Under a multi-tenant license, the licensed
 * total must cover the sum of organization group quotas. The group's organization, fetched by id,
 * must also have a MAX_GROUPS quota that its active group count does not yet meet. Without a
 * multi-tenant license, the system-wide active count is checked against the license itself unless
 * it is unlimited.
 */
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

public class NumberOfGroupsLicenseInterceptor extends LicenseInterceptor {

	/* (non-Javadoc)
	 * @see org.springframework.aop.MethodBeforeAdvice#before(java.lang.reflect.Method, java.lang.Object[], java.lang.Object)
	 */
	public void before(Method method, Object[] args, Object target) throws Throwable {

		if (method.getName().startsWith("saveOrUpdateGroup") || 
				method.getName().startsWith("persistGroup")) {
			
			Group group = getGroup(args);
			if (group != null && group.isNew()) {

				Organization org = getOrganizationService().getOrganization(group.getOrganization().getId());

				License license = getLicense(LicensedComponent.NUMBER_OF_GROUPS);
				if (license == null) {
					throw new TelviRoLicenseViolatedException(logString(LogMessages.GROUP_EXCEED, "None"));
				}
				//evaluate if this new group will exceed group quota 
				if (hasMultiTenantLicense()) {
					
					if (hasGroupQuotaExceededLicense(license.getValue())) {
						throw new TelviRoLicenseViolatedException(
								logString(
								LogMessages.LICENSE_EXPIRE_LESS_THAN_GROUP_QUOTAS, String.valueOf(license.getValue())));
					}
						
					OrgQuota quota = org.getQuota(QuotaType.MAX_GROUPS);
					// A missing quota counts as no allowance and rejects the group, showing None
					// in the message.
					if (quota == null || (!quota.isUnlimited() && quota.meetsOrExceedsValue(getGroupService().getActiveGroupCountByOrg(org)))) {
						throw new TelviRoLicenseViolatedException(logString(
								LogMessages.GROUP_EXCEED, quota == null ? "None" : quota.getQuotaValue().toString()));
					}
				} else if (!license.isUnlimited() && license.meetsOrExceedsValue(getGroupService().getSystemActiveGroupCount())) {
					throw new TelviRoLicenseViolatedException(logString(
							LogMessages.GROUP_EXCEED, license.getValue().toString()));
				}
			}
		}
	}

	public void afterReturning(Object returnValue, Method method, Object[] args, Object target) throws Throwable {

	}

	/**
	 * Picks the first argument whose runtime class name contains Group and casts it to Group.
	 * Returns null when no argument matches, which makes before skip every check.
	 */
	public Group getGroup(Object[] args) {

		for (int i=0; i<args.length; i++) {
			Object o = args[i];
			if (o.getClass().getName().indexOf("Group") >= 0) {
				return (Group)o;
			}
		}
		return null;
	}
}
