/*
 * Fetches each device engine from the node's context and checks that it is wired to a device
 * engine of its own ComponentType. A few engines then go further through start, configuration and
 * one outbound payload. Each test method covers a family of engines. runUntilTheStops checks the
 * start stop, the settings type and the payload stop in that order. assertStopsInStaticInitialiser
 * covers engines whose bean creation already fails. assertStop is the shared check that matches a
 * class and method anywhere in a failure's cause chain.
 */
package com.mitebex.apex.component.device.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.NotificationJob;
import com.mitebex.apex.component.communication.messages.DeviceEnginePayloadMessage;
import com.mitebex.apex.component.device.engine.notes.NotesDeviceEngine;
import com.mitebex.apex.component.device.engine.ucp.pucp.UcpSerialPortDeviceEngine;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.engines.settings.EmailEngineSetting;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.GenericEngineSetting;
import com.mitebex.apex.model.engines.settings.HttpClientEngineSetting;
import com.mitebex.apex.model.engines.settings.JabberEngineSetting;
import com.mitebex.apex.model.engines.settings.SnppEngineSetting;
import com.mitebex.apex.model.engines.settings.TapEngineSetting;
import com.mitebex.apex.model.location.ApplicationServerNodeImpl;

import org.junit.Test;

/**
 * The device engines from the node's own wiring: NodeBeanFactory loads applicationContext.xml on PostgreSQL
 * (-DJDBC_URL) and gives each engine by its ComponentType name. An engine gets what NodeManager.addComponentToRuntime
 * gives it (its component model, start, its configuration), then a payload of two notifications
 * (EngineManager.sendOutboundMessage). Every start stops in the licence check: the running-component count that
 * isDELicensingExceeded asks for is a query built from hidden strings (NodeComponentDAOImpl.java:72). Every payload
 * stops where the outbound facilitator reads the job's notifications: the notification service's OrganizationDAOImpl
 * stops in its static initialiser (OrganizationDAOImpl.java:84). So no engine reaches its host here.
 */
public class DeviceEngineJobsTest
{
    @Test
    public void email()
    {
        runUntilTheStops("emailEngineManager", EmailEngineSetting.class, ConfigurationParameterKey.MAIL_SERVER_ADDRESS, "127.0.0.1");
        assertWired("mapiEngineManager");
        // The exact class is compared, so a subclass of the expected device engine would fail the
        // test.
        assertEquals(NotesDeviceEngine.class, assertWired("notesEngineManager").getDeviceEngine().getClass());
    }

    @Test
    public void serialPaging()
    {
        runUntilTheStops("tapEngineManager", TapEngineSetting.class, ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS, "1");
        assertWired("taplEngineManager");
        assertWired("dtmfEngineManager");
        assertEquals(UcpSerialPortDeviceEngine.class, assertWired("pucpEngineManager").getDeviceEngine().getClass());
        // This engine cannot even be created; getBean fails while loading the named class.
        assertStopsInStaticInitialiser("gsmEngineManager", "com.mitebex.apex.component.device.engine.gsm.GsmConfigurationAgent");
    }

    @Test
    public void carrierProtocols()
    {
        runUntilTheStops("snppEngineManager", SnppEngineSetting.class, ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS, "1");
        assertWired("sucpEngineManager");
        assertWired("wctpEngineManager");
        assertStopsInStaticInitialiser("smppEngineManager", "com.mitebex.apex.component.device.engine.smpp.SmppOutboundTaskFactory");
    }

    @Test
    public void instantMessages()
    {
        runUntilTheStops("jabberEngineManager", JabberEngineSetting.class, ConfigurationParameterKey.JABBER_SERVER, "127.0.0.1");
    }

    @Test
    public void http()
    {
        runUntilTheStops("httpClientEngineManager", HttpClientEngineSetting.class, ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS, "1");
        assertWired("httpVoiceEngineManager");
        assertWired("besEngineManager");
    }

    @Test
    public void voice()
    {
        // Both voice engines fail at bean creation, so neither is started or configured here.
        assertStopsInStaticInitialiser("phoneEngineManager", "com.mitebex.apex.component.device.engine.phone.pstn.PstnInboundTaskFactory");
        assertStopsInStaticInitialiser("sipEngineManager", "com.mitebex.apex.component.device.engine.phone.sip.SipConfigurationAgent");
    }

    @Test
    public void genericAndVirtualDevices()
    {
        runUntilTheStops("genericEngineManager", GenericEngineSetting.class, ConfigurationParameterKey.DE_MAXIMUM_OUTBOUND_JOBS, "1");
        assertWired("vdeviceEngineManager");
    }

