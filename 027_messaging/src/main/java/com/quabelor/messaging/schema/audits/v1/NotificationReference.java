/*
 * Carries one notification UUID as a nested Avro record. It is read by name from a GenericRecord
 * and written back as a string. Unlike EventReference it has no no-argument constructor, so
 * instances come from the builder or a constructor.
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
public class NotificationReference implements XAvroGenericRecord {

  private UUID id;

  @SuppressWarnings("unused")
  public NotificationReference(@NonNull NotificationReference other) {
    id = other.getId();
  }

  @SuppressWarnings("unused")
  public NotificationReference(@NonNull GenericRecord record) {
    id = getSafeUUIDValue(record.get("id"));
  }

  /**
   * A null id throws NullPointerException from toString before the record is built.
   */
  @Override
  public GenericRecord getGenericRecord() {
    return new GenericRecordBuilder(getSchema())
        .set("id", getId().toString())
        .build();
  }

}
