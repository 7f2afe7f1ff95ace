/*
 * Deprecated value pairing a vendor response with an id and timestamp, mapped to and from an Avro
 * record, with the nested response converted by VendorResponse in both directions.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Deprecated
public class VendorResponseRevision implements XAvroGenericRecord {

  private UUID id;
  private Date at;
  private VendorResponse response;

  /**
   * Shallow copy: the response object is shared with other, not duplicated.
   */
  public VendorResponseRevision(@NonNull VendorResponseRevision other) {
    this.id = other.getId();
    this.at = other.getAt();
    this.response = other.getResponse();
  }

  public VendorResponseRevision(@NonNull GenericRecord record) {
    this.id = getSafeUUIDValue(record.get("id"));
    this.at = getSafeDateValue(record.get("at"));
    this.response = new VendorResponse((GenericRecord) record.get("response"));
  }

  @Override
  public GenericRecord getGenericRecord() {
    //  Create record builder
    final GenericRecordBuilder recordBuilder = new GenericRecordBuilder(getSchema());

    // id must be set first, or toString() throws NullPointerException; the UUID is stored as its
    // string form.
    recordBuilder.set("id", this.getId().toString());
    // A null at is written as the current epoch-millisecond time, so repeated conversions can
    // differ.
    recordBuilder.set("at", (this.getAt() == null) ? System.currentTimeMillis() : this.getAt().getTime());
    recordBuilder.set("response", this.getResponse().getGenericRecord());

    return recordBuilder.build();
  }
}
