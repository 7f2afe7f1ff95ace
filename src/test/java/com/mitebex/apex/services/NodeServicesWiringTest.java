/*
 * Loads the node's application context once for the class, after creating the schema, and takes
 * the nodeComponentService bean from it so every call passes through the advice the wiring adds.
 * Saving a health monitor is expected to end inside StringUtility. Saving an SMTP device engine is
 * expected to end in a NoSuchBeanDefinitionException with an empty bean name, leaving the
 * component without an id.
 */
package com.mitebex.apex.services;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;
import static org.junit.Assert.*;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.services.view.NodeComponentService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

/**
 * The node's services from its own wiring (NodeBeanFactory, PostgreSQL through -DJDBC_URL): a service call reaches the
 * session factory, whose save reads the component's name (NodeComponentModelImpl.getName asks StringUtility, whose
 * static initialiser stops at a hidden class name), and the node component licence advice stands before the service.
 */
public class NodeServicesWiringTest {

    /**
     * Shared by both tests and set only in loadTheNodeContext, so the tests depend on that method
     * having run first.
     */
    private static ApplicationContext context;
    private static NodeComponentService service;

    @BeforeClass
    public static void loadTheNodeContext() throws Exception {
        TestDatabase.create();
        context = NodeBeanFactory.getInstance().getApplicationContext();
        service = (NodeComponentService) context.getBean("nodeComponentService");
    }

    private static NodeComponentModelImpl component(ComponentType type) {
        NodeComponentModelImpl component = new NodeComponentModelImpl();
        component.setType(type);
        // The nanoTime suffix makes each call's name differ from names saved earlier in the same
        // database.
        component.setName(type + " " + System.nanoTime());
        return component;
    }

    @Test
    public void aServiceCallStopsWhereTheSaveReadsTheName() {
        NodeComponentModelImpl saved = component(ComponentType.HEALTH_MONITOR);
        // saveOrUpdate returns nothing, so the lambda returns null to fit the Callable that
        // assertStopsAt takes.
        assertStopsAt("StringUtility.java:72", () -> { service.saveOrUpdate(saved); return null; });
    }

    /** A new text engine needs the licence service, which the advice fetches by a hidden name (LicenseInterceptor). */
    @Test
    public void theLicenceAdviceRefusesANewEngineBeforeTheService() {
        NodeComponentModelImpl engine = component(ComponentType.SMTP_DEVICE_ENGINE);
        try {
            service.saveOrUpdate(engine);
            fail("a new e-mail engine was saved without a licence check");
        } catch (NoSuchBeanDefinitionException refused) {
            assertEquals("", refused.getBeanName());
        }
        // An id of 0 shows the engine was never persisted, because the refusal came before the
        // save.
        assertEquals(0, engine.getId());
    }
}
