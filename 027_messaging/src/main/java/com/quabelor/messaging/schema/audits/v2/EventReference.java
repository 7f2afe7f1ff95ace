/*
 * Wraps a single UUID as an Avro record. It is built from a GenericRecord's id field, copied, or
 * written into a record built on getSchema(), and the audit types nest it as their event field.
 */
package com.quabelor.messaging.schema.audits.v2;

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

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EventReference implements XAvroGenericRecord {

    private UUID id;

    public EventReference(@NonNull EventReference original) {
        this.id = original.getId();

    }

    public EventReference(@NonNull GenericRecord genericRecord) {
        this.id = getSafeUUIDValue(genericRecord.get("id"));

    }

    @Override
    public GenericRecord getGenericRecord() {
        GenericRecordBuilder builder = new GenericRecordBuilder(getSchema());
        builder.set("id", getId());

        return builder.build();
    }
}
