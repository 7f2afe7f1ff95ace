/*
 * Holds one vendor response UUID for nesting inside VendorResponseReceivedAudit. It is read from a
 * GenericRecord's "id" field and written back as the UUID's string form.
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
public class VendorResponseReference implements XAvroGenericRecord {

  private UUID id;

  @SuppressWarnings("unused")
  public VendorResponseReference(@NonNull VendorResponseReference other) {
    id = other.getId();
  }

  @SuppressWarnings("unused")
  public VendorResponseReference(@NonNull GenericRecord record) {
    id = getSafeUUIDValue(record.get("id"));
  }

  @Override
  public GenericRecord getGenericRecord() {
    return new GenericRecordBuilder(getSchema())
        .set("id", getId().toString())
        .build();
  }

}
