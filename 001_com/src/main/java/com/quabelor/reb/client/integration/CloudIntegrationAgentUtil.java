/*
 * Builds the URL that starts a deployed integration's webhook on a cloud agent host, or returns
 * null when the host or integration UUID is empty or the integration is not deployed.
 */
package com.quabelor.reb.client.integration;

import com.quabelor.reb.client.validation.ValidationHelper;

public class CloudIntegrationAgentUtil {

	private static final String API_VERSION = "1";
	public static final String API_CONTEXT_PATH =  "/api/integration/" + API_VERSION;

    public static String buildWebhookInitiationURL(String cloudAgentHost, boolean isIntegrationDeployed, String integrationUUID) {

        String remoteHostUrl = null;
        if(!ValidationHelper.isEmpty(cloudAgentHost) && !ValidationHelper.isEmpty(integrationUUID)) {
            if(isIntegrationDeployed) {
                cloudAgentHost = (cloudAgentHost != null) ? cloudAgentHost : "";
                // Drops one trailing slash, so host "h/" and UUID "u" give
                // "h/api/integration/1/functions/u/triggers".
                cloudAgentHost = cloudAgentHost.endsWith("/") ? cloudAgentHost.substring(0, cloudAgentHost.length() - 1) : cloudAgentHost;
                remoteHostUrl = cloudAgentHost + API_CONTEXT_PATH + "/functions/" + integrationUUID + "/triggers";
            }
        }

        return remoteHostUrl;
    }
}
