package com.quabelor.revisions.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitebex.apex.TestDatabase;
import com.mitebex.apex.component.node.manager.NodeBeanFactory;
import com.mitebex.apex.dao.hibernate.interceptors.ApplicationAuditInterceptor;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.registry.LoggedInUserRegistry;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.mitebex.apex.services.view.OrganizationService;
import com.quabelor.messaging.schema.revisions.v3.GroupSupervisorRevision;
import com.quabelor.messaging.serialization.Codec;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.MockProducer;
import org.hibernate.QueryException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.collection.PersistentSet;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;

/**
 * Job 33 from the node's wiring (applicationContext.xml through NodeBeanFactory, on PostgreSQL):
 * revisionAuditingService, once created, is the entity interceptor's; a group saved with a
 * supervisor through the node's session factory reaches its per-customer check, which reads company
 * constants by hidden property names: the flush stops there (CompanyConstantDAOImpl.java:28), before
 * anything is sent to Kafka.
 */
public class RevisionAuditingServiceTest {

    @Test
    public void supervisorChangeStopsAtTheCustomerCheck() throws Exception {
        TestDatabase.create();
        ApplicationContext context = NodeBeanFactory.getInstance().getApplicationContext();
        ApplicationAuditInterceptor interceptor = (ApplicationAuditInterceptor) context.getBean("applicationAuditInterceptor");
        context.getBean("revisionAuditingService");
        Session session = ((SessionFactory) context.getBean("sessionFactory")).openSession();
        try {
            session.beginTransaction();
            Organization org = new Organization();
            org.setName("Acme");
            org.setCustomerId(UUID.randomUUID());
            session.save(org);
            PersonImpl supervisor = new PersonImpl();
            supervisor.setOrganization(org);
            session.save(supervisor);
            session.save(new GroupImpl(supervisor));
            session.getTransaction().commit();
            fail("the customer check reads company constants by hidden names");
        } catch (QueryException expected) {
            assertTrue(expected.getMessage().contains("CompanyConstantImpl"));
            session.getTransaction().rollback();
        } finally {
            interceptor.setRevisionAuditingService(null);
            session.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
            method.getName().equals("hashCode") ? System.identityHashCode(proxy)
                : method.getName().equals("equals") ? proxy == args[0] : answers.get(type.getSimpleName() + "." + method.getName()));
    }

    /** A revision queued in a transaction that is rolled back is dropped, not sent with the next commit. */
    @Test
    public void revisionOfRolledBackTransactionIsDropped() {
        Map<String, Object> answers = new HashMap<String, Object>();
        Organization org = new Organization();
        org.setId(7L);
        org.setCustomerId(UUID.randomUUID());
        answers.put("Group.getOrganization", org);
        answers.put("Group.getUUID", UUID.randomUUID());
        answers.put("Group.getId", 12L);
        answers.put("CompanyConstantService.getConstantBooleanValue", Boolean.TRUE);
        answers.put("OrganizationService.isWritingGroupRevisionsToKafka", Boolean.TRUE);
        answers.put("EntityPersister.getPropertyNames", new String[0]);
        answers.put("SessionFactoryImplementor.getEntityPersister", answering(EntityPersister.class, answers));
        MockProducer<UUID, byte[]> producer = new MockProducer<UUID, byte[]>(true, null, null) {
            @Override
            public void close(long timeout, TimeUnit unit) {
            }
        };
        ApplicationAuditInterceptor interceptor = new ApplicationAuditInterceptor();
        interceptor.setLoggedInUserRegistry(new LoggedInUserRegistry());
        RevisionAuditingService service = new RevisionAuditingService(interceptor, null, true);
        service.setCompanyConstantService(answering(CompanyConstantService.class, answers));
        service.setOrganizationService(answering(OrganizationService.class, answers));
        service.setSessionFactory(answering(SessionFactoryImplementor.class, answers));
        service.setKafkaTemplate(new KafkaTemplate<UUID, byte[]>(new ProducerFactory<UUID, byte[]>() {
            @Override
            public org.apache.kafka.clients.producer.Producer<UUID, byte[]> createProducer() {
                return producer;
            }

            @Override
            public boolean transactionCapable() {
                return false;
            }
        }));
        Group group = answering(Group.class, answers);
        Person rolledBack = new PersonImpl();
        Person committed = new PersonImpl();

        for (Person supervisor : new Person[] { rolledBack, committed }) {
            PersistentSet supervisors = new PersistentSet(null, new HashSet<Person>(Collections.singleton(supervisor)));
            supervisors.setOwner(group);
            supervisors.setSnapshot(12L, "com.mitebex.apex.model.time.GroupImpl.supervisors", new HashMap<Person, Person>());
            interceptor.onCollectionRecreate(supervisors, 12L);
            answers.put("Transaction.wasCommitted", supervisor == committed);
            interceptor.afterTransactionCompletion(answering(Transaction.class, answers));
        }

        assertEquals(1, producer.history().size());
        GroupSupervisorRevision revision = (GroupSupervisorRevision) Codec.Avro.Generic.deserialize("revisions", producer.history().get(0).value());
        assertEquals(committed.getUUID(), revision.getGroupSupervisor().getSupervisor().getId());
    }
}
