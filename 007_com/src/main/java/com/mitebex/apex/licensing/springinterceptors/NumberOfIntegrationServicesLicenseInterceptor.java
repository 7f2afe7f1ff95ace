package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.dao.IntegrationServiceDAO;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.agent.integration.IntegrationService;

import java.lang.reflect.Method;

/**
 * This concrete class implements an aspect that will be associated with target methods (via Spring configuration). The purpose of
 * this aspect is to intercept integration service calls for the purpose of enforcing the
 * license restriction: number of integration services allowed.
 */
public class NumberOfIntegrationServicesLicenseInterceptor extends LicenseInterceptor {

    private static final String[] STRINGS = {
            decode(""), decode(""), decode("")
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
                    key = 61;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public void before(Method method, Object[] args, Object target) throws Throwable {
        if (method.getName().startsWith(STRINGS[1])) {
            IntegrationService integrationService = (IntegrationService) args[0];
            if (integrationService != null && integrationService.getId() == 0) {
                // Check the license
                License license = getLicense(LicensedComponent.NUMBER_OF_INTEGRATION_SERVICES);
                Integer endOfWorld = null;
                if (license != null)
                    endOfWorld = license.getValue().intValue();

                if (hasLicenseRestriction(license, getIntegrationServiceDAO().getNumberOfIntegrationServices())) {
                    throw new TelviRoLicenseViolatedException(logString(LogMessages.INTEGRATION_SERVICES_EXCEED,
                            new Object[]{endOfWorld == null ? STRINGS[0] : endOfWorld.toString()}));
                }
            }
        }
    }

    public void afterReturning(Object ret, Method method, Object[] args, Object target) throws Throwable {
    }

    /**
     * Convenience method to return the Spring managed Integration Service DAO
     *
     * @return handle to Spring managed Integration Service DAO
     */
    public IntegrationServiceDAO getIntegrationServiceDAO() {
        return (IntegrationServiceDAO) getBean(STRINGS[2]);
    }
}
