package com.quabelor.revisions.service;

import com.google.common.annotations.VisibleForTesting;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.dao.hibernate.interceptors.ApplicationAuditInterceptor;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.mitebex.apex.services.view.ConstantKey;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.quabelor.messaging.schema.XAvroTopicSchema;
import com.quabelor.reb.services.PresentationService;
import com.quabelor.reb.services.panel.MessagePanelService;
import com.quabelor.revisions.AuditServiceRevision;
import com.quabelor.revisions.AuditServiceRevisionableObject;
import com.quabelor.revisions.GroupSupervisorAuditServiceRevisionableObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.NotImplementedException;
import org.hibernate.EntityMode;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.collection.PersistentSet;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.CollectionType;
import org.hibernate.type.Type;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.util.Assert;

public class RevisionAuditingService {


    // the name of the topic key/value pairs get written to
    private static final String REVISIONS_TOPIC_NAME = "revisions";

	final protected Log logger = LogFactory.getLog(getClass());

	/**
	 * Keyed by revisionable object, so each object has at most one pending revision. A later
	 * enqueue for a queued object is dropped, keeping the first revision and its enqueue time.
	 * Insertion order is emit order, and this map is also the lock shared by enqueue and emit.
	 */
	private final Map<AuditServiceRevisionableObject, AuditServiceRevision> updates = new LinkedHashMap<>();

	private boolean serviceEnabled;
	private KafkaTemplate<UUID, byte[]> kafkaTemplate;

	private SessionFactory sessionFactory;
	private OrganizationService organizationService;
	private MessagePanelService messagePanelService;
	private PersonService personService;
	private PresentationService presentationService;
	private RecipientDAO recipientDAO;
	private EventDAO eventDAO;
	private CompanyConstantService companyConstantService;

	private DefaultKafkaProducerFactory<UUID, byte[]> kafkaProducerFactory;

	private GroupRevisionConverter groupRevisionConverter;

	private GroupAuditExaminer groupAuditExaminer;

    /**
     * When disabled, the interceptor may be null and is not given this service. getKafkaTemplate
     * then returns null, so nothing is sent.
     */
    public RevisionAuditingService(final ApplicationAuditInterceptor applicationAuditInterceptor,
			DefaultKafkaProducerFactory<UUID, byte[]> kafkaProducerFactory,
			boolean serviceEnabled) {
		this.groupAuditExaminer = new GroupAuditExaminer();
		this.serviceEnabled = serviceEnabled;
		this.kafkaProducerFactory = kafkaProducerFactory;
		if (serviceEnabled) {
			Assert.notNull(applicationAuditInterceptor, "applicationAuditInterceptor cannot be null");
			applicationAuditInterceptor.setRevisionAuditingService(this);
		}
    }

    /**
     * Determines whether the service should run for a customer, based on a company constant.
     * @param orgId the id of the customer organization we're checking for enabled-ness
     *
     * @return true if the service is enabled
     */
    public boolean isEnabledForCustomer(final Long orgId) {
        // A null org id throws rather than returning false. isAuditable passes entity.getOrgId()
        // straight in, so its callers see this too.
        if (orgId == null) {
            throw new IllegalArgumentException("Unable to determine if revisions are enabled. Organization id is not set.");
        }

        // the CompanyConstantService may not be wired in, in which case we return false
        return companyConstantService != null &&
                companyConstantService.getConstantBooleanValue(orgId, ConstantKey.AUDITSTORE_PRODUCER_SERVICE);
    }

	/**
	 * Saves or updates a RevisionableObject instance in the current session
	 */
	public void saveRevisionableObject(AuditServiceRevisionableObject revisionableObject) {
		if (revisionableObject != null) {
			// Relies on a session bound to the current context; getCurrentSession fails without
			// one.
			this.getSession().saveOrUpdate(revisionableObject);
		}
	}

