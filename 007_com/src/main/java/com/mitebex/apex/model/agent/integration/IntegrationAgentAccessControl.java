/*
 * Holds the switch for registration checking and the set of permitted agent names, together with
 * an id.
 */
package com.mitebex.apex.model.agent.integration;

import java.util.HashSet;
import java.util.Set;

import com.mitebex.apex.TelviRoObject;

/**
 * The access control of integration agent registration: when checking is on, only the agents
 * named in the list may register. A new instance has checking off.
 */
public class IntegrationAgentAccessControl extends TelviRoObject {

    private long id;
    /**
     * A primitive that is false by default, which is what leaves checking off on a new instance.
     */
    private boolean acssCtrlChecking;
    /**
     * A HashSet, so each name appears once and order does not matter. The getter hands out this
     * set itself, and the setter replaces it, null included.
     */
    private Set<String> integrationAgents = new HashSet<String>();

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isAcssCtrlChecking() {
        return this.acssCtrlChecking;
    }

    public void setAcssCtrlChecking(boolean acssCtrlChecking) {
        this.acssCtrlChecking = acssCtrlChecking;
    }

    /**
     * @return the names of the agents that may register
     */
    public Set<String> getIntegrationAgents() {
        return this.integrationAgents;
    }

    public void setIntegrationAgents(Set<String> integrationAgents) {
        this.integrationAgents = integrationAgents;
    }
}
