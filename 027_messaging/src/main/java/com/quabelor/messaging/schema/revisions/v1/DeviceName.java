/*
 * Holds one device name entry as a flat set of fields and converts it to and from an Avro
 * GenericRecord. The GenericRecord constructor reads each field by its string key through the
 * safe-value helpers of XAvroGenericRecord. getGenericRecord writes the same keys back against
 * getSchema(), so the two directions stay symmetric only while both use the same constants.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceName implements XAvroGenericRecord {
    /**
     * Each key must match a field name in the schema from getSchema(), since
     * GenericRecordBuilder.set rejects names the schema lacks.
     */
    private static final String ID          = "id";
    private static final String NAME        = "name";
    private static final String NAME_LOWER  = "nameLower";
    private static final String DESCRIPTION = "description";
    private static final String DEVICE_TYPE = "deviceType";
    private static final String DOMAINS     = "domains";
    private static final String OLTP_DB_ID  = "oltpDbId";

    /**
     * Lombok turns this into null checks in the generated setter, builder and all-args
     * constructor, but the no-args constructor still leaves id null.
     */
    @NonNull
    private UUID   id;
    private String name;
    private String nameLower;
    private String description;
    private String deviceType;
    private String domains;
    private Long oltpDbId;

    /**
     * A field-by-field copy; UUID, String and Long are immutable, so the copy shares no mutable
     * state with other.
     */
    public DeviceName(@NonNull DeviceName other) {
        id = other.getId();
        name = other.getName();
        nameLower = other.getNameLower();
        description = other.getDescription();
        deviceType = other.getDeviceType();
        domains = other.getDomains();
        oltpDbId = other.getOltpDbId();
    }

    public DeviceName(@NonNull GenericRecord record) {
        id = getSafeUUIDValue(record.get(ID));
        name = getSafeStringValue(record.get(NAME));
        nameLower = getSafeStringValue(record.get(NAME_LOWER));
        description = getSafeStringValue(record.get(DESCRIPTION));
        deviceType = getSafeStringValue(record.get(DEVICE_TYPE));
        domains = getSafeStringValue(record.get(DOMAINS));
        oltpDbId = getSafeLongValue(record.get(OLTP_DB_ID));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set(ID,          getId())
                .set(NAME,        getName())
                .set(NAME_LOWER,  getNameLower())
                .set(DESCRIPTION, getDescription())
                .set(DEVICE_TYPE, getDeviceType())
                .set(DOMAINS,     getDomains())
                .set(OLTP_DB_ID,  getOltpDbId())
                .build();
    }
}
