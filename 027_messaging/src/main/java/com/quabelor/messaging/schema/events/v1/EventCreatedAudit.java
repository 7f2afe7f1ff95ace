/*
 * Records that an event was created: an id, a timestamp and a nested EventReference, converted to
 * and from Avro GenericRecords. Converting the nested reference is handed to EventReference in
 * both directions.
 */
package com.quabelor.messaging.schema.events.v1;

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

  private EventReference event;

  /**
   * Shallow copy: the Date and the EventReference are shared with the source, so changing either
   * through a setter shows in both objects.
   */
  public EventCreatedAudit(EventCreatedAudit builder) {
    this.id = builder.getId();
    this.at = builder.getAt();
    this.event = builder.getEvent();
  }

  public EventCreatedAudit(GenericRecord builder) {
    this.id = getSafeUUIDValue(builder.get("id"));
    this.at = getSafeDateValue(builder.get("at"));
    // The "event" value is cast to GenericRecord; a null value reaches EventReference's @NonNull
    // constructor and throws NullPointerException.
    this.event = new EventReference((GenericRecord) builder.get("event"));
  }

  @Override
  public GenericRecord getGenericRecord() {
    // id is written as its string form and at as epoch milliseconds; a null id, at or event throws
    // NullPointerException here.
    return new GenericRecordBuilder(getSchema())
        .set("id", getId().toString()) // UUID
        .set("at", getAt().getTime()) // DateTime
        .set("event", event.getGenericRecord())
        .build();
  }
}
