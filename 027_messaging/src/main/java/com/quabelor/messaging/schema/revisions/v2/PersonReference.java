/*
 * Converts one person id between this object and an Avro GenericRecord: the record constructor
 * reads it through getSafeUUIDValue and getGenericRecord writes it back under the same name; the
 * v3 revisions take it as their by argument.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * Refers to a person by its id.
 */
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class PersonReference implements XAvroGenericRecord {

    private static final String ID_FIELD = "id";

    private UUID id;

    public PersonReference(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get(ID_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set(ID_FIELD, getId())
                .build();
    }
}
