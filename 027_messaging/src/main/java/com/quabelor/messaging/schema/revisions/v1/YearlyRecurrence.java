/*
 * Describes a yearly recurrence whose only variable part is an optional end, mapped to and from an
 * Avro record; frequency stays YEARLY.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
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
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class YearlyRecurrence implements XAvroGenericRecord {

  /**
   * Constant: Lombok's builder and all-args constructor skip it, so every instance reports YEARLY.
   */
  private final RecurrenceFrequency frequency = RecurrenceFrequency.YEARLY;

  private RecurrenceEnd end;

  public YearlyRecurrence(YearlyRecurrence other) {
    this.end = other.end;
  }

  /**
   * Only end is read; any frequency in the record is ignored.
   */
  public YearlyRecurrence(GenericRecord record) {

    this.end = getSafeReferenceValue(record.get("end"), RecurrenceEnd.class);
  }

  @Override
  public GenericRecord getGenericRecord() {
    //  Create record builder
    final GenericRecordBuilder recordBuilder = new GenericRecordBuilder(getSchema());

    recordBuilder.set("frequency", this.getGenericEnum(this.getFrequency()));
    // A null end is kept as null; otherwise the nested end becomes its own record.
    recordBuilder.set("end", this.getEnd() == null ? null : this.getEnd().getGenericRecord());

    return recordBuilder.build();
  }
}
