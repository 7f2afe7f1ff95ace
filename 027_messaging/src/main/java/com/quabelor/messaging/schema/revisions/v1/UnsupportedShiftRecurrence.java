/*
 * Stands for a shift recurrence with no fields, turned into an Avro record built solely from
 * getSchema() defaults.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Getter
@Setter
@Builder
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class UnsupportedShiftRecurrence implements XAvroGenericRecord {

  public UnsupportedShiftRecurrence(UnsupportedShiftRecurrence other) {}

  /**
   * The record is ignored and nothing is read from it; with no fields, every instance compares
   * equal.
   */
  public UnsupportedShiftRecurrence(GenericRecord record) {}

  @Override
  public GenericRecord getGenericRecord() {
    //  Create record builder
    final GenericRecordBuilder recordBuilder = new GenericRecordBuilder(getSchema());

    // build() throws if the schema has a field without a default.
    return recordBuilder.build();
  }
}
