/*
 * Holds an event's fields as a mutable bean and converts it to and from an Avro GenericRecord. The
 * GenericRecord constructor reads each field by its Avro name, turns nested records into their own
 * reference types and parses the properties JSON string into a map. getGenericRecord reverses this
 * against the schema from getSchema, writing UUIDs as strings, dates as epoch milliseconds and
 * properties as a JSON string. The copy constructor copies the properties map and each response
 * choice, but shares dates and nested references with the source. Lombok generates the accessors,
 * constructors and a builder, whose properties method also accepts JSON.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quabelor.messaging.schema.XAvroGenericRecord;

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

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event implements XAvroGenericRecord {

    /**
     * Written to Avro as its string form, and must be non-null when getGenericRecord runs.
     */
    private UUID id;
    private String eventId;
    private Boolean bypassPhoneIntro;
    /**
     * Written to Avro as epoch milliseconds via getTime. Like id, it is required by
     * getGenericRecord, whereas terminated may be null.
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
    private UUID requestId;
    private EventStatus status;
    private VoicemailOptions voicemailOptions;
    private SenderOverrides senderOverrides;
    /**
     * Kept as a map here but carried in the Avro record as a JSON string, which is parsed on read
     * and serialized on write.
     */
    private Map<String, Object> properties;
    private ConferenceReference conference;
    private FormReference form;
    private PersonReference submitter;
    private IntegrationReference integration;
    private Long revision;
    private List<ResponseChoice> choices;

    public Event(@NonNull Event other) {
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
        // A fresh HashMap, so adding or removing keys on the copy leaves the source untouched. The
        // values themselves are still shared.
        this.properties = other.getProperties() == null ? null :
                new HashMap<>(other.getProperties());
        this.conference = other.getConference();
        this.form = other.getForm();
        this.submitter = other.getSubmitter();
        this.integration = other.getIntegration();
        this.revision = other.getRevision();
        // Each choice is rebuilt through the ResponseChoice constructor into a new list. A null
        // list stays null.
        this.choices = other.getChoices() == null ? null :
                other.getChoices().stream()
                    .map(ResponseChoice::new)
                    .collect(Collectors.toList());
    }

    /**
     * Fields are looked up by their Avro names, so renaming a schema field needs a matching change
     * here.
     */
    public Event(@NonNull GenericRecord record) {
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
        this.priority = getSafeEnumValue(EventPriority.class, record.get("priority"));
        this.requirePhonePassword = getSafeBooleanValue(record.get("requirePhonePassword"));
        this.responseCountsEnabled = getSafeBooleanValue(record.get("responseCountsEnabled"));
        this.requestId = getSafeUUIDValue(record.get("requestId"));
        this.status = getSafeEnumValue(EventStatus.class, record.get("status"));
        // Nested records are cast directly, so a field holding a non-record value fails with
        // ClassCastException. An absent value leaves the reference null.
        GenericRecord avroVoicemailOptions = ((GenericRecord) record.get("voicemailOptions"));
        this.voicemailOptions = avroVoicemailOptions != null ? new VoicemailOptions(avroVoicemailOptions) : null;
        GenericRecord avroSenderOverrides = ((GenericRecord) record.get("senderOverrides"));
        this.senderOverrides = avroSenderOverrides != null ? new SenderOverrides(avroSenderOverrides) : null;
        // The record holds properties as a string, which mapFromJson turns back into a map.
        this.properties = XAvroGenericRecord.mapFromJson(getSafeStringValue(record.get("properties")));
        GenericRecord avroConference = ((GenericRecord) record.get("conference"));
        this.conference = avroConference != null ? new ConferenceReference(avroConference) : null;
        GenericRecord avroForm = ((GenericRecord) record.get("form"));
        this.form = avroForm != null ? new FormReference(avroForm) : null;
        GenericRecord avroSubmitter = ((GenericRecord) record.get("submitter"));
        this.submitter = avroSubmitter != null ? new PersonReference(avroSubmitter) : null;
        GenericRecord avroIntegration = ((GenericRecord) record.get("integration"));
        this.integration = avroIntegration != null ? new IntegrationReference(avroIntegration) : null;
        this.revision = getSafeLongValue(record.get("revision"));
        // Raw List cast. The inherited helper converts the elements into ResponseChoice objects.
        this.choices = toXAvroGenericRecordsList((List) record.get("choices"), ResponseChoice.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        // id and created are dereferenced without a null check, so either being null throws
        // NullPointerException. terminated, requestId and the nested objects are written as null
        // when absent. For example, a created built with new Date(1000L) is written as 1000.
        return new GenericRecordBuilder(getSchema())
                .set("id", getId().toString())
                .set("eventId", getEventId())
                .set("bypassPhoneIntro", getBypassPhoneIntro())
                .set("created", getCreated().getTime())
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
                .set("voicemailOptions", (getVoicemailOptions() != null ? getVoicemailOptions().getGenericRecord() : null))
                .set("senderOverrides", (getSenderOverrides() != null ? getSenderOverrides().getGenericRecord() : null))
                .set("properties", mapToJson(getProperties()))
                .set("conference", (getConference() != null ? getConference().getGenericRecord() : null))
                .set("form", (getForm() != null ? getForm().getGenericRecord() : null))
                .set("submitter", (getSubmitter() != null ? getSubmitter().getGenericRecord() : null))
                .set("integration", (getIntegration() != null ? getIntegration().getGenericRecord() : null))
                .set("revision", getRevision())
                .set("choices", getChoices() == null ? null : toGenericRecordsList(getChoices()))
                .build();
    }

    /**
     * Returns null for a null map rather than passing it to mapToJson.
     */
    public String getPropertiesAsJson() {
        return properties == null ? null : mapToJson(properties);
    }

    /**
     * Declared explicitly, so Lombok does not generate its own Map setter alongside the String
     * overload. A literal null argument is ambiguous between the two overloads and needs a cast.
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * Accepts the JSON form used in the Avro record. Null clears the map without parsing.
     */
    public void setProperties(String serializedProperties) {
        this.properties = serializedProperties == null ? null : XAvroGenericRecord.mapFromJson(serializedProperties);
    }

    /**
     * Lombok fills in the remaining builder fields and methods. Only the properties setters are
     * declared here, so the builder accepts either a map or its JSON string.
     */
    public static class EventBuilder {

        public EventBuilder properties(Map<String, Object> properties) {
            this.properties = properties;
            return this;
        }

        // Accepts the properties serialized as JSON
        public EventBuilder properties(String propertiesAsString) {
            // The string is parsed at once, so the built event holds only the resulting map.
            this.properties = XAvroGenericRecord.mapFromJson(propertiesAsString);
            return this;
        }
    }
}
