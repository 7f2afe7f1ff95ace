/*
 * The v2 notification reference: a single UUID read from a GenericRecord via getSafeUUIDValue and
 * written back into a record built from getSchema().
 */
package com.quabelor.messaging.schema.responses.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@Getter
@Setter
@AllArgsConstructor
public class NotificationReference implements XAvroGenericRecord {
    private UUID id;

    public NotificationReference(@NonNull final NotificationReference other) {
        this.id = other.getId();
    }

    public NotificationReference(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get("id"));
    }

    /**
     * Unlike v1, the UUID object itself is set rather than its string form, and a null id is
     * passed on without a call being made on it.
     */
    @Override
    public GenericRecord getGenericRecord() {
        return new GenericRecordBuilder(this.getSchema())
                .set("id", this.getId())
                .build();
    }
}
