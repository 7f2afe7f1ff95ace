/*
 * Holds an email notification's id and payload and converts it to and from an Avro GenericRecord.
 * Jackson can also bind it from JSON and skips any property it does not know.
 */
package com.quabelor.messaging.schema.email.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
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
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailNotification implements XAvroGenericRecord {
  private UUID id;
  private String payload;

  /**
   * Copies both fields by reference; UUID and String are immutable, so the copy shares no mutable
   * state with its source.
   */
  public EmailNotification(final EmailNotification copyFrom) {
    id = copyFrom.getId();
    payload = copyFrom.getPayload();
  }

  /**
   * Reads the "id" and "payload" fields, the same names getGenericRecord writes.
   */
  public EmailNotification(GenericRecord fromRecord) {
    id = getSafeUUIDValue(fromRecord.get("id"));
    payload = getSafeStringValue(fromRecord.get("payload"));
  }

  @Override
  public GenericRecord getGenericRecord() {
    // The id goes into the record as the UUID object itself, not as its string form.
    return new GenericRecordBuilder(getSchema())
        .set("id", getId()) // UUID
        .set("payload", getPayload()) // String
        .build();
  }
}
