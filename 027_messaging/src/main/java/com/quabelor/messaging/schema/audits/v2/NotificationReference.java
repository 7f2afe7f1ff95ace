/*
 * Wraps one UUID as an Avro record, read from a GenericRecord's id field, copied from another
 * instance, or written into a record built on getSchema().
 */
package com.quabelor.messaging.schema.audits.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * Unlike the other reference types shown, this has no no-argument constructor, so instances come
 * only from the builder or the all-args, copy or GenericRecord constructors.
 */
@Getter
@Setter
@AllArgsConstructor
@Builder
public class NotificationReference implements XAvroGenericRecord {

    private UUID id;

    public NotificationReference(@NonNull NotificationReference original) {
        this.id = original.getId();

    }

    public NotificationReference(@NonNull GenericRecord genericRecord) {
        this.id = getSafeUUIDValue(genericRecord.get("id"));

    }

    @Override
    public GenericRecord getGenericRecord() {
        GenericRecordBuilder builder = new GenericRecordBuilder(getSchema());
        builder.set("id", getId());

        return builder.build();
    }
}
