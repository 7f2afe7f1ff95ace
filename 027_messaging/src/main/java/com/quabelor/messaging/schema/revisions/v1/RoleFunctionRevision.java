/*
 * Revision entry that carries a RoleFunction on top of the common revision fields handled by
 * RevisionBase. Each constructor first hands the shared data (id, time, sequence, operation,
 * author) to the base class, then sets roleFunction. Serialising starts from the base class's
 * record builder and adds the nested role-function record. roleFunction is required throughout.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;

import java.util.Date;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;

@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@RequiredArgsConstructor
public class RoleFunctionRevision extends RevisionBase {
	private static final String ROLE_FUNCTION_FIELD = "roleFunction";

	@NonNull
	private RoleFunction roleFunction;

	/**
	 * Builder entry point: shared fields go to RevisionBase, and a null roleFunction throws
	 * NullPointerException.
	 */
	@Builder
	public RoleFunctionRevision(UUID id, Date at, Long sequence, Operation operation,
			com.quabelor.messaging.schema.revisions.v2.PersonReference by, @NonNull RoleFunction roleFunction) {
		super(id, at, sequence, operation, by);
		this.roleFunction = roleFunction;
	}

	/**
	 * The base class copies its own fields, while the RoleFunction instance is shared, not
	 * duplicated.
	 */
	public RoleFunctionRevision(@NonNull RoleFunctionRevision other) {
		super(other);
		this.roleFunction = other.getRoleFunction();
	}

	/**
	 * super(record) reads the common fields first. The "roleFunction" value must then be a nested
	 * GenericRecord for the cast to succeed.
	 */
	public RoleFunctionRevision(@NonNull GenericRecord record) {
		super(record);

		this.roleFunction = new RoleFunction((GenericRecord) record.get(ROLE_FUNCTION_FIELD));
	}

	@Override
	public GenericRecord getGenericRecord() {
		// Adds only the role-function field; the base builder supplies the rest.
		return getGenericRecordBuilder()
				.set(ROLE_FUNCTION_FIELD, getRoleFunction().getGenericRecord())
				.build();
	}
}
