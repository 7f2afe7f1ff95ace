/*
 * Ties one service binding to its agent through a back reference set with setAgent. The status and
 * url describe the binding itself.
 */
package com.mitebex.apex.model.agent.integration;

import java.util.List;

import com.mitebex.apex.TelviRoObject;

/**
 * The binding of an integration service to an integration agent: the URL the agent serves it at
 * and its status. The bindings of an agent are kept in a map by full service name; the agent is
 * the parent of its bindings.
 */
public class IntegrationAgentService extends TelviRoObject {

    private IntegrationAgent agent;
    private IntegrationServiceStatus status;
    private String url;

    public IntegrationAgentService() {
        super();
    }

    /**
     * Leaves the agent null; a later setAgent call links the binding to its agent.
     */
    public IntegrationAgentService(IntegrationServiceStatus status, String url) {
        this();
        this.status = status;
        this.url = url;
    }

    public IntegrationAgent getAgent() {
        return this.agent;
    }

    public void setAgent(IntegrationAgent agent) {
        this.agent = agent;
    }

    public IntegrationServiceStatus getStatus() {
        return this.status;
    }

    public void setStatus(IntegrationServiceStatus status) {
        this.status = status;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Only status and url are passed on as equates. The agent reference is left out, so two
     * bindings that differ only in agent give the same list.
     */
    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[] { getStatus(), getUrl() });
    }
}
