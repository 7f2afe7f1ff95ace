/*
 * Describes a recurrence on every weekday with an optional end, and converts it to and from an
 * Avro GenericRecord.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EveryWeekdayRecurrence implements XAvroGenericRecord {

  /**
   * Fixed by its initializer; no constructor and no record read sets it, so only end varies
   * between instances.
   */
  private final RecurrenceFrequency frequency = RecurrenceFrequency.EVERY_WEEKDAY;
  private RecurrenceEnd end;

  public EveryWeekdayRecurrence(EveryWeekdayRecurrence other) {
    this.end = other.end;
  }

  public EveryWeekdayRecurrence(GenericRecord record) {
    this.end = getSafeReferenceValue(record.get("end"), RecurrenceEnd.class);
  }

  @Override
  public GenericRecord getGenericRecord() {
    // A missing end is written as null rather than converted.
    return new GenericRecordBuilder(getSchema())
        .set("frequency", getGenericEnum(this.getFrequency()))
        .set("end", this.getEnd() == null ? null : this.getEnd().getGenericRecord())
        .build();
  }
}
