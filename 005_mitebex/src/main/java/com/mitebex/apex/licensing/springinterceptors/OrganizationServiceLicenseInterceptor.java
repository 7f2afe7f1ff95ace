package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainImpl;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.location.Organization;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * This class implements a {@link LicenseInterceptor} that will verify the number of maximum 
 * Organizations and Event Domains based on license restrictions.
 */
public class OrganizationServiceLicenseInterceptor extends LicenseInterceptor {

    /**
     * Verifies that another organization may be added.
     * 
     * @throws Throwable if the limit has been exceeded
     */
    protected void verifyOrganizationCount() throws Throwable {
        // A missing value allows one organization and -1 means unlimited. The current count
        // excludes the new one, so a limit of 3 with 3 organizations refuses the fourth.
        Integer numberofLicensedOrgs = getIntegerRegistryValue(LicensedComponent.NUMBER_OF_ORGS);
        //if null set number to 1
        if(numberofLicensedOrgs==null) numberofLicensedOrgs = 1;

        //the current count
        int currentOrgCount = getOrganizationService().getSystemOrganizationCount();
        //make sure the license allows it
        if(numberofLicensedOrgs != -1 && currentOrgCount>=numberofLicensedOrgs)
        		throw new TelviRoLicenseViolatedException(logString(LogMessages.ORG_EXCEED,new Object[]{numberofLicensedOrgs.toString()}));
    }

    /**
     * Verifies that the non-standard event domains are within the licensed limit.
     * 
     * @param domains the event domains to count
     * @throws Throwable if the limit has been exceeded
     */
    protected void verifyEventDomainCount(Collection<EventDomain> domains) throws Throwable {
        Integer maxEventDomains = getIntegerRegistryValue(LicensedComponent.NUMBER_OF_EVENT_DOMAINS);
        
        //use max user domains instead of platform
        if(maxEventDomains != null && maxEventDomains != -1) {
        	// The six platform domains are taken off the licensed value so only user domains are
        	// limited: 10 gives 4, and 6 or less gives 0.
        	if(maxEventDomains>6) maxEventDomains -= 6;
        	else maxEventDomains = 0;
        }
        
        int nonStandardDomainCount=0;
        
        
        // Only non-standard domains count, and the limit is inclusive: a limit of 4 accepts a
        // collection holding 4 of them. A missing value refuses every call.
        for(EventDomain domain : domains) {
        	if(!domain.isStandardDomain()) {
        		nonStandardDomainCount++;
        	}
        }
        
        //throw the exception if there is no license value or the limit is exceeded
		if(!(maxEventDomains != null && (maxEventDomains == -1 || nonStandardDomainCount<=maxEventDomains)))
        		throw new TelviRoLicenseViolatedException(logString(LogMessages.CEDOMAIN_EXCEED,
        				new Object[]{(maxEventDomains==null?"None":maxEventDomains.toString())}));
    }
    
	/**
	 * English is not counted against the language limit. A missing value allows English only and
	 * -1 means unlimited. With a limit of 2, English, French and German pass, but adding Spanish
	 * fails.
	 */
	protected void verifyLanguageCount(TreeSet<Language> languages) throws Throwable {
		int offset=0;
		Integer value = getIntegerRegistryValue(LicensedComponent.NUMBER_OF_LANGUAGES);
		
		if(value != null && value == -1) return; //-1 means unlimited
		
		//find english in the list
		for(Language item : languages) {
			// Matched by name, case-insensitively; at most one English entry is discounted.
			if(item.getName().equalsIgnoreCase("english")) {
				offset++;
				break;
			}
		} //for 
		
		//null means English only and by default we always
		//have to have English available
		if((value==null && (languages.size()-offset)<=0)) return;
		
		//make sure we're within limits
		if (value !=null && (languages.size()-offset)<=value) return;
		
		//stop the log message from being NPE
		throw new TelviRoLicenseViolatedException(logString(LogMessages.LANGUAGE_EXCEED,new Object[]{(value==null?"0":value.toString())}));
	}//verifyLanguageCount

    /**
     * Only the method name selects the check, and each branch assumes its own argument positions.
     */
    public void before(Method method, Object[] args, Object target) throws Throwable {
    	
        if(method.getName().equals("saveOrUpdateOrganization") || method.getName().equals("persistOrganization")) {
            Organization org = (Organization)args[0];
            // A new organization is checked only against the organization count; its event domains
            // are not checked on this save.
            if(org.isNew()) {
            	verifyOrganizationCount();
            } else if(org.hasNewEventDomains()) {
                verifyEventDomainCount(org.getEventDomains());
            }
		} else if (method.getName().equals("saveOrUpdateOrgLanguages") || method.getName().equals("persistOrgLanguages")) {
			// The language set must be the second argument and a TreeSet, or the cast fails.
			verifyLanguageCount((TreeSet<Language>)args[1]);
		} else if (method.getName().equals("saveOrUpdateDomain")) {
            EventDomainImpl eventDomain = (EventDomainImpl)args[0];
            // An id of 0 marks an unsaved domain; edits to existing domains are not counted.
            boolean newDomain = (eventDomain.getId()==0);
            if(newDomain) {
            	verifyEventDomainCount(eventDomain.getOrganization().getEventDomains());
            }
        }
    }

	@Override
	public void afterReturning(Object returnValue, Method method,
			Object[] args, Object target) throws Throwable {
		// Filters the returned collection in place, so callers see only groups that are unlicensed
		// or covered by a registered license id; the collection must support removal through its
		// iterator.
		if (method.getName().equals("getViewableAdministrativeGroupsInOrg") 
				|| method.getName().equals("getFilteredAdministrativeGroupsInOrg")
				|| method.getName().equals("getOtherAdministrativeGroupsInOrg")) {
			
			Collection<Integer> allLicenseIds = getLicenseService().getLicenseComponentRegistry().getAllLicenseIds();
			@SuppressWarnings("unchecked")
			Collection<AdministrativeGroup> groups = (Collection<AdministrativeGroup>)returnValue;
			for (Iterator<AdministrativeGroup> iter = groups.iterator(); iter.hasNext(); ) {
				AdministrativeGroup group = iter.next();
				if (group.isLicensed() && !group.isLicensedBy(allLicenseIds)) {
					iter.remove();
				}
			}
			
			return;
		}  else if (method.getName().equals("getVisibleRolesInOrg")) {
			
			// Same in-place filtering as for groups, applied to roles.
			Collection<Integer> allLicenseIds = getLicenseService().getLicenseComponentRegistry().getAllLicenseIds();
			@SuppressWarnings("unchecked")
			Collection<OrgRole> functions = (Collection<OrgRole>)returnValue;
			for (Iterator<OrgRole> iter = functions.iterator(); iter.hasNext(); ) {
				OrgRole function = iter.next();
				if (function.isLicensed()  && !function.isLicensedBy(allLicenseIds)) {
					iter.remove();
				}
			}
			
			return;
		}
	}
	


}
