/*
 * Describes a holiday recurrence whose frequency is fixed at HOLIDAY, with an optional end
 * condition, and maps it to and from an Avro GenericRecord. The copy and record constructors both
 * pass the end through validateHolidayRecurrence, so an end that counts repetitions is refused
 * there.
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
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Builder
public class HolidayRecurrence implements XAvroGenericRecord {

	/**
	 * Final and initialized here, so Lombok makes no setter for it and every instance reports
	 * HOLIDAY.
	 */
	private final RecurrenceFrequency frequency = RecurrenceFrequency.HOLIDAY;
	private RecurrenceEnd end;

	public HolidayRecurrence(HolidayRecurrence other) {
		validateHolidayRecurrence(other.end);
		this.end = other.end;
	}

	/**
	 * The end is assigned before it is checked, so a bad record fails only after reading, with the
	 * same exception as the copy path.
	 */
	public HolidayRecurrence(GenericRecord record) {
		this.end = getSafeReferenceValue(record.get("end"), RecurrenceEnd.class);
		validateHolidayRecurrence(this.end);
	}

	@Override
	public GenericRecord getGenericRecord() {
		return new GenericRecordBuilder(this.getSchema())
			.set("frequency", getGenericEnum(this.getFrequency()))
			.set("end", this.getEnd() == null ? null : this.getEnd().getGenericRecord())
			.build();
	}

	/**
	 * A null end passes. Otherwise, a non-null repetitions count or an endBy of REPETITIONS raises
	 * IllegalArgumentException.
	 */
	private static void validateHolidayRecurrence(RecurrenceEnd end) {
		if (end != null) {
			if (end.getRepetitions() != null) {
				throw new IllegalArgumentException(
					"Holiday  Recurrence 'end' must not have repetitions on a HolidayRecurrence");
			}
			if (end.getEndBy() != null && end.getEndBy().equals(RecurrenceEndBy.REPETITIONS)) {
				throw new IllegalArgumentException("'REPETITIONS' is an invalid value for Holiday  Recurrence 'endBy'");
			}
		}
	}
}
