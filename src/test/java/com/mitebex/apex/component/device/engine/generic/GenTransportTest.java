package com.mitebex.apex.component.device.engine.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTestSupport;
import com.mitebex.apex.component.device.engine.ResourceEnvironmentKeys;
import com.mitebex.apex.model.engines.providers.GenericServiceProvider;
import com.mitebex.apex.model.notifications.NotificationEventStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The generic transport's rules (job 19 runs through the wiring in DeviceEngineJobsTest): it runs the
 * provider's external program, drains its output, and reports an error exit or an overrun as a delivery
 * failure. The program's arguments stay empty here: their variable marker and names are hidden strings.
 */
public class GenTransportTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GenericServiceProvider provider;
    private GenTransport transport;

    @Before
    public void createTransport()
    {
        provider = new GenericServiceProvider();
        Properties environment = new Properties();
        environment.put(ResourceEnvironmentKeys.SERVICE_PROVIDEER, provider);
        transport = new GenTransport();
        transport.setEnvironment(environment);
        transport.setDeviceEngine(EngineTestSupport.onNode(new GenDeviceEngine()));
        transport.setNotification(EngineTestSupport.notification(41L, "Default"));
    }

    private File program(String body) throws Exception
    {
        File dir = folder.newFolder();
        File program = new File(dir, "deliver.sh");
        Files.write(program.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes(StandardCharsets.US_ASCII));
        assertTrue(program.setExecutable(true));
        provider.setExePath(program.getPath());
        return program;
    }

    /** The transport drains the program's output and error streams into its log. */
    @Test
    public void largeOutputDoesNotStallTheProgram() throws Exception
    {
        program("head -c 300000 /dev/zero | tr '\\0' x; head -c 300000 /dev/zero | tr '\\0' y >&2");
        provider.setWaitTime(5);

        assertEquals(NotificationEventStatus.PROVIDER_DELIVERED, transport.sendMessage("Disk full on db1").getStatus());
    }

    @Test
    public void errorExitAndOverrunAreDeliveryFailures() throws Exception
    {
        program("exit 3");
        ProcessNotificationResponseMessage response = transport.sendMessage("Disk full on db1");
        assertEquals(NotificationEventStatus.DELIVERY_FAILURE, response.getStatus());
        assertEquals("GEN: The external program returns 3.", response.getMessage());

        File program = program("exec sleep 20");
        provider.setWaitTime(1);
        long start = System.currentTimeMillis();
        response = transport.sendMessage("Disk full on db1");
        assertEquals(NotificationEventStatus.DELIVERY_FAILURE, response.getStatus());
        assertEquals("GEN: The external program " + program.getPath() + " runs too long time.", response.getMessage());
        assertTrue(System.currentTimeMillis() - start < 10000);
    }
}
