/*
 * Holds an audit entry with an id, a timestamp and nested person and event references, and
 * converts it to and from an Avro GenericRecord. The GenericRecord constructor reads each field
 * through helpers inherited from XAvroGenericRecord. getGenericRecord writes the fields back and
 * has each reference build its own nested record.
 */
package com.quabelor.messaging.schema.audits.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EventCompletedAudit implements XAvroGenericRecord {

    private UUID id;
    private Date at;
    private PersonReference by;
    private EventReference event;

    /**
     * Shallow copy: the Date and both reference objects are shared with the original, so changing
     * the Date in one instance shows in the other. A null original throws NullPointerException at
     * the first getter.
     */
    public EventCompletedAudit(EventCompletedAudit original) {
        this.id = original.getId();
        this.at = original.getAt();
        this.by = original.getBy();
        this.event = original.getEvent();

    }

    public EventCompletedAudit(GenericRecord genericRecord) {
        this.id = getSafeUUIDValue(genericRecord.get("id"));
        this.at = getSafeDateValue(genericRecord.get("at"));
        this.by = getSafeReferenceValue(genericRecord.get("by"), PersonReference.class);
        this.event = getSafeReferenceValue(genericRecord.get("event"), EventReference.class);

    }

    @Override
    public GenericRecord getGenericRecord() {
        GenericRecordBuilder builder = new GenericRecordBuilder(getSchema());
        builder.set("id", getId());
        // at must be non-null here, because getTime() is called unconditionally. It is written as
        // epoch milliseconds, so a Date one second after the epoch becomes 1000.
        builder.set("at", getAt().getTime());
        // A missing person reference is written as null. Otherwise PersonReference builds its own
        // nested record.
        builder.set("by", getBy() == null ? null : getBy().getGenericRecord());
        builder.set("event", getEvent() == null ? null : getEvent().getGenericRecord());

        return builder.build();
    }
}
