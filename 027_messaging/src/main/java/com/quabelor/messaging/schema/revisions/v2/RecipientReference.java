/*
 * Holds a recipient's id, target name, status and type, and converts them to and from an Avro
 * GenericRecord through the read and enum helpers of XAvroGenericRecord; besides the Lombok-made
 * constructors, it offers one that copies and one that reads a record.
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

/**
 * Reference to a recipient, convertible to and from an Avro record.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RecipientReference implements XAvroGenericRecord {

    private UUID id;
    private String targetName;
    private RecipientStatus status;
    private RecipientType recipientType;

    /**
     * Field-by-field copy; the UUID, string and enum values are immutable, so the copy is
     * independent of the source.
     */
    public RecipientReference(@NonNull RecipientReference other) {
        id = other.id;
        targetName = other.targetName;
        status = other.status;
        recipientType = other.recipientType;
    }

    public RecipientReference(@NonNull GenericRecord record) {

        id = getSafeUUIDValue(record.get("id"));
        targetName = getSafeStringValue(record.get("targetName"));
        status = getSafeEnumValue(RecipientStatus.class, record.get("status"));
        recipientType = getSafeEnumValue(RecipientType.class, record.get("recipientType"));
    }

    /**
     * Writes the four fields under the same keys the record constructor reads, turning both enums
     * into Avro enum values with getGenericEnum.
     */
    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set("id", getId())
                .set("targetName", getTargetName())
                .set("status", getGenericEnum(getStatus()))
                .set("recipientType", getGenericEnum(getRecipientType()))
                .build();
    }
}
