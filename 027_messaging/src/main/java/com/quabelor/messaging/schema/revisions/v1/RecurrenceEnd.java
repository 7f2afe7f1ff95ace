/*
 * Holds how a recurrence ends, as an end kind, a date string and a repetition count, and maps it
 * to and from an Avro GenericRecord using the schema and helper methods of XAvroGenericRecord.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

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
@NoArgsConstructor
@AllArgsConstructor
@ToString
@EqualsAndHashCode
public class RecurrenceEnd implements XAvroGenericRecord {

    private RecurrenceEndBy endBy;

    private String date;

    private Integer repetitions;

    public RecurrenceEnd(@NonNull RecurrenceEnd other) {
        this.endBy = other.endBy;
        this.date = other.date;
        this.repetitions = other.repetitions;
    }

    public RecurrenceEnd(@NonNull GenericRecord record) {
        // Each field is read by name through the safe helpers, which turn the endBy value into a
        // RecurrenceEndBy constant.
        this.endBy = getSafeEnumValue(RecurrenceEndBy.class, record.get("endBy"));
        this.date = getSafeStringValue(record.get("date"));
        this.repetitions = getSafeIntValue(record.get("repetitions"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // Only endBy is converted on the way out, back to an Avro enum; date and repetitions are
        // set as they are.
        return new GenericRecordBuilder(getSchema())
                .set("endBy", getGenericEnum(endBy))
                .set("date", getDate())
                .set("repetitions", getRepetitions())
                .build();
    }
}
