/*
 * Models an audit entry with id, time, person and event, and converts it both ways with Avro
 * GenericRecord. The inherited getSafe helpers decode the UUID, the Date and each nested reference
 * by class. getGenericRecord reverses this, emitting the time as a long and each non-null
 * reference as a sub-record.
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
public class EventResumedAudit implements XAvroGenericRecord {

    private UUID id;
    private Date at;
    private PersonReference by;
    private EventReference event;

    /**
     * Shares rather than clones the Date and the nested references, so changing the Date in one
     * instance is also seen through the other. A null original throws NullPointerException.
     */
    public EventResumedAudit(EventResumedAudit original) {
        this.id = original.getId();
        this.at = original.getAt();
        this.by = original.getBy();
        this.event = original.getEvent();

    }

    public EventResumedAudit(GenericRecord genericRecord) {
        this.id = getSafeUUIDValue(genericRecord.get("id"));
        this.at = getSafeDateValue(genericRecord.get("at"));
        this.by = getSafeReferenceValue(genericRecord.get("by"), PersonReference.class);
        this.event = getSafeReferenceValue(genericRecord.get("event"), EventReference.class);

    }

    @Override
    public GenericRecord getGenericRecord() {
        GenericRecordBuilder builder = new GenericRecordBuilder(getSchema());
        builder.set("id", getId());
        // Date.getTime() gives epoch milliseconds, so this requires a non-null at. For example,
        // one minute after the epoch is written as 60000.
        builder.set("at", getAt().getTime());
        builder.set("by", getBy() == null ? null : getBy().getGenericRecord());
        // A null event is written as null. Otherwise EventReference produces its own single-field
        // record.
        builder.set("event", getEvent() == null ? null : getEvent().getGenericRecord());

        return builder.build();
    }
}
