/*
 * One test builds the node's application context through NodeWiring. In a single Hibernate
 * transaction it saves an organization with a random customer id, a person in that organization,
 * and a group supervised by that person. It then expects the commit to stop at a given line of
 * CompanyConstantDAOImpl. Afterwards the test rolls back, and whatever the outcome, it detaches
 * the auditing service from the interceptor and closes the session.
 */
package com.quabelor.revisions.service;

import static com.mitebex.apex.component.NodeWiring.assertStopsAt;

import com.mitebex.apex.component.NodeWiring;
import com.mitebex.apex.dao.hibernate.interceptors.ApplicationAuditInterceptor;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.GroupImpl;

import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * From the node's wiring (applicationContext.xml through NodeBeanFactory, on PostgreSQL):
 * revisionAuditingService, once created, is the entity interceptor's; a group saved with a
 * supervisor through the node's session factory reaches its per-customer check, which reads company
 * constants by hidden property names (CompanyConstantDAOImpl.java:28): the flush stops at their query (:114), before
 * anything is sent to Kafka.
 */
public class RevisionAuditingServiceTest {

    @Test
    public void supervisorChangeStopsAtTheCustomerCheck() throws Exception {
        ApplicationContext context = NodeWiring.context();
        ApplicationAuditInterceptor interceptor = (ApplicationAuditInterceptor) context.getBean("applicationAuditInterceptor");
        // The bean is fetched only so that it gets created, because creating it is what puts it on
        // the interceptor. Without this call, the flush would not reach the customer check.
        context.getBean("revisionAuditingService");
        Session session = ((SessionFactory) context.getBean("sessionFactory")).openSession();
        try {
            session.beginTransaction();
            Organization org = new Organization();
            org.setName("Acme");
            // A random customer id gives the organization a customer for the per-customer check to
            // work on.
            org.setCustomerId(UUID.randomUUID());
            session.save(org);
            PersonImpl supervisor = new PersonImpl();
            supervisor.setOrganization(org);
            session.save(supervisor);
            session.save(new GroupImpl(supervisor));
            assertStopsAt("CompanyConstantDAOImpl.java:114", () -> { session.getTransaction().commit(); return null; });
            // Rolling back keeps the organization, the person and the group out of the database.
            session.getTransaction().rollback();
        } finally {
            // This runs even when the assertion fails. Clearing the service here puts the
            // interceptor back to how it was before this test created the service.
            interceptor.setRevisionAuditingService(null);
            session.close();
        }
    }
}
