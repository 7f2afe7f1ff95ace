/*
 * Captures one revision of an event: its UUID, when it was made, the person who made it and the
 * event snapshot. The record constructor decodes each field and hands by and event to their own
 * record constructors. getGenericRecord nests their records back into one Avro record.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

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
@Deprecated
public class EventRevision implements XAvroGenericRecord {
    private UUID id;
    private Date at;
    private PersonReference by;
    private Event event;

    public EventRevision(@NonNull EventRevision other) {
        this.id = other.getId();
        this.at = other.getAt();
        this.by = other.getBy();
        this.event = other.getEvent();
    }

    public EventRevision(@NonNull GenericRecord record) {
        this.id = getSafeUUIDValue(record.get("id"));
        this.at = getSafeDateValue(record.get("at"));
        this.by = getSafeReferenceValue(record.get("by"), PersonReference.class);
        this.event = new Event((GenericRecord) record.get("event"));
    }

    @Override
    public GenericRecord getGenericRecord() {
        // Both at and event are dereferenced without a null check, so both must be set before this
        // is called; by may be null and is then written as null instead of a nested record.
        return new GenericRecordBuilder(this.getSchema())
            .set("id", this.getId())
            .set("at", this.getAt().getTime()) // written as epoch milliseconds
            .set("by", this.getBy() != null ? this.getBy().getGenericRecord() : null)
            .set("event", this.getEvent().getGenericRecord())
        .build();
    }
}
