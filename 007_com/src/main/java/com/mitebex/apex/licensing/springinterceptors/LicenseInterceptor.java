/*
 * Base class for Spring AOP advice that enforces license limits around service calls. Spring
 * injects the ApplicationContext through setApplicationContext. After that, every service or
 * registry getter looks its bean up by a name from names on each call, with no caching. A getter
 * called before injection fails on the null context. Subclasses supply before and afterReturning
 * and use the shared helpers to compare usage counts and quotas with license values.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;

import org.springframework.aop.AfterReturningAdvice;
import org.springframework.aop.MethodBeforeAdvice;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public abstract class LicenseInterceptor extends TelviRoObject implements ApplicationContextAware, MethodBeforeAdvice, AfterReturningAdvice {

    /**
     * Set by Spring when the bean is created; every bean lookup in this class goes through it.
     */
    private ApplicationContext applicationContext;

    protected Object getBean(String beanName) {
        return getApplicationContext().getBean(beanName);
    }

    protected LicenseComponentRegistry getLicenseComponentRegistry() {
        // Each call does a fresh context lookup; hasLicenseRestriction and both integer helpers
        // reach the registry through here.
        return (LicenseComponentRegistry) getBean(names[3]);
    }

    protected Integer getIntegerRegistryValue(LicensedComponent licensedComponent) {
        return getLicenseComponentRegistry().getIntegerValue(licensedComponent);
    }

    protected Integer getValidIntegerRegistryValue(LicensedComponent licensedComponent) {
        return getLicenseComponentRegistry().getIntegerValidValue(licensedComponent);
    }

    protected License getLicense(LicensedComponent licensedComponent) {
        LicenseComponentRegistry registry = getLicenseComponentRegistry();
        return registry.getLicense(licensedComponent);
    }

    protected boolean hasLicenseRestriction(LicensedComponent licensedComponent, int value) {
        return hasLicenseRestriction(getLicense(licensedComponent), value);
    }

    protected boolean hasLicenseRestriction(License license, int value) {
        // Restricted when the license is missing, inactive or expired, or when it is limited and
        // the value has reached its cap: with a cap of 10, value 9 is allowed and value 10 is
        // restricted. Unlimited licenses short-circuit before getValue is read.
        if (license == null || !license.isActive() || license.isExpired() || (!license.isUnlimited() && value >= license.getValue().intValue())) {
            return true;
        }
        return false;
    }

    public LicenseService getLicenseService() {
        return (LicenseService) getBean(names[0]);
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public OrganizationService getOrganizationService() {
        return (OrganizationService) getBean(names[4]);
    }

    public PersonService getPersonService() {
        return (PersonService) getBean(names[2]);
    }

    public GroupService getGroupService() {
        return (GroupService) getBean(names[1]);
    }

    @SuppressWarnings({"HardcodedFileSeparator"})
    public boolean hasMultiTenantLicense() {
        return getLicenseComponentRegistry().isMultiTenantLicense();
    }

    /*
     * This code is used to check whether current installation has multiple companies created
     */
    public boolean hasMultipleCompanies() {

        // More than one organization counts as multiple; zero or one returns false.
        if (getOrganizationService().getNumberOfOrganizations() > 1) {
            return true;
        }
        return false;

    }

    /**
     * Returns true when the allocated count is below the organizations' total user quota:
     * allocated 50 against a quota of 60 gives true. A null count also gives true, and -1 returns
     * false without querying the quota.
     */
    public boolean hasUserQuotaExceededLicense(Integer totalAllocatedUsers) {
        if (totalAllocatedUsers == null) {
            return true;
        }

        if (totalAllocatedUsers == -1) {
            return false;
        }

        Integer totalNumUsers = getOrganizationService().getTotalUserQuota();
        if (totalAllocatedUsers < totalNumUsers) {
            return true;
        }
        return false;
    }

    /**
     * Same rules as the user quota check, compared with the total group quota.
     */
    public boolean hasGroupQuotaExceededLicense(Integer totalAllocatedGroups) {
        if (totalAllocatedGroups == null) {
            return true;
        }

        if (totalAllocatedGroups == -1) {
            return false;
        }

        Integer totalnumGroups = getOrganizationService().getTotalGroupQuota();
        if (totalAllocatedGroups < totalnumGroups) {
            return true;
        }
        return false;
    }

    /**
     * Same rules again, compared with the total mobile user quota.
     */
    public boolean hasMobileUserQuotaExceededLicense(Integer totalAllocatedMobileUsers) {
        if (totalAllocatedMobileUsers == null) {
            return true;
        }

        if (totalAllocatedMobileUsers == -1) {
            return false;
        }

        Integer totalnumMobileUsers = getOrganizationService().getTotalMobileUserQuota();
        if (totalAllocatedMobileUsers < totalnumMobileUsers) {
            return true;
        }
        return false;
    }

    /*
     * Bean names looked up in the application context.
     */

    private static final String[] names;

    static {

        // Index order matters to the getters: 0 license service, 1 group service, 2 person
        // service, 3 registry, 4 organization service.
        String[] tmp = new String[5];
        tmp[0] = charsToString("".toCharArray());

        tmp[1] = charsToString("".toCharArray());

        tmp[2] = charsToString("".toCharArray());

        tmp[3] = charsToString("".toCharArray());

        tmp[4] = charsToString("".toCharArray());

        names = tmp;
    }

    /**
     * XORs each char in place against a five-value key chosen by index % 5 and interns the result,
     * so equal names share one String instance.
     */
    private static String charsToString(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int c;
            switch (index % 5) {
                case 0:
                    c = 91;
                    break;
                case 1:
                    c = 86;
                    break;
                case 2:
                    c = 25;
                    break;
                case 3:
                    c = 76;
                    break;
                default:
                    c = 117;
            }
            chars[index] = (char) (chars[index] ^ c);
        }
        return new String(chars).intern();
    }

    /**
     * Static and public, so one flag is shared by every instance and every subclass.
     */
    public static boolean enabled = false;
}
