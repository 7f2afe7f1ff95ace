/*
 * Asks the node's context for the notification dispatcher bean and expects its creation to fail
 * inside the licence service.
 */
package com.mitebex.apex.component.notification.dispatcher;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;

import com.mitebex.apex.component.NodeWiring;

import org.junit.Test;

/**
 * Dispatch: the dispatcher from the node's wiring does not come up: its dispatch handler asks at
 * initialisation whether MSP is installed, which needs the licence component registry, a bean the licence service
 * fetches by a hidden name.
 */
public class NotificationDispatcherTest {

    @Test
    public void theDispatcherStopsAtTheLicenceRegistrysHiddenName() throws Exception {
        // The stop happens during bean initialisation, so getBean never returns a dispatcher.
        assertStopsAt("LicenseServiceImpl.java:308", () -> NodeWiring.context().getBean("notificationDispatcher"));
    }
}
