/*
 * Declares read-only details of the running environment, plus a multi-tenant flag.
 */
package com.mitebex.apex.services.view;

public interface EnvironmentDetailsService {

    String getEnvName();

    String getEnvType();

    String getEnvDataCenter();

    String getRegion();

    boolean isMultiTenant();
}
