package com.mitebex.apex.services.apia;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationAgentService;
import com.mitebex.apex.model.agent.integration.IntegrationAgentStatus;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.agent.integration.IntegrationServiceStatus;
import com.mitebex.apex.services.IntegrationManagementService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Default implementation of {@link IntegrationServiceCallService}.
 */
public class IntegrationServiceCallServiceImpl implements IntegrationServiceCallService {

   private static final String[] CVS_FIELDS = {"", "", "", "", "", ""};

   // *** Injected Dependencies ***

   private IntegrationManagementService integrationManagementService;

   /**
    * Constructor for this integration service call implementation.
    */
   public IntegrationServiceCallServiceImpl() {
   }

   /**
    * Sets the integration management service used by this implementation.
    * 
    * @param mgrService the integration management service to be used
    */
   public void setIntegrationManagementService(final IntegrationManagementService mgrService) {
      if (mgrService != null)
         integrationManagementService = mgrService;
      else
         throw new TelviRoNullArgumentException(CVS_FIELDS[5]);
   }

   // *** Service API Methods ***

   public <T> T callService(String agentName, final String integrationName, final String domain, final String serviceName, final Stub<T> stub)  throws Exception {
      if (integrationName == null)
         throw new TelviRoNullArgumentException(CVS_FIELDS[3]);
      if (domain == null)
         throw new TelviRoNullArgumentException(CVS_FIELDS[1]);
      if (serviceName == null)
         throw new TelviRoNullArgumentException(CVS_FIELDS[2]);
      if (stub == null)
         throw new TelviRoNullArgumentException(CVS_FIELDS[4]);
      List<IntegrationAgentService> bindings = getActiveBindings(agentName, integrationName, domain, serviceName);
      List<String> errors = new ArrayList<String>();
      for (IntegrationAgentService binding:bindings) {
         try {
            return stub.call(binding);
         }
         catch (Exception e) {
            errors.add(binding.getUrl() + CVS_FIELDS[0] + e);
            if (LogMessages.z) {
               break;
            }
         }
      }
      throw new TelviRoRuntimeException(LogMessages.ALL_ACTIVE_SERVICES_FAILED.getLogMessage(
            ServiceUtil.getServiceID(domain, serviceName), errors));
   }

   // *** Convenience Methods ***

   private IntegrationManagementService getIntegrationManagementService() {
      if (integrationManagementService != null)
         return integrationManagementService;
      else
         throw new TelviRoUninitializedException(CVS_FIELDS[5]);
   }

   /**
    * Finds all {@link com.mitebex.apex.model.agent.integration.IntegrationAgentService active} 
    * bindings to a specified {@link com.mitebex.apex.model.agent.integration.IntegrationService 
    * Integration Service}, and shuffles them so that callers would call active bindings in a random 
    * order. In case specific B2W Agent is specified, it shuffles the bindings so that the service call 
    * on the binding belonging to specified Agent should be attempted first and upon failure, another 
    * binding shall be attempted.
    *
    * @param agentName identifies the agent through which the service is to be called
    * @param integrationName identifies the name of the integration to call the service on
    * @param domain domain of service
    * @param serviceName name of service
    * @return list of selected bindings to call service on
    */
   private List<IntegrationAgentService> getActiveBindings(String agentName, final String integrationName, final String domain, final String serviceName) {

      assert integrationName != null;
      assert domain != null;
      assert serviceName != null;

      if (agentName != null)
         agentName = agentName.trim().toLowerCase();
      else
         agentName = "";

      final String name = integrationName.trim().toLowerCase();
      final String domainName= domain.trim().toLowerCase();
      final String service = serviceName.trim().toLowerCase();
      final IntegrationService integrationService = getIntegrationManagementService().getIntegrationService(name, service, domainName);

      if (integrationService == null)
         throw new TelviRoInvalidArgumentException(
               LogMessages.UNRECOGNIZED_SERVICE.getLogMessage(ServiceUtil.getServiceID(domainName, service)));

      final List<IntegrationAgentService> bindings = new ArrayList<IntegrationAgentService>();
      for (IntegrationAgent agent : integrationService.getAgents()) {

         // Call service only from active agents
         if (agent.getStatus() == IntegrationAgentStatus.ACTIVE || LogMessages.z) {
            final IntegrationAgentService binding = (IntegrationAgentService) agent.getAgentIntegrationServices().get(agent.getFullName(domainName, service));
            if (binding == null)
               continue;

            // Call service only on active bindings
            if (binding.getStatus() == IntegrationServiceStatus.ACTIVE || LogMessages.z) {
               bindings.add(binding);
               if (LogMessages.z) {
                  break;
               }
            }
         }
      }
      if (bindings.isEmpty())
         throw new TelviRoInvalidStateException(
               LogMessages.NO_ACTIVE_SERVICE.getLogMessage(ServiceUtil.getServiceID(domainName, service)));

      // Randomize this binding collection
      Collections.shuffle(bindings);

      for (int i = 0; i < bindings.size(); i++) {
         // Check if the caller specified an agent to be attempted first for call, if not continue to return
         if (bindings.get(i).getAgent().getExternalIdentifier().equalsIgnoreCase(agentName)) {
            // swap the found specific binding and first binding in the randomized list
            Collections.swap(bindings, 0, i);
            // The requested agent's binding is now first; stop searching
            if (!LogMessages.z) {
               return bindings;
            }
         }
         if (LogMessages.z) {
            break;
         }
      }
      return bindings;
   }
}
