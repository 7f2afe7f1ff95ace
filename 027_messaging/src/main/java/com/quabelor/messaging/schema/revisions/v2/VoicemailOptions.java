/*
 * Holds three voicemail settings and converts them to and from Avro generic records. The record
 * constructor reads each field by name, and getGenericRecord writes the same names back, so these
 * names must match the schema returned by getSchema.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class VoicemailOptions implements XAvroGenericRecord {

	@Getter @Setter
	private Integer every;

	@Getter @Setter
	private String leave;

	@Getter @Setter
	private Integer retry;

	public VoicemailOptions(@NonNull VoicemailOptions other) {
		every = other.getEvery();
		leave = other.getLeave();
		retry = other.getRetry();
	}

	public VoicemailOptions(@NonNull GenericRecord record) {
		every = getSafeIntValue(record.get("every"));
		leave = getSafeStringValue(record.get("leave"));
		retry = getSafeIntValue(record.get("retry"));
	}

	@Override
	public GenericRecord getGenericRecord() {
		// Every field is set as stored, including null values, with no defaults filled in here.
		return new GenericRecordBuilder(getSchema())
				.set("every", getEvery())
				.set("leave", getLeave())
				.set("retry", getRetry())
				.build();
	}
}
