/*
 * Describes a notification filter bound to an integration and optionally to a plan, with a filter
 * type, a config string and an active flag, and converts it to and from an Avro GenericRecord. The
 * record constructor reads each field through the XAvroGenericRecord helpers, and getGenericRecord
 * writes them back. Lombok adds accessors, a builder, equality and toString.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@ToString
public class NotificationFilter implements XAvroGenericRecord {
    private UUID id;
    private PlanReference plan; // Optional
    private IntegrationReference integration;
    private NotificationFilterType filterType;
    private String config;
    private boolean active;

    public NotificationFilter(@NonNull NotificationFilter other) {
        id = other.getId();
        plan = other.getPlan();
        integration = other.getIntegration();
        filterType = other.getFilterType();
        config = other.getConfig();
        active = other.isActive();
    }

    public NotificationFilter(@NonNull GenericRecord record) {
        id = getSafeUUIDValue(record.get("id"));
        plan = getSafeReferenceValue(record.get("plan"), PlanReference.class);
        integration = getSafeReferenceValue(record.get("integration"), IntegrationReference.class);
        filterType = getSafeEnumValue(NotificationFilterType.class, record.get("filterType"));
        config = getSafeStringValue(record.get("config"));
        active = getSafeBooleanValue(record.get("active"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // Sets id as the UUID object itself, while reading converts it through getSafeUUIDValue.
        // plan and integration become nested records, or null when absent.
        return new GenericRecordBuilder(getSchema())
                .set("id", getId())
                .set("plan", (getPlan() != null) ? getPlan().getGenericRecord() : null)
                .set("integration", (getIntegration() != null) ? getIntegration().getGenericRecord() : null)
                .set("filterType", getGenericEnum(getFilterType()))
                .set("config", getConfig())
                .set("active", isActive())
                .build();
    }
}
