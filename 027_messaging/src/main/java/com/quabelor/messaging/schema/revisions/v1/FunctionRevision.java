/*
 * Pairs the revision metadata handled by RevisionBase with one Function payload and converts the
 * pair to and from an Avro GenericRecord. Reading lets the base take its fields first, then wraps
 * the nested "function" record. Writing does the reverse by adding the payload to the base's
 * record builder.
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
public class FunctionRevision extends RevisionBase {

	private static final String FUNCTION_FIELD = "function";

	@NonNull
	private Function function;

	@Builder
	public FunctionRevision(
		UUID id,
		Date at,
		Long sequence,
		Operation operation,
		com.quabelor.messaging.schema.revisions.v2.PersonReference by,
		@NonNull Function function
	) {
		super(id, at, sequence, operation, by);
		this.function = function;
	}

	/**
	 * The copy shares the same Function object with the source rather than duplicating it, so
	 * changes made through one revision show in the other.
	 */
	public FunctionRevision(@NonNull FunctionRevision other) {
		super(other);
		this.function = other.getFunction();
	}

	public FunctionRevision(@NonNull GenericRecord record) {
		super(record);
		this.function = new Function(((GenericRecord) record.get(FUNCTION_FIELD)));
	}

	@Override
	public GenericRecord getGenericRecord() {
		return this.getGenericRecordBuilder().set(FUNCTION_FIELD, this.getFunction().getGenericRecord()).build();
	}
}
