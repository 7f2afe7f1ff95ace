/*
 * Models a yearly shift repeat rule that holds only an optional end rule, and converts it to and
 * from an Avro generic record whose frequency is always written as YEARLY.
 */
package com.quabelor.messaging.schema.revisions.v2;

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

@Builder
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class YearlyShiftRecurrence implements XAvroGenericRecord {

	/**
	 * Lombok skips this initialized final field in the generated constructor and builder, so it
	 * cannot differ from YEARLY.
	 */
	@Getter
	private final ShiftFrequency frequency = ShiftFrequency.YEARLY;

	@Getter @Setter
	private ShiftRecurrenceEnd end;

	public YearlyShiftRecurrence(YearlyShiftRecurrence other) {
		this.end = other.end;
	}

	public YearlyShiftRecurrence(GenericRecord record) {
		this.end = getSafeReferenceValue(record.get("end"), ShiftRecurrenceEnd.class);
	}

	@Override
	public GenericRecord getGenericRecord() {
		return new GenericRecordBuilder(getSchema())
				.set("frequency", getGenericEnum(getFrequency()))
				.set("end", end != null
						? end.getGenericRecord()
						: null)
				.build();
	}
}
