package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@Data
@NoArgsConstructor
public class OnceShiftRecurrence implements XAvroGenericRecord {

    /**
     * Always ONCE. The field is final and initialized, so no constructor or builder can set it.
     */
    private final ShiftFrequency frequency = ShiftFrequency.ONCE;

    // The frequency is fixed, so there is nothing to copy.
    public OnceShiftRecurrence(@NonNull OnceShiftRecurrence other) {
    }

    // The frequency is fixed, so nothing is read from the record.
    public OnceShiftRecurrence(@NonNull GenericRecord record) {
    }

    @Override
    public GenericRecord getGenericRecord() {
        // Only the frequency is written, because the record carries no other data.
        return new GenericRecordBuilder(getSchema())
                .set("frequency", getGenericEnum(frequency))
                .build();
    }

}
