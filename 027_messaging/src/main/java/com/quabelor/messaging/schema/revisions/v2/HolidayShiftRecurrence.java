/*
 * Holds a recurrence whose frequency is fixed to HOLIDAY, with an optional end, and converts it to
 * and from an Avro GenericRecord. Both hand-written constructors pass the end to
 * validateHolidayShiftRecurrence, so an end that counts repetitions makes them throw.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class HolidayShiftRecurrence implements XAvroGenericRecord {

	/**
	 * Because the field is final and initialized, every instance reports HOLIDAY and Lombok
	 * generates no setter for it.
	 */
	private final ShiftFrequency frequency = ShiftFrequency.HOLIDAY;

	private ShiftRecurrenceEnd end;

	public HolidayShiftRecurrence(HolidayShiftRecurrence other) {
		validateHolidayShiftRecurrence(other.end);
		this.end = other.end;
	}

	public HolidayShiftRecurrence(GenericRecord record) {
		// The end is read before validation, so a record with a repetition-based end fails only
		// after it has been converted.
		end = getSafeReferenceValue(record.get("end"), ShiftRecurrenceEnd.class);
		validateHolidayShiftRecurrence(end);
	}

	@Override
	public GenericRecord getGenericRecord() {
		return new GenericRecordBuilder(getSchema())
				.set("frequency", getGenericEnum(getFrequency()))
				.set("end", end != null ? end.getGenericRecord() : null)
				.build();
	}

	/**
	 * A null end passes; otherwise the check throws when repetitions is set or endBy is
	 * REPETITIONS, so an end with endBy REPETITIONS and no repetitions count still throws.
	 */
	private static void validateHolidayShiftRecurrence(ShiftRecurrenceEnd end) {
		if (end != null) {
			if (end.getRepetitions() != null) {
				throw new IllegalArgumentException("Holiday Shift Recurrence 'end' must not have repetitions on a HolidayShiftRecurrence");
			}
			if (end.getEndBy() != null && end.getEndBy().equals(ShiftRecurrenceEndBy.REPETITIONS)) {
				throw new IllegalArgumentException("'REPETITIONS' is an invalid value for Holiday Shift Recurrence 'endBy'");
			}
		}
	}

}
