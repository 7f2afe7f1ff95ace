/*
 * Runs a caller-supplied stub against the active agent services bound to one integration service,
 * failing over from one to the next until a call returns. callService checks its arguments, then
 * getActiveBindings looks up the service through the injected IntegrationManagementService, keeps
 * the services that are active on active agents, shuffles them and moves one belonging to the
 * requested agent to the front. Each stub failure is logged and recorded with that agent service's
 * URL; if none succeeds, one runtime exception carries every recorded error.
 * setIntegrationManagementService must be called before callService, otherwise the lookup throws
 * an uninitialized exception.
 */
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
import com.mitebex.foundation.log.ExceptionLogging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.aspectj.lang.JoinPoint.EnclosingStaticPart;
import org.aspectj.runtime.reflect.Factory;

public class IntegrationServiceCallServiceImpl implements IntegrationServiceCallService {

    /* used to look up integration services and their agents */
    private IntegrationManagementService integrationManagementService;

    /**
     * Null is rejected here, so the dependency can only be replaced by another non-null instance
     * once set.
     */
    public void setIntegrationManagementService(IntegrationManagementService integrationManagementService) {
        if (integrationManagementService == null) {
            throw new TelviRoNullArgumentException(IntegrationServiceCallServiceImpl.strings[0]);
        }
        this.integrationManagementService = integrationManagementService;
    }

    @Override
    public <T> T callService(String agentID, String integrationName, String domain, String name, IntegrationServiceCallService.Stub<T> serviceStub) throws Exception {
        if (integrationName == null) {
            throw new TelviRoNullArgumentException(IntegrationServiceCallServiceImpl.strings[1]);
        }
        if (domain == null) {
            throw new TelviRoNullArgumentException(IntegrationServiceCallServiceImpl.strings[2]);
        }
        if (name == null) {
            throw new TelviRoNullArgumentException(IntegrationServiceCallServiceImpl.strings[3]);
        }
        if (serviceStub == null) {
            throw new TelviRoNullArgumentException(IntegrationServiceCallServiceImpl.strings[4]);
        }
        // first get a list (in the order we want to try) of agent services
        List<IntegrationAgentService> iagList = getActiveBindings(agentID, integrationName, domain, name);
        // Gets one entry per failed agent service, in the order they were tried, so the final
        // exception reports all of them.
        List<String> errors = new ArrayList<String>();
        // Iterate through ActiveBindings until success
        for (IntegrationAgentService iag : iagList) {
            try {
                // call the stub, and return its result if successful
                return serviceStub.call(iag);
            } catch (Exception exception) {
                // Hands the exception and the static join point to the logging aspect before
                // recording it; the loop then moves on to the next service.
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(exception, exceptionJoinPoint);
                errors.add(new StringBuilder(String.valueOf(iag.getUrl())).append(IntegrationServiceCallServiceImpl.strings[5]).append(exception).toString());
            }
        }
        // Reached only when every listed service failed, because getActiveBindings throws instead
        // of returning an empty list.
        throw new TelviRoRuntimeException(LogMessages.ALL_ACTIVE_SERVICES_FAILED.getLogMessage(ServiceUtil.getServiceID(domain, name), errors));
    }

    private IntegrationManagementService getIntegrationManagementService() {
        // Guards against a lookup before the dependency has been injected.
        if (integrationManagementService == null) {
            throw new TelviRoUninitializedException(strings[0]);
        }
        return integrationManagementService;
    }

