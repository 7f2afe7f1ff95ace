/*
 * Wraps a v3 EventAnnotation in the common revision fields and converts it to and from an Avro
 * GenericRecord. The record constructor reads the nested annotation record under one key, and
 * getGenericRecord writes it back under that same key, so the two form a round trip for this
 * field.
 */
package com.quabelor.messaging.schema.revisions.v4;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;
import com.quabelor.messaging.schema.revisions.v3.EventAnnotation;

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

/**
 * This is a Revision to an EventAnnotation at time 'at'.
 */
@AllArgsConstructor
@EqualsAndHashCode(callSuper=true)
@NoArgsConstructor
public class EventAnnotationRevision extends RevisionBase {
	/**
	 * Shared key for reading and writing the nested record, so changing it changes both directions
	 * at once.
	 */
	private static final String ANNOTATION_FIELD = "annotation";

	public EventAnnotationRevision(@NonNull final EventAnnotationRevision other) {
		super(other);
		// Shallow copy: the new revision holds the same EventAnnotation instance as other, so
		// changes to that annotation show through both revisions.
		this.annotation = other.getAnnotation();
	}

	public EventAnnotationRevision(@NonNull final GenericRecord record) {
		super(record);
		this.annotation = new EventAnnotation((GenericRecord)record.get(ANNOTATION_FIELD));
	}

	@Builder
	public EventAnnotationRevision(UUID id, Date at, Long sequence, Operation operation, PersonReference by, @NonNull EventAnnotation annotation) {
		super(id, at, sequence, operation, by);
		this.annotation = annotation;
	}

	@Getter
	@Setter
	@NonNull
	private EventAnnotation annotation;

	@Override
	public GenericRecord getGenericRecord() {
	    return getGenericRecordBuilder()
	        .set(ANNOTATION_FIELD, getAnnotation().getGenericRecord())
	        .build();
	}
}
