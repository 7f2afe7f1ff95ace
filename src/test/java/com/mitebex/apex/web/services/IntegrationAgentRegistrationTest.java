package com.mitebex.apex.web.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.EventDomainImpl;
import com.mitebex.apex.model.WebServiceAuthentication;
import com.mitebex.apex.model.WebServiceUserImpl;
import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationAgentAccessControl;
import com.mitebex.apex.model.agent.integration.IntegrationAgentStatus;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.agent.integration.IntegrationServiceImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.IntegrationManagementService;
import com.mitebex.apex.services.view.AuthenticationService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.integrationAgent.RegisterIntegrationAgentReturn;
import com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationDomain;
import com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationService;
import com.mitebex.apex.web.soap.integrationAgent.SoapService;
import com.mitebex.apex.web.soap.integrationAgent.SoapServiceList;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 29: an integration agent registers itself and its services through the SOAP operation
 * RegisterIntegrationAgent; the services found in the company's event domains are attached to the
 * saved agent, the others are reported back as unknown. SubmitAPXML is not run: every APXML
 * message stops in the hub's parsing (APXMLObject's method names are hidden, see web.md).
 */
public class IntegrationAgentRegistrationTest {

    private final List<IntegrationAgent> saved = new ArrayList<IntegrationAgent>();
    private final List<String> registrations = new ArrayList<String>();
    private final IntegrationAgentAccessControl accessControl = new IntegrationAgentAccessControl();
    private final Organization acme = new Organization();
    private final WebServiceUserImpl wsUser = new WebServiceUserImpl();
    private IntegrationService diskService;
    private TelviRoWebServiceImpl webService;

