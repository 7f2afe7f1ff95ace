/*
 * Supplies environment details for a multi-tenant deployment. Name and type are read from the
 * current tenant info through the resolver on every call and URL-encoded. Region and data center
 * are fixed at construction and returned as given.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.datasource.TenantInstanceResolver;
import com.mitebex.apex.services.view.EnvironmentDetailsService;
import com.quabelor.utility.QuabeLorUrlUtilities;

import jakarta.validation.constraints.NotNull;

public class MultiTenantEnvDetailsServiceImpl implements EnvironmentDetailsService {

    private final TenantInstanceResolver tenantInstanceResolver;
    private final String region;
    private final String envDataCenter;

    public MultiTenantEnvDetailsServiceImpl(@NotNull TenantInstanceResolver keyResolver, @NotNull String region, @NotNull String envDataCenter) {
        tenantInstanceResolver = keyResolver;
        this.region = region;
        this.envDataCenter = envDataCenter;
    }

    @Override
    public String getEnvName() {
        return QuabeLorUrlUtilities.encode(tenantInstanceResolver.getTenantInfo().getEnvName());
    }

    @Override
    public String getEnvType() {
        return QuabeLorUrlUtilities.encode(tenantInstanceResolver.getTenantInfo().getEnvType());
    }

    @Override
    public String getEnvDataCenter() {
        return envDataCenter;
    }

    @Override
    public String getRegion() {
        return region;
    }

    @Override
    public boolean isMultiTenant() {
        // Constant for this implementation, whatever the tenant.
        return true;
    }
}
