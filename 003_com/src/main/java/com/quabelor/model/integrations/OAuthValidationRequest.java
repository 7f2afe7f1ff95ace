/*
 * Copies the credentials of an IntegrationEndpoint into immutable fields when it is built. Changes
 * made to the endpoint later do not reach a request that already exists.
 */
package com.quabelor.model.integrations;

/**
 * The request asking the cloud agent to check an endpoint's OAuth credentials: the endpoint's uuid,
 * its token address and its client credentials (the secret as stored, encrypted). Sent as JSON.
 */
public class OAuthValidationRequest {

    private final String endpointUuid;
    private final String url;
    private final String username;
    private final String password;

    public OAuthValidationRequest(IntegrationEndpoint endpoint) {
        // The uuid is turned into its string form, and a null uuid gives null instead of throwing.
        this.endpointUuid = endpoint.getUuid() == null ? null : endpoint.getUuid().toString();
        this.url = endpoint.getUrl();
        this.username = endpoint.getUsername();
        // Copied exactly as the endpoint holds it; nothing here decrypts it.
        this.password = endpoint.getPassword();
    }

    public String getEndpointUuid() {
        return endpointUuid;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
