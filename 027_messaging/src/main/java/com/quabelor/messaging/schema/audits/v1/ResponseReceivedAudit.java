/*
 * Records that a response arrived, as an id, a timestamp and a nested ResponseReference. It
 * converts to and from an Avro GenericRecord the same way EventCreatedAudit does.
 */
package com.quabelor.messaging.schema.audits.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class ResponseReceivedAudit implements XAvroGenericRecord {

  private UUID id;
  private Date at;
  private ResponseReference response;

  /**
   * Fields are assigned by reference, so the copy shares the original's Date and
   * ResponseReference.
   */
  @SuppressWarnings("unused")
  public ResponseReceivedAudit(ResponseReceivedAudit original) {
    id = original.getId();
    at = original.getAt();
    response = original.getResponse();
  }

  @SuppressWarnings("unused")
  public ResponseReceivedAudit(GenericRecord record) {
    id = getSafeUUIDValue(record.get("id"));
    at = getSafeDateValue(record.get("at"));
    // A null "response" value throws NullPointerException through ResponseReference's @NonNull
    // check.
    response = new ResponseReference((GenericRecord) record.get("response"));
  }

  @Override
  public GenericRecord getGenericRecord() {
    // Unlike VendorResponseReceivedAudit, a null at is not replaced here and throws
    // NullPointerException, as a null id or response also does.
    return new GenericRecordBuilder(getSchema())
        .set("id", getId().toString())
        .set("at", getAt().getTime())
        .set("response", getResponse().getGenericRecord())
        .build();
  }

}
