/*
 * Maps an identified, timestamped event to and from an Avro GenericRecord; the record constructor
 * reads id, at and the nested event, and getGenericRecord writes them back.
 */
package com.quabelor.messaging.schema.revisions.v1;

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
@Deprecated
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventRevision implements XAvroGenericRecord {

  private UUID id;
  private Date at;
  private Event event;

  /**
   * Shallow copy: the UUID, Date and Event instances stay shared with other, so changing the Date
   * through either object shows in both.
   */
  public EventRevision(@NonNull EventRevision other) {
    this.id = other.getId();
    this.at = other.getAt();
    this.event = other.getEvent();
  }

  public EventRevision(@NonNull GenericRecord record) {
    this.id = getSafeUUIDValue(record.get("id"));
    this.at = getSafeDateValue(record.get("at"));
    this.event = new Event((GenericRecord) record.get("event"));
  }

  @Override
  public GenericRecord getGenericRecord() {
    // id goes out as its string form and at as epoch milliseconds, while event is nested through
    // its own getGenericRecord.
    return new GenericRecordBuilder(getSchema())
        .set("id", this.getId().toString())
        .set("at", this.getAt().getTime())
        .set("event", this.getEvent().getGenericRecord())
        .build();
  }
}