    /** The engine of that name, its device engine of the same ComponentType, the same instance each time. */
    private static EngineManager assertWired(String name)
    {
        // Two getBean calls must give the same instance, which makes each engine a singleton in
        // the context.
        EngineManager engine = (EngineManager) NodeBeanFactory.getInstance().getBean(name);
        assertSame(engine, NodeBeanFactory.getInstance().getBean(name));
        // The bean name has to equal the device engine's ComponentType.springBeanName(), for
        // example "tapEngineManager" for the tap engine.
        assertEquals(name, engine.getDeviceEngine().getComponentType().springBeanName());
        // Engine manager and device engine must share one node component context, so both use the
        // same message bus.
        assertSame(engine.getNodeComponentContext(), ((AbstractDeviceEngine) engine.getDeviceEngine()).getNodeComponentContext());
        return engine;
    }

    private static void runUntilTheStops(String name, Class<? extends EngineSetting> settings, ConfigurationParameterKey key, String value)
    {
        EngineManager engine = assertWired(name);
        ApplicationServerNodeImpl node = new ApplicationServerNodeImpl();
        // Node 7 and the engine's own component type make up the model that start reads before its
        // licence check.
        node.setId(7L);
        NodeComponentModelImpl model = new NodeComponentModelImpl();
        model.setNode(node);
        model.setType(engine.getDeviceEngine().getComponentType());
        engine.setNodeComponentModel(model);

        // The start must fail as IllegalArgumentException, with a cause thrown in
        // getSystemRunningComponentCount, and leave the engine unstarted.
        assertStop(assertThrows(IllegalArgumentException.class, engine::start),
            "com.mitebex.apex.dao.hibernate.NodeComponentDAOImpl", "getSystemRunningComponentCount");
        assertFalse(engine.isStarted());

        Configuration configuration = new Configuration();
        configuration.put(key, new ConfigurationParameter(key, value));
        // Configuration is applied even though start failed. The device engine must then hold
        // settings of the class passed in, for example TapEngineSetting for the tap engine.
        engine.updateConfiguration(configuration);
        assertTrue(settings.isInstance(engine.getDeviceEngine().getEngineSettings()));

        // Protocol and job come from the engine itself: a job with notification ids 41 and 42
        // makes the facilitator look those notifications up.
        DeviceEnginePayloadMessage payload = new DeviceEnginePayloadMessage(0L, engine.getDeviceEngine().getProtocol());
        NotificationJob job = new NotificationJob();
        job.addNotificationID(41L);
        job.addNotificationID(42L);
        payload.setJob(job);
        engine.sendOutboundMessage(payload); // the facilitator logs the failure and drops the payload
        OutboundTaskFacilitator facilitator = ((AbstractDeviceEngine) engine.getDeviceEngine()).getOutboundTaskFacilitator();
        // process is called directly because sendOutboundMessage swallows the failure. A
        // RuntimeException is required, so an Error only passes when it arrives wrapped in one.
        assertStop(assertThrows(RuntimeException.class, () -> facilitator.process(payload)),
            "com.mitebex.apex.dao.hibernate.OrganizationDAOImpl", "<clinit>");
    }

    private static void assertStopsInStaticInitialiser(String name, String stoppingClass)
    {
        // assertThrows accepts only a RuntimeException, so the initialiser's Error has to reach
        // the test wrapped, as Spring's bean creation failure does.
        assertStop(assertThrows(RuntimeException.class, () -> NodeBeanFactory.getInstance().getBean(name)), stoppingClass, "<clinit>");
    }

    /**
     * Some cause of the failure was thrown in that method of that class; a static initialiser that failed before in
     * this JVM fails again as NoClassDefFoundError "Could not initialize class" of that class.
     */
    private static void assertStop(Throwable failure, String stoppingClass, String method)
    {
        // A failing static initialiser throws ExceptionInInitializerError the first time and
        // NoClassDefFoundError afterwards in the same JVM. Both forms are accepted because test
        // order is not fixed.
        for (Throwable cause = failure; cause != null; cause = cause.getCause())
        {
            // Unlike NodeWiring.assertStopsAt, this branch compares the fully qualified class name
            // in the message, and only when the expected method is the static initialiser.
            if (cause instanceof NoClassDefFoundError && method.equals("<clinit>")
                && ("Could not initialize class " + stoppingClass).equals(cause.getMessage()))
            {
                return;
            }
            for (StackTraceElement frame : cause.getStackTrace())
            {
                // Frames match by class and method name only, so any line of that method counts;
                // "<clinit>" is the name the JVM gives static initialiser frames.
                if (frame.getClassName().equals(stoppingClass) && frame.getMethodName().equals(method))
                {
                    return;
                }
            }
        }
        fail("expected the stop in " + stoppingClass + "." + method + ": " + failure);
    }
}
