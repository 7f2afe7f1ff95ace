/*
 * Describes a weekly recurrence, made of an interval, days of the week and an optional end, mapped
 * to and from an Avro record; frequency is always WEEKLY, written but never read back.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v2.DayOfWeek;

import java.util.List;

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
public class WeeklyRecurrence implements XAvroGenericRecord {

  /**
   * Final and initialized, so Lombok's all-args constructor and builder skip it and no setter
   * exists.
   */
  private final RecurrenceFrequency frequency = RecurrenceFrequency.WEEKLY;

  private Integer repeatEvery;
  private List<DayOfWeek> onDays;
  private RecurrenceEnd end;

  public WeeklyRecurrence(WeeklyRecurrence other) {
    this.repeatEvery = other.repeatEvery;
    // onDays is shared, not copied, so edits to the list show in both objects.
    this.onDays = other.onDays;
    this.end = other.end;
  }

  public WeeklyRecurrence(GenericRecord record) {

    this.repeatEvery = getSafeIntValue(record.get("repeatEvery"));
    // The raw list is cast, and its items become v2 DayOfWeek values.
    this.onDays =
        getSafeEnumList(
            (List) record.get("onDays"),
            com.quabelor.messaging.schema.revisions.v2.DayOfWeek.class);
    this.end = getSafeReferenceValue(record.get("end"), RecurrenceEnd.class);
  }

  @Override
  public GenericRecord getGenericRecord() {
    //  Create record builder
    final GenericRecordBuilder recordBuilder = new GenericRecordBuilder(getSchema());

    recordBuilder.set("frequency", getGenericEnum(this.frequency));
    recordBuilder.set("repeatEvery", this.getRepeatEvery());
    recordBuilder.set("onDays", toGenericEnumList(this.getOnDays()));
    // A null end is written as null rather than converted.
    recordBuilder.set("end", this.getEnd() == null ? null : this.getEnd().getGenericRecord());

    return recordBuilder.build();
  }
}
