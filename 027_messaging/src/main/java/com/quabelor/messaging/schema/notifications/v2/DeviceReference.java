/*
 * Converts a device identifier between a UUID field and a single-field Avro GenericRecord: the
 * record constructor reads "id", and getGenericRecord writes it back.
 */
package com.quabelor.messaging.schema.notifications.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceReference implements XAvroGenericRecord {
    @Getter
    @Setter
    private UUID id;

    public DeviceReference(@NonNull DeviceReference other) {
        this.id = other.getId();
    }

    public DeviceReference(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get("id"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // The UUID object itself is passed, not its text, and a null id reaches the builder
        // unchanged.
        return new GenericRecordBuilder(getSchema())
                .set("id", getId())
                .build();
    }
}
