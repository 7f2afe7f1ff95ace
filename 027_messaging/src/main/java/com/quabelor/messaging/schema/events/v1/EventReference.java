/*
 * Wraps a single event id for nesting inside audit records and converts it to and from an Avro
 * GenericRecord.
 */
package com.quabelor.messaging.schema.events.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class EventReference implements XAvroGenericRecord {

  private UUID id;

  public EventReference(@NonNull EventReference other) {
    this.id = other.getId();
  }

  public EventReference(@NonNull GenericRecord record) {
    this.id = getSafeUUIDValue(record.get("id"));
  }

  @Override
  public GenericRecord getGenericRecord() {
    // The id is written as its string form, so it must be set or this throws NullPointerException.
    return new GenericRecordBuilder(getSchema())
        .set("id", getId().toString()) // UUID
        .build();
  }
}
