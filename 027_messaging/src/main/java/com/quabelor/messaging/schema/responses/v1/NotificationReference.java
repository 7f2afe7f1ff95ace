/*
 * Wraps one UUID that links a v1 response to its notification, and converts it to and from an Avro
 * GenericRecord. Reading goes through the inherited getSafeUUIDValue; writing puts the id's string
 * form into a record built from getSchema().
 */
package com.quabelor.messaging.schema.responses.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@Getter
@Setter
@AllArgsConstructor
public class NotificationReference implements XAvroGenericRecord {
    private UUID id;

    public NotificationReference(@NonNull final NotificationReference other) {
        this.id = other.getId();
    }

    public NotificationReference(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get("id"));
    }

    /**
     * Requires id to be set, because toString() is called on it.
     */
    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set("id", getId().toString())
                .build();
    }
}
