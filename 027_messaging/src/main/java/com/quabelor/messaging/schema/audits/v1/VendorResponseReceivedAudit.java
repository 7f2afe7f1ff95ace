/*
 * Records receipt of a vendor response, as an id, a timestamp and a nested
 * VendorResponseReference, and converts it to and from an Avro GenericRecord. Reading nests the
 * response through VendorResponseReference; writing stores the id as a string and the time as
 * epoch milliseconds.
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
public class VendorResponseReceivedAudit implements XAvroGenericRecord {

  private UUID id;
  private Date at;
  private VendorResponseReference response;

  @SuppressWarnings("unused")
  public VendorResponseReceivedAudit(VendorResponseReceivedAudit original) {
    id = original.getId();
    at = original.getAt();
    response = original.getResponse();
  }

  @SuppressWarnings("unused")
  public VendorResponseReceivedAudit(GenericRecord record) {
    id = getSafeUUIDValue(record.get("id"));
    at = getSafeDateValue(record.get("at"));
    response = new VendorResponseReference((GenericRecord) record.get("response"));
  }

  /**
   * The substituted time is written but never stored in the field. Two calls on the same object
   * can therefore carry different times, for example 1000 and then 1005 five milliseconds later. A
   * null id or response still throws NullPointerException.
   */
  @Override
  public GenericRecord getGenericRecord() {
    return new GenericRecordBuilder(getSchema())
        .set("id", getId().toString())
        // falls back to the current time when no timestamp is set
        .set("at", getAt() != null ? at.getTime() : System.currentTimeMillis())
        .set("response", getResponse().getGenericRecord())
        .build();
  }

}
