/*
 * Avro record form of a one-time recurrence, with a fixed ONCE frequency and an optional end that
 * is converted to and from a nested record.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Getter
@Setter
@Builder
@RequiredArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class OnceRecurrence implements XAvroGenericRecord {

    /**
     * Final and set here, so Lombok makes no setter for it and no constructor assigns it; every
     * instance writes ONCE.
     */
    private final RecurrenceFrequency frequency = RecurrenceFrequency.ONCE;

    private RecurrenceEnd end;

    public OnceRecurrence(@NonNull OnceRecurrence other) {
        end = other.end;
    }

    public OnceRecurrence(@NonNull GenericRecord record) {
        end = getSafeReferenceValue(record.get("end"), RecurrenceEnd.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set("frequency", getGenericEnum(frequency))
                .set("end", getEnd() == null ? null : getEnd().getGenericRecord())
                .build();
    }

}
