/*
 * Carries optional caller-id and display-name overrides for a sender and maps them to and from an
 * Avro GenericRecord. Reading and writing both use the two field-name constants, so the keys
 * always match.
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@EqualsAndHashCode
public class SenderOverrides implements XAvroGenericRecord {

    private static final String CALLER_ID_FIELD    = "callerId";
    private static final String DISPLAY_NAME_FIELD = "displayName";

    private String callerId;
    private String displayName;

    public SenderOverrides(@NonNull SenderOverrides other) {

        callerId    = other.getCallerId();
        displayName = other.getDisplayName();
    }

    public SenderOverrides(@NonNull GenericRecord record) {

        callerId = getSafeStringValue(record.get(CALLER_ID_FIELD));
        displayName = getSafeStringValue(record.get(DISPLAY_NAME_FIELD));
    }

    @Override
    public GenericRecord getGenericRecord() {

        // Null fields are written as null, so the schema must allow null for both fields.
        return new GenericRecordBuilder(this.getSchema()).set(CALLER_ID_FIELD, this.getCallerId())
                                                         .set(DISPLAY_NAME_FIELD, this.getDisplayName())
                                                         .build();
    }
}
