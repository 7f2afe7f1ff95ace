/*
 * Two agent states; getName returns the constant name, which is the stored form.
 */
package com.mitebex.apex.model.agent.integration;

/**
 * State of an integration agent: working, or failed (calls to it are refused). Stored by name.
 */
public enum IntegrationAgentStatus {
    ACTIVE,
    FAILED;

    public String getName() {
        return name();
    }
}
