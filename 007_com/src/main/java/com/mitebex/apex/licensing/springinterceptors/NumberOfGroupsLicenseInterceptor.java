/*
 * Enforces the group limit before a call whose name starts with either of two prefixes creates a
 * new Group. The group is found among the arguments by class name. Under a multi-tenant license,
 * the license value is checked first, then the owning organization's MAX_GROUPS quota against its
 * active group count. Otherwise, the system-wide license is compared with the system's active
 * group count. A violation throws TelviRoLicenseViolatedException before the call runs. Prefixes,
 * the class-name fragment and placeholder text come from STRINGS, filled by the static
 * initializer.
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
	
	/**
	 * 
	 * Checks the group license limit before a new <code>Group</code> is passed to the intercepted method.
	 * With a multi-tenant license the organization's group quota is checked, otherwise the system-wide limit.
	 * A missing license or quota is treated as a violation.
	 **/
	@Override
	public void before(Method method, Object[] params, Object target)
		throws Throwable 
	{
		
		// Both STRINGS[2] and STRINGS[1] are prefixes; unlike the sibling interceptors, no
		// argument position is assumed here.
		if( method.getName().startsWith(STRINGS[2]) 
		|| method.getName().startsWith(STRINGS[1]) ) 
		{
			// Scans every argument rather than only the first, so the Group may sit at any
			// position.
			Group group = getGroup(params);		
			// Groups that already exist are saved without any check.
			if( group != null && group.isNew() ) 
			{
				// The organization is fetched before the license is read, so the group must
				// already carry an organization with an id even when the call then fails for a
				// missing license.
				Organization org = getOrganizationService().getOrganization(group.getOrganization().getId());
				// A null result means the license has no group component, which is treated as a
				// violation and reported with STRINGS[3].
				License maxGroupsCount = getLicense(LicensedComponent.NUMBER_OF_GROUPS);
				if (maxGroupsCount == null)
				{
					throw new TelviRoLicenseViolatedException( logString( LogMessages.GROUP_EXCEED, new Object[]{STRINGS[3]} ) );
				}
				else if(hasMultiTenantLicense())
				{
					// Before any organization is looked at, the license value itself goes through
					// hasGroupQuotaExceededLicense; when that reports true, the message carries
					// the license value.
					if ( hasGroupQuotaExceededLicense(maxGroupsCount.getValue()))
					{
						throw new TelviRoLicenseViolatedException( logString( LogMessages.LICENSE_EXPIRE_LESS_THAN_GROUP_QUOTAS, 
								new Object[]{String.valueOf(maxGroupsCount.getValue())}));
					}
					else
					{
						OrgQuota maxQuota = org.getQuota(QuotaType.MAX_GROUPS);
						// A missing quota throws and an unlimited quota passes. Otherwise the
						// quota's meetsOrExceedsValue test runs against this organization's active
						// group count, and a true result throws.
						if(maxQuota == null || (!maxQuota.isUnlimited() && maxQuota.meetsOrExceedsValue(getGroupService().getActiveGroupCountByOrg( org))))
						{
							throw new TelviRoLicenseViolatedException( logString( LogMessages.GROUP_EXCEED, 
																						new Object[]{maxQuota == null ? STRINGS[3] 
																									: maxQuota.getQuotaValue().toString()} ) );
							
						}
					}
				} else if(!maxGroupsCount.isUnlimited() &&
						  maxGroupsCount.meetsOrExceedsValue(getGroupService().getSystemActiveGroupCount()))
				{
					// Here the license value is always present, so no placeholder is needed in the
					// message.
					throw new TelviRoLicenseViolatedException( logString( LogMessages.GROUP_EXCEED, new Object[]{maxGroupsCount.getValue().toString()}));
				}
			} 
		}
	}
	
	/**
	 * NOP
	 */
	@Override
	public void afterReturning(Object returnValue, Method method, Object[] params,
			Object target) throws Throwable 
	{
		//Nothing to do here
	}
	/**
	 * Return the <code>Group</code> object in the array of method <code>params</code>
	 * @param params the arguments of the intercepted method
	 * @return the first argument whose class name matches, or <code>null</code> if none does
	 */
	public Group getGroup( Object[] params ) 
	{
		// Returns on the first match, so a second Group argument is never seen.
		for (Object p : params ) 
		{
			// Matches on the class name containing STRINGS[0], not on the declared type, so any
			// class whose name holds that fragment is cast to Group.
			if( p.getClass().getName().indexOf(STRINGS[0]) >= 0) 
			{
				return (Group)p;
			}
		}
		return null;
	}
    /**
     * Set once by the static block: 0 is the class-name fragment, 1 and 2 are method-name
     * prefixes, and 3 is the message argument for a missing license or quota.
     */
    private static final String[] STRINGS;
    static
    {
        // Produces the four entries in index order. Each pass XORs every char of encoded with one
        // of five keys picked by position % 5, interns the string and stores it.
        String[] decoded = new String[4];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int step = -1;
        outer: while (true)
        {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int remaining = length;
            char[] buffer = chars;
            int decodedFlag;
            if (length <= 1) {
                decodedFlag = 0;
            } else {
                decodedFlag = 1;
            }
            while (true)
            {
                if (decodedFlag == 0)
                {
                    char[] work = buffer;
                    int offset = position;
                    while (true)
                    {
                        char c = work[offset];
                        int key;
                        switch (position % 5)
                        {
                        case 0:
                            key = 29;
                            break;
                        case 1:
                            key = 2;
                            break;
                        case 2:
                            key = 89;
                            break;
                        case 3:
                            key = 32;
                            break;
                        default:
                            key = 56;
                            break;
                        }
                        work[offset] = (char) (c ^ key);
                        position++;
                        if (remaining != 0) {
                            break;
                        }
                        work = buffer;
                        offset = remaining;
                    }
                    decodedFlag = 1;
                    continue;
                }
                if (remaining <= position)
                {
                    String value = new String(buffer).intern();
                    // Step -1 fills index 0 and each later step the next slot; step 2 fills index
                    // 3 and publishes the array as STRINGS.
                    switch (currentStep)
                    {
                    case 0:
                        target[index] = value;
                        target = decoded;
                        index = 2;
                        encoded = "";
                        step = 1;
                        continue outer;
                    case 1:
                        target[index] = value;
                        target = decoded;
                        index = 3;
                        encoded = "";
                        step = 2;
                        continue outer;
                    case 2:
                        target[index] = value;
                        STRINGS = decoded;
                        break outer;
                    default:
                        target[index] = value;
                        target = decoded;
                        index = 1;
                        encoded = "";
                        step = 0;
                        continue outer;
                    }
                }
                decodedFlag = 0;
            }
        }
    }
}
