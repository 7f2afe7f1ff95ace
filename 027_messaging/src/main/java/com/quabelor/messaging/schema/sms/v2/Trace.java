/*
 * Avro record pairing a UUID id with a string payload; unlike the notifications it has no Jackson
 * annotation. It is built by the builder, copied from another Trace, or read from a GenericRecord
 * by the names "id" and "payload", which getGenericRecord writes back.
 */
package com.quabelor.messaging.schema.sms.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Getter @Setter @NoArgsConstructor @AllArgsConstructor @Builder
public class Trace implements XAvroGenericRecord {
    private UUID id;
    private String payload;

    public Trace(Trace other) {
        this.id = other.getId();
        this.payload = other.getPayload();
    }

    public Trace(GenericRecord record) {
        this.id = getSafeUUIDValue(record.get("id"));
        this.payload = getSafeStringValue(record.get("payload"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set("id", getId())
                .set("payload", getPayload())
                .build();
    }
}
