/*
 * Holds a monthly recurrence on a chosen day kind across a list of months, and converts it to and
 * from an Avro GenericRecord. Unlike the day-of-week variant, on is a settable field that is read
 * from the record, and only frequency stays fixed at MONTHLY, written out but never read in. The
 * end, when present, is nested as its own record, and null is written otherwise.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@ToString
/*
   Recurs on <on> of every <months> until <end>
*/
public class MonthlyShiftRecurrence implements XAvroGenericRecord {
    private final ShiftFrequency frequency = ShiftFrequency.MONTHLY;
    private RecurrenceOn on;
    private List<Month> months;
    private ShiftRecurrenceEnd end;

    /**
     * The copy is shallow, so the months list and the end object are shared with other.
     */
    public MonthlyShiftRecurrence(MonthlyShiftRecurrence other) {
        this.on = other.on;
        this.months = other.months;
        this.end = other.end;
    }
    
    public MonthlyShiftRecurrence(GenericRecord record) {
        this.on = getSafeEnumValue(RecurrenceOn.class, record.get("on"));
        this.months = getSafeEnumList((List) record.get("months"), Month.class);
        this.end = getSafeReferenceValue(record.get("end"), ShiftRecurrenceEnd.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set("frequency", getGenericEnum(frequency))
                .set("on", getGenericEnum(on))
                .set("months", toGenericEnumList(getMonths()))
                .set("end", (getEnd() != null) ? getEnd().getGenericRecord() : null)
                .build();
    }
}
