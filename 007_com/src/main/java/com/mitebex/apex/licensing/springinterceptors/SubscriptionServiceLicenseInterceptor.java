/*
 * Enforces a subscription-domain license limit before an intercepted call. It compares the call's
 * active domain count for the organization, taken from the SubscriptionService bean, with a
 * registry value. The STRINGS table is filled by decode in the static initializer.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.services.view.SubscriptionService;

import java.lang.reflect.Method;

public class SubscriptionServiceLicenseInterceptor extends LicenseInterceptor
{
    public void before(Method method, Object args[], Object target) throws Throwable
    {
        if (method.getName().equals(STRINGS[0]))
        {
            SubscriptionDomain domain = (SubscriptionDomain)args[0];
            // Only a non-null domain whose id is 0 is checked. Any other domain passes without the
            // license lookup.
            if (domain != null && domain.getId() == 0L)
            {
                Integer license = getIntegerRegistryValue(LicensedComponent.NUMBER_OF_SUBSCRIPTION_PANELS);
                // A missing registry value fails closed, so the message always falls back to
                // STRINGS[1].
                if (license == null)
                    throw new TelviRoLicenseViolatedException(logString(LogMessages.SUBDOMAIN_EXCEED, new Object[] {
                        license != null ? license.toString() : STRINGS[1]
                    }));
                // A value of -1 skips the count.
                if (license.intValue() == -1)
                    return;
                // For example, with a limit of 5, an organization with 5 active domains throws and
                // one with 4 proceeds.
                if (getSubscriptionService().getSystemActiveSubscriptionDomainCount(domain.getOrganization()) >= license.intValue())
                    throw new TelviRoLicenseViolatedException(logString(LogMessages.SUBDOMAIN_EXCEED, new Object[] {
                        license != null ? license.toString() : STRINGS[1]
                    }));
            }
        }
    }

    /**
     * Nothing is checked after the call returns.
     */
    public void afterReturning(Object target, Method method, Object args[], Object retValue) throws Throwable {}

    public SubscriptionService getSubscriptionService()
    {
        // The bean is looked up on every call rather than cached.
        return (SubscriptionService)getBean(STRINGS[2]);
    }

    private static final String STRINGS[];
    
    static 
    {
        // Decode the obfuscated string table
        STRINGS = new String[] {
            decode(""), decode(""), decode("")
        };
    }

    // XORs each character with a key chosen by its position modulo 5
    private static String decode(String s)
    {
        char ac[] = s.toCharArray();
        for (int i = 0; i < ac.length; i++)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 74;
                break;

            case 1:
                key = 69;
                break;

            case 2:
                key = 96;
                break;

            case 3:
                key = 25;
                break;

            default:
                key = 5;
                break;
            }
            ac[i] = (char)(ac[i] ^ key);
        }
        // XOR with the same key restores the character, so this routine also encodes, and the
        // output length matches the input length.
        return new String(ac).intern();
    }
}
