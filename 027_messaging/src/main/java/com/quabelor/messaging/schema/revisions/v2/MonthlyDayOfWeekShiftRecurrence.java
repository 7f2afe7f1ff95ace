/*
 * Holds a monthly recurrence that picks a weekday by its classifier within each listed month, and
 * converts it to and from an Avro GenericRecord. The record constructor reads the variable fields
 * through the XAvroGenericRecord helpers, and getGenericRecord writes them back, nesting end as
 * its own record or writing null when it is absent. frequency and on are fixed, so they are
 * written out but never read in.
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
   Recurs every <dayOfWeekClassifier> <dayOfWeek> of every <months> until <end>
*/
public class MonthlyDayOfWeekShiftRecurrence implements XAvroGenericRecord {
    /**
     * Final and initialized, so Lombok's builder and all-args constructor leave frequency and on
     * out, and every instance keeps MONTHLY and DAY_OF_WEEK.
     */
    private final ShiftFrequency frequency = ShiftFrequency.MONTHLY;
    private final RecurrenceOn on = RecurrenceOn.DAY_OF_WEEK;
    private DayOfWeekClassifier dayOfWeekClassifier;
    private DayOfWeek dayOfWeek;
    private List<Month> months;
    private ShiftRecurrenceEnd end;

    public MonthlyDayOfWeekShiftRecurrence(MonthlyDayOfWeekShiftRecurrence other) {
        this.dayOfWeekClassifier = other.dayOfWeekClassifier;
        this.dayOfWeek = other.dayOfWeek;
        // Copies the list reference, so the copy and the original share one months list, and
        // likewise one end object.
        this.months = other.months;
        this.end = other.end;
    }

    public MonthlyDayOfWeekShiftRecurrence(GenericRecord record) {
        this.dayOfWeekClassifier = getSafeEnumValue(DayOfWeekClassifier.class, record.get("dayOfWeekClassifier"));
        this.dayOfWeek = getSafeEnumValue(DayOfWeek.class, record.get("dayOfWeek"));
        this.months = getSafeEnumList((List) record.get("months"), Month.class);
        this.end = getSafeReferenceValue(record.get("end"), ShiftRecurrenceEnd.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(getSchema())
                .set("frequency", getGenericEnum(frequency))
                .set("on", getGenericEnum(on))
                .set("dayOfWeekClassifier", getGenericEnum(dayOfWeekClassifier))
                .set("dayOfWeek", getGenericEnum(dayOfWeek))
                .set("months", toGenericEnumList(getMonths()))
                .set("end", (getEnd() != null) ? getEnd().getGenericRecord() : null)
                .build();
    }
}
