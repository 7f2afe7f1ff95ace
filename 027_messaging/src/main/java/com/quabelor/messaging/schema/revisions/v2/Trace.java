/*
 * Pairs a UUID with a string payload and converts it to and from an Avro GenericRecord with the
 * fields "id" and "payload".
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Trace implements XAvroGenericRecord {
    private UUID id;
    private String payload;

    public Trace(Trace other) {
        this.id = other.getId();
        this.payload = other.getPayload();
    }

    public Trace(GenericRecord record) {
        this.id = this.getSafeUUIDValue(record.get("id"));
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
