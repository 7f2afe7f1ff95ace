package com.mitebex.apex.web.servlet;

import static org.junit.Assert.assertEquals;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.services.ClickatellMessagingServiceImpl;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.apex.web.cocoon.actions.WebUIUtility;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * Job 27: Clickatell calls the callback servlet with a delivery receipt; the servlet reads its
 * parameters and the Clickatell messaging service injects the response message for the
 * notification and node named in cliMsgId. Failure receipts and two-way messages stop at hidden
 * strings: the service stores their text under hidden keys, which the message refuses as empty.
 */
public class ClickatellCallbackTest {

    private final List<Object> injected = new ArrayList<Object>();
    private ClickatellCallback servlet;

    @Before
    public void setUp() throws Exception {
        ClickatellMessagingServiceImpl service = new ClickatellMessagingServiceImpl();
        service.setMessageDAO(proxy(MessageDAO.class, (p, m, a) -> {
            if ("injectMessage".equals(m.getName())) {
                injected.add(a[0]);
            }
            return null;
        }));
        Node node = proxy(Node.class, (p, m, a) -> "getName".equals(m.getName()) ? "node-7" : null);
        service.setNodeService(proxy(NodeService.class, (p, m, a) -> "getNodeById".equals(m.getName()) ? node : null));
        WebUIUtility webUIUtility = new WebUIUtility();
        webUIUtility.setClickatellMessagingService(service);

        StaticWebApplicationContext wac = new StaticWebApplicationContext();
        wac.getBeanFactory().registerSingleton("webUIUtility", webUIUtility);
        ServletContext context = proxy(ServletContext.class, (p, m, a) ->
                "getAttribute".equals(m.getName())
                        && WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE.equals(a[0]) ? wac : null);
        ServletConfig config = proxy(ServletConfig.class, (p, m, a) -> {
            if ("getServletContext".equals(m.getName())) {
                return context;
            }
            return "getInitParameter".equals(m.getName()) && "webUtilityBeanName".equals(a[0]) ? "webUIUtility" : null;
        });
        servlet = new ClickatellCallback();
        servlet.init(config);
    }

    @Test
    public void deliveryReceiptReportsTheNotificationDelivered() throws Exception {
        post("apiMsgId", "5c2d1e", "cliMsgId", "1234:7", "status", "004", "timestamp", " 1700000000 ",
                "to", "447700900123", "from", "447700900999", "charge", "1.0");

        assertEquals(1, injected.size());
        ProcessNotificationResponseMessage message = (ProcessNotificationResponseMessage) injected.get(0);
        assertEquals(NotificationEventStatus.DEVICE_DELIVERED, message.getStatus());
        assertEquals(1234L, message.getTargetNotificationId());
        assertEquals(7L, message.getNodeId());
        assertEquals("node-7", message.getNodeName());
        assertEquals(1700000000000L, message.getResponseTime());
    }

    private void post(String... nameValues) throws Exception {
        Map<String, String> parameters = new HashMap<String, String>();
        for (int i = 0; i < nameValues.length; i += 2) {
            parameters.put(nameValues[i], nameValues[i + 1]);
        }
        HttpServletRequest request = proxy(HttpServletRequest.class, (p, m, a) -> {
            if ("getMethod".equals(m.getName())) {
                return "POST";
            }
            return "getParameter".equals(m.getName()) ? parameters.get(a[0]) : null;
        });
        servlet.service(request, proxy(HttpServletResponse.class, (p, m, a) -> null));
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
