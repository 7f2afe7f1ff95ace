/*
 * Maps a supervision link between one person and one group to and from an Avro GenericRecord,
 * reading each nested reference through getSafeReferenceValue and writing each back as its own
 * nested record.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class GroupSupervisor implements XAvroGenericRecord {
	
	private static final String SUPERVISOR = "supervisor";
	private static final String SUPERVISEE = "supervisee";

	private PersonReference supervisor;
	private GroupReference supervisee;

	/**
	 * Copies field by field, so the new instance shares the same reference objects as other.
	 */
	public GroupSupervisor(@NonNull GroupSupervisor other) {
		this.supervisor = other.supervisor;
		this.supervisee = other.supervisee;
	}

	public GroupSupervisor(@NonNull GenericRecord record) {
		supervisor = getSafeReferenceValue(record.get(SUPERVISOR), PersonReference.class);
		supervisee = getSafeReferenceValue(record.get(SUPERVISEE), GroupReference.class);
	}

	@Override
	public GenericRecord getGenericRecord() {
		// A missing supervisor or supervisee is written as a null field rather than a nested
		// record.
		return new GenericRecordBuilder(getSchema())
				.set(SUPERVISOR, getSupervisor() == null ? null : getSupervisor().getGenericRecord())
				.set(SUPERVISEE, getSupervisee() == null ? null : getSupervisee().getGenericRecord())
				.build();
	}

}
