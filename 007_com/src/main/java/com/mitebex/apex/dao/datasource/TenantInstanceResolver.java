package com.mitebex.apex.dao.datasource;

/**
 * Resolves the tenant instance the current request or job works for.
 */
public interface TenantInstanceResolver {

    /**
     * @return the details of the current tenant instance
     */
    TenantInfo getTenantInfo();

    /**
     * Details of one tenant instance.
     */
    interface TenantInfo {

        /** @return the name of the environment the tenant instance runs in */
        String getEnvName();

        /** @return the type of that environment */
        String getEnvType();
    }
}
