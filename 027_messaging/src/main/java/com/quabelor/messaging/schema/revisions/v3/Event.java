/*
 * Models revision 3 of an event message and converts it to and from an Avro GenericRecord. An
 * instance can be made in three ways: by copying another Event, by reading each named field out of
 * a record, or through the Lombok builder. getGenericRecord writes the same fields back under the
 * same names, so reading and writing stay in step. The properties map is kept as a Map in memory
 * but is carried as a JSON string in the record, and it has hand-written setter and builder
 * overloads that accept either form.
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v1.ResponseChoice;
import com.quabelor.messaging.schema.revisions.v2.ConferenceReference;
import com.quabelor.messaging.schema.revisions.v2.EventPriority;
import com.quabelor.messaging.schema.revisions.v2.EventStatus;
import com.quabelor.messaging.schema.revisions.v2.FormReference;
import com.quabelor.messaging.schema.revisions.v2.IntegrationReference;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

// Properties can be supplied either as a serialized JSON string or as a Map.

@EqualsAndHashCode(callSuper = false)
@ToString
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event implements XAvroGenericRecord {

  /**
   * These names are used both when reading a record in the constructor and when writing one in
   * getGenericRecord, so each one must match a field name in the schema that getSchema returns.
   */
  private static final String ID_FIELD = "id";
  private static final String EVENT_ID_FIELD = "eventId";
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
  private static final String SUBMITTER_FIELD = "submitter";
  private static final String INTEGRATION_FIELD = "integration";
  private static final String REVISION_FIELD = "revision";
  private static final String CHOICES_FIELD = "choices";

  @Setter @Getter private UUID id;

  @Setter @Getter private String eventId;

  @Setter @Getter private EventType eventType;

  @Setter @Getter private SystemEventType systemEventType;

  @Setter @Getter private Boolean bypassPhoneIntro;

  /**
   * Held as a Date here, but getGenericRecord writes it as epoch milliseconds via getTime, and the
   * record constructor reads it back through getSafeDateValue.
   */
  @Setter @Getter private Date created;

  @Setter @Getter private Boolean escalationOverride;

  @Setter @Getter private Integer expirationInMinutes;

  @Setter @Getter private Date terminated;

  @Setter @Getter private String incident;

  @Setter @Getter private Integer otherResponseCount;

  @Setter @Getter private Boolean overrideDeviceRestrictions;

  @Setter @Getter private EventPriority priority;

  @Setter @Getter private Boolean requirePhonePassword;

  @Setter @Getter private Boolean responseCountsEnabled;

  @Setter @Getter private UUID requestId;

  @Setter @Getter private EventStatus status;

  @Setter @Getter private VoicemailOptions voicemailOptions;

  @Setter @Getter private SenderOverrides senderOverrides;

  /**
   * This field has only a Lombok getter because two setProperties overloads are written by hand
   * further down, one taking a Map and one taking JSON text.
   */
  @Getter private Map<String, Object> properties;

  @Setter @Getter private ConferenceReference conference;

  @Setter @Getter private FormReference form;

  @Setter @Getter private PersonReference submitter;

  @Setter @Getter private IntegrationReference integration;

  @Setter @Getter private Long revision;

  @Setter @Getter private List<ResponseChoice> choices;

  public Event(@NonNull Event other) {
    this.id = other.getId();
    this.eventId = other.getEventId();
    // This reads the field directly rather than through its getter, but the Lombok getter returns
    // the same field, so the result is the same.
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
    // This builds a new map so that adding or removing keys on this copy leaves the source
    // unchanged.
    this.properties =
        other.getProperties() == null ? null : new HashMap<>(other.getProperties());
    // These four references are shared with the source Event and are not copied.
    this.conference = other.getConference();
    this.form = other.getForm();
    this.submitter = other.getSubmitter();
    this.integration = other.getIntegration();
    this.revision = other.getRevision();
    // A new list is built, and each element goes through the ResponseChoice constructor that takes
    // another ResponseChoice. Adding to or removing from this list does not touch the source list.
    this.choices =
        other.getChoices() == null
            ? null
            : other.getChoices().stream().map(ResponseChoice::new).collect(Collectors.toList());
  }

  /**
   * Each field is looked up by its name constant and converted by a getSafe helper from
   * XAvroGenericRecord that matches the Java type. The order of steps does not matter, because no
   * step reads a field set by an earlier one.
   */
  public Event(@NonNull GenericRecord record) {
    id = getSafeUUIDValue(record.get(ID_FIELD));
    eventId = getSafeStringValue(record.get(EVENT_ID_FIELD));
    // Enum fields arrive in Avro form and are turned into the Java enum named by the class
    // argument. getGenericEnum does the reverse when writing.
    eventType = getSafeEnumValue(EventType.class, record.get(EVENT_TYPE_FIELD));
    systemEventType = getSafeEnumValue(SystemEventType.class, record.get(SYSTEM_EVENT_TYPE_FIELD));
    bypassPhoneIntro = getSafeBooleanValue(record.get(BYPASS_PHONE_INTRO_FIELD));
    created = getSafeDateValue(record.get(CREATED_FIELD));
    escalationOverride = getSafeBooleanValue(record.get(ESCALATION_OVERRIDE_FIELD));
    expirationInMinutes = getSafeIntValue(record.get(EXPIRATION_IN_MINUTES_FIELD));
    terminated = getSafeDateValue(record.get(TERMINATED_FIELD));
    incident = getSafeStringValue(record.get(INCIDENT_FIELD));
    otherResponseCount = getSafeIntValue(record.get(OTHER_RESPONSE_COUNT_FIELD));
    overrideDeviceRestrictions =
        getSafeBooleanValue(record.get(OVERRIDE_DEVICE_RESTRICTIONS_FIELD));
    priority = getSafeEnumValue(EventPriority.class, record.get(PRIORITY_FIELD));
    requirePhonePassword = getSafeBooleanValue(record.get(REQUIRE_PHONE_PASSWORD_FIELD));
    responseCountsEnabled = getSafeBooleanValue(record.get(RESPONSE_COUNTS_ENABLED_FIELD));
    requestId = getSafeUUIDValue(record.get(REQUEST_ID_FIELD));
    status = getSafeEnumValue(EventStatus.class, record.get(STATUS_FIELD));
    // Nested records are turned into their Java reference types through getSafeReferenceValue,
    // with the target class given explicitly.
    voicemailOptions =
        getSafeReferenceValue(record.get(VOICEMAIL_OPTIONS_FIELD), VoicemailOptions.class);
    senderOverrides =
        getSafeReferenceValue(record.get(SENDER_OVERRIDES_FIELD), SenderOverrides.class);
    // The record holds properties as one JSON string, which is read as a String and then parsed
    // into the map.
    properties = XAvroGenericRecord.mapFromJson(getSafeStringValue(record.get(PROPERTIES_FIELD)));
    conference = getSafeReferenceValue(record.get(CONFERENCE_FIELD), ConferenceReference.class);
    form = getSafeReferenceValue(record.get(FORM_FIELD), FormReference.class);
    submitter = getSafeReferenceValue(record.get(SUBMITTER_FIELD), PersonReference.class);
    integration = getSafeReferenceValue(record.get(INTEGRATION_FIELD), IntegrationReference.class);
    revision = getSafeLongValue(record.get(REVISION_FIELD));
    // The choices field is read as a list of nested records, and toXAvroGenericRecordsList turns
    // each one into a ResponseChoice.
    choices =
        toXAvroGenericRecordsList(
            (List<GenericRecord>) record.get(CHOICES_FIELD), ResponseChoice.class);
  }

  /**
   * Lombok generates EventBuilder from this parameter list, with one builder method per parameter.
   * Every argument is stored as given, so the properties map and the choices list are shared with
   * the caller, unlike in the copy constructor.
   */
  @Builder
  public Event(
      UUID id,
      String eventId,
      EventType eventType,
      SystemEventType systemEventType,
      Boolean bypassPhoneIntro,
      Date created,
      Boolean escalationOverride,
      Integer expirationInMinutes,
      Date terminated,
      String incident,
      Integer otherResponseCount,
      Boolean overrideDeviceRestrictions,
      EventPriority priority,
      Boolean requirePhonePassword,
      Boolean responseCountsEnabled,
      UUID requestId,
      EventStatus status,
      VoicemailOptions voicemailOptions,
      SenderOverrides senderOverrides,
      Map<String, Object> properties,
      ConferenceReference conference,
      FormReference form,
      PersonReference submitter,
      IntegrationReference integration,
      Long revision,
      List<ResponseChoice> choices) {
    this.id = id;
    this.eventId = eventId;
    this.eventType = eventType;
    this.systemEventType = systemEventType;
    this.bypassPhoneIntro = bypassPhoneIntro;
    this.created = created;
    this.escalationOverride = escalationOverride;
    this.expirationInMinutes = expirationInMinutes;
    this.terminated = terminated;
    this.incident = incident;
    this.otherResponseCount = otherResponseCount;
    this.overrideDeviceRestrictions = overrideDeviceRestrictions;
    this.priority = priority;
    this.requirePhonePassword = requirePhonePassword;
    this.responseCountsEnabled = responseCountsEnabled;
    this.requestId = requestId;
    this.status = status;
    this.voicemailOptions = voicemailOptions;
    this.senderOverrides = senderOverrides;
    this.properties = properties;
    this.conference = conference;
    this.form = form;
    this.submitter = submitter;
    this.integration = integration;
    this.revision = revision;
    this.choices = choices;
  }

  /**
   * Builds a record against getSchema(), setting every field under the same name that the record
   * constructor reads. Enums pass through getGenericEnum, and nested references are written
   * through their own getGenericRecord. Choices go through toGenericRecordsList, and properties
   * are serialized with mapToJson. Each object reference is checked for null before a method is
   * called on it, so unset fields are written as null.
   */
  @Override
  public GenericRecord getGenericRecord() {
    // Dates become epoch milliseconds; for example, a created Date one second after the epoch is
    // written as 1000. requestId is written as its String form, while id is passed as the UUID
    // object itself.
    return new GenericRecordBuilder(getSchema())
        .set(ID_FIELD, getId())
        .set(EVENT_ID_FIELD, getEventId())
        .set(EVENT_TYPE_FIELD, getGenericEnum(getEventType()))
        .set(SYSTEM_EVENT_TYPE_FIELD, getGenericEnum(getSystemEventType()))
        .set(BYPASS_PHONE_INTRO_FIELD, getBypassPhoneIntro())
        .set(CREATED_FIELD, getCreated() == null ? null : getCreated().getTime())
        .set(ESCALATION_OVERRIDE_FIELD, getEscalationOverride())
        .set(EXPIRATION_IN_MINUTES_FIELD, getExpirationInMinutes())
        .set(TERMINATED_FIELD, getTerminated() != null ? getTerminated().getTime() : null)
        .set(INCIDENT_FIELD, getIncident())
        .set(OTHER_RESPONSE_COUNT_FIELD, getOtherResponseCount())
        .set(OVERRIDE_DEVICE_RESTRICTIONS_FIELD, getOverrideDeviceRestrictions())
        .set(PRIORITY_FIELD, getGenericEnum(getPriority()))
        .set(REQUIRE_PHONE_PASSWORD_FIELD, getRequirePhonePassword())
        .set(RESPONSE_COUNTS_ENABLED_FIELD, getResponseCountsEnabled())
        .set(REQUEST_ID_FIELD, getRequestId() != null ? getRequestId().toString() : null)
        .set(STATUS_FIELD, getGenericEnum(getStatus()))
        .set(
            VOICEMAIL_OPTIONS_FIELD,
            getVoicemailOptions() != null ? getVoicemailOptions().getGenericRecord() : null)
        .set(
            SENDER_OVERRIDES_FIELD,
            getSenderOverrides() != null ? getSenderOverrides().getGenericRecord() : null)
        .set(PROPERTIES_FIELD, mapToJson(getProperties()))
        .set(CONFERENCE_FIELD, getConference() != null ? getConference().getGenericRecord() : null)
        .set(FORM_FIELD, getForm() != null ? getForm().getGenericRecord() : null)
        .set(SUBMITTER_FIELD, getSubmitter() != null ? getSubmitter().getGenericRecord() : null)
        .set(
            INTEGRATION_FIELD,
            getIntegration() != null ? getIntegration().getGenericRecord() : null)
        .set(REVISION_FIELD, getRevision())
        .set(
            CHOICES_FIELD,
            getChoices() == null ? null : toGenericRecordsList(getChoices()))
        .build();
  }

  /**
   * Returns null when no map is set. Otherwise it returns the same JSON text that getGenericRecord
   * stores in the properties field.
   */
  public String getPropertiesAsJson() {
    return properties == null ? null : mapToJson(properties);
  }

  /**
   * Stores the caller's map itself, not a copy, so later changes the caller makes to the map show
   * in this Event.
   */
  public void setProperties(Map<String, Object> properties) {
    this.properties = properties;
  }

  /**
   * A null string clears the map. Any other value is parsed through mapFromJson, which replaces
   * the whole map rather than merging keys into it.
   */
  public void setProperties(String serializedProperties) {
    this.properties =
        serializedProperties == null ? null : XAvroGenericRecord.mapFromJson(serializedProperties);
  }

  /**
   * Lombok fills in the rest of this builder class; because properties(Map) is written here by
   * hand, Lombok does not generate its own version of that method. The String overload lets
   * callers pass the JSON form directly.
   */
  public static class EventBuilder {
    public EventBuilder properties(Map<String, Object> properties) {
      this.properties = properties;
      return this;
    }

    /**
     * The text is parsed as soon as this method is called, so the builder keeps the parsed map
     * rather than the string and passes it to the Event constructor when build runs.
     */
    public EventBuilder properties(String propertiesAsString) {
      this.properties = XAvroGenericRecord.mapFromJson(propertiesAsString);
      return this;
    }
  }
}
