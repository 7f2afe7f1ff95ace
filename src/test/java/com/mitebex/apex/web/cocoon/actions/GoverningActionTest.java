package com.mitebex.apex.web.cocoon.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.mitebex.apex.access.Permission;
import com.mitebex.apex.access.PermissionImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.OrganizationService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.context.DefaultContext;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Job 22: the governing action of the admin screens hands a page registered in the action
 * registry to its action (here the company list's delete), and for any other page checks the
 * user's view.screen.* permission, sending a refused page to the displayPermissionError flow.
 */
public class GoverningActionTest {

    private final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
    private final Map<String, String> requestParameters = new HashMap<String, String>();
    private final Map<String, Object> requestAttributes = new HashMap<String, Object>();
    private final List<Organization> deleted = new ArrayList<Organization>();
    private boolean hasSession = true;
    private boolean sessionIdValid = true;
    private GoverningAction governingAction;

    @Before
    public void setUp() throws Exception {
        Organization defaultCompany = company(1L, "Default Company");
        Organization acme = company(2L, "Acme");
        WebUIUtility webUIUtility = new WebUIUtility();
        webUIUtility.setOrgService(proxy(OrganizationService.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getOrganization":
                    return ((Long) a[0]) == 1L ? defaultCompany : acme;
                case "isDefaultOrganization":
                    return a[0] == defaultCompany;
                case "deleteOrganization":
                    deleted.add((Organization) a[0]);
                    return null;
                default:
                    return null;
            }
        }));
        StaticApplicationContext beans = new StaticApplicationContext();
        beans.getBeanFactory().registerSingleton("webUIUtility", webUIUtility);
        CompaniesAction companies = new CompaniesAction();
        companies.setApplicationContext(beans);
        ActionRegistry registry = new ActionRegistry();
        registry.setActions(Collections.<String, ApplicationContextAwareAction>singletonMap("Companies", companies));
        beans.getBeanFactory().registerSingleton("actionRegistry", registry);

        DefaultContext context = new DefaultContext();
        context.put("environment-context", proxy(org.apache.cocoon.environment.Context.class, (p, m, a) ->
                "getAttribute".equals(m.getName())
                        && WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE.equals(a[0]) ? beans : null));
        governingAction = new GoverningAction();
        governingAction.contextualize(context);

        sessionAttributes.put("allPermissions", new HashSet<String>(Arrays.asList(
                "view.screen.Licenses", "view.screen.Sites", "view.screen.Companies")));
        sessionAttributes.put("currentPermissions", Collections.<Permission>singletonList(permission("view.screen.Sites")));
    }

    @Test
    public void pagesAreDispatchedOrRefusedByTheUsersScreenPermissions() throws Exception {
        assertEquals("displayPermissionError", dispatch("Licenses").get("functionName"));
        assertEquals("main", dispatch("Sites").get("functionName"));

        requestParameters.put("removeButton", "Remove");
        requestParameters.put("action1", "on");
        requestParameters.put("action2", "on");
        assertEquals("Companies", dispatch("Companies").get("functionName"));
        assertEquals(1, deleted.size());
        assertEquals("Acme", deleted.get(0).getName());
        Map<?, ?> undeletable = (Map<?, ?>) requestAttributes.get("undeletableCompanies");
        assertEquals(Collections.singleton("Default Company"), new HashSet<Object>(undeletable.values()));
    }

    @Test
    public void screensNeedAValidSessionUnlessTheyAreUnguarded() throws Exception {
        assertEquals("main", dispatch("Help").get("functionName"));

        SessionIsInvalidAction sessionCheck = new SessionIsInvalidAction();
        sessionCheck.enableLogging(new org.apache.avalon.framework.logger.NullLogger());
        assertNull(sessionCheck.act(null, null, objectModel(), null, new Parameters()));
        sessionIdValid = false;
        assertNotNull(sessionCheck.act(null, null, objectModel(), null, new Parameters()));

        hasSession = false;
        assertNotNull(sessionCheck.act(null, null, objectModel(), null, new Parameters()));
        assertEquals("displayPermissionError", dispatch("Sites").get("functionName"));
    }

    private Map<?, ?> dispatch(String page) throws Exception {
        Parameters parameters = new Parameters();
        parameters.setParameter("currentPage", page);
        return governingAction.act(null, null, objectModel(), null, parameters);
    }

    private Map<String, Object> objectModel() {
        Session session = proxy(Session.class, (p, m, a) ->
                "getAttribute".equals(m.getName()) ? sessionAttributes.get(a[0]) : null);
        Request request = proxy(Request.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getSession":
                    return hasSession ? session : null;
                case "isRequestedSessionIdValid":
                    return sessionIdValid;
                case "getParameter":
                    return requestParameters.get(a[0]);
                case "getParameterNames":
                    return Collections.enumeration(requestParameters.keySet());
                case "getAttribute":
                    return requestAttributes.get(a[0]);
                case "setAttribute":
                    requestAttributes.put((String) a[0], a[1]);
                    return null;
                default:
                    return null;
            }
        });
        Map<String, Object> objectModel = new HashMap<String, Object>();
        objectModel.put(ObjectModelHelper.REQUEST_OBJECT, request);
        return objectModel;
    }

    private static Organization company(long id, String name) {
        Organization company = new Organization();
        company.setId(id);
        company.setName(name);
        return company;
    }

    private static Permission permission(String name) {
        PermissionImpl permission = new PermissionImpl();
        permission.setName(name);
        return permission;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
