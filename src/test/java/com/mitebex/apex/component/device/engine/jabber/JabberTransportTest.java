package com.mitebex.apex.component.device.engine.jabber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.component.device.engine.EngineTestSupport;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.engines.settings.JabberEngineSetting;
import com.mitebex.apex.model.notifications.live.LiveNotificationImpl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Jabber transport's failure rules (job 16 runs through the wiring in DeviceEngineJobsTest): a login
 * the XMPP server refuses is unrecoverable, a server that cannot be reached is recoverable. The server is
 * a socket on 127.0.0.1 speaking the server side of the XMPP stream and of jabber:iq:auth.
 */
public class JabberTransportTest
{
    private static final Pattern STANZA = Pattern.compile("<(iq|message|presence)\\b[^>]*?(/>|>.*?</\\1>)", Pattern.DOTALL);
    private static final Pattern ID = Pattern.compile("id=\"([^\"]*)\"");

    private final BlockingQueue<String> stanzas = new LinkedBlockingQueue<String>();
    private ServerSocket serverSocket;
    private JabberTransport transport;

    @Before
    public void startServer() throws IOException
    {
        serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread(new Runnable()
        {
            public void run()
            {
                try (Socket client = serverSocket.accept())
                {
                    serve(client);
                }
                catch (IOException e)
                {
                    // the test closed the server
                }
            }
        });
        server.setDaemon(true);
        server.start();

        transport = new JabberTransport();
        transport.setDeviceEngine(EngineTestSupport.onNode(new JabberDeviceEngine()));
        LiveNotificationImpl notification = EngineTestSupport.notification(41L, "Default");
        GlobalPIN pin = new GlobalPIN();
        pin.setPin("oncall@127.0.0.1");
        notification.setDevicePIN(pin);
        transport.setMessage(notification);
    }

    @After
    public void stopServer() throws IOException
    {
        transport.disconnect();
        serverSocket.close();
    }

    /** Server side: opens the stream, answers the auth queries (401 unless the password is right) and any other query. */
    private void serve(Socket client) throws IOException
    {
        Reader in = new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8);
        Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
        StringBuilder buffer = new StringBuilder();
        char[] chars = new char[4096];
        boolean opened = false;
        int n;
        while ((n = in.read(chars)) > 0)
        {
            buffer.append(chars, 0, n);
            if (!opened && buffer.indexOf(">", Math.max(0, buffer.indexOf("<stream:stream"))) > 0)
            {
                opened = true;
                buffer.setLength(0);
                out.write("<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' id='s1' from='127.0.0.1'>");
            }
            Matcher stanza = STANZA.matcher(buffer);
            int consumed = 0;
            while (stanza.find())
            {
                String text = stanza.group();
                consumed = stanza.end();
                stanzas.add(text);
                Matcher id = ID.matcher(text);
                if (text.startsWith("<iq") && id.find())
                {
                    String head = "<iq id='" + id.group(1) + "' ";
                    if (text.contains("jabber:iq:auth") && text.contains("type=\"get\""))
                    {
                        out.write(head + "type='result'><query xmlns='jabber:iq:auth'><username/><password/><resource/></query></iq>");
                    }
                    else if (text.contains("jabber:iq:auth") && !text.contains("<password>s3cret</password>"))
                    {
                        out.write(head + "type='error'><error code='401' type='auth'/></iq>");
                    }
                    else
                    {
                        out.write(head + "type='result'/>");
                    }
                }
            }
            buffer.delete(0, consumed);
            out.flush();
        }
    }

    private JabberEngineSetting settings(String password, int port)
    {
        Configuration configuration = new Configuration();
        put(configuration, ConfigurationParameterKey.JABBER_ACCOUT, "alerts");
        put(configuration, ConfigurationParameterKey.JABBER_PASSWORD, password);
        put(configuration, ConfigurationParameterKey.JABBER_SERVER, "127.0.0.1");
        put(configuration, ConfigurationParameterKey.JABBER_PORT, String.valueOf(port));
        return new JabberEngineSetting(configuration);
    }

    private static void put(Configuration configuration, ConfigurationParameterKey key, String value)
    {
        configuration.put(key, new ConfigurationParameter(key, value));
    }

    private String next(String start) throws InterruptedException
    {
        for (String stanza = stanzas.poll(10, TimeUnit.SECONDS); stanza != null; stanza = stanzas.poll(10, TimeUnit.SECONDS))
        {
            if (stanza.startsWith(start))
            {
                return stanza;
            }
        }
        fail("no " + start + " arrived");
        return null;
    }

    @Test
    public void refusedLoginIsUnrecoverableUnreachableServerIsRecoverable() throws Exception
    {
        transport.setEngineSettings(settings("wrong", serverSocket.getLocalPort()));
        try
        {
            transport.connect();
            fail("login with a refused password succeeded");
        }
        catch (TransportUnrecoverableException expected)
        {
            assertNotNull(next("<iq"));
        }

        int closedPort;
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            closedPort = unused.getLocalPort();
        }
        transport.setEngineSettings(settings("s3cret", closedPort));
        try
        {
            transport.connect();
            fail("connected to a closed port");
        }
        catch (TransportRecoverableException expected)
        {
            assertEquals(TransportRecoverableException.class, expected.getClass());
        }
    }
}
