/*
 * Carries an audit entry of id, timestamp, acting person and event, and maps it to and from an
 * Avro GenericRecord. Reading goes through the inherited getSafe helpers, one per field. Writing
 * builds a record on getSchema() and delegates each reference to its own getGenericRecord.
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
public class EventCreatedAudit implements XAvroGenericRecord {

    private UUID id;
    private Date at;
    private PersonReference by;
    private EventReference event;

    /**
     * Copies field references rather than values, so the copy and the original share one mutable
     * Date and the same reference objects. Passing null fails with NullPointerException on
     * original.getId().
     */
    public EventCreatedAudit(EventCreatedAudit original) {
        this.id = original.getId();
        this.at = original.getAt();
        this.by = original.getBy();
        this.event = original.getEvent();

    }

    public EventCreatedAudit(GenericRecord genericRecord) {
        this.id = getSafeUUIDValue(genericRecord.get("id"));
        this.at = getSafeDateValue(genericRecord.get("at"));
        this.by = getSafeReferenceValue(genericRecord.get("by"), PersonReference.class);
        this.event = getSafeReferenceValue(genericRecord.get("event"), EventReference.class);

    }

    @Override
    public GenericRecord getGenericRecord() {
        // The field names set below have to match the fields of the schema returned by
        // getSchema().
        GenericRecordBuilder builder = new GenericRecordBuilder(getSchema());
        builder.set("id", getId());
        // The timestamp goes out as a long of milliseconds since the epoch, and a null at fails
        // with NullPointerException. For example, a Date 2500 ms after the epoch is written as
        // 2500.
        builder.set("at", getAt().getTime());
        builder.set("by", getBy() == null ? null : getBy().getGenericRecord());
        builder.set("event", getEvent() == null ? null : getEvent().getGenericRecord());

        return builder.build();
    }
}
