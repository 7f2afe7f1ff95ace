/*
 * An immutable value object that pairs an integration's uuid with the payload to run it with. Both
 * are set in the constructor and only read after that.
 */
package com.quabelor.model.integrations;

import java.util.UUID;

/**
 * A request to the cloud agent to open a ticket for running an integration: which integration and
 * the payload to run it with. Sent as JSON.
 */
public class IntegrationTicketRequest {

    private final UUID integrationUuid;
    private final String payload;

    public IntegrationTicketRequest(UUID integrationUuid, String payload) {
        // Neither argument is checked, so null is kept as it is.
        this.integrationUuid = integrationUuid;
        this.payload = payload;
    }

    public UUID getIntegrationUuid() {
        return integrationUuid;
    }

    public String getPayload() {
        return payload;
    }
}
