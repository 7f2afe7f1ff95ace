/*
 * Describes a shift that recurs on every weekday, with an optional end, and converts it to and
 * from an Avro GenericRecord that holds frequency and end.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class EveryWeekdayShiftRecurrence implements XAvroGenericRecord {
    /**
     * A constant that no setter or constructor parameter can change; the record constructor never
     * reads frequency, so every decoded instance reports EVERY_WEEKDAY.
     */
    private final ShiftFrequency frequency = ShiftFrequency.EVERY_WEEKDAY;
    private ShiftRecurrenceEnd end;

    public EveryWeekdayShiftRecurrence(EveryWeekdayShiftRecurrence other) {
        this.end = other.end;
    }

    public EveryWeekdayShiftRecurrence(GenericRecord record) {
        this.end = getSafeReferenceValue(record.get("end"), ShiftRecurrenceEnd.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        // A null end is written as null rather than as a nested record.
        return new GenericRecordBuilder(this.getSchema())
            .set("frequency", getGenericEnum(this.getFrequency()))
            .set("end", this.getEnd() != null ? this.getEnd().getGenericRecord() : null)
        .build();
    }
}
