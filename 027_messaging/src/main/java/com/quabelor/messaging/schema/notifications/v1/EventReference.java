/*
 * Converts an event identifier between a UUID field and a one-field Avro GenericRecord, with
 * Lombok adding the builder, accessors and constructors.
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
public class EventReference implements XAvroGenericRecord {
    @Getter
    @Setter
    private UUID id;

    public EventReference(@NonNull EventReference other) {
        this.id = other.getId();
    }

    public EventReference(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get("id"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // Calling toString needs a non-null id, which the no-arg constructor and an empty builder
        // leave unset. The record receives the UUID's textual form.
        return new GenericRecordBuilder(getSchema())
                .set("id", getId().toString())
                .build();
    }
}
