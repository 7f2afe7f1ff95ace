/*
 * Guards organization service calls against the organization-count, event-domain and language
 * licenses, and trims returned administrative groups and org roles to those covered by registered
 * licenses. before() dispatches on exact method names held in STRINGS, while afterReturning()
 * removes unlicensed entries from the returned collection in place through its iterator. Registry
 * quotas are read with getIntegerRegistryValue, and a value of -1 means unlimited in every check.
 * A null value behaves differently per check: it becomes 1 for organizations and is a violation
 * for event domains and for any language except the one matching STRINGS[6].
 */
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
 * This is the interceptor for the OrganizationService.  It provides interception and verification for the
 * CREATE ORGANIZATION, EVENT DOMAIN and LANGUAGE licenses.
 */
public class OrganizationServiceLicenseInterceptor extends LicenseInterceptor {

	/**
	 * Entries are compared with method names in before() and afterReturning(), and entry 0 is the
	 * message value for a missing event-domain quota.
	 */
	private static final String[] STRINGS=Constants.register(new String[] {
		"ov!s}lu", "qeoslvp\"", "ov!wuueosb", "ov!wule{olo|v@m{zemom~", "qeoslv[m]", "qeoslv[}oe{v|",
		"qwlv~exz!suo}", "qeoslv\"", "ov!m{~^cvl^m{}guo", "ov!m{~^omvo", "ov!m{~" 
		
	});
	protected void verifyOrganizationCount() throws Throwable {
		// test the license.
		
		Integer oCount = (Integer)getIntegerRegistryValue(LicensedComponent.NUMBER_OF_ORGS);
		// A missing organization quota defaults to 1, so only one organization is allowed.
		oCount = oCount == null ? 1 : oCount;
		int orgCount = getOrganizationService().getSystemOrganizationCount();
		if (oCount != -1) {
			// The check compares the existing count before the new organization is added: with a
			// quota of 3 and 3 organizations, the call throws.
			if (orgCount >= oCount) {
				throw new TelviRoLicenseViolatedException(logString(LogMessages.ORG_EXCEED,oCount.toString()));
			}
		}
	}

	protected void verifyEventDomainCount(Collection<EventDomain> evts) throws Throwable
	{
		Integer evtQuota = (Integer)getIntegerRegistryValue(LicensedComponent.NUMBER_OF_EVENT_DOMAINS);
		
		// The six standard event domains are not counted against the quota.
		if (evtQuota != null && evtQuota != -1) {
			// Standard domains are not counted, so a quota of 8 leaves 2 custom domains, and any
			// quota of 6 or less leaves 0.
			if (evtQuota > 6) {
				evtQuota = evtQuota - 6;
			}
			else {
				evtQuota = 0;
			}
		}

		int newEvts = 0;
		for ( Iterator iv = evts.iterator(); iv.hasNext();) {
			EventDomain evt = (EventDomain)iv.next();
			// Only non-standard domains in the collection count toward newEvts.
			if (!evt.isStandardDomain()) {
				++newEvts;
			}
		}
		// A null quota always throws, even when there are no custom domains; otherwise a quota of
		// 8 with 3 custom domains throws because 3 > 2.
		if ((evtQuota == null || (evtQuota != -1 && (newEvts > evtQuota)))) {
			throw new TelviRoLicenseViolatedException(logString(LogMessages.CEDOMAIN_EXCEED,evtQuota == null ? STRINGS[0]: evtQuota.toString()));
		}
	}

	protected void verifyLanguageCount(TreeSet<Language> langs) throws Throwable {
		int baseLangs = 0;
		Integer langQuota = (Integer)getIntegerRegistryValue(LicensedComponent.NUMBER_OF_LANGUAGES);
		// Unlimited quota: skips the count entirely.
		if (langQuota != null && langQuota == -1) {
			return;
		}

		// test the license.
		for ( Iterator iv = langs.iterator(); iv.hasNext();) {
			Language lang = (Language)iv.next();
			// At most one language matching STRINGS[6] is left out of the count, because the loop
			// stops at the first match.
			if (lang.getName().equalsIgnoreCase(STRINGS[6])) {
				++baseLangs;
				break;
			}
		}

		// With quota 2, a set of 4 that holds the excluded language counts 3 and throws; with no
		// quota, any other language throws.
		if ((langQuota == null && (langs.size() - baseLangs > 0)) || (langQuota != null && (langs.size() - baseLangs > langQuota))) {
			throw new TelviRoLicenseViolatedException(logString(LogMessages.LANGUAGE_EXCEED,
					langQuota == null ? "" :langQuota.toString()));
		}
	}
 
	
    public void before(Method method, Object[] mobjects, Object object) throws Throwable {
    	// A new organization is checked only against the organization count; an existing one is
    	// checked for event domains only when it reports new ones.
    	if (method.getName().equals(STRINGS[2]) || method.getName().equals(STRINGS[5])) {
    		Organization org = (Organization)mobjects[0];
    		if (org.isNew()) {
    			verifyOrganizationCount(); // Throws if count exceeded.
    		}

			else if (org.hasNewEventDomains()) {
    			verifyEventDomainCount(org.getEventDomains());  // Throws if count exceeded.
    		}
    	}

    	else if (method.getName().equals(STRINGS[3]) || method.getName().equals(STRINGS[4])) {
    		// These calls must pass the language set as their second argument, and it must be a
    		// TreeSet.
    		verifyLanguageCount((TreeSet)mobjects[1]);
    	}

    	else if (method.getName().equals(STRINGS[1])) {
    		EventDomainImpl evt = (EventDomainImpl)mobjects[0];
    		// Only an event domain with id 0 is checked, against the event domains of its
    		// organization.
    		if (evt.getId() == 0) {//id为0的才是新增的event domain
				verifyEventDomainCount(evt.getOrganization().getEventDomains()); // Throws if count exceeded.
    		}
    	}
    }

    public void afterReturning(Object object, Method method, Object[] objects, Object object1) throws Throwable {
    	
    	// The return value must be a modifiable collection of AdministrativeGroup, because entries
    	// are removed from it directly.
    	if (method.getName().equals(STRINGS[9]) || method.getName().equals(STRINGS[10]) || method.getName().equals(STRINGS[8])) {
    		Collection<Long> licenseIds=getLicenseService().getLicenseComponentRegistry().getAllLicenseIds();
    		Collection<AdministrativeGroup> groups=(Collection<AdministrativeGroup>)object;
    		for (Iterator iv = groups.iterator(); iv.hasNext();) {
				AdministrativeGroup group = (AdministrativeGroup)iv.next();
				// Unlicensed groups are always kept; a licensed group is kept only if one of the
				// registered license ids covers it.
				if(group.isLicensed() && !group.isLicensedBy(licenseIds))
					iv.remove();
			}
    	}
    	else
    	
    	if (method.getName().equals(STRINGS[7])) {
    		// Same filtering as for groups, applied to the returned OrgRole collection.
    		Collection<Long> licenseIds=getLicenseService().getLicenseComponentRegistry().getAllLicenseIds();
    		Collection<OrgRole> roles=(Collection<OrgRole>)object;
    		for (Iterator iv = roles.iterator(); iv.hasNext();) {
				OrgRole role = (OrgRole)iv.next();
				if(role.isLicensed() && !role.isLicensedBy(licenseIds))
					iv.remove();
			}
    	}
    	
    	
    }
}
