/*
 * Models one event as a mutable bean and converts it to and from an Avro GenericRecord. Lombok
 * supplies the accessors, equals, hashCode, toString, the no-argument constructor and the
 * all-arguments constructor. A hand-written builder, a copy constructor and a GenericRecord
 * constructor add further ways to create an event. Reading goes field by field through the
 * XAvroGenericRecord helpers, and getGenericRecord writes the same 29 names back against
 * getSchema(), so both directions rely on one set of name constants. Properties are kept in memory
 * as a map but travel in the record as a JSON string, dates as epoch milliseconds, and nested
 * objects as their own records.
 */
package com.quabelor.messaging.schema.revisions.v4;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v1.EventAttachments;
import com.quabelor.messaging.schema.revisions.v1.ResponseChoice;
import com.quabelor.messaging.schema.revisions.v2.ConferenceReference;
import com.quabelor.messaging.schema.revisions.v2.EventPriority;
import com.quabelor.messaging.schema.revisions.v2.EventStatus;
import com.quabelor.messaging.schema.revisions.v2.FormReference;
import com.quabelor.messaging.schema.revisions.v2.IntegrationReference;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;
import com.quabelor.messaging.schema.revisions.v2.PlanReference;
import com.quabelor.messaging.schema.revisions.v2.RecipientReference;
import com.quabelor.messaging.schema.revisions.v3.EventType;
import com.quabelor.messaging.schema.revisions.v3.SenderOverrides;
import com.quabelor.messaging.schema.revisions.v3.SystemEventType;
import com.quabelor.messaging.schema.revisions.v3.VoicemailOptions;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * The quabeLor Avro-compliant representation of an quabeLor Event.
 * NOTE: This class has custom implementations of the builder() method as well as
 * a constructor with a GenericRecord input for easier mapping between the POJO representation and the
 * GenericRecord representation of an Event
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event implements XAvroGenericRecord {
    
    // REQUIRED
    private static final String ID_FIELD = "id";
    
    // [&] BEGIN Event Initialization Fields
    private static final String EVENT_ID_FIELD = "eventId";
    /**
     * Each name constant is used both when reading in the GenericRecord constructor and when
     * writing in getGenericRecord, so renaming one changes both directions at once and the new
     * name has to exist as a field in getSchema().
     */
    private static final String EVENT_TYPE_FIELD = "eventType";
    private static final String SYSTEM_EVENT_TYPE_FIELD = "systemEventType";
    private static final String BYPASS_PHONE_INTRO_FIELD = "bypassPhoneIntro";
    private static final String CREATED_FIELD = "created";
    private static final String ESCALATION_OVERRIDE_FIELD = "escalationOverride";
    private static final String EXPIRATION_IN_MINUTES_FIELD = "expirationInMinutes";
    private static final String TERMINATED_FIELD = "terminated";
    private static final String INCIDENT_FIELD = "incident";
    private static final String OTHER_RESPONSE_COUNT_FIELD = "otherResponseCount";
    private static final String OVERRIDE_DEVICE_RESTRICTIONS_FIELD = "overrideDeviceRestrictions";
    private static final String PRIORITY_FIELD = "priority";
    private static final String REQUIRE_PHONE_PASSWORD_FIELD = "requirePhonePassword";
    private static final String RESPONSE_COUNTS_ENABLED_FIELD = "responseCountsEnabled";
    private static final String REQUEST_ID_FIELD = "requestId";
    private static final String STATUS_FIELD = "status";
    private static final String VOICEMAIL_OPTIONS_FIELD = "voicemailOptions";
    private static final String SENDER_OVERRIDES_FIELD = "senderOverrides";
    private static final String PROPERTIES_FIELD = "properties";
    private static final String CONFERENCE_FIELD = "conference";
    private static final String FORM_FIELD = "form";
    private static final String PLAN_FIELD = "plan";
    private static final String SUBMITTER_FIELD = "submitter";
    private static final String INTEGRATION_FIELD = "integration";
    private static final String REVISION_FIELD = "revision";
    private static final String ATTACHMENT_FIELD = "attachments";
    // [&]  message choices
    private static final String CHOICES_FIELD = "choices";
    // [&]  END Event Initialization Fields
    
    // [&]  device/message delivery results
    private static final String RECIPIENTS_FIELD = "recipients";
    // [&]  device/message delivery results
	
    @NonNull
    private UUID id;
    
    // [&] BEGIN Event Initialization Fields
    private String eventId;
	/**
	 * Enum-typed fields such as this one, systemEventType, priority and status are read with
	 * getSafeEnumValue, given the target enum class, and written through getGenericEnum.
	 */
	private EventType eventType;
	private SystemEventType systemEventType;
	private Boolean bypassPhoneIntro;
	/**
	 * Held as a Date here but written to the record as the long from getTime(), so a Date of 1500
	 * milliseconds past the epoch is stored as 1500L.
	 */
	private Date created;
	private Boolean escalationOverride;
	private Integer expirationInMinutes;
	private Date terminated;
	private String incident;
	private Integer otherResponseCount;
	private Boolean overrideDeviceRestrictions;
	private EventPriority priority;
	private Boolean requirePhonePassword;
	private Boolean responseCountsEnabled;
	/**
	 * Unlike id, which is set into the record as the UUID object, this one is written in its
	 * string form and read back through getSafeUUIDValue.
	 */
	private UUID requestId;
	private EventStatus status;
	private VoicemailOptions voicemailOptions;
	private SenderOverrides senderOverrides;

	/**
	 * Property serialization/deserialization is custom managed as a serialized JSON string.
	 */
	private Map<String,Object> properties;
	
	/**
	 * Reference fields from here to integration become nested records through their own
	 * getGenericRecord when written, and are set as null when unset.
	 */
	private ConferenceReference conference;
	private FormReference form;
	private PlanReference plan;
	private PersonReference submitter;
	private IntegrationReference integration;
	/**
	 * Read with getSafeLongValue and written to the record unchanged.
	 */
	private Long revision;
	// [&] END Event Initialization Fields
	
	// [&] BEGIN support for device/message delivery results
	private EventAttachments attachments;
	
	// May be null
	private List<ResponseChoice> choices;

	/**
	 * Like choices, this list gets new element objects in the copy constructor and is converted
	 * element by element when read from or written to a record.
	 */
	private List<RecipientReference> recipients;
	// [&] END support for device/message delivery results

    // Copy constructor
    public Event(@NonNull Event other) {
    	// Housekeeping
    	this.id = other.getId();
    	// Scalars, enums, Dates and nested option objects are assigned by reference, so the copy
    	// shares any mutable object, such as a Date, with its source. A null source is rejected by
    	// Lombok's generated check before any field is read.
    	this.eventId = other.getEventId();
    	this.eventType = other.eventType;
    	this.systemEventType = other.systemEventType;
    	this.bypassPhoneIntro = other.getBypassPhoneIntro();
    	this.created = other.getCreated();
    	this.escalationOverride = other.getEscalationOverride();
    	this.expirationInMinutes = other.getExpirationInMinutes();
    	this.terminated = other.getTerminated();
    	this.incident = other.getIncident();
    	this.otherResponseCount = other.getOtherResponseCount();
    	this.overrideDeviceRestrictions = other.getOverrideDeviceRestrictions();
    	this.priority = other.getPriority();
    	this.requirePhonePassword = other.getRequirePhonePassword();
    	this.responseCountsEnabled = other.getResponseCountsEnabled();
    	this.requestId = other.getRequestId();
    	this.status = other.getStatus();
    	this.voicemailOptions = other.getVoicemailOptions();
    	this.senderOverrides = other.getSenderOverrides();
    	// The properties map is rebuilt so the copy can gain or lose keys without touching the
    	// original, but the values themselves are shared. Keys with null values are copied as they
    	// are.
    	this.properties = (other.getProperties() == null) ? null : new HashMap<>(other.getProperties());
    	
    	// Plan references
        this.conference = other.getConference();
        // The plan references and the attachments below are shared with the source in the same way
        // rather than duplicated.
        this.form = other.getForm();
        this.plan = other.getPlan();
        this.submitter = other.getSubmitter();
        this.integration = other.getIntegration();
        this.revision = other.getRevision();
        
        // Support for device/message delivery results
        this.attachments = other.getAttachments();
        // Each choice is rebuilt through the ResponseChoice copy constructor into a new list, so
        // adding or removing entries on the copy leaves the source list alone. A null list stays
        // null, and an empty list gives a new empty list.
        this.choices = (other.getChoices() == null) ? null : other.getChoices().stream().map(ResponseChoice::new).collect(Collectors.toList());
        // Same treatment as choices, using the RecipientReference copy constructor for each entry.
        this.recipients = (other.getRecipients() == null) ? null : other.getRecipients().stream().map(RecipientReference::new).collect(Collectors.toList());
    }

    /**
     * Builds an event from an Avro record by reading each named field through the
     * XAvroGenericRecord helpers. A null record is rejected by Lombok's generated check with a
     * NullPointerException before anything is read.
     */
    public Event(@NonNull GenericRecord record) {
    	// Housekeeping
    	this.id = getSafeUUIDValue(record.get(ID_FIELD));
    	this.eventId = getSafeStringValue(record.get(EVENT_ID_FIELD));
    	// The enum class is passed alongside the raw record value so the helper knows which type
    	// to resolve to.
    	this.eventType = getSafeEnumValue(EventType.class, record.get(EVENT_TYPE_FIELD));
    	this.systemEventType = getSafeEnumValue(SystemEventType.class, record.get(SYSTEM_EVENT_TYPE_FIELD));
    	this.bypassPhoneIntro = getSafeBooleanValue(record.get(BYPASS_PHONE_INTRO_FIELD));
    	// Both timestamps are read through getSafeDateValue from the value that getGenericRecord
    	// writes with getTime().
    	this.created = getSafeDateValue(record.get(CREATED_FIELD));
    	this.escalationOverride = getSafeBooleanValue(record.get(ESCALATION_OVERRIDE_FIELD));
    	this.expirationInMinutes = getSafeIntValue(record.get(EXPIRATION_IN_MINUTES_FIELD));
    	this.terminated = getSafeDateValue(record.get(TERMINATED_FIELD));
    	this.incident = getSafeStringValue(record.get(INCIDENT_FIELD));
    	this.otherResponseCount = getSafeIntValue(record.get(OTHER_RESPONSE_COUNT_FIELD));
    	this.overrideDeviceRestrictions = getSafeBooleanValue(record.get(OVERRIDE_DEVICE_RESTRICTIONS_FIELD));
    	this.priority = getSafeEnumValue(EventPriority.class, record.get(PRIORITY_FIELD));
    	this.requirePhonePassword = getSafeBooleanValue(record.get(REQUIRE_PHONE_PASSWORD_FIELD));
    	this.responseCountsEnabled = getSafeBooleanValue(record.get(RESPONSE_COUNTS_ENABLED_FIELD));
    	this.requestId = getSafeUUIDValue(record.get(REQUEST_ID_FIELD));
    	this.status = getSafeEnumValue(EventStatus.class, record.get(STATUS_FIELD));
    	// Nested objects are read with the two-argument getSafeReferenceValue, which is given the
    	// expected class.
    	this.voicemailOptions = getSafeReferenceValue(record.get(VOICEMAIL_OPTIONS_FIELD), VoicemailOptions.class);
    	this.senderOverrides = getSafeReferenceValue(record.get(SENDER_OVERRIDES_FIELD), SenderOverrides.class);
    	// The record stores properties as a JSON string, so the value is read as a string first
    	// and then parsed into a map by mapFromJson.
    	this.properties = XAvroGenericRecord.<Object>mapFromJson(getSafeStringValue(record.get(PROPERTIES_FIELD)));
    	
    	// Plan references
        this.conference = getSafeReferenceValue(record.get(CONFERENCE_FIELD), ConferenceReference.class);
        this.form = getSafeReferenceValue(record.get(FORM_FIELD), FormReference.class);
        this.plan = getSafeReferenceValue(record.get(PLAN_FIELD), PlanReference.class);
        this.submitter = getSafeReferenceValue(record.get(SUBMITTER_FIELD), PersonReference.class);
        this.integration = getSafeReferenceValue(record.get(INTEGRATION_FIELD), IntegrationReference.class);
        this.revision = getSafeLongValue(record.get(REVISION_FIELD));
       
        // Unlike the other references, no target class is passed for attachments. The helper can
        // throw ClassNotFoundException, which is rethrown unchecked with the cause kept, so a
        // failure here aborts the whole construction.
        try {
			// The cast fails with ClassCastException if the helper returns an object that is not
			// an EventAttachments.
			this.attachments = (EventAttachments) getSafeReferenceValue(record.get(ATTACHMENT_FIELD));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Could not find class specified for event attachments payload", e);
		}
        // The cast checks only that the value is a List; element types are not checked at this
        // point. A non-null value of any other type fails with ClassCastException before
        // toXAvroGenericRecordsList turns each entry into a ResponseChoice.
        this.choices = toXAvroGenericRecordsList((List<GenericRecord>)record.get(CHOICES_FIELD), ResponseChoice.class);
        this.recipients = toXAvroGenericRecordsList((List<GenericRecord>)record.get(RECIPIENTS_FIELD), RecipientReference.class);
    }
    
	/**
	 * Each call returns a new, empty EventBuilder, because its only constructor sets no fields.
	 */
	public static EventBuilder builder() {
		return new EventBuilder();
	}
	
	/**
	 * Called to fill out GenericRecord fields when converting to Avro from POJO representation of an Event.
	 * @return GenericRecord representation of this object
	 */
	@Override
	public GenericRecord getGenericRecord() {
        // All 29 fields are written under their name constants against getSchema(). Conversions
        // happen only for enums, dates, the request ID, nested objects, the properties map and the
        // two lists. For example, created of 1500 ms becomes 1500L, a null terminated stays null,
        // and a null choices list is set as null without calling toGenericRecordsList.
        GenericRecordBuilder builder = new GenericRecordBuilder(getSchema())
                .set(ID_FIELD, getId())
                .set(EVENT_ID_FIELD, getEventId())
                .set(EVENT_TYPE_FIELD, getGenericEnum(getEventType()))
                .set(SYSTEM_EVENT_TYPE_FIELD, getGenericEnum(getSystemEventType()))
                .set(BYPASS_PHONE_INTRO_FIELD, getBypassPhoneIntro())
                .set(CREATED_FIELD, (getCreated() == null) ? null : getCreated().getTime())
                .set(ESCALATION_OVERRIDE_FIELD, getEscalationOverride())
                .set(EXPIRATION_IN_MINUTES_FIELD, getExpirationInMinutes())
                .set(TERMINATED_FIELD, (getTerminated() != null) ? getTerminated().getTime() : null)
                .set(INCIDENT_FIELD, getIncident())
                .set(OTHER_RESPONSE_COUNT_FIELD, getOtherResponseCount())
                .set(OVERRIDE_DEVICE_RESTRICTIONS_FIELD, getOverrideDeviceRestrictions())
                .set(PRIORITY_FIELD, getGenericEnum(getPriority()))
                .set(REQUIRE_PHONE_PASSWORD_FIELD, getRequirePhonePassword())
                .set(RESPONSE_COUNTS_ENABLED_FIELD, getResponseCountsEnabled())
                .set(REQUEST_ID_FIELD, (getRequestId()) != null ? getRequestId().toString() : null)
                .set(STATUS_FIELD, getGenericEnum(getStatus()))
                .set(VOICEMAIL_OPTIONS_FIELD, (getVoicemailOptions() != null ? getVoicemailOptions().getGenericRecord() : null))
                .set(SENDER_OVERRIDES_FIELD, (getSenderOverrides() != null ? getSenderOverrides().getGenericRecord() : null))
                .set(PROPERTIES_FIELD, mapToJson(getProperties()))
                .set(CONFERENCE_FIELD, (getConference() != null ? getConference().getGenericRecord() : null))
                .set(FORM_FIELD, (getForm() != null ? getForm().getGenericRecord() : null))
                .set(PLAN_FIELD, (getPlan() != null ? getPlan().getGenericRecord() : null))
                .set(SUBMITTER_FIELD, (getSubmitter() != null ? getSubmitter().getGenericRecord() : null))
                .set(INTEGRATION_FIELD, (getIntegration() != null ? getIntegration().getGenericRecord() : null))
                .set(REVISION_FIELD, getRevision())
                .set(ATTACHMENT_FIELD, (getAttachments() != null ? getAttachments().getGenericRecord() : null))
				.set(CHOICES_FIELD, (getChoices() == null) ? null : toGenericRecordsList(getChoices()))
				.set(RECIPIENTS_FIELD, (getRecipients() == null) ? null : toGenericRecordsList(getRecipients()))
                ;
        return builder.build();
    }

	/**
	 * Serializes the current map on demand. Unlike getGenericRecord, which hands the map to
	 * mapToJson as is, this returns null for a null map without calling mapToJson.
	 */
	public String getPropertiesAsJson() {
		return (properties == null) ? null : mapToJson(properties);
	}
	
	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	/**
	 * A null string clears the map. Any other string is parsed by mapFromJson into a new map that
	 * replaces the old one.
	 */
	public void setProperties(String serializedProperties) {
		this.properties = (serializedProperties == null) ? null : XAvroGenericRecord.<Object>mapFromJson(serializedProperties);
	}

	/**
	 * Collects values in its own fields and hands them to the all-arguments constructor only in
	 * build(). A builder can therefore be reused, and each build() yields a new Event that shares
	 * the same map, list and reference objects.
	 */
	public static class EventBuilder {
		private UUID id;
		private String eventId;
		private EventType eventType;
		private SystemEventType systemEventType;
		private Boolean bypassPhoneIntro;
		private Date created;
		private Boolean escalationOverride;
		private Integer expirationInMinutes;
		private Date terminated;
		private String incident;
		private Integer otherResponseCount;
		private Boolean overrideDeviceRestrictions;
		private EventPriority priority;
		private Boolean requirePhonePassword;
		private Boolean responseCountsEnabled;
		private UUID requestId;
		private EventStatus status;
		private VoicemailOptions voicemailOptions;
		private SenderOverrides senderOverrides;
		private Map<String, Object> properties;
		private ConferenceReference conference;
		private FormReference form;
		private PlanReference plan;
		private PersonReference submitter;
		private IntegrationReference integration;
		private Long revision;
		private EventAttachments attachments;
		private List<ResponseChoice> choices;
		private List<RecipientReference> recipients;

		/**
		 * Package-private, so code outside this package obtains builders through Event.builder().
		 */
		EventBuilder() {}

		/**
		 * Each setter stores the value as given and returns this for chaining. None of them
		 * validates, so a null id is only caught when build() runs.
		 */
		public EventBuilder id(UUID id) {
			this.id = id;
			return this;
		}

		public EventBuilder eventId(String eventId) {
			this.eventId = eventId;
			return this;
		}

		public EventBuilder eventType(EventType eventType) {
			this.eventType = eventType;
			return this;
		}

		public EventBuilder systemEventType(SystemEventType systemEventType) {
			this.systemEventType = systemEventType;
			return this;
		}

		public EventBuilder bypassPhoneIntro(Boolean bypassPhoneIntro) {
			this.bypassPhoneIntro = bypassPhoneIntro;
			return this;
		}

		public EventBuilder created(Date created) {
			this.created = created;
			return this;
		}

		public EventBuilder escalationOverride(Boolean escalationOverride) {
			this.escalationOverride = escalationOverride;
			return this;
		}

		public EventBuilder expirationInMinutes(Integer expirationInMinutes) {
			this.expirationInMinutes = expirationInMinutes;
			return this;
		}

		public EventBuilder terminated(Date terminated) {
			this.terminated = terminated;
			return this;
		}

		public EventBuilder incident(String incident) {
			this.incident = incident;
			return this;
		}

		public EventBuilder otherResponseCount(Integer otherResponseCount) {
			this.otherResponseCount = otherResponseCount;
			return this;
		}

		public EventBuilder overrideDeviceRestrictions(Boolean overrideDeviceRestrictions) {
			this.overrideDeviceRestrictions = overrideDeviceRestrictions;
			return this;
		}

		public EventBuilder priority(EventPriority priority) {
			this.priority = priority;
			return this;
		}

		public EventBuilder requirePhonePassword(Boolean requirePhonePassword) {
			this.requirePhonePassword = requirePhonePassword;
			return this;
		}

		public EventBuilder responseCountsEnabled(Boolean responseCountsEnabled) {
			this.responseCountsEnabled = responseCountsEnabled;
			return this;
		}

		public EventBuilder requestId(UUID requestId) {
			this.requestId = requestId;
			return this;
		}

		public EventBuilder status(EventStatus status) {
			this.status = status;
			return this;
		}

		public EventBuilder voicemailOptions(VoicemailOptions voicemailOptions) {
			this.voicemailOptions = voicemailOptions;
			return this;
		}

		public EventBuilder senderOverrides(SenderOverrides senderOverrides) {
			this.senderOverrides = senderOverrides;
			return this;
		}

		/**
		 * Keeps the caller's map itself, so later changes to that map show up in any event built
		 * from this builder.
		 */
		public EventBuilder properties(Map<String, Object> properties) {
			this.properties = properties;
			return this;
		}

		// Accepts the properties as a serialized JSON string
		public EventBuilder properties(String propertiesAsString) {
			// Unlike Event.setProperties(String), this overload has no null check of its own and
			// passes the string straight to mapFromJson.
			this.properties = XAvroGenericRecord.<Object>mapFromJson(propertiesAsString);
			return this;
		}

		public EventBuilder conference(ConferenceReference conference) {
			this.conference = conference;
			return this;
		}

		public EventBuilder form(FormReference form) {
			this.form = form;
			return this;
		}

		public EventBuilder plan(PlanReference plan) {
			this.plan = plan;
			return this;
		}

		public EventBuilder submitter(PersonReference submitter) {
			this.submitter = submitter;
			return this;
		}

		public EventBuilder integration(IntegrationReference integration) {
			this.integration = integration;
			return this;
		}

		public EventBuilder revision(Long revision) {
			this.revision = revision;
			return this;
		}

		/**
		 * Stored by reference; the built event holds the same attachments object.
		 */
		public EventBuilder attachments(EventAttachments attachments) {
			this.attachments = attachments;
			return this;
		}

		/**
		 * The list is kept by reference here and in the built event. Unlike the Event copy
		 * constructor, no element copies are made.
		 */
		public EventBuilder choices(List<ResponseChoice> choices) {
			this.choices = choices;
			return this;
		}

		public EventBuilder recipients(List<RecipientReference> recipients) {
			this.recipients = recipients;
			return this;
		}

		public Event build() {
			return new Event(id, eventId, eventType, systemEventType, bypassPhoneIntro, created, escalationOverride,
					expirationInMinutes, terminated, incident, otherResponseCount, overrideDeviceRestrictions, priority,
					requirePhonePassword, responseCountsEnabled, requestId, status, voicemailOptions, senderOverrides,
					properties, conference, form, plan, submitter, integration, revision, attachments, choices,
					recipients);
		}

		/**
		 * Lists all 29 builder fields with their current values. A field added to the builder has
		 * to be added here as well to appear in the output.
		 */
		@Override
		public String toString() {
			return "com.quabelor.messaging.schema.revisions.v3.Event.EventBuilder(id=" + id + ", eventId=" + eventId
					+ ", eventType=" + eventType + ", systemEventType=" + systemEventType + ", bypassPhoneIntro="
					+ bypassPhoneIntro + ", created=" + created + ", escalationOverride=" + escalationOverride
					+ ", expirationInMinutes=" + expirationInMinutes + ", terminated=" + terminated + ", incident="
					+ incident + ", otherResponseCount=" + otherResponseCount + ", overrideDeviceRestrictions="
					+ overrideDeviceRestrictions + ", priority=" + priority + ", requirePhonePassword="
					+ requirePhonePassword + ", responseCountsEnabled=" + responseCountsEnabled + ", requestId="
					+ requestId + ", status=" + status + ", voicemailOptions=" + voicemailOptions + ", senderOverrides="
					+ senderOverrides + ", properties=" + properties + ", conference=" + conference + ", form=" + form
					+ ", plan=" + plan + ", submitter=" + submitter + ", integration=" + integration + ", revision="
					+ revision + ", attachments=" + attachments + ", choices=" + choices + ", recipients=" + recipients
					+ ")";
		}
	}
}
