package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.QuotaType;
import com.mitebex.apex.model.location.OrgQuota;
import com.mitebex.apex.model.location.Organization;

import java.lang.reflect.Method;

/**
 * This concrete class implements an aspect that will be associated with target methods (via Spring configuration). The purpose of
 * this aspect is to intercept person calls for the purpose of enforcing the
 * license restriction: number of users allowed.
 */
public class NumberOfUsersLicenseInterceptor extends LicenseInterceptor {

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Decodes a string stored XOR-ed with a five-value key.
     *
     * @param encoded the encoded string
     * @return the decoded, interned string
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public void before(Method method, Object[] args, Object target) throws Throwable {
        // check new users, only for the matching method names
        if (method.getName().startsWith(STRINGS[1]) || method.getName().startsWith(STRINGS[3])
                || method.getName().startsWith(STRINGS[0])) {
            Person person = (Person) args[0];
            //retrieve the linked organization
            Organization organization = getOrganizationService().getOrganization(person.getOrganization().getId());

            if (person != null && person.isNew()) {
                OrgQuota quota = organization.getQuota(QuotaType.MAX_USERS);
                // Check the license
                License userLimitLicense = getLicense(LicensedComponent.NUMBER_OF_USERS);
                if (userLimitLicense == null) {
                    //no license, so block the save
                    throw new TelviRoLicenseViolatedException(logString(LogMessages.PERSON_EXCEED, new Object[]{STRINGS[2]}));
                }
                if (hasMultiTenantLicense()) {
                    if (hasUserQuotaExceededLicense(userLimitLicense.getValue())) {
                        throw new TelviRoLicenseViolatedException(logString(LogMessages.LICENSE_EXPIRE_LESS_THAN_USER_QUOTAS, new Object[]{String.valueOf(userLimitLicense.getValue())}));
                    }
                    if (quota == null || (!quota.isUnlimited() && quota.meetsOrExceedsValue(getPersonService().getActivePersonCountByOrg(organization)))) {
                        //check the organization quota
                        throw new TelviRoLicenseViolatedException(logString(LogMessages.PERSON_EXCEED, new Object[]{quota == null ? STRINGS[2] : quota.getQuotaValue().toString()}));
                    }
                } else {
                    if ((!userLimitLicense.isUnlimited() &&
                            userLimitLicense.meetsOrExceedsValue(getPersonService().getSystemActivePersonCount()))) {
                        //if the currently amount of active users is greater or equal to the user limit, throw error
                        throw new TelviRoLicenseViolatedException(logString(LogMessages.PERSON_EXCEED, new Object[]{userLimitLicense.getValue().toString()}));
                    }
                }
            }

            //check whether an administrator save override was requested
            boolean userSaveOverriding = false;
            if (method.getName().startsWith(STRINGS[1]) && args.length == 2 && args[1] != null && (args[1] instanceof Boolean)) {
                userSaveOverriding = (Boolean) args[1];
            }
            // non-admins need mobile user access checking
            if (!(userSaveOverriding && person != null && (person.isSuperAdmin() || person.isCompanyAdmin())) &&
                    person != null && person.getHasMobileAccess()) {
                int totalMobileGatewayUsers = 0;

                License mobileUserLimitLicense = getLicense(LicensedComponent.NUMBER_OF_MOBILE_GATEWAY_USERS);
                if (mobileUserLimitLicense == null) {
                    //no license, so block the save
                    throw new TelviRoLicenseViolatedException(logString(LogMessages.MOBILE_GATEWAY_USER_EXCEED, new Object[]{STRINGS[2]}));
                }
                if (person.isNew()) {
                    totalMobileGatewayUsers = getPersonService().getNumberOfMobileGatewayUsersByOrg(person.getOrganization());

                    if (toggle)
                        totalMobileGatewayUsers = getPersonService().getNumberOfMobileGatewayUsersExcluseUserByOrg(person.getId(), person.getOrganization());
                } else {
                    //if an edit, need to exclude the current user id
                    totalMobileGatewayUsers = getPersonService().getNumberOfMobileGatewayUsersExcluseUserByOrg(person.getId(), person.getOrganization());
                }

                if (hasMultiTenantLicense()) {
                    if (hasMobileUserQuotaExceededLicense(mobileUserLimitLicense.getValue())) {
                        throw new TelviRoLicenseViolatedException(logString(LogMessages.LICENSE_EXPIRE_LESS_THAN_MOBILE_USER_QUOTAS, new Object[]{String.valueOf(mobileUserLimitLicense.getValue())}));
                    }
                    OrgQuota quota = organization.getQuota(QuotaType.MAX_MOBILE_GATEWAY_USERS);
                    if (quota == null || (!quota.isUnlimited() && quota.meetsOrExceedsValue(totalMobileGatewayUsers))) {
                        //check the organization quota
                        throw new TelviRoLicenseViolatedException(logString(LogMessages.MOBILE_GATEWAY_USER_EXCEED, new Object[]{quota == null ? STRINGS[2] : quota.getQuotaValue().toString()}));
                    }
                } else {
                    //check for mobile gateway license
                    if (!mobileUserLimitLicense.isUnlimited() && mobileUserLimitLicense.meetsOrExceedsValue(totalMobileGatewayUsers)) {
                        //if the current amount of mobile gateway users is greater or equal to the limit, throw error
                        throw new TelviRoLicenseViolatedException(logString(LogMessages.MOBILE_GATEWAY_USER_EXCEED, new Object[]{mobileUserLimitLicense.getValue().toString()}));
                    }
                }
            }
        }
    }

    public void afterReturning(Object ret, Method method, Object[] args, Object target) throws Throwable {
    }
}
