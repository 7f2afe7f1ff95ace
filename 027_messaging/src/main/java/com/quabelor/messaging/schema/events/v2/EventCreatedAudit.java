/*
 * Records an event's creation with an id, a timestamp, an optional person and an event reference,
 * converted to and from Avro GenericRecords. The nested PersonReference and EventReference are
 * read through getSafeReferenceValue with their class and written through their own
 * getGenericRecord.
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

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class EventCreatedAudit implements XAvroGenericRecord {

  private UUID id;

  private Date at;

  private PersonReference by;

  private EventReference event;

  /**
   * Shallow copy: at, by and event are the same objects as in the source, so a change through one
   * is seen by the other.
   */
  public EventCreatedAudit(EventCreatedAudit builder) {
    this.id = builder.getId();
    this.at = builder.getAt();
    this.by = builder.getBy();
    this.event = builder.getEvent();
  }

  public EventCreatedAudit(GenericRecord builder) {
    this.id = getSafeUUIDValue(builder.get("id"));
    this.at = getSafeDateValue(builder.get("at"));
    this.by = getSafeReferenceValue(builder.get("by"), PersonReference.class);
    this.event = getSafeReferenceValue(builder.get("event"), EventReference.class);
  }

  @Override
  public GenericRecord getGenericRecord() {
    // by is written as null when unset, but at and event have no such check, so a null at or event
    // throws NullPointerException here; at goes in as epoch milliseconds.
    return new GenericRecordBuilder(getSchema())
        .set("id", getId()) // UUID
        .set("at", getAt().getTime()) // DateTime
        .set("by", by == null ? null : by.getGenericRecord())
        .set("event", event.getGenericRecord())
        .build();
  }
}
