/*
 * Holds a daily shift recurrence, made of a repeat interval and an optional end, and converts it
 * to and from an Avro GenericRecord with the fields frequency, repeatEvery and end.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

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
public class DailyShiftRecurrence implements XAvroGenericRecord {
    /**
     * Final with an initializer, so Lombok leaves it out of the all-args constructor and generates
     * no setter; the record constructor never reads frequency, so every decoded instance reports
     * DAILY.
     */
    private final ShiftFrequency frequency = ShiftFrequency.DAILY;
    private Integer every;
    private ShiftRecurrenceEnd end;

    public DailyShiftRecurrence(@NonNull DailyShiftRecurrence other) {
        this.every = other.every;
        this.end = other.end;
    }

    public DailyShiftRecurrence(@NonNull GenericRecord record) {
        // The interval is stored under repeatEvery in the record, not under the Java field name
        // every.
        this.every = getSafeIntValue(record.get("repeatEvery"));
        this.end = getSafeReferenceValue(record.get("end"), ShiftRecurrenceEnd.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(this.getSchema())
            .set("frequency", getGenericEnum(this.getFrequency()))
            .set("repeatEvery", this.getEvery())
            .set("end", this.getEnd() != null ? this.getEnd().getGenericRecord() : null)
        .build();
    }
}
