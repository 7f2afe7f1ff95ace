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
 * Abstract Class for implementing a Method Interceptor.  This is used by
 * licensing to disallow the addition of certain components based on the
 * existing count of such components (e.g. number of users, escalation groups,
 * etc.). 
 */
public abstract class LicenseInterceptor extends TelviRoObject implements ApplicationContextAware, MethodBeforeAdvice, 
																			AfterReturningAdvice {
    /**
     * Set by Spring through setApplicationContext. Every bean lookup below goes through it, so
     * none of the getters work until the context has been injected.
     */
    private ApplicationContext applicationContext;

    /**
     * Get the bean specified by name.
     */
    protected Object getBean(String name) {
        // Beans are looked up by name on each call rather than kept in fields, so each getter
        // returns whatever the context holds at call time.
        return getApplicationContext().getBean(name);
    }
    
    /**
     * @return The License Component Registry.
     */
    protected LicenseComponentRegistry getLicenseComponentRegistry() {
        return (LicenseComponentRegistry)getBean("licenseComponentRegistry");
    }

    /**
     * Gets the License Registry Integer Value for the passed in Component.
     */
    protected Integer getIntegerRegistryValue(LicensedComponent component) {
        return getLicenseComponentRegistry().getIntegerValue(component);
    }

    /**
     * @return The Valid Registry Value for the passed in Component.
     */
    protected Integer getValidIntegerRegistryValue(LicensedComponent component) {
        return getLicenseComponentRegistry().getIntegerValidValue(component);
    }

    /**
     * @return The License for the passed in Component.
     */
    protected License getLicense(LicensedComponent component) {
        return getLicenseComponentRegistry().getLicense(component);
    }
    
    /**
     * @return true if the license is either null (did not exist), not active, disabled,
     * 		   expired, or the values of the license are not unlimited, and the value is
     * 		   at or exceeding the value check specificed in integerValue.
     */
    protected boolean hasLicenseRestriction(LicensedComponent component, int integerValue) {
    	return hasLicenseRestriction(getLicense(component), integerValue);
    }

    /**
     * @return true if the license is either null (did not exist), not active, disabled,
     * 		   expired, or the values of the license are not unlimited, and the value is
     * 		   at or exceeding the value check specificed in integerValue.
     */
    protected boolean hasLicenseRestriction(License license, int integerValue) {
    	// A missing, inactive, expired or disabled license restricts regardless of count; the
    	// count only matters for a limited license. Example: with a license value of 10, a count
    	// of 10 restricts and 9 does not.
    	return (	license == null || !license.isActive() || license.isExpired() || license.isDisabled() ||
    			    (!license.isUnlimited() && integerValue >= license.getValue()));
    }
    
    /**
     * @return the LicenseService
     */
    public LicenseService getLicenseService() {
    	return (LicenseService) getBean("licenseService");
	}

    /**
     * @return the application context set by Spring.
     */
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /* (non-Javadoc)
     * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * @return the OrganizationService
     */
    public OrganizationService getOrganizationService() {
        return (OrganizationService)getBean("organizationService");
    }
    
    /**
     * @return the PersonService
     */
    public PersonService getPersonService() {
        return (PersonService)getBean("personService");
    }

    /**
     * @return the GroupService
     */
    public GroupService getGroupService() {
        return (GroupService)getBean("groupService");
    }
    
    /**
     * @return whether or not this is a multi-tenant license.
     */
    public boolean hasMultiTenantLicense() {
    	return getLicenseComponentRegistry().isMultiTenantLicense();
    }
    
    /**
     * @return whether or not the active license value exceeds the user quotas.  This assumes that
     * 		   the valid license value has been obtained.
     */
    public boolean hasUserQuotaExceededLicense(Integer activeLicenseValue) {
        
        //check to see that the value is valid..
        if (activeLicenseValue == null) {
            // A null license value counts as exceeded, so callers reject the operation.
            return true;
        }
        // A license value of -1 is treated as having no limit, so no quota can exceed it.
        if (activeLicenseValue.intValue() == -1) {
            return false;
        }
        
        //check the quota vs. active license
        Integer userQuotaValue = getOrganizationService().getTotalUserQuota();
        // True when the total user quota over all organizations is above the license value.
        // Example: a license of 100 with quotas summing to 120 returns true, and quotas summing to
        // 100 return false.
        return (activeLicenseValue.intValue() < userQuotaValue.intValue());
    }
    
    /**
     * @return whether or not the active license value exceeds the group quotas.  This assumes that
     * 		   the valid license value has been obtained.
     */
    public boolean hasGroupQuotaExceededLicense(Integer activeLicenseValue) {
        
        //check to see that the value is valid..
        if (activeLicenseValue == null) {
            return true;
        }
        // Same rules as the user quota check: null exceeds and -1 never does.
        if (activeLicenseValue.intValue() == -1) {
            return false;
        }
        
        //check the quota vs. active license
        Integer groupQuotaValue = getOrganizationService().getTotalGroupQuota();
        return (activeLicenseValue.intValue() < groupQuotaValue.intValue());
    }
    
    /**
     * @return whether or not the active license value exceeds the mobile user quotas.  This assumes that
     * 		   the valid license value has been obtained.
     */
    public boolean hasMobileUserQuotaExceededLicense(Integer activeLicenseValue) {
        
        //check to see that the value is valid..
        if (activeLicenseValue == null) {
            return true;
        }
        // Same rules as the user quota check: null exceeds and -1 never does.
        if (activeLicenseValue.intValue() == -1) {
            return false;
        }
        
        //check the quota vs. active license
        Integer mobileUserQuotaValue = getOrganizationService().getTotalMobileUserQuota();
        return (activeLicenseValue.intValue() < mobileUserQuotaValue.intValue());
    }

}
