/*
 * Pairs a UUID with a string payload and converts them to and from an Avro GenericRecord. The
 * record constructor reads both through the inherited getSafe helpers. getGenericRecord sets the
 * UUID object and the payload unchanged.
 */
package com.quabelor.messaging.schema.responses.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * Unlike the other records here, it also has a no-args constructor, which leaves id and payload
 * null.
 */
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Trace implements XAvroGenericRecord {
    private UUID id;
    private String payload;

    public Trace(final Trace other) {
        this.id = other.getId();
        this.payload = other.getPayload();
    }

    public Trace(GenericRecord record) {
        this.id = getSafeUUIDValue(record.get("id"));
        this.payload = getSafeStringValue(record.get("payload"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(this.getSchema())
                .set("id", this.getId())
                .set("payload", this.getPayload())
                .build();
    }
}