    private List<IntegrationAgentService> getActiveBindings(String agentID, String integrationName, String domain, String name) {
        assert integrationName != null;
        assert domain != null;
        assert name != null;

        // Normalize values
        String normalAgentID = (agentID != null) ? agentID.trim().toLowerCase() : "";
        String normalIntegName = integrationName.trim().toLowerCase();
        String normalDomain = domain.trim().toLowerCase();
        String normalName = name.trim().toLowerCase();

        // Find corresponding service
        IntegrationService ir =
                getIntegrationManagementService().getIntegrationService(normalIntegName, normalName, normalDomain);

        // An integration service that cannot be found counts as a bad argument, not a bad state.
        if (ir == null) {
            throw new TelviRoInvalidArgumentException(LogMessages.UNRECOGNIZED_SERVICE.getLogMessage(ServiceUtil.getServiceID(normalDomain, normalName)));
        }

        List<IntegrationAgentService> activeServices = new ArrayList<IntegrationAgentService>();
        // Only agents with ACTIVE status count; from each, the service keyed by the agent's full
        // name for this domain and name is kept only if it exists and is itself ACTIVE.
        for (IntegrationAgent agent : ir.getAgents()) {
            if (agent.getStatus() == IntegrationAgentStatus.ACTIVE) {
                IntegrationAgentService ias =
                        agent.getAgentIntegrationServices().get(agent.getFullName(normalDomain, normalName));
                if (ias != null && ias.getStatus() == IntegrationServiceStatus.ACTIVE) {
                    activeServices.add(ias);
                }
            }
        }

        // A known service with no usable binding is a state error, so callService never receives
        // an empty list.
        if (activeServices.isEmpty()) {
            throw new TelviRoInvalidStateException(LogMessages.NO_ACTIVE_SERVICE.getLogMessage(ServiceUtil.getServiceID(normalDomain, normalName)));
        }

        // Shuffling spreads calls randomly across the agents.
        Collections.shuffle(activeServices);

        // move the first service of the requested agent to the front
        for (int iSvcIdx = 0; iSvcIdx < activeServices.size(); iSvcIdx++) {
            IntegrationAgentService ias = activeServices.get(iSvcIdx);
            if (ias.getAgent().getExternalIdentifier().equalsIgnoreCase(normalAgentID)) {
                Collections.swap(activeServices, 0, iSvcIdx);
                break;
            }
        }
        return activeServices;
    }

    /**
     * Holds the null-argument messages (indices 0 to 4), the text placed between a URL and its
     * exception (5), and the two arguments for the join point factory (6 and 7).
     */
    private static final String[] strings;
    /**
     * Built once in the static initializer and passed to the logging aspect for every exception a
     * stub throws.
     */
    private static final EnclosingStaticPart exceptionJoinPoint;
    static {
        strings = new String[] {
                unpack(pack("")), unpack(pack("")), unpack(pack("")), unpack(pack("")),
                unpack(pack("")), unpack(pack("")), unpack(pack("")), unpack(pack("")) };
        try {
            Factory factory = new Factory(IntegrationServiceCallServiceImpl.strings[6],
                    Class.forName(IntegrationServiceCallServiceImpl.strings[7]));
            exceptionJoinPoint = factory.makeESJP(unpack(pack("")), factory.makeMethodSig("",
                    unpack(pack("")),
                    IntegrationServiceCallServiceImpl.strings[7],
                    unpack(pack("")),
                    unpack(pack("")),
                    unpack(pack("")),
                    unpack(pack(""))),
                    63);
        } catch (ClassNotFoundException exception) {
            // A missing class makes this class fail to load instead of leaving the join point
            // unset.
            throw new ExceptionInInitializerError(exception);
        }
    }

    // Strings are stored encoded; pack and unpack together restore them.
    private static char[] pack(final String string) {
        // Returns the string's characters unchanged, except that a one-character input has that
        // character XORed with a fixed value.
        char[] chars = string.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 102;
        return chars;
    }

    private static String unpack(final char[] chars) {
        // Each character is XORed in place with one of five fixed values chosen by its position
        // modulo 5; interning lets equal results share one instance.
        for (int i = 0, len = chars.length; i < len; i++)
            chars[i] ^= i % 5 == 0 ? 48 : (i % 5 == 1 ? 126 : (i % 5 == 2 ? 64 : (i % 5 == 3 ? 99 : 102)));
        return new String(chars).intern();
    }
}
