package com.mitebex.apex.web.cocoon.filter.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * Job 21: links of the web pages carry their query string encrypted with a key of the user's
 * session; only that session reads it back.
 */
public class HttpQueryCryptorTest {

    @Test
    public void queryStringRoundTripsWithinTheSessionOnly() throws Exception {
        HttpQueryCryptor cryptor = new HttpQueryCryptor();
        cryptor.setSessionKeyEnabled(true);
        String url = cryptor.encodeURL("session-1", "/telviro/person.do?personId=42&mode=edit");

        assertTrue(url, url.startsWith("/telviro/person.do?_data="));
        assertFalse(url, url.contains("personId"));
        assertEquals(url, cryptor.encodeURL("session-1", url));

        String data = url.substring(url.indexOf('=') + 1);
        assertEquals("personId=42&mode=edit", cryptor.decryptQueryString(request("session-1", data)));
        assertNotEquals("personId=42&mode=edit", cryptor.decryptQueryString(request("session-2", data)));

        cryptor.clearSessionInfo("session-1");
        assertNotEquals("personId=42&mode=edit", cryptor.decryptQueryString(request("session-1", data)));
    }

    /** A request of the servlet container for ?_data=data in the given session. */
    private static HttpServletRequest request(String sessionId, String data) {
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
                new Class<?>[] { HttpSession.class },
                (proxy, method, args) -> "getId".equals(method.getName()) ? sessionId : null);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getParameter":
                        return "_data".equals(args[0]) ? data : null;
                    case "getSession":
                        return session;
                    case "getQueryString":
                        return "_data=" + data;
                    default:
                        return null;
                    }
                });
    }
}
