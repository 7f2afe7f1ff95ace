/*
 * Carries an id and a payload and converts them to and from an Avro GenericRecord, reading and
 * writing the same two field names.
 */
package com.quabelor.messaging.schema.email.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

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
public class Trace implements XAvroGenericRecord {

  private UUID id;
  private String payload;

  /**
   * Copies another Trace's id and payload; both are immutable, so nothing mutable is shared.
   */
  public Trace(Trace builder) {
    this.id = builder.getId();
    this.payload = builder.getPayload();
  }

  /**
   * Reads "id" and "payload", the names getGenericRecord writes.
   */
  public Trace(GenericRecord builder) {
    this.id = getSafeUUIDValue(builder.get("id"));
    this.payload = getSafeStringValue(builder.get("payload"));
  }

  @Override
  public GenericRecord getGenericRecord() {
    return new GenericRecordBuilder(getSchema())
        .set("id", getId()) // UUID
        .set("payload", getPayload()) // String
        .build();
  }
}
