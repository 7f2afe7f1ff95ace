/*
 * Converts a revision that pairs a Response with the inherited revision metadata (id, time,
 * sequence, operation, author) to and from an Avro GenericRecord. Instances come from the builder,
 * the copy constructor or the record-reading constructor, and getGenericRecord writes the same six
 * fields back under the same names.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.revisions.RevisionBase;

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
import org.apache.avro.generic.GenericRecordBuilder;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@Deprecated
public class ResponseRevision extends RevisionBase  {

	/**
	 * These names are used by both the record-reading constructor and getGenericRecord, so
	 * renaming one requires a matching schema change on both sides, or a round trip breaks.
	 */
	private static final String ID_FIELD = "id";
	private static final String AT_FIELD = "at";
	private static final String BY_FIELD = "by";
	private static final String RESPONSE_FIELD = "response";
	private static final String SEQUENCE_FIELD = "sequence";
	private static final String OPERATION_FIELD = "operation";
	
	@NonNull
	private Response response;

	@Builder
	public ResponseRevision(UUID id, Date at, Long sequence, Operation operation, PersonReference by, @NonNull Response response){
		super(id, at, sequence, operation, by);
		this.response = response;
	}

    /**
     * Both copies share the same Response object, because the Lombok getter returns the field
     * itself rather than a copy.
     */
    public ResponseRevision(@NonNull ResponseRevision other){
		this.id = other.getId();	
		this.at = other.getAt();
		this.by = other.getBy();	
		this.sequence = other.getSequence();
		this.operation = other.getOperation();
		this.response = other.getResponse();
	}

    public ResponseRevision(@NonNull GenericRecord record) {
		this.id = getSafeUUIDValue(record.get(ID_FIELD));
		this.at = getSafeDateValue(record.get(AT_FIELD));
		this.by = getSafeReferenceValue(record.get(BY_FIELD), PersonReference.class);
		// The value is cast directly instead of going through a helper, so a non-Long value in the
		// record throws ClassCastException, while a null value stays null.
		this.sequence = (Long) record.get(SEQUENCE_FIELD);
		this.operation = getSafeEnumValue(Operation.class, record.get(OPERATION_FIELD));
		this.response = getSafeReferenceValue(record.get(RESPONSE_FIELD), Response.class); 
	}

	@Override
	public GenericRecord getGenericRecord() {
		// The time is written as epoch milliseconds, so a Date 1.5 s after the epoch becomes
		// 1500L. The time and the response must be non-null here, which the no-args constructor
		// leaves unset, while a null author is written as null.
		return new GenericRecordBuilder(getSchema())
			.set(ID_FIELD, getId())
			.set(AT_FIELD, getAt().getTime())
			.set(BY_FIELD, getBy() == null ? null : getBy().getGenericRecord())
			.set(SEQUENCE_FIELD, getSequence())
			.set(OPERATION_FIELD, getGenericEnum(getOperation()))
			.set(RESPONSE_FIELD, getResponse().getGenericRecord())
			.build();
	}
}
