/*
 * Describes a recurrence that repeats every given number of days, with an optional end. It
 * converts to and from an Avro generic record.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DailyRecurrence implements XAvroGenericRecord {
    
    /**
     * Final with an initializer, so it is never read from a record. It always writes DAILY to the
     * "frequency" field.
     */
    private final RecurrenceFrequency frequency = RecurrenceFrequency.DAILY;
    private Integer every;
    private RecurrenceEnd end;
    
    public DailyRecurrence(@NonNull DailyRecurrence other) {
        this.every = other.every;
        this.end = other.end;
    }
    
    public DailyRecurrence(@NonNull GenericRecord record) {
        // The Avro field is named "repeatEvery" while the Java field is every.
        this.every = getSafeIntValue(record.get("repeatEvery"));
        this.end = getSafeReferenceValue(record.get("end"), RecurrenceEnd.class);
    }

    @Override
    public GenericRecord getGenericRecord() {
        
        return new GenericRecordBuilder(getSchema())
                .set("frequency", getGenericEnum(this.getFrequency()))
                .set("repeatEvery", this.getEvery())
                .set("end", this.getEnd() == null ? null : this.getEnd().getGenericRecord())
                .build();
    }
    
}