	/**
	 * Enqueues the revision to be emitted later; this does not publish it.
	 * <p>If the revisionable object has no pending revision yet, the enqueue time is set, its collection
	 * properties are iterated and the revision is queued. Objects not mapped by Hibernate are skipped.</p>
	 * @see #emitRevisions()
	 *
	 * @param revision the revision we want to enqueue
	 */
	public void enqueueRevision(AuditServiceRevision revision) {

        try {
			AuditServiceRevisionableObject revisionableObject = revision.getRevisionableObject();
			synchronized (updates) {
				if (!updates.containsKey(revisionableObject)) {

					revision.setEnqueueTime(System.currentTimeMillis());

					EntityPersister classMetadata = ((SessionFactoryImplementor)sessionFactory).getEntityPersister(revisionableObject.getClass().getName());
					if (classMetadata != null) {
						for (String property : classMetadata.getPropertyNames()) {
							Object propertyValue = classMetadata.getPropertyValue(revisionableObject, property, EntityMode.POJO);
							Type propertyType = classMetadata.getPropertyType(property);
							// Only non-null collection properties are iterated; the iterator
							// itself is discarded.
							if (propertyValue != null && propertyType instanceof CollectionType) {
								((CollectionType) propertyType).getElementsIterator(propertyValue, null);
							}
						}

						updates.put(revisionableObject, revision);
					}

				}
			}

		} catch (RuntimeException e) {
			// Failures are logged, not thrown, so the caller continues and this revision is not
			// queued.
			logger.warn("There was an error during revision enqueue", e);
		}



	}

	/**
	 * Emits each queued revision to Kafka and clears the queue
	 * @see #enqueueRevision(AuditServiceRevision)
	 */
	public void emitRevisions() {



		// Snapshot and clear under the lock, then convert and send outside it, so Kafka sends
		// never block enqueueRevision. Revisions enqueued meanwhile wait for the next call.
		AuditServiceRevision[] valuesToEmmit = null;
		synchronized (updates) {
			final Collection<AuditServiceRevision> values = updates.values();
			if (!values.isEmpty()) {
				valuesToEmmit = values.toArray(new AuditServiceRevision[values.size()]);
				updates.clear();
			}
		}

		if (valuesToEmmit != null) {

			// Each revision is handled on its own, and one failure does not stop the rest. Failed
			// revisions are logged and never requeued.
			for (AuditServiceRevision rev : valuesToEmmit) {
				RevisionWithOrgId revision;

				try {
					revision = createRevisionRecord(rev.getEnqueueTime(), rev);
				} catch (RuntimeException e) {
					logger.error("Error attempting to create a revision entry", e);
                    // Without a record there is nothing to send, so the revision is dropped.
                    continue;
				}

				try {
					postToKafka(revision);
				} catch (RuntimeException e) {
					logger.error(String.format("Error attempting to save a revision entry of type %s", revision.getRecord().getClass().toString()), e);
				}
			}

		}
	}

	/**
	 * Drops the queued revisions; their transaction was rolled back.
	 */
	public void discardRevisions() {
		synchronized (updates) {
			updates.clear();
		}
	}

    /**
     * Given a queued revision, creates a revision record
     *
     * @param timestamp the time we enqueued the revision
     * @param revision the revision containing the entity that was updated
     * @return Returns the revision record
     */
    private RevisionWithOrgId createRevisionRecord(Long timestamp, AuditServiceRevision revision) {

		if (revision.getRevisionableObject() instanceof GroupSupervisorAuditServiceRevisionableObject) {
			return getGroupRevisionConverter().revisionOfGroupSupervisor(revision);
		}
		else
		{
			// Every type other than group supervisor ends here. emitRevisions catches this
			// RuntimeException and skips the revision.
			throw new NotImplementedException("No converter has been implemented for revisions of type " + revision.getRevisionableObject().getClass().getSimpleName());
		}

    }

    private void postToKafka(RevisionWithOrgId record) {
		KafkaTemplate<UUID, byte[]> kafkaTemplate = getKafkaTemplate();
		// Null when the service is disabled; the record has been built but is silently not sent.
		if (kafkaTemplate != null) {
            // The org id is the message key, so Kafka's default partitioner puts one org's
            // revisions on one partition.
            getKafkaTemplate().send(REVISIONS_TOPIC_NAME,
							record.getOrgId(),
							record.getRecord().toAvroBinary(
									XAvroTopicSchema.REVISIONS));
		}
    }

