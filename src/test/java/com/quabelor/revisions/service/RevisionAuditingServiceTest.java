package com.quabelor.revisions.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.dao.hibernate.interceptors.ApplicationAuditInterceptor;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.mitebex.apex.services.view.OrganizationService;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v3.GroupSupervisorRevision;
import com.quabelor.messaging.serialization.Codec;
import com.quabelor.revisions.GroupSupervisorAuditServiceRevisionableObject;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.hibernate.Transaction;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.junit.Before;
import org.junit.Test;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;

/**
 * Job 33: the Hibernate interceptor hands a saved group supervisor change to RevisionAuditingService,
 * which publishes it after the commit to the Kafka topic "revisions", keyed by the customer uuid, as
 * the Avro binary of a revisions record. The broker is Kafka's MockProducer; the services and the
 * entity metadata come from Hibernate mappings and DAOs that the tree does not hold, so they are
 * given here. The changes carry no user: naming the user who made one stops at a hidden string, as
 * loading Person initializes Role and StandardAdministrativeGroupImpl, whose string table is blank.
 */
public class RevisionAuditingServiceTest {

    private final UUID customerId = UUID.randomUUID();
    private final UUID groupUuid = UUID.randomUUID();
    private final Map<String, Object> answers = new HashMap<>();
    private final MockProducer<UUID, byte[]> producer = new MockProducer<>(true, null, null);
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

    private void save(GroupSupervisorAuditServiceRevisionableObject change) {
        interceptor.onSave(change, null, new Object[0], new String[0], null);
    }

    @Test
    public void savedGroupSupervisorIsPublishedAfterCommit() {
        UUID supervisor = UUID.randomUUID();
        save(new GroupSupervisorAuditServiceRevisionableObject(group, supervisor, null));
        // The same change saved twice in one transaction is published once.
        save(new GroupSupervisorAuditServiceRevisionableObject(group, supervisor, null));
        assertTrue(producer.history().isEmpty());

        interceptor.afterTransactionCompletion(answering(Transaction.class));

        assertEquals(1, producer.history().size());
        ProducerRecord<UUID, byte[]> sent = producer.history().get(0);
        assertEquals("revisions", sent.topic());
        assertEquals(customerId, sent.key());
        GroupSupervisorRevision revision = (GroupSupervisorRevision) Codec.Avro.Generic.deserialize("revisions", sent.value());
        assertEquals(Operation.INSERT, revision.getOperation());
        assertNull(revision.getBy());
        assertEquals(supervisor, revision.getGroupSupervisor().getSupervisor().getId());
        assertEquals(groupUuid, revision.getGroupSupervisor().getSupervisee().getId());
        assertEquals(revision.getAt().getTime(), revision.getSequence().longValue());
    }

    @Test
    public void nothingIsPublishedWithoutTheCompanyConstantOrTheCommit() {
        answers.put("CompanyConstantService.getConstantBooleanValue", Boolean.FALSE);
        save(new GroupSupervisorAuditServiceRevisionableObject(group, UUID.randomUUID(), null));
        interceptor.afterTransactionCompletion(answering(Transaction.class));
        assertTrue(producer.history().isEmpty());

        answers.put("CompanyConstantService.getConstantBooleanValue", Boolean.TRUE);
        answers.put("Transaction.wasCommitted", Boolean.FALSE);
        save(new GroupSupervisorAuditServiceRevisionableObject(group, UUID.randomUUID(), null));
        interceptor.afterTransactionCompletion(answering(Transaction.class));
        assertTrue(producer.history().isEmpty());
    }
}
