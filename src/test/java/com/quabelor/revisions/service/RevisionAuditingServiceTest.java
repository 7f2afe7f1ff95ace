package com.quabelor.revisions.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.dao.hibernate.interceptors.ApplicationAuditInterceptor;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.registry.LoggedInUserRegistry;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.mitebex.apex.services.view.OrganizationService;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v3.GroupSupervisorRevision;
import com.quabelor.messaging.serialization.Codec;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.hibernate.Transaction;
import org.hibernate.collection.PersistentSet;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.junit.Before;
import org.junit.Test;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;

/**
 * Job 33: the Hibernate interceptor turns a change of a group's supervisors collection into group
 * supervisor revisions for RevisionAuditingService, which publishes them after the commit to the Kafka
 * topic "revisions", keyed by the customer uuid, as the Avro binary of a revisions record. The broker is Kafka's MockProducer; the services and the
 * entity metadata come from Hibernate mappings and DAOs that the tree does not hold, so they are
 * given here. No user is logged in: naming the user who made a change needs a PersonService, and
 * loading the Person interface initializes Role and StandardAdministrativeGroupImpl, whose hidden string
 * table is blank.
 */
public class RevisionAuditingServiceTest {

    private final UUID customerId = UUID.randomUUID();
    private final UUID groupUuid = UUID.randomUUID();
    private final Map<String, Object> answers = new HashMap<>();
    /** Kafka's mock broker; like the producers of DefaultKafkaProducerFactory, it stays open when KafkaTemplate closes it. */
    private final MockProducer<UUID, byte[]> producer = new MockProducer<UUID, byte[]>(true, null, null) {
        @Override
        public void close(long timeout, TimeUnit unit) {
        }
    };
    private final ApplicationAuditInterceptor interceptor = new ApplicationAuditInterceptor();
    private Group group;

    @SuppressWarnings("unchecked")
    private <T> T answering(Class<T> type) {
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
                }
                return answers.get(type.getSimpleName() + "." + method.getName());
            });
    }

    @Before
    public void setUp() {
        Organization organization = new Organization();
        organization.setId(7L);
        organization.setCustomerId(customerId);
        answers.put("Group.getOrganization", organization);
        answers.put("Group.getUUID", groupUuid);
        answers.put("Group.getId", 12L);
        group = answering(Group.class);
        interceptor.setLoggedInUserRegistry(new LoggedInUserRegistry());
        answers.put("CompanyConstantService.getConstantBooleanValue", Boolean.TRUE);
        answers.put("OrganizationService.isWritingGroupRevisionsToKafka", Boolean.TRUE);
        answers.put("EntityPersister.getPropertyNames", new String[0]);
        answers.put("SessionFactoryImplementor.getEntityPersister", answering(EntityPersister.class));
        answers.put("Transaction.wasCommitted", Boolean.TRUE);

        RevisionAuditingService service = new RevisionAuditingService(interceptor, null, true);
        service.setCompanyConstantService(answering(CompanyConstantService.class));
        service.setOrganizationService(answering(OrganizationService.class));
        service.setSessionFactory(answering(SessionFactoryImplementor.class));
        service.setKafkaTemplate(new KafkaTemplate<>(new ProducerFactory<UUID, byte[]>() {
            @Override
            public org.apache.kafka.clients.producer.Producer<UUID, byte[]> createProducer() {
                return producer;
            }

            @Override
            public boolean transactionCapable() {
                return false;
            }
        }));
    }

    /** The group's supervisors as Hibernate hands them to the interceptor: now, and at load time. */
    private PersistentSet supervisors(Person[] now, Person... before) {
        PersistentSet set = new PersistentSet(null, new HashSet<>(Arrays.asList(now)));
        set.setOwner(group);
        HashMap<Person, Person> snapshot = new HashMap<>();
        for (Person person : before) {
            snapshot.put(person, person);
        }
        set.setSnapshot(12L, "com.mitebex.apex.model.time.GroupImpl.supervisors", snapshot);
        return set;
    }

    @Test
    public void supervisorChangesArePublishedAfterCommit() {
        // Hibernate recreates a collection that gained a supervisor and removes one that lost its
        // last. (Persons equal by organization, target name and category, and no target name can be
        // set: RecipientImpl.setTargetName refuses every name at a hidden string, so an update that
        // tells persons apart is not run here.)
        Person added = new PersonImpl();
        Person removed = new PersonImpl();
        interceptor.onCollectionRecreate(supervisors(new Person[] { added }), 12L);
        interceptor.onCollectionRemove(supervisors(new Person[0], removed), 12L);
        assertTrue(producer.history().isEmpty());

        interceptor.afterTransactionCompletion(answering(Transaction.class));

        assertEquals(2, producer.history().size());
        Map<UUID, GroupSupervisorRevision> bySupervisor = new HashMap<>();
        for (ProducerRecord<UUID, byte[]> sent : producer.history()) {
            assertEquals("revisions", sent.topic());
            assertEquals(customerId, sent.key());
            GroupSupervisorRevision revision = (GroupSupervisorRevision) Codec.Avro.Generic.deserialize("revisions", sent.value());
            assertEquals(groupUuid, revision.getGroupSupervisor().getSupervisee().getId());
            assertNull(revision.getBy());
            assertEquals(revision.getAt().getTime(), revision.getSequence().longValue());
            bySupervisor.put(revision.getGroupSupervisor().getSupervisor().getId(), revision);
        }
        assertEquals(Operation.INSERT, bySupervisor.get(added.getUUID()).getOperation());
        assertEquals(Operation.DELETE, bySupervisor.get(removed.getUUID()).getOperation());
    }

    @Test
    public void nothingIsPublishedWithoutTheCompanyConstantOrTheCommit() {
        answers.put("CompanyConstantService.getConstantBooleanValue", Boolean.FALSE);
        interceptor.onCollectionRecreate(supervisors(new Person[] { new PersonImpl() }), 12L);
        interceptor.afterTransactionCompletion(answering(Transaction.class));
        assertTrue(producer.history().isEmpty());

        answers.put("CompanyConstantService.getConstantBooleanValue", Boolean.TRUE);
        answers.put("Transaction.wasCommitted", Boolean.FALSE);
        interceptor.onCollectionRecreate(supervisors(new Person[] { new PersonImpl() }), 12L);
        interceptor.afterTransactionCompletion(answering(Transaction.class));
        assertTrue(producer.history().isEmpty());
    }
}
