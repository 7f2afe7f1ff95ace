package com.mitebex.apex.component.device.engine.httpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTestSupport;
import com.mitebex.apex.component.device.engine.ResourceEnvironmentKeys;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.providers.HttpClientDefaultServiceProvider;
import com.mitebex.apex.model.engines.settings.HttpClientEngineSetting;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.live.LiveNotificationImpl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The HTTP client transport's retry rule (job 17 runs through the wiring in DeviceEngineJobsTest): a
 * gateway that refuses the request is asked again as often as the provider says, then the notification
 * fails to connect. The gateway is a local HttpServer. The provider has no request parameters:
 * ParameterMarshaller's variable pattern is a hidden string, so any parameter stops there.
 */
public class HttpClientTransportTest
{
    private final List<String> gatewayRequests = new CopyOnWriteArrayList<String>();
    private final List<String> responseUrlPosts = new CopyOnWriteArrayList<String>();
    private volatile int gatewayStatus = 200;
    private HttpServer server;
    private HttpClientDefaultServiceProvider provider;
    private HttpClientTransport transport;

    @Before
    public void startServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gateway", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                gatewayRequests.add(exchange.getRequestMethod() + " " + read(exchange.getRequestBody()));
                answer(exchange, gatewayStatus, "ID: 7f3a");
            }
        });
        server.createContext("/responses", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws IOException
            {
                responseUrlPosts.add(read(exchange.getRequestBody()));
                answer(exchange, 200, "OK");
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        provider = new HttpClientDefaultServiceProvider();
        provider.setUrl(base + "/gateway");
        provider.setResponseUrl(base + "/responses");
        Properties environment = new Properties();
        environment.put(ResourceEnvironmentKeys.SERVICE_PROVIDEER, provider);
        DefaultHttpClientRequestCreator creator = new DefaultHttpClientRequestCreator();
        creator.setMarshaller(new ParameterMarshaller());
        transport = new HttpClientTransport(Collections.<HttpClientRequestCreator>singletonList(creator));
        transport.setEnvironment(environment);
        transport.setEngineSettings(new HttpClientEngineSetting(new Configuration()));
        transport.setDeviceEngine(EngineTestSupport.onNode(new HttpClientDeviceEngine()));
        LiveNotificationImpl notification = EngineTestSupport.notification(41L, "Default");
        notification.setDeliveryProvider(provider);
        transport.setNotification(notification);
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException
    {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @Test
    public void refusedRequestIsRetriedThenAConnectionFailure() throws Exception
    {
        gatewayStatus = 503;
        provider.setRetryTimes(2);

        ProcessNotificationResponseMessage response = transport.sendMessage("Disk full on db1");

        assertEquals(3, gatewayRequests.size());
        assertTrue(responseUrlPosts.isEmpty());
        assertEquals(NotificationEventStatus.CONNECTION_FAILURE, response.getStatus());
        assertEquals("503", response.getMessage());
        assertEquals(41L, response.getTargetNotificationId());
    }
}
