/*
 * Holds a monthly recurrence tied to a classified weekday, such as the first Tuesday of the listed
 * months, and converts it to and from an Avro GenericRecord. The frequency and on fields are fixed
 * constants. Only the classifier, weekday, months and end pass through the constructors, builder
 * and setters. getGenericRecord then writes all six fields against getSchema().
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v2.DayOfWeek;
import com.quabelor.messaging.schema.revisions.v2.DayOfWeekClassifier;
import com.quabelor.messaging.schema.revisions.v2.Month;
import com.quabelor.messaging.schema.revisions.v2.RecurrenceOn;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.generic.GenericEnumSymbol;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

/**
 * An avro schema wrapper around a monthly recurrence on a day of week
 * Example:
 * {
 *   "frequency": "MONTHLY",
 *   "on": "DAY_OF_WEEK",
 *   "dayOfWeekClassifier": "FIRST",
 *   "dayOfWeek": "TUESDAY",
 *   "months": [
 *     "JANUARY",
 *     "MARCH",
 *     "MAY",
 *     "JULY",
 *     "AUGUST",
 *     "OCTOBER",
 *     "DECEMBER"
 *   ],
 *   "end": {
 *      "on": "OCCURRENCE_COUNT",
 *      "occurrenceCount": 13
 *   }
 * }
 */
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@Builder
public class MonthlyDayOfWeekRecurrence implements XAvroGenericRecord {

    /**
     * This final field has an initializer, so Lombok's all-args constructor and builder leave it
     * out and every instance reports MONTHLY.
     */
    @Getter
    private final RecurrenceFrequency frequency = RecurrenceFrequency.MONTHLY;

    /**
     * Likewise fixed at DAY_OF_WEEK, and never read back from an incoming record.
     */
    @Getter
    private final RecurrenceOn on = RecurrenceOn.DAY_OF_WEEK;

    @Setter
    @Getter
    private DayOfWeekClassifier dayOfWeekClassifier;

    @Setter
    @Getter
    private DayOfWeek dayOfWeek;

    @Setter
    @Getter
    private List<Month> months;

    @Setter
    @Getter
    private RecurrenceEnd end;

    /**
     * Only references are copied, so the copy and the source share the same months list object;
     * frequency and on need no copying because they are constants.
     */
    public MonthlyDayOfWeekRecurrence(final MonthlyDayOfWeekRecurrence other) {
        this.dayOfWeekClassifier = other.dayOfWeekClassifier;
        this.dayOfWeek = other.dayOfWeek;
        this.months = other.months;
        this.end = other.end;
    }

    /**
     * Fields are read by name; any "frequency" or "on" values in the record are ignored because
     * this type fixes them.
     */
    public MonthlyDayOfWeekRecurrence(final GenericRecord record) {
        this.dayOfWeekClassifier =
                getSafeEnumValue(DayOfWeekClassifier.class, record.get("dayOfWeekClassifier"));
        this.dayOfWeek = getSafeEnumValue(DayOfWeek.class, record.get("dayOfWeek"));
        // The months field is cast, unchecked, to a list of Avro enum symbols before each is
        // mapped to Month.
        this.months =
                getSafeEnumList(
                        (List<GenericEnumSymbol>) record.get("months"), Month.class);
        this.end = getSafeReferenceValue(record.get("end"), RecurrenceEnd.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        // end is written as null when unset, otherwise as its own nested generic record.
        return new GenericRecordBuilder(getSchema())
                .set("frequency", getGenericEnum(frequency))
                .set("on", getGenericEnum(on))
                .set("dayOfWeekClassifier", getGenericEnum(dayOfWeekClassifier))
                .set("dayOfWeek", getGenericEnum(dayOfWeek))
                .set("months", toGenericEnumList(getMonths()))
                .set("end", getEnd() == null ? null : getEnd().getGenericRecord())
                .build();
    }
}
