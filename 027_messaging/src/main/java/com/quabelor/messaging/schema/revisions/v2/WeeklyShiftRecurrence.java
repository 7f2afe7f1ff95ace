/*
 * Models a weekly shift repeat rule and round-trips it through Avro generic records. repeatEvery,
 * onDays and end are read by name and written back together with the fixed frequency, and a nested
 * end rule is converted through its own getGenericRecord.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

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

@Builder
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class WeeklyShiftRecurrence implements XAvroGenericRecord {

	/**
	 * Because this final field is initialized, Lombok's all-args constructor and builder leave it
	 * out, so it is always WEEKLY.
	 */
	@Getter
	private final ShiftFrequency frequency = ShiftFrequency.WEEKLY;

	@Getter @Setter
	private Integer repeatEvery;

	@Getter @Setter
	private List<DayOfWeek> onDays;

	@Getter @Setter
	private ShiftRecurrenceEnd end;

	/**
	 * Copies references only, so the new object shares the same onDays list and end object, and a
	 * null argument throws NullPointerException.
	 */
	public WeeklyShiftRecurrence(WeeklyShiftRecurrence other) {
		this.repeatEvery = other.repeatEvery;
		this.onDays = other.onDays;
		this.end = other.end;
	}

	public WeeklyShiftRecurrence(GenericRecord record) {
		this.repeatEvery = getSafeIntValue(record.get("repeatEvery"));
		this.onDays = getSafeEnumList((List)record.get("onDays"), DayOfWeek.class);
		this.end = getSafeReferenceValue(record.get("end"), ShiftRecurrenceEnd.class);
	}

	@Override
	public GenericRecord getGenericRecord() {
		return new GenericRecordBuilder(getSchema())
				.set("frequency", getGenericEnum(frequency))
				.set("repeatEvery", getRepeatEvery())
				.set("onDays", toGenericEnumList(getOnDays()))
				.set("end", getEnd() != null
						? getEnd().getGenericRecord()
						: null)
				.build();
	}
}
