package com.quabelor.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.apex.dao.WebServiceUserDAO;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.OrganizationServiceImpl;
import com.mitebex.apex.services.PersonServiceImpl;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Job 32 (REST / web service authentication): Spring Security asks UserDetailsServiceImpl for the
 * web service user of a name and RestUserDetailsServiceImpl for a person of the company named by the
 * request. The users come from WebServiceUserDAO and the person / organization lookups, whose Hibernate mappings the tree
 * does not hold, so they are given here. Real recipients stop at a hidden string: RecipientImpl /
 * PersonImpl.setTargetName test the name with an emptied literal (indexOf("")) and refuse every
 * name; checking the password itself stops at the hidden digest algorithm name of
 * StringUtility.encrypt.
 */
public class UserDetailsServiceImplTest {

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(UserDetailsServiceImplTest.class.getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
                }
                Object answer = answers.get(method.getName() + (args == null ? "" : ":" + args[0]));
                if (answer instanceof RuntimeException) {
                    throw (RuntimeException) answer;
                }
                return answer;
            });
    }

    @After
    public void clearRequest() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    public void webServiceUserIsLoadedWithItsPasswordAndSalt() {
        WebServiceUser wsUser = answering(WebServiceUser.class, new HashMap<String, Object>(Map.of("getTargetName",
            "integration", "getPassword", "c2VjcmV0LWRpZ2VzdA==", "getSaltBytes", new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 })));
        Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("retrieveWebServiceUser:integration", wsUser);
        UserDetailsServiceImpl service = new UserDetailsServiceImpl();
        service.setWebServiceUserDAO(answering(WebServiceUserDAO.class, answers));

        UserDetails user = service.loadUserByUsername("integration");

        assertTrue(user.isEnabled());
        assertEquals("integration", user.getUsername());
        assertEquals("c2VjcmV0LWRpZ2VzdA==", user.getPassword());
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, ((UserDetailsAdapter) user).getSalt());
        assertEquals("ROLE_USER", user.getAuthorities().iterator().next().getAuthority());
    }

    /** An unknown name gets a disabled account, which Spring Security refuses before any password check. */
    @Test
    public void unknownWebServiceUserIsRefusedAsDisabled() {
        UserDetailsServiceImpl service = new UserDetailsServiceImpl();
        service.setWebServiceUserDAO(answering(WebServiceUserDAO.class, new HashMap<String, Object>()));
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
        provider.setUserDetailsService(service);
        try {
            provider.authenticate(new UsernamePasswordAuthenticationToken("intruder", "guess"));
            fail("an unknown user must not authenticate");
        } catch (DisabledException expected) {
            assertFalse(service.loadUserByUsername("intruder").isEnabled());
        }
    }

    private static RequestAttributes request(Map<String, Object> attributes) {
        return new RequestAttributes() {
            public Object getAttribute(String name, int scope) { return attributes.get(name); }
            public void setAttribute(String name, Object value, int scope) { attributes.put(name, value); }
            public void removeAttribute(String name, int scope) { attributes.remove(name); }
            public String[] getAttributeNames(int scope) { return attributes.keySet().toArray(new String[0]); }
            public void registerDestructionCallback(String name, Runnable callback, int scope) { }
            public Object resolveReference(String key) { return null; }
            public String getSessionId() { return "s"; }
            public Object getSessionMutex() { return this; }
        };
    }

    private RestUserDetailsServiceImpl restService(final Person person) {
        final Organization acme = new Organization();
        acme.setId(3L);
        RestUserDetailsServiceImpl service = new RestUserDetailsServiceImpl();
        service.setOrganizationService(new OrganizationServiceImpl() {
            @Override
            public Organization getOrganizationByName(String name) {
                if (!"acme".equals(name)) {
                    throw new TelviRoNotFoundException("no company " + name);
                }
                return acme;
            }
        });
        service.setPersonService(new PersonServiceImpl() {
            @Override
            public Person getPersonByTargetNameInOrg(String targetName, long orgId) {
                return orgId == 3L && person.getTargetName().equals(targetName) ? person : null;
            }
        });
        return service;
    }

    @Test
    public void restUserOfTheRequestedCompanyIsLoadedAndKeptOnTheRequest() {
        WebCredential credential = answering(WebCredential.class,
            new HashMap<String, Object>(Map.of("getSaltBytes", new byte[] { 9, 9 })));
        Person person = answering(Person.class, new HashMap<String, Object>(Map.of("getTargetName", "mia",
            "getWebPassword", "bWlhLWRpZ2VzdA==", "getWebCredential", credential)));
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("company", "acme");
        RequestContextHolder.setRequestAttributes(request(attributes));

        UserDetails user = restService(person).loadUserByUsername("mia");

        assertTrue(user.isEnabled());
        assertEquals("bWlhLWRpZ2VzdA==", user.getPassword());
        assertArrayEquals(new byte[] { 9, 9 }, ((UserDetailsAdapter) user).getSalt());
        assertSame(person, attributes.get("person"));
    }

    /**
     * Without a company on the request, with an unknown company, or for a person without a web
     * login the REST user is not found.
     */
    @Test
    public void restUserIsNotFoundWithoutCompanyOrWebLogin() {
        Person noLogin = answering(Person.class, new HashMap<String, Object>(Map.of("getTargetName", "noah")));
        Map<String, Object> attributes = new HashMap<String, Object>();
        RequestContextHolder.setRequestAttributes(request(attributes));
        RestUserDetailsServiceImpl service = restService(noLogin);

        for (String company : new String[] { null, "nowhere", "acme" }) {
            if (company != null) {
                attributes.put("company", company);
            }
            try {
                service.loadUserByUsername("noah");
                fail("found without " + (company == null ? "company" : "web login in " + company));
            } catch (UsernameNotFoundException expected) {
                assertFalse(attributes.containsKey("person"));
            }
        }
    }
}
