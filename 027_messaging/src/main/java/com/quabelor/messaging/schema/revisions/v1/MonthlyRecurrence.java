/*
 * Holds a monthly recurrence over a list of months and converts it to and from an Avro
 * GenericRecord. Unlike the day-of-week variant, on is a settable field read from the record,
 * while frequency stays fixed at MONTHLY. getGenericRecord writes frequency, on, months and end
 * against getSchema().
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;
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
 * An avro schema wrapper around a monthly recurrence
 * Example:
 * {
 *   "frequency": "MONTHLY",
 *   "on": "DAY_OF_WEEK",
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
 *   "on": "DATE",
 *   "date": {
 *      "date": 1,
 *      "month": 1,
 *      "year": 2019
 *      }
 *   }
 * }
 */
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@Builder
public class MonthlyRecurrence implements XAvroGenericRecord {

    /**
     * This final field has an initializer, so Lombok's all-args constructor and builder skip it
     * and an incoming record never overrides it.
     */
    @Getter
    private final RecurrenceFrequency frequency = RecurrenceFrequency.MONTHLY;

    @Setter
    @Getter
    private RecurrenceOn on;

    @Setter
    @Getter
    private List<Month> months;

    @Setter
    @Getter
    private RecurrenceEnd end;

    /**
     * Only the reference is copied, so the copy shares the months list object with the source.
     */
    public MonthlyRecurrence(final MonthlyRecurrence other) {
        this.on = other.on;
        this.months = other.months;
        this.end = other.end;
    }

    public MonthlyRecurrence(final GenericRecord record) {
        // on comes from the record, so its value depends on the incoming data rather than on a
        // constant.
        this.on = getSafeEnumValue(RecurrenceOn.class, record.get("on"));
        // The months field is cast, unchecked, to Avro enum symbols, and each is mapped to Month.
        this.months =
                getSafeEnumList(
                        (List<GenericEnumSymbol>) record.get("months"), Month.class);
        this.end = getSafeReferenceValue(record.get("end"), RecurrenceEnd.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        // A null end is written when none is set; otherwise the end's own nested generic record is
        // written.
        return new GenericRecordBuilder(getSchema())
                .set("frequency", getGenericEnum(frequency))
                .set("on", getGenericEnum(on))
                .set("months", toGenericEnumList(getMonths()))
                .set("end", getEnd() == null ? null : getEnd().getGenericRecord())
                .build();
    }
}
