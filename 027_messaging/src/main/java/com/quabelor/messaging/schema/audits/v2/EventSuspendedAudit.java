/*
 * Represents an audit entry of id, timestamp, person reference and event reference, with
 * conversion from and to an Avro GenericRecord. The constructor taking a record reads each field
 * through the getSafe helpers of XAvroGenericRecord. getGenericRecord rebuilds the record on
 * getSchema() and asks each nested reference for its own record.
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
public class EventSuspendedAudit implements XAvroGenericRecord {

    private UUID id;
    private Date at;
    private PersonReference by;
    private EventReference event;

    /**
     * Shallow copy: the copy points at the same Date, PersonReference and EventReference objects
     * as the original. A null argument fails with NullPointerException at original.getId().
     */
    public EventSuspendedAudit(EventSuspendedAudit original) {
        this.id = original.getId();
        this.at = original.getAt();
        this.by = original.getBy();
        this.event = original.getEvent();

    }

    public EventSuspendedAudit(GenericRecord genericRecord) {
        this.id = getSafeUUIDValue(genericRecord.get("id"));
        this.at = getSafeDateValue(genericRecord.get("at"));
        this.by = getSafeReferenceValue(genericRecord.get("by"), PersonReference.class);
        this.event = getSafeReferenceValue(genericRecord.get("event"), EventReference.class);

    }

    @Override
    public GenericRecord getGenericRecord() {
        GenericRecordBuilder builder = new GenericRecordBuilder(getSchema());
        builder.set("id", getId());
        // Requires at to be non-null, since getTime() is called without a check. The value is
        // epoch milliseconds, so a Date 3000 ms after the epoch is written as 3000.
        builder.set("at", getAt().getTime());
        // A null by stays null in the record, and a set one becomes a nested record from
        // PersonReference.
        builder.set("by", getBy() == null ? null : getBy().getGenericRecord());
        builder.set("event", getEvent() == null ? null : getEvent().getGenericRecord());

        return builder.build();
    }
}
