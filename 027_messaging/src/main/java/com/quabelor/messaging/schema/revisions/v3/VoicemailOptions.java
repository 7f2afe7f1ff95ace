/*
 * Voicemail settings named every, leave and retry, held as nullable values and converted to and
 * from an Avro GenericRecord whose field names match the constants.
 */
package com.quabelor.messaging.schema.revisions.v3;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class VoicemailOptions implements XAvroGenericRecord {
  private static final String EVERY_FIELD = "every";
  private static final String LEAVE_FIELD = "leave";
  private static final String RETRY_FIELD = "retry";

  /**
   * Boxed types let each setting be left unset (null).
   */
  private Integer every;
  private String leave;
  private Integer retry;

  /**
   * Integer and String are immutable, so copying the values through the getters gives a copy
   * independent of other.
   */
  public VoicemailOptions(@NonNull VoicemailOptions other) {
    this.every = other.getEvery();
    this.leave = other.getLeave();
    this.retry = other.getRetry();
  }

  /**
   * Each value is read by field name and passed through the converters that XAvroGenericRecord
   * supplies.
   */
  public VoicemailOptions(@NonNull GenericRecord record) {
    this.every = getSafeIntValue(record.get(EVERY_FIELD));
    this.leave = getSafeStringValue(record.get(LEAVE_FIELD));
    this.retry = getSafeIntValue(record.get(RETRY_FIELD));
  }

  @Override
  public GenericRecord getGenericRecord() {
    // Values are set as they stand, nulls included; whether a null is accepted depends on the
    // schema from getSchema().
    return new GenericRecordBuilder(getSchema())
                .set(EVERY_FIELD, getEvery())
                .set(LEAVE_FIELD, getLeave())
                .set(RETRY_FIELD, getRetry())
                .build();
  }
}
