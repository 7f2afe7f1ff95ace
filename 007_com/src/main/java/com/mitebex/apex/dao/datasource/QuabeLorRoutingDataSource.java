/*
 * Spring routing data source that picks a target data source on every connection request. It asks
 * the tenant resolver for the current tenant's environment name and uses that name as the lookup
 * key.
 */
package com.mitebex.apex.dao.datasource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * Data source that routes each connection to the data source of the current tenant instance. The
 * target data sources are keyed by the environment name of the tenant instance; all of them log
 * on as the same database user.
 */
public class QuabeLorRoutingDataSource extends AbstractRoutingDataSource {

    private TenantInstanceResolver tenantInstanceResolver;

    private String username;

    @Override
    protected Object determineCurrentLookupKey() {
        // The returned name must equal a key in the configured target data source map. The
        // resolver must be set before the first connection is requested.
        return tenantInstanceResolver.getTenantInfo().getEnvName();
    }

    public TenantInstanceResolver getTenantInstanceResolver() {
        return tenantInstanceResolver;
    }

    public void setTenantInstanceResolver(TenantInstanceResolver tenantInstanceResolver) {
        this.tenantInstanceResolver = tenantInstanceResolver;
    }

    /**
     * @return the database user the target data sources log on as
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
