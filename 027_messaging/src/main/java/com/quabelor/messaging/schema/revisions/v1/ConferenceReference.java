/*
 * Pairs a bridge identifier with a ConferenceType and converts them to and from an Avro generic
 * record.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ConferenceReference implements XAvroGenericRecord {
    private String bridgeId;
    private ConferenceType type;

    public ConferenceReference(@NonNull ConferenceReference other) {
        this.bridgeId = other.getBridgeId();
        this.type = other.getType();
    }

    public ConferenceReference(GenericRecord record) {
        this.bridgeId = getSafeStringValue(record.get("bridgeId"));
        // An enum value in the record is mapped onto ConferenceType through the helper.
        this.type = getSafeEnumValue(ConferenceType.class, record.get("type"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // The type goes back out as an Avro enum via getGenericEnum, mirroring how the record
        // constructor reads it.
        return new GenericRecordBuilder(getSchema())
                .set("bridgeId", this.getBridgeId())
                .set("type", this.getGenericEnum(this.getType()))
                .build();
    }
}
