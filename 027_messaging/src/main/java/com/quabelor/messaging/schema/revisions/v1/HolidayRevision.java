/*
 * Combines the revision metadata kept by RevisionBase with a single Holiday payload and converts
 * the pair to and from an Avro GenericRecord. The record constructor reads the base fields, then
 * builds the Holiday from the nested "holiday" record. getGenericRecord starts from the base's
 * builder and adds that payload back.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class HolidayRevision extends RevisionBase {

	private static final String HOLIDAY_FIELD = "holiday";

	/**
	 * Lombok's NonNull makes the generated setter and the annotated constructors reject null with
	 * a NullPointerException.
	 */
	@NonNull
	private Holiday holiday;

	@Builder
	public HolidayRevision(
		UUID id,
		Date at,
		Long sequence,
		Operation operation,
		com.quabelor.messaging.schema.revisions.v2.PersonReference by,
		@NonNull Holiday holiday
	) {
		super(id, at, sequence, operation, by);
		this.holiday = holiday;
	}

	public HolidayRevision(@NonNull HolidayRevision other) {
		super(other);
		this.holiday = other.getHoliday();
	}

	public HolidayRevision(@NonNull GenericRecord record) {
		super(record);
		this.holiday = new Holiday(((GenericRecord) record.get(HOLIDAY_FIELD)));
	}

	@Override
	public GenericRecord getGenericRecord() {
		return this.getGenericRecordBuilder().set(HOLIDAY_FIELD, this.getHoliday().getGenericRecord()).build();
	}
}
