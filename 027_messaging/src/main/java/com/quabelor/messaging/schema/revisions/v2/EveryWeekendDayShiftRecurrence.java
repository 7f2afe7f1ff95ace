/*
 * Describes a shift that recurs on every weekend day, with an optional end, in the same way as the
 * weekday variant, and converts it to and from an Avro GenericRecord with frequency and end
 * fields.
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
public class EveryWeekendDayShiftRecurrence implements XAvroGenericRecord {
    /**
     * Fixed at EVERY_WEEKEND_DAY by its initializer, so Lombok generates only a getter for it;
     * getGenericRecord writes it through getGenericEnum.
     */
    private final ShiftFrequency frequency = ShiftFrequency.EVERY_WEEKEND_DAY;
    private ShiftRecurrenceEnd end;

    public EveryWeekendDayShiftRecurrence(EveryWeekendDayShiftRecurrence other) {
        this.end = other.end;
    }

    public EveryWeekendDayShiftRecurrence(GenericRecord record) {
        this.end = getSafeReferenceValue(record.get("end"), ShiftRecurrenceEnd.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(this.getSchema())
            .set("frequency", getGenericEnum(this.getFrequency()))
            .set("end", this.getEnd() != null ? this.getEnd().getGenericRecord() : null)
        .build();
    }
}
