/*
 * Carries a recurrence-end value (an endBy enum, a date and a repetition count) between Java and
 * Avro. The record constructor reads "endBy", "date" and "repetitions" through the inherited
 * getSafe helpers, and getGenericRecord writes the same names back against getSchema().
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ShiftRecurrenceEnd implements XAvroGenericRecord {
    private ShiftRecurrenceEndBy endBy;
    private Date date;
    private Integer repetitions;

    /**
     * This is a shallow copy: the mutable Date is shared with other.
     */
    public ShiftRecurrenceEnd(@NonNull ShiftRecurrenceEnd other) {
        this.endBy = other.endBy;
        this.date = other.date;
        this.repetitions = other.repetitions;
    }

    public ShiftRecurrenceEnd(@NonNull GenericRecord record) {
        this.endBy = this.<ShiftRecurrenceEndBy>getSafeEnumValue(ShiftRecurrenceEndBy.class, record.get("endBy"));
        this.date = getSafeDateValue(record.get("date"));
        this.repetitions = getSafeIntValue(record.get("repetitions"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // A null date stays null; otherwise it is sent as epoch milliseconds, so a Date 1500 ms
        // after the epoch becomes 1500L.
        return new GenericRecordBuilder(getSchema())
                .set("endBy", getGenericEnum(endBy))
                .set("date", getDate() != null ? Long.valueOf(getDate().getTime()) : null)
                .set("repetitions", getRepetitions())
                .build();
    }
}
