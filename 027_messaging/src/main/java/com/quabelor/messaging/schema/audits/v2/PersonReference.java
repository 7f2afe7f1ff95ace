/*
 * Wraps a single UUID as an Avro record. The audit types use it as their by field, building it
 * from a GenericRecord's id, copying it, or emitting it through getGenericRecord on getSchema().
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
public class PersonReference implements XAvroGenericRecord {

    private UUID id;

    public PersonReference(@NonNull PersonReference original) {
        this.id = original.getId();

    }

    public PersonReference(@NonNull GenericRecord genericRecord) {
        this.id = getSafeUUIDValue(genericRecord.get("id"));

    }

    @Override
    public GenericRecord getGenericRecord() {
        GenericRecordBuilder builder = new GenericRecordBuilder(getSchema());
        builder.set("id", getId());

        return builder.build();
    }
}
