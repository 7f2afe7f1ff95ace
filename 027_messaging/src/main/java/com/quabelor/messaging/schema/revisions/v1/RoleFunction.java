/*
 * Links a role reference to a list of function references and maps them to and from an Avro
 * GenericRecord. Reading builds the role through getSafeReferenceValue and the list through
 * toXAvroGenericRecordsList. Writing turns each part back into records and stores null where a
 * part is null. getIds gives the function ids as strings for callers that need plain identifiers.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@Builder
@AllArgsConstructor
public class RoleFunction implements XAvroGenericRecord {
	private static final String ROLE = "role";
	private static final String FUNCTIONS = "functions";

	private RoleReference role;
	private List<FunctionReference> functions;

	/**
	 * The copy shares the same functions List instance, so changing the list through either object
	 * is seen by both.
	 */
	public RoleFunction(@NonNull RoleFunction other) {
		this.role = other.getRole();
		this.functions = other.getFunctions();
	}

	public RoleFunction(@NonNull GenericRecord record) {
		this.role = getSafeReferenceValue(record.get(ROLE), RoleReference.class);
		// The raw value is cast to a list of GenericRecord without a check, so a value of another
		// shape fails when it is cast or used.
		this.functions = toXAvroGenericRecordsList((List<GenericRecord>) record.get(FUNCTIONS), FunctionReference.class);
	}

	@Override
	public GenericRecord getGenericRecord() {
		return new GenericRecordBuilder(getSchema())
				.set(ROLE, getRole() == null ? null : getRole().getGenericRecord())
				.set(FUNCTIONS, getFunctions() == null ? null: toGenericRecordsList(getFunctions()))
				.build();
	}

	/**
	 * Returns an empty list when functions is null. Otherwise it keeps list order, so references
	 * with ids A and B give ["A", "B"]. A null element or null id throws NullPointerException.
	 */
	public List<String> getIds() {
		if (getFunctions() == null) {
			return Collections.emptyList();
		}
		return getFunctions()
				.stream()
				.map(FunctionReference::getId)
				.map(UUID::toString)
				.collect(Collectors.toList());
	}
}
