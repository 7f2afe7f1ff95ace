/*
 * Records that an event was suspended: an id, a time, an optional person and an event reference,
 * turned into and rebuilt from Avro GenericRecords using the same four field names. Each nested
 * reference converts itself, being read through getSafeReferenceValue with its class.
 */
package com.quabelor.messaging.schema.events.v2;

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

/**
 * This event is being raised because an event is being suspended.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class EventSuspendedAudit implements XAvroGenericRecord {

  private UUID id;

  private Date at;

  private PersonReference by;

  private EventReference event;

  /**
   * Shallow copy: at, by and event point to the same objects as in the source instance.
   */
  public EventSuspendedAudit(EventSuspendedAudit builder) {
    this.id = builder.getId();
    this.at = builder.getAt();
    this.by = builder.getBy();
    this.event = builder.getEvent();
  }

  public EventSuspendedAudit(GenericRecord builder) {
    this.id = getSafeUUIDValue(builder.get("id"));
    this.at = getSafeDateValue(builder.get("at"));
    this.by = getSafeReferenceValue(builder.get("by"), PersonReference.class);
    this.event = getSafeReferenceValue(builder.get("event"), EventReference.class);
  }

  @Override
  public GenericRecord getGenericRecord() {
    // A null by or event becomes a null field, but a null at throws NullPointerException at
    // getTime; otherwise the time is stored as epoch milliseconds.
    return new GenericRecordBuilder(getSchema())
        .set("id", getId()) // UUID
        .set("at", getAt().getTime()) // DateTime
        .set("by", getBy() == null ? null : getBy().getGenericRecord())
        .set("event", getEvent() == null ? null : getEvent().getGenericRecord())
        .build();
  }
}
