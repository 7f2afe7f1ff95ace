/*
 * Carries an id and a string payload to and from an Avro GenericRecord. Unlike the other record
 * types here, it also has a no-argument constructor, so it can be created empty and filled through
 * setters.
 */
package com.quabelor.messaging.schema.audits.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Trace implements XAvroGenericRecord {
    private UUID id;
    private String payload;

    public Trace(Trace other) {
        id = other.getId();
        payload = other.getPayload();
    }

    public Trace(GenericRecord in) {
        id = getSafeUUIDValue(in.get("id"));
        payload = getSafeStringValue(in.get("payload"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // Both fields go into the record exactly as held, with no default substituted for null.
        return (new GenericRecordBuilder(getSchema())).set("id", getId()).set("payload", getPayload()).build();
    }
}
