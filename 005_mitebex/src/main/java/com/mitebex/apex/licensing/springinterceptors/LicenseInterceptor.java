/*
 * Shared base for the licensing interceptors, which Spring invokes as before and after-returning
 * advice around service calls. It holds the ApplicationContext that Spring injects and looks every
 * collaborator up by bean name on each call. No service reference is cached, so the context must
 * be set before any advice runs. Subclasses use its helpers to read license values from the
 * registry and compare them with current counts and organization quotas, then throw or filter as
 * needed.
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

/**
 *  Base class for all LicenseInterceptors
 *
 */
public abstract class LicenseInterceptor extends TelviRoObject implements ApplicationContextAware, MethodBeforeAdvice,
                                                                             AfterReturningAdvice {

    private ApplicationContext applicationContext;

    /**
     * Every getter below depends on this lookup; an unknown name fails with Spring's bean lookup
     * exception.
     */
    protected Object getBean(String name) {
        return getApplicationContext().getBean(name);
    }

    protected LicenseComponentRegistry getLicenseComponentRegistry() {
        return (LicenseComponentRegistry) getBean("licenseComponentRegistry");
    }

    protected Integer getIntegerRegistryValue(LicensedComponent licensedComponent) {
        return getLicenseComponentRegistry().getIntegerValue(licensedComponent);
    }

    protected Integer getValidIntegerRegistryValue(LicensedComponent licensedComponent) {
        return getLicenseComponentRegistry().getIntegerValidValue(licensedComponent);
    }


    protected License getLicense(LicensedComponent licensedComponent) {
        return getLicenseComponentRegistry().getLicense(licensedComponent);
    }

    protected boolean hasLicenseRestriction(LicensedComponent licensedComponent, int value) {
        License license = getLicense(licensedComponent);
        return hasLicenseRestriction(license, value);
    }

    /**
     * Returns false, meaning no restriction, only when the license exists, is active, is not
     * expired, and is either unlimited or above value. Example: a license value of 10 gives false
     * for value 9 and true for value 10, so the limit is reached once value equals the license
     * value.
     */
    protected boolean hasLicenseRestriction(License license, int value) {
        if (license != null && license.isActive() && !license.isExpired()
                && (license.isUnlimited() || value < license.getValue().intValue())) {
            return false;
        }
        return true;
    }

    public LicenseService getLicenseService() {
        return (LicenseService) getBean("licenseService");

    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /* (non-Javadoc)
     * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public OrganizationService getOrganizationService() {
        return (OrganizationService) getBean("organizationService");
    }

    public PersonService getPersonService() {
        return (PersonService) getBean("personService");
    }

    public GroupService getGroupService() {
        return (GroupService) getBean("groupService");
    }

    public boolean hasMultiTenantLicense() {
        return getLicenseComponentRegistry().isMultiTenantLicense();
    }

    public boolean hasMultipleCompanies() {
        if (getOrganizationService().getNumberOfOrganizations() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the licensed total is smaller than the sum of organization quotas. Null means
     * no license and counts as exceeded; -1 means unlimited and never exceeds. Example: a license
     * of 100 against total user quotas of 120 returns true, while 120 against 120 returns false.
     * The group and mobile-user variants below follow the same rules.
     */
    public boolean hasUserQuotaExceededLicense(Integer activeLicenseValue) {

        if (activeLicenseValue == null) {
            return true;
        }

        if (activeLicenseValue.intValue() == -1) {
            return false;
        }

        // getTotalUserQuota must not return null here, since its result is unboxed directly.
        Integer userQuotaValue = getOrganizationService().getTotalUserQuota();

        if (activeLicenseValue.intValue() < userQuotaValue.intValue()) {
            return true;
        }
        return false;
    }

    public boolean hasGroupQuotaExceededLicense(Integer activeLicenseValue) {

        if (activeLicenseValue == null) {
            return true;
        }

        if (activeLicenseValue.intValue() == -1) {
            return false;
        }

        Integer groupQuotaValue = getOrganizationService().getTotalGroupQuota();

        if (activeLicenseValue.intValue() < groupQuotaValue.intValue()) {
            return true;
        }
        return false;
    }

    public boolean hasMobileUserQuotaExceededLicense(Integer activeLicenseValue) {

        if (activeLicenseValue == null) {
            return true;
        }

        if (activeLicenseValue.intValue() == -1) {
            return false;
        }

        Integer mobileUserQuotaValue = getOrganizationService().getTotalMobileUserQuota();

        if (activeLicenseValue.intValue() < mobileUserQuotaValue.intValue()) {
            return true;
        }
        return false;
    }
}
