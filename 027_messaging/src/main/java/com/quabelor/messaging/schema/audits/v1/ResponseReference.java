/*
 * Carries one response UUID as a nested Avro record. The GenericRecord constructor reads the "id"
 * field through the interface helper, and getGenericRecord writes it back as its string form.
 */
package com.quabelor.messaging.schema.audits.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class ResponseReference implements XAvroGenericRecord {

  private UUID id;

  @SuppressWarnings("unused")
  public ResponseReference(@NonNull ResponseReference other) {
    id = other.getId();
  }

  @SuppressWarnings("unused")
  public ResponseReference(@NonNull GenericRecord record) {
    id = getSafeUUIDValue(record.get("id"));
  }

  @Override
  public GenericRecord getGenericRecord() {
    return new GenericRecordBuilder(getSchema())
        .set("id", getId().toString())
        .build();
  }

}
