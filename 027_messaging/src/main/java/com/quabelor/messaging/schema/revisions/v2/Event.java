/*
 * Event mirrors one Avro event record as a mutable Java object, converting in both directions. The
 * GenericRecord constructor reads each field by name through the XAvroGenericRecord helpers, and
 * getGenericRecord writes the fields back against getSchema(). Nested references and choices are
 * converted recursively through their own record forms. Properties live as a map in memory but
 * travel as a JSON string in the Avro record, so the setters and builder accept either shape.
 * Lombok supplies accessors, the builder, equals/hashCode and both plain constructors.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v1.ResponseChoice;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * Lombok generates setters and builder methods only for names not already declared, so the
 * hand-written properties overloads below replace the generated ones while every other field keeps
 * its generated accessor.
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event implements XAvroGenericRecord {

    private UUID id;
    private String eventId;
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
    private PersonReference submitter;
    private IntegrationReference integration;
    private Long revision;
    private List<ResponseChoice> choices;

    public Event(@NonNull final Event other) {
        this.id = other.getId();
        this.eventId = other.getEventId();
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
        // shallow copy of the map; values are shared with the source event
        this.properties = other.getProperties() == null ? null : new HashMap<>(other.getProperties());
        this.conference = other.getConference();
        this.form = other.getForm();
        this.submitter = other.getSubmitter();
        this.integration = other.getIntegration();
        this.revision = other.getRevision();
        // Builds a new list and copies each choice through the ResponseChoice copy constructor, so
        // edits to the copied list or its choices leave the source untouched; a null list stays
        // null.
        this.choices = other.getChoices() == null ? null : other.getChoices().stream().map(ResponseChoice::new).collect(Collectors.toList());
    }

    /**
     * Fields are read by their Avro names, so renaming a field here without changing the schema
     * drops its value on read.
     */
    public Event(@NonNull final GenericRecord record) {
        this.id = getSafeUUIDValue(record.get("id"));
        this.eventId = getSafeStringValue(record.get("eventId"));
        this.bypassPhoneIntro = getSafeBooleanValue(record.get("bypassPhoneIntro"));
        this.created = getSafeDateValue(record.get("created"));
        this.escalationOverride = getSafeBooleanValue(record.get("escalationOverride"));
        this.expirationInMinutes = getSafeIntValue(record.get("expirationInMinutes"));
        this.terminated = getSafeDateValue(record.get("terminated"));
        this.incident = getSafeStringValue(record.get("incident"));
        this.otherResponseCount = getSafeIntValue(record.get("otherResponseCount"));
        this.overrideDeviceRestrictions = getSafeBooleanValue(record.get("overrideDeviceRestrictions"));
        // Priority and status come from the record's enum symbols and are mapped onto the Java
        // enums by class.
        this.priority = getSafeEnumValue(EventPriority.class, record.get("priority"));
        this.requirePhonePassword = getSafeBooleanValue(record.get("requirePhonePassword"));
        this.responseCountsEnabled = getSafeBooleanValue(record.get("responseCountsEnabled"));
        this.requestId = getSafeUUIDValue(record.get("requestId"));
        this.status = getSafeEnumValue(EventStatus.class, record.get("status"));
        this.voicemailOptions = getSafeReferenceValue(record.get("voicemailOptions"), VoicemailOptions.class);
        this.senderOverrides = getSafeReferenceValue(record.get("senderOverrides"), SenderOverrides.class);
        // The record carries properties as a JSON string, which is parsed back into a map here.
        this.properties = XAvroGenericRecord.mapFromJson(getSafeStringValue(record.get("properties")));
        this.conference = getSafeReferenceValue(record.get("conference"), ConferenceReference.class);
        this.form = getSafeReferenceValue(record.get("form"), FormReference.class);
        this.submitter = getSafeReferenceValue(record.get("submitter"), PersonReference.class);
        this.integration = getSafeReferenceValue(record.get("integration"), IntegrationReference.class);
        this.revision = getSafeLongValue(record.get("revision"));
        // The raw List cast is needed because GenericRecord.get returns Object; each element is
        // turned into a ResponseChoice by the helper.
        this.choices = toXAvroGenericRecordsList((List) record.get("choices"), ResponseChoice.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        // Dates are written as epoch milliseconds through getTime, so a Date one second after the
        // epoch becomes 1000L, and a null Date becomes null. The id is passed as a UUID object
        // while requestId is written as its string form. Each nested reference is converted
        // through its own getGenericRecord, and the properties map is written as JSON.
        return new GenericRecordBuilder(getSchema())
                .set("id", getId())
                .set("eventId", getEventId())
                .set("bypassPhoneIntro", getBypassPhoneIntro())
                .set("created", getCreated() == null ? null : getCreated().getTime())
                .set("escalationOverride", getEscalationOverride())
                .set("expirationInMinutes", getExpirationInMinutes())
                .set("terminated", getTerminated() != null ? getTerminated().getTime() : null)
                .set("incident", getIncident())
                .set("otherResponseCount", getOtherResponseCount())
                .set("overrideDeviceRestrictions", getOverrideDeviceRestrictions())
                .set("priority", getGenericEnum(getPriority()))
                .set("requirePhonePassword", getRequirePhonePassword())
                .set("responseCountsEnabled", getResponseCountsEnabled())
                .set("requestId", getRequestId() != null ? getRequestId().toString() : null)
                .set("status", getGenericEnum(getStatus()))
                .set("voicemailOptions", getVoicemailOptions() != null ? getVoicemailOptions().getGenericRecord() : null)
                .set("senderOverrides", getSenderOverrides() != null ? getSenderOverrides().getGenericRecord() : null)
                .set("properties", mapToJson(getProperties()))
                .set("conference", getConference() != null ? getConference().getGenericRecord() : null)
                .set("form", getForm() != null ? getForm().getGenericRecord() : null)
                .set("submitter", getSubmitter() != null ? getSubmitter().getGenericRecord() : null)
                .set("integration", getIntegration() != null ? getIntegration().getGenericRecord() : null)
                .set("revision", getRevision())
                .set("choices", getChoices() == null ? null : toGenericRecordsList(getChoices()))
                .build();
    }

    /**
     * Checks for null here so mapToJson is called only on an existing map.
     */
    public String getPropertiesAsJson() {
        return properties == null ? null : mapToJson(properties);
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * A null string clears the properties; any other string is parsed as JSON into a new map that
     * replaces the old one.
     */
    public void setProperties(String serializedProperties) {
        properties = serializedProperties == null ? null : XAvroGenericRecord.mapFromJson(serializedProperties);
    }

    /**
     * Lombok fills in the remaining builder fields and methods; only the two properties setters
     * are written by hand.
     */
    public static class EventBuilder {

        public EventBuilder properties(Map<String, Object> properties) {
            this.properties = properties;
            return this;
        }

        /**
         * Unlike setProperties(String), this passes the string to mapFromJson without a null
         * check, so a null argument gets whatever mapFromJson returns for null.
         */
        public EventBuilder properties(String propertiesAsString) {
            properties = XAvroGenericRecord.mapFromJson(propertiesAsString);
            return this;
        }
    }
}