	private KafkaTemplate<UUID, byte[]> getKafkaTemplate() {
		// initiate a KafkaTemplate only if one hasn't been set via injection
		if (!this.serviceEnabled) {
			return null;
		}
		// A template set through setKafkaTemplate is kept; otherwise one is built on first use.
		// When disabled, null is returned even if a template was injected.
		if (this.kafkaTemplate == null) {
			this.kafkaTemplate = new KafkaTemplate<>(kafkaProducerFactory);
		}
		return this.kafkaTemplate;
	}

	@VisibleForTesting
	public void setKafkaTemplate(KafkaTemplate<UUID, byte[]> kafkaTemplate) {
		this.kafkaTemplate = kafkaTemplate;
	}

	private GroupRevisionConverter getGroupRevisionConverter() {
		if (this.groupRevisionConverter == null) {
			// Built once with the PersonService set at first use; a later setPersonService does
			// not reach it.
			this.groupRevisionConverter = new GroupRevisionConverter(getPersonService());
		}
		return groupRevisionConverter;
	}


	/**
	 * Returns the current session
	 * @return the current session
	 */
	private Session getSession() {
		return sessionFactory.getCurrentSession();
	}



	public MessagePanelService getMessagePanelService() {
		return messagePanelService;
	}

	public void setMessagePanelService(MessagePanelService messagePanelService) {
		this.messagePanelService = messagePanelService;
	}

	public PersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public OrganizationService getOrganizationService() {
		return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}

	public RecipientDAO getRecipientDAO() {
		return recipientDAO;
	}

	public void setRecipientDAO(RecipientDAO recipientDAO) {
		this.recipientDAO = recipientDAO;
	}

	public EventDAO getEventDAO() {
		return eventDAO;
	}

	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}

	public PresentationService getPresentationService() {
		return presentationService;
	}

	public void setPresentationService(PresentationService presentationService) {
		this.presentationService = presentationService;
	}


    public CompanyConstantService getCompanyConstantService() {
        return companyConstantService;
    }

    public void setCompanyConstantService(CompanyConstantService companyConstantService) {
        this.companyConstantService = companyConstantService;
    }

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public boolean isAuditableInsert(AuditServiceRevisionableObject entity) {
		return isAuditable(entity);
	}

	public boolean isAuditable(AuditServiceRevisionableObject entity) {
		if (isEnabledForCustomer(entity.getOrgId())) {
			if(entity instanceof GroupSupervisorAuditServiceRevisionableObject) {
				// Group supervisor revisions also need the group's organization to be writing
				// group revisions to Kafka.
				return organizationService.isWritingGroupRevisionsToKafka(((GroupSupervisorAuditServiceRevisionableObject) entity).getGroup().getOrganization());
			} else if (entity instanceof Person) { // Person entities are not audited directly
				return false;
			} else{ // all other audits are enabled for the customer
				return true;
			}
		}

		return false;
	}

	/**
	 * The result always equals isAuditable's; the state arrays and property names are not read.
	 */
	public boolean isAuditableUpdate(AuditServiceRevisionableObject entity, Object[] currentState, Object[] previousState, String[] propertyNames) {
		if (isAuditable(entity)) {
			if(entity instanceof GroupSupervisorAuditServiceRevisionableObject) {
				return organizationService.isWritingGroupRevisionsToKafka(((GroupSupervisorAuditServiceRevisionableObject) entity).getGroup().getOrganization());
			} else{ // all other audits are enabled for the customer
				return true;
			}
		}

		return false;
  	}

	public boolean isAuditableDelete(AuditServiceRevisionableObject entity) {
		return isAuditable(entity);
	}

	public boolean isGroupSupervisors(PersistentSet set) {
		return groupAuditExaminer.isGroupSupervisors(set);
	}
}
