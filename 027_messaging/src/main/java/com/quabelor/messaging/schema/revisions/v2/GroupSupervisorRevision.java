/*
 * Carries one revision of a group supervision link: two UUIDs, the operation, when and by whom it
 * happened, and the GroupSupervisor it applies to. The GenericRecord constructor converts each
 * field through the getSafe helpers and builds the nested GroupSupervisor. getGenericRecord
 * reverses this, writing the enum and references in their generic forms.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
@Deprecated
public class GroupSupervisorRevision implements XAvroGenericRecord {

	private static final String ID = "id";
	private static final String VERSION = "version";
	private static final String OPERATION = "operation";
	private static final String AT = "at";
	private static final String BY = "by";
	private static final String GROUP_SUPERVISOR = "groupSupervisor";

	private UUID id;
	private UUID version;
	private Operation operation;
	private Date at;
	private PersonReference by;
	private GroupSupervisor groupSupervisor;

	/**
	 * The copy shares the at, by and groupSupervisor objects with other instead of duplicating
	 * them.
	 */
	public GroupSupervisorRevision(@NonNull GroupSupervisorRevision other) {
		this.id = other.id;
		this.version = other.version;
		this.operation = other.operation;
		this.at = other.at;
		this.by = other.by;
		this.groupSupervisor = other.groupSupervisor;
	}

	public GroupSupervisorRevision(@NonNull GenericRecord record) {
		id = getSafeUUIDValue(record.get(ID));
		version = getSafeUUIDValue(record.get(VERSION));
		operation = getSafeEnumValue(Operation.class, record.get(OPERATION));
		at = getSafeDateValue(record.get(AT));
		by = getSafeReferenceValue(record.get(BY), PersonReference.class);
		// The groupSupervisor field must be present in the record, because a null value reaches
		// the @NonNull GroupSupervisor constructor and throws.
		groupSupervisor = new GroupSupervisor((GenericRecord) record.get(GROUP_SUPERVISOR));
	}

	@Override
	public GenericRecord getGenericRecord() {
		// Only by may be null here, since at and groupSupervisor are dereferenced directly; at is
		// stored as epoch milliseconds, so a Date 1000 ms after the epoch is written as 1000.
		return new GenericRecordBuilder(getSchema())
				.set(ID, getId())
				.set(VERSION, getVersion())
				.set(OPERATION, getGenericEnum(getOperation()))
				.set(AT, getAt().getTime())
				.set(BY, getBy() != null ? getBy().getGenericRecord() : null)
				.set(GROUP_SUPERVISOR, getGroupSupervisor().getGenericRecord())
				.build();
	}

}
