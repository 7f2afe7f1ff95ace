/*
 * Wraps a single event UUID so it can travel as a nested Avro record. It is read from a
 * GenericRecord's "id" field and written back as the UUID's string form.
 */
package com.quabelor.messaging.schema.audits.v1;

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

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventReference implements XAvroGenericRecord {

  private UUID id;

  /**
   * Three single-argument constructors take unrelated types, so new EventReference(null) does not
   * compile because the call is ambiguous.
   */
  @SuppressWarnings("unused")
  public EventReference(@NonNull EventReference other) {
    id = other.getId();
  }

  @SuppressWarnings("unused")
  public EventReference(@NonNull GenericRecord record) {
    id = getSafeUUIDValue(record.get("id"));
  }

  @Override
  public GenericRecord getGenericRecord() {
    return new GenericRecordBuilder(getSchema())
        .set("id", getId().toString())
        .build();
  }

}
