/*
 * Holds a recipient UUID and an optional fill count, and maps them to and from an Avro record with
 * fields "id" and "fillCount", using the schema from getSchema.
 */
package com.quabelor.messaging.schema.revisions.v1;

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

@Builder
@Getter
@Setter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class FormRecipientReference implements XAvroGenericRecord {

    @NonNull
    private UUID id;

    private Integer fillCount;

    public FormRecipientReference(@NonNull FormRecipientReference other) {
        this.id = other.getId();
        this.fillCount = other.getFillCount();
    }

    /**
     * Values go through getSafeUUIDValue and getSafeIntValue, so a fillCount of 3 in the record
     * becomes Integer 3. Lombok's null check on id covers the setter and the all-args constructor,
     * not this constructor.
     */
    public FormRecipientReference(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get("id"));
        this.fillCount = getSafeIntValue(record.get("fillCount"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set("id", getId())
                .set("fillCount", getFillCount())
                .build();
    }
}
