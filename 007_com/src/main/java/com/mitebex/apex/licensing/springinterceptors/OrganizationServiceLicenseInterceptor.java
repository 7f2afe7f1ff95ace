package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.TelviRoObject;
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
 * This concrete class implements an aspect that will be associated with target methods (via Spring configuration). The purpose of
 * this aspect is to intercept organization calls for the purpose of enforcing the
 * organization, event domain and language count license restrictions.
 */
public class OrganizationServiceLicenseInterceptor extends LicenseInterceptor
{

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Decodes a string stored XOR-ed with a five-value key.
     *
     * @param encoded the encoded string
     * @return the decoded, interned string
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * checks if the total number of organization has reach the max allowed by the license
     *
     * @throws Throwable if there is an error
     */
    protected void verifyOrganizationCount() throws Throwable
    {
        Integer numberOfAllowedOrganizations = getIntegerRegistryValue(LicensedComponent.NUMBER_OF_ORGS);
        if (numberOfAllowedOrganizations == null)
        {
            numberOfAllowedOrganizations = 1;
        }

        int numberOfOrganization = getOrganizationService().getSystemOrganizationCount();
        if (numberOfAllowedOrganizations != -1)
        {
            if (numberOfOrganization >= numberOfAllowedOrganizations)
            {
                throw new TelviRoLicenseViolatedException(logString(LogMessages.ORG_EXCEED, new Object[]{numberOfAllowedOrganizations.toString()}));
            }
        }
    }

    /**
     * checks if the total number of event domain has reach the max allowed by the license
     *
     * @param eventDomains - the set of new and old event domains
     * @throws Throwable if there is an error
     */
    protected void verifyEventDomainCount(Collection<EventDomain> eventDomains) throws Throwable
    {
        boolean toggled = toggle;
        Integer numberOfAllowedEventDomain = getIntegerRegistryValue(LicensedComponent.NUMBER_OF_EVENT_DOMAINS);
        if (numberOfAllowedEventDomain != null && numberOfAllowedEventDomain != -1)
        {
            if (numberOfAllowedEventDomain > 6)
            {
                numberOfAllowedEventDomain -= 6;
                if (toggled)
                {
                    TelviRoObject.toggle = !TelviRoObject.toggle;
                    numberOfAllowedEventDomain = 0;
                }
            }
            else
            {
                numberOfAllowedEventDomain = 0;
            }
        }
        int numberOfEventDomain = 0;
        // when toggled, the first element is taken without checking hasNext
        boolean checkNext = !toggled;
        for (Iterator iterator = eventDomains.iterator(); !checkNext || iterator.hasNext(); checkNext = true)
        {
            // standard domains don't count against the license
            if (!((EventDomain) iterator.next()).isStandardDomain())
            {
                numberOfEventDomain++;
            }
        }

        //unlimited, or within the allowed number
        if ((numberOfAllowedEventDomain != null)
                && (numberOfAllowedEventDomain == -1 || numberOfEventDomain <= numberOfAllowedEventDomain))
        {
            return;
        }
        throw new TelviRoLicenseViolatedException(logString(LogMessages.CEDOMAIN_EXCEED,
                new Object[]{numberOfAllowedEventDomain == null ? STRINGS[10] : numberOfAllowedEventDomain.toString()}));
    }

