/*
 * Maps a conference reference, made of a bridge id, a conference type and a UUID, to and from an
 * Avro GenericRecord. The record constructor reads the bridgeId, type and id fields through the
 * inherited getSafe helpers, and getGenericRecord writes the same three names back against
 * getSchema().
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ConferenceReference implements XAvroGenericRecord{

    private String bridgeId;
    private ConferenceType type;
    private UUID id;

    public ConferenceReference(@NonNull ConferenceReference other) {
        this.bridgeId = other.getBridgeId();
        this.type = other.getType();
        this.id = other.getId();
    }

    public ConferenceReference(GenericRecord genericRecord) {
        this.bridgeId = getSafeStringValue(genericRecord.get("bridgeId"));
        // The type is held as a Java enum constant and turned back into an Avro enum by
        // getGenericEnum on write, so field names and conversions here and below must change
        // together.
        this.type = getSafeEnumValue(ConferenceType.class, genericRecord.get("type"));
        this.id = getSafeUUIDValue(genericRecord.get("id"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(this.getSchema())
            .set("bridgeId", this.getBridgeId())
            .set("type", getGenericEnum(this.getType()))
            .set("id", this.getId())
        .build();
    }
}
