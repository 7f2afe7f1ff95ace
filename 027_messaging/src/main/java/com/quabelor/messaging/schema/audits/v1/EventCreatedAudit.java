/*
 * Holds an audit entry made of an id, a timestamp and a nested event reference, and converts it to
 * and from an Avro GenericRecord. The GenericRecord constructor reads each field by name and
 * builds the nested part through EventReference. getGenericRecord writes the id as a string and
 * the time as epoch milliseconds.
 */
package com.quabelor.messaging.schema.audits.v1;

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
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventCreatedAudit implements XAvroGenericRecord {

  private UUID id;
  private Date at;
  private EventReference event;

  @SuppressWarnings("unused")
  public EventCreatedAudit(EventCreatedAudit original) {
    // Fields are assigned by reference, so the copy shares the original's Date and EventReference
    // objects.
    id = original.getId();
    at = original.getAt();
    event = original.getEvent();
  }

  @SuppressWarnings("unused")
  public EventCreatedAudit(GenericRecord record) {
    id = getSafeUUIDValue(record.get("id"));
    at = getSafeDateValue(record.get("at"));
    // A null "event" value reaches EventReference's @NonNull parameter and throws
    // NullPointerException.
    event = new EventReference((GenericRecord) record.get("event"));
  }

  @Override
  public GenericRecord getGenericRecord() {
    // A null id, at or event throws NullPointerException while the arguments are evaluated, before
    // build runs.
    return new GenericRecordBuilder(getSchema())
        .set("id", getId().toString())
        .set("at", getAt().getTime())
        .set("event", event.getGenericRecord())
        .build();
  }
}