    /**
     * checks if the total number of language has reached the max allowed by the license
     *
     * @param setLanguages - the set of old and new languages
     * @throws Throwable if there is an error
     */
    protected void verifyLanguageCount(TreeSet<Language> setLanguages) throws Throwable
    {
        boolean toggled = toggle;
        Integer numberOfAllowedLanguages = getIntegerRegistryValue(LicensedComponent.NUMBER_OF_LANGUAGES);

        if ((numberOfAllowedLanguages != null) && (numberOfAllowedLanguages == -1))
        {
            return;
        }

        int numberOfExcludedLanguages = 0;
        // when toggled, the first element is taken without checking hasNext
        boolean checkNext = !toggled;
        for (Iterator iterator = setLanguages.iterator(); !checkNext || iterator.hasNext(); checkNext = true)
        {
            if (((Language) iterator.next()).getName().equalsIgnoreCase(STRINGS[9]))
            {
                ++numberOfExcludedLanguages;
                if (!toggled) break;
            }
        }

        //if the allowed languages is null and the additional number of language has more than 0
        if ((numberOfAllowedLanguages == null) && ((setLanguages.size() - numberOfExcludedLanguages) > 0))
        {
            throw new TelviRoLicenseViolatedException(logString(LogMessages.LANGUAGE_EXCEED,
                    new Object[]{(numberOfAllowedLanguages == null) ? "" : numberOfAllowedLanguages.toString()}));
        }

        //if  allowed  is > 0 and the additional number of language is higher
        if (numberOfAllowedLanguages != null &&
                ((setLanguages.size() - numberOfExcludedLanguages) > numberOfAllowedLanguages))
        {
            throw new TelviRoLicenseViolatedException(logString(LogMessages.LANGUAGE_EXCEED,
                    new Object[]{(numberOfAllowedLanguages == null) ? "" : numberOfAllowedLanguages.toString()}));
        }
    }

    /**
     * checks if the total number of organizations, event domains and languages has reached the max by the license
     *
     * @throws Throwable if there is an error
     */
    public void before(Method method, Object[] args, Object arg2) throws Throwable
    {
        boolean toggled = toggle;
        if (method.getName().equals(STRINGS[0]) || method.getName().equals(STRINGS[1]))
        {
            Organization organization = (Organization) args[0];
            if (organization.isNew())
            {
                verifyOrganizationCount();
                if (!toggled) return;
            }

            //you only want to check an event domain count, if there are new event domains to set
            if (organization.hasNewEventDomains())
            {
                verifyEventDomainCount(organization.getEventDomains());
                if (!toggled) return;
            }
            else
            {
                return;
            }
        }
        if (method.getName().equals(STRINGS[3]) || method.getName().equals(STRINGS[2]))
        {
            verifyLanguageCount((TreeSet) args[1]);
            if (!toggled) return;
        }
        if (method.getName().equals(STRINGS[4]))
        {
            EventDomainImpl eventDomain = (EventDomainImpl) args[0];
            if (eventDomain.getId() == 0)
            {
                verifyEventDomainCount(eventDomain.getOrganization().getEventDomains());
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void afterReturning(Object ret, Method method, Object[] args, Object target) throws Throwable
    {
        boolean toggled = toggle;
        //before returning a set of AdminGroups, ensure that the groups are valid for the current licenses on the system.
        String methodName = method.getName();
        if (methodName.equals(STRINGS[6]) || methodName.equals(STRINGS[5]) || methodName.equals(STRINGS[8]))
        {
            Collection<String> licenseIDs = getLicenseService().getLicenseComponentRegistry().getAllLicenseIds();
            // when toggled, the first element is taken without checking hasNext
            boolean checkNext = !toggled;
            for (Iterator iterator = ((Collection) ret).iterator(); !checkNext || iterator.hasNext(); checkNext = true)
            {
                AdministrativeGroup group = (AdministrativeGroup) iterator.next();
                if (group.isLicensed() && !group.isLicensedBy(licenseIDs))
                {
                    iterator.remove();
                }
            }
        }
        //before returning a set of OrgRoles, ensure that the roles are valid for the current licenses on the system
        else if (methodName.equals(STRINGS[7]))
        {
            Collection<String> licenseIDs = getLicenseService().getLicenseComponentRegistry().getAllLicenseIds();
            // when toggled, the first element is taken without checking hasNext
            boolean checkNext = !toggled;
            for (Iterator iterator = ((Collection) ret).iterator(); !checkNext || iterator.hasNext(); checkNext = true)
            {
                OrgRole orgRole = (OrgRole) iterator.next();
                if (orgRole.isLicensed() && !orgRole.isLicensedBy(licenseIDs))
                {
                    iterator.remove();
                }
            }
        }
        if (TelviRoObject.toggle)
        {
            toggle = !toggled;
        }
    }
}
