/*
 * Describes a monthly recurrence on a given date of the month, limited to a list of months and an
 * optional end, and converts it to and from an Avro GenericRecord. The frequency and on values are
 * fixed for every instance and always written out.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.List;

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
public class MonthlyDateOfMonthShiftRecurrence implements XAvroGenericRecord {

	private final ShiftFrequency frequency = ShiftFrequency.MONTHLY;
	private final RecurrenceOn on = RecurrenceOn.DATE_OF_MONTH;

	private String dateOfMonth;
	private List<Month> months;
	private ShiftRecurrenceEnd end;

	/**
	 * Shares the months list and end object with other rather than copying them.
	 */
	public MonthlyDateOfMonthShiftRecurrence(MonthlyDateOfMonthShiftRecurrence other) {
		this.dateOfMonth = other.dateOfMonth;
		this.months = other.months;
		this.end = other.end;
	}

	public MonthlyDateOfMonthShiftRecurrence(GenericRecord record) {
		dateOfMonth = getSafeStringValue(record.get("dateOfMonth"));
		// The months field is cast to a raw List and handed to getSafeEnumList with Month.class.
		months = getSafeEnumList((List) record.get("months"), Month.class);
		end = getSafeReferenceValue(record.get("end"), ShiftRecurrenceEnd.class);
	}

	@Override
	public GenericRecord getGenericRecord() {
		// The fixed frequency and on values go through getGenericEnum like any enum, and a null
		// end becomes a null field instead of a nested record.
		return new GenericRecordBuilder(getSchema())
				.set("frequency", getGenericEnum(getFrequency()))
				.set("on", getGenericEnum(getOn()))
				.set("dateOfMonth", getDateOfMonth())
				.set("months", toGenericEnumList(getMonths()))
				.set("end", getEnd() != null ? getEnd().getGenericRecord() : null)
				.build();
	}

}
