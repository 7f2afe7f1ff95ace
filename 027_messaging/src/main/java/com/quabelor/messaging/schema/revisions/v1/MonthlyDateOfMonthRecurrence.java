/*
 * Describes a monthly recurrence on a set date of the month, optionally limited to some months and
 * an end condition, and converts it to and from an Avro GenericRecord. Frequency and kind are
 * fixed constants, so only dateOfMonth, months and end are read or copied. getGenericRecord writes
 * all five fields, turning the enums and the month list into their Avro forms.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;
import com.quabelor.messaging.schema.revisions.v2.Month;
import com.quabelor.messaging.schema.revisions.v2.RecurrenceOn;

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
@AllArgsConstructor
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Builder
public class MonthlyDateOfMonthRecurrence implements XAvroGenericRecord {

	private final RecurrenceFrequency frequency = RecurrenceFrequency.MONTHLY;
	private final RecurrenceOn on = RecurrenceOn.DATE_OF_MONTH;
	/**
	 * Held as a String, passed through unchanged between record and object, with no parsing or
	 * range check here.
	 */
	private String dateOfMonth;
	private List<Month> months;
	private RecurrenceEnd end;

	/**
	 * The months list and the end object are shared with the source, so editing the list through
	 * one instance changes the other.
	 */
	public MonthlyDateOfMonthRecurrence(MonthlyDateOfMonthRecurrence other) {
		this.dateOfMonth = other.dateOfMonth;
		this.months = other.months;
		this.end = other.end;
	}

	public MonthlyDateOfMonthRecurrence(GenericRecord record) {
		this.dateOfMonth = getSafeStringValue(record.get("dateOfMonth"));
		this.months = getSafeEnumList(((List) record.get("months")), com.quabelor.messaging.schema.revisions.v2.Month.class);
		this.end = getSafeReferenceValue(record.get("end"), RecurrenceEnd.class);
	}

	@Override
	public GenericRecord getGenericRecord() {
		return new GenericRecordBuilder(this.getSchema())
			.set("frequency", getGenericEnum(this.getFrequency()))
			.set("on", getGenericEnum(this.getOn()))
			.set("dateOfMonth", this.getDateOfMonth())
			.set("months", toGenericEnumList(this.getMonths()))
			.set("end", this.getEnd() == null ? null : this.getEnd().getGenericRecord())
			.build();
	}
}
