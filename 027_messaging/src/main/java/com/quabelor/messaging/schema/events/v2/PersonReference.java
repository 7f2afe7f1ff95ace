/*
 * Maps one UUID identifier to and from an Avro GenericRecord: the record constructor reads the
 * "id" field, and getGenericRecord writes it back into a record laid out by getSchema.
 */
package com.quabelor.messaging.schema.events.v2;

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
public class PersonReference implements XAvroGenericRecord {
    @Getter
    @Setter
    private UUID id;

    public PersonReference(@NonNull PersonReference other) {
        this.id = other.getId();
    }

    public PersonReference(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get("id"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set("id", getId())
                .build();
    }
}
