package com.mitebex.apex.services.apia;

import com.mitebex.apex.model.agent.integration.IntegrationAgentService;

/**
 * This interface allows other services to make calls to the integration agents which provide a given service of an integration.
 *
 */
public interface IntegrationServiceCallService {

    /**
     * Calls a service on one of the active agents of the named integration, through a callback. The active agent services are tried in
     * random order, except that one whose agent's external identifier matches the given <code>agentID</code> (ignoring case) is tried first.
     * If multiple agents match the agentID a random one of them will be tried first.
     * <BR>
     * Each agent service is passed to the stub in turn until a call succeeds.
     *
     * @param agentID The external identifier of the agent to try first. May be null, in which case the order stays random.
     * @param integrationName The name of the integration in which the service in question and agent reside.
     * @param domain The service's domain
     * @param name The service's name
     * @param serviceStub a client provided object that implements the {@link Stub} interface. It is called with each agent service to try.
     * The stub must be stateless as consecutive calls are allowed from a single service stub.
     * @return an object of type T, as returned by the serviceStub
     * @throws Exception if an argument is invalid, no active agent service exists or all calls to the stub failed
     */
    <T> T callService(String agentID, String integrationName, String domain, String name, Stub<T> serviceStub) throws Exception;

    interface Stub<T> {

        /**
         * This method is called with the agent service that is to be contacted.
         *
         * @param agentService the IntegrationAgentService on which this method must perform the necessary actions to obtain
         * the data that it needs to return.
         * @return the result handed back to the caller of callService.
         * @exception Exception method is allowed to throw any exception; the next active agent service is then tried.
         */
        T call(IntegrationAgentService agentService) throws Exception;
    }
}