    @Before
    public void setUp() throws Exception {
        acme.setName("Acme");
        EventDomainImpl monitoring = new EventDomainImpl();
        diskService = new IntegrationServiceImpl(monitoring);
        diskService.setName("disk");

        AdministrativeGroup webServiceRole = proxy(AdministrativeGroup.class, (p, m, a) -> {
            switch (m.getName()) {
                case "hasSystemPermission":
                    return "ability.act.WebService".equals(a[0]);
                case "hashCode":
                    return System.identityHashCode(p);
                case "equals":
                    return p == a[0];
                default:
                    return null;
            }
        });
        wsUser.setOrganization(acme);
        wsUser.setAdministrativeGroups(new HashSet<AdministrativeGroup>(Collections.singleton(webServiceRole)));
        wsUser.setDeniedWebServices(new HashSet<String>());

        OrganizationService organizations = proxy(OrganizationService.class, (p, m, a) ->
                "validateCompany".equals(m.getName()) || "getOrganizationByName".equals(m.getName()) ? acme : null);
        // a wrong password gives an authentication without a user
        AuthenticationService authentications = proxy(AuthenticationService.class, (p, m, a) ->
                "authenticateWebServiceLogin".equals(m.getName())
                        ? proxy(WebServiceAuthentication.class, (p2, m2, a2) ->
                                "getAuthenticatedWebServiceUser".equals(m2.getName()) && "secret".equals(a[1]) ? wsUser : null)
                        : null);
        SubscriptionService subscriptions = proxy(SubscriptionService.class, (p, m, a) ->
                "getEventDomainByName".equals(m.getName()) && "Monitoring".equals(a[0]) && "Acme".equals(a[1])
                        ? monitoring : null);
        IntegrationManagementService integrations = proxy(IntegrationManagementService.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getIntegrationAgentAcssCtrl":
                    return accessControl;
                case "getIntegrationService":
                    return "disk".equals(a[0]) && a[1] == monitoring ? diskService : null;
                case "saveOrUpdateIntegrationAgent":
                    saved.add((IntegrationAgent) a[0]);
                    return null;
                case "updateRegistration":
                    registrations.add(a[0] + " " + a[1]);
                    return null;
                case "getAllIntegrationAgents":
                    return new ArrayList<IntegrationAgent>();
                default:
                    return null;
            }
        });

        webService = new TelviRoWebServiceImpl(null, null, null, authentications, null, null, null, null, null,
                subscriptions, null, organizations, null, null, null, null);
        Field field = TelviRoWebServiceImpl.class.getDeclaredField("integrationManagementService");
        field.setAccessible(true);
        field.set(webService, integrations);
    }

    @Test
    public void agentIsSavedWithTheServicesTheCompanyKnows() {
        SoapService disk = service("disk");
        SoapService cpu = service("cpu");
        SoapService invoice = service("invoice");

        RegisterIntegrationAgentReturn result = register("secret", "60",
                domain("Monitoring", disk, cpu), domain("Billing", invoice));

        assertEquals(SoapReturnStatus.OK.toString(), result.getStatus());
        assertEquals(SoapReturnStatus.OK.toString(), disk.getStatus());
        assertEquals(SoapReturnStatus.UNKNOWN_SERVICE.toString(), cpu.getStatus());
        assertEquals(SoapReturnStatus.UNKNOWN_DOMAIN.toString(), invoice.getStatus());
        assertEquals(1, saved.size());
        IntegrationAgent agent = saved.get(0);
        assertEquals("agent-7", agent.getExternalIdentifier());
        assertEquals(Collections.singleton(diskService), agent.getServices());
        assertEquals("http://localhost:8081/agent", agent.getUrl());
        assertEquals(IntegrationAgentStatus.ACTIVE, agent.getStatus());
        assertEquals(60, agent.getHeartbeatInterval());
        assertEquals(acme, agent.getOrganization());
        assertTrue(agent.getLastAlive() != null);
        assertEquals(Collections.singletonList("agent-7 http://localhost:8081/agent"), registrations);
    }

    @Test
    public void registrationIsRefusedForBadCredentialsAccessListOrHeartbeat() {
        assertEquals(SoapReturnStatus.AUTHENTICATION_ERROR.toString(),
                register("wrong", "60", domain("Monitoring", service("disk"))).getStatus());
        assertEquals(SoapReturnStatus.INVALID_HEARTBEAT_INTERVAL.toString(),
                register("secret", "0", domain("Monitoring", service("disk"))).getStatus());
        assertEquals(SoapReturnStatus.INVALID_HEARTBEAT_INTERVAL.toString(),
                register("secret", "often", domain("Monitoring", service("disk"))).getStatus());

        accessControl.setAcssCtrlChecking(true);
        accessControl.setIntegrationAgents(Collections.singleton("agent-1"));
        assertEquals(SoapReturnStatus.REGISTRATION_ACL_FAILED.toString(),
                register("secret", "60", domain("Monitoring", service("disk"))).getStatus());

        wsUser.getDeniedWebServices().add("Register Integration Agent");
        assertEquals(SoapReturnStatus.SERVICE_DENIED.toString(),
                register("secret", "60", domain("Monitoring", service("disk"))).getStatus());
        assertTrue(saved.isEmpty());
        assertTrue(registrations.isEmpty());
    }

    private RegisterIntegrationAgentReturn register(String password, String heartbeat, SoapIntegrationDomain... domains) {
        SoapIntegrationService services = new SoapIntegrationService();
        services.setDomain(domains);
        return webService.RegisterIntegrationAgent("agentuser", password, "Acme", "agent-7",
                "http://localhost:8081/agent", "ACTIVE", heartbeat, "stored-secret", true, services);
    }

    private static SoapIntegrationDomain domain(String name, SoapService... services) {
        SoapServiceList list = new SoapServiceList();
        list.setService(services);
        SoapIntegrationDomain domain = new SoapIntegrationDomain();
        domain.setName(name);
        domain.setServiceList(list);
        return domain;
    }

    private static SoapService service(String name) {
        SoapService service = new SoapService();
        service.setName(name);
        service.setStatus("ACTIVE");
        service.setUrl("http://localhost:8081/agent/" + name);
        return service;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
