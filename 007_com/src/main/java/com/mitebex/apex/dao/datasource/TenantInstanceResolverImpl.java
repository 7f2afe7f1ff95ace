package com.mitebex.apex.dao.datasource;

/**
 * Resolves the tenant instance of a process that serves one instance: every request and job it runs works for the
 * instance whose environment name and type it is given.
 */
public class TenantInstanceResolverImpl implements TenantInstanceResolver {

    private final TenantInfo tenantInfo;

    public TenantInstanceResolverImpl(final String envName, final String envType) {
        this.tenantInfo = new TenantInfo() {
            public String getEnvName() {
                return envName;
            }

            public String getEnvType() {
                return envType;
            }
        };
    }

    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }
}
