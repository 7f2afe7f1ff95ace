/*
 * Converts a device identifier between a UUID field and an Avro GenericRecord with a single "id"
 * field, reading it in the record constructor and writing it in getGenericRecord.
 */
package com.quabelor.messaging.schema.notifications.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceReference implements XAvroGenericRecord {
    @Getter
    @Setter
    private UUID id;

    public DeviceReference(@NonNull DeviceReference other) {
        this.id = other.getId();
    }

    public DeviceReference(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get("id"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // The id goes into the record as its 36-character hyphenated string. It must be set first:
        // an instance from the no-arg constructor throws NullPointerException here.
        return new GenericRecordBuilder(getSchema())
                .set("id", getId().toString())
                .build();
    }
}
