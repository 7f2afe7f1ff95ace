/*
 * Holds the every, leave and retry settings and maps them field for field to and from an Avro
 * record with the same names.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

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
public class VoicemailOptions implements XAvroGenericRecord {

  private Integer every;
  private String leave;
  private Integer retry;

  public VoicemailOptions(@NonNull VoicemailOptions other) {
    this.every = other.getEvery();
    this.leave = other.getLeave();
    this.retry = other.getRetry();
  }

  /**
   * The field names here must match those written in getGenericRecord and declared by getSchema().
   */
  public VoicemailOptions(@NonNull GenericRecord record) {
    this.every = getSafeIntValue(record.get("every"));
    this.leave = getSafeStringValue(record.get("leave"));
    this.retry = getSafeIntValue(record.get("retry"));
  }

  @Override
  public GenericRecord getGenericRecord() {
    //  Create record builder
    final GenericRecordBuilder recordBuilder = new GenericRecordBuilder(getSchema());

    // Values are passed as-is, so null fields reach the builder unchanged.
    recordBuilder.set("every", this.getEvery());
    recordBuilder.set("leave", this.getLeave());
    recordBuilder.set("retry", this.getRetry());

    return recordBuilder.build();
  }
}
