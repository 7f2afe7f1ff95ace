/*
 * Loads the node's context and checks the beans the node fetches by name. For each listed
 * component it checks that the same instance comes back, that every injectable reference is set,
 * and that it shares the node manager's message bus and creator. For the Quartz side it checks
 * that NodeJobFactory turns each schedulable job's detail into an instance of its job class, by
 * the bean name stored in the job data.
 */
package com.mitebex.apex.component.node.manager;

import static org.junit.Assert.*;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.component.node.NodeComponentContextImpl;
import com.mitebex.apex.component.node.NodeComponentImpl;
import com.mitebex.apex.component.scheduling.JobParameter;
import com.mitebex.apex.component.scheduling.SchedulableAPEJobs;
import com.mitebex.apex.component.scheduling.quartz.NodeJobFactory;

import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.SimpleTrigger;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * The node's own wiring: NodeBeanFactory loads connectionContext.xml and applicationContext.xml on PostgreSQL
 * (-DJDBC_URL) and gives each component the node fetches by its ComponentType name (the hub and the dispatcher stop
 * while they are made: HubImplTest, NotificationDispatcherTest), and each Quartz job bean by its job's name.
 */
public class NodeBeanFactoryTest {

    /**
     * Components whose beans are expected to come up; the hub and the dispatcher are left out
     * because their creation fails.
     */
    private static final ComponentType[] COMPONENTS = { ComponentType.NODE_MANAGER, ComponentType.HEALTH_MONITOR,
        ComponentType.PROCESS_BROKER, ComponentType.NOTIFICATION_RESOLUTION_ENGINE,
        ComponentType.NOTIFICATION_RSP_PROCESSOR, ComponentType.RESOURCE_BROKER, ComponentType.SERVICE_BROKER };

    /** set while the component runs, or read from the node's configuration */
    private static final List<String> RUNTIME = Arrays.asList("nodeComponentModel", "nodeModel");

    @Test
    public void eachComponentComesWithItsCollaborators() throws Exception {
        // Called for its side effect: it creates the tables and loads the context before
        // NodeBeanFactory is used directly.
        NodeWiring.context();
        NodeBeanFactory beans = NodeBeanFactory.getInstance();
        Object bus = ((NodeComponentImpl) beans.getBean("nodeManager")).getNodeComponentContext().getMessageBus();
        assertNotNull(bus);
        for (ComponentType type : COMPONENTS) {
            NodeComponentImpl component = (NodeComponentImpl) beans.getBean(type.springBeanName());
            assertSame(component, beans.getBean(type.springBeanName()));
            BeanWrapper properties = new BeanWrapperImpl(component);
            for (PropertyDescriptor p : properties.getPropertyDescriptors()) {
                // Only read-write, non-primitive properties are checked. Strings are skipped
                // except loggerName, and so are the runtime ones; every other such reference must
                // be non-null after wiring.
                if (p.getReadMethod() != null && p.getWriteMethod() != null && !p.getPropertyType().isPrimitive()
                        && (p.getPropertyType() != String.class || p.getName().equals("loggerName")) && !RUNTIME.contains(p.getName())) {
                    assertNotNull(type + "." + p.getName(), properties.getPropertyValue(p.getName()));
                }
            }
            NodeComponentContextImpl context = (NodeComponentContextImpl) component.getNodeComponentContext();
            // Every component's context must hold the very bus the node manager has, not an equal
            // copy.
            assertSame(type.toString(), bus, context.getMessageBus());
            // The node manager is the creator recorded in each component's context.
            assertSame(beans.getBean("nodeManager"), context.getNodeComponentCreator());
        }
    }

    @Test
    public void quartzJobsAreTheBeansTheirDataNames() throws Exception {
        NodeJobFactory factory = (NodeJobFactory) NodeWiring.context().getBean("nodeJobFactory");
        for (SchedulableAPEJobs job : SchedulableAPEJobs.getSchedulableAPEJobsValues()) {
            // Each detail gets the job's name, group and class, and its bean name under
            // JobParameter.BEAN_NAME. The factory must return exactly that class.
            JobDetail detail = new JobDetail(job.getName(), job.getGroup(), job.getJobClass());
            detail.getJobDataMap().put(JobParameter.BEAN_NAME.toString(), job.getBeanName());
            assertEquals(job.getJobClass(), factory.newJob(bundle(detail)).getClass());
        }
        // Without a bean name in the job data, the factory returns null instead of making the job
        // class itself.
        assertNull(factory.newJob(bundle(new JobDetail("noBeanName", "test", SchedulableAPEJobs.values()[0].getJobClass()))));
    }

    private static TriggerFiredBundle bundle(JobDetail detail) {
        // The trigger is a bare SimpleTrigger; calendar and fire times are null, and the bundle is
        // marked as not recovering.
        return new TriggerFiredBundle(detail, new SimpleTrigger("now", "test"), null, false, null, null, null, null);
    }
}
