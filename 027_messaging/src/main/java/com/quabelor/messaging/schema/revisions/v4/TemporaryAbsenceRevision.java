/*
 * Carries the entire state of a TemporaryAbsence, a type from this package, as a revision and
 * converts it to and from an Avro GenericRecord. Class-level @Getter and @Setter give the absence
 * its accessors: the getter is what getGenericRecord reads, and the setter rejects null.
 */
package com.quabelor.messaging.schema.revisions.v4;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;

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
 * This is a Revision to a TemporaryAbsence at time 'at'.  It is the entire state of the
 * TemporaryAbsence at 'at'.
 */
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode(callSuper=true)
@NoArgsConstructor
public class TemporaryAbsenceRevision extends RevisionBase {
	/**
	 * Key used on both the read and the write side; the stored name is "tempAbsence", not the
	 * type's full name.
	 */
	private static final String TEMP_ABSENCE_FIELD = "tempAbsence";

	public TemporaryAbsenceRevision(@NonNull final TemporaryAbsenceRevision other) {
		super(other);
		this.tempAbsence = other.tempAbsence;
	}

	public TemporaryAbsenceRevision(@NonNull final GenericRecord record) {
	    super(record);
	    // The nested value is cast to GenericRecord and handed to TemporaryAbsence's record
	    // constructor.
	    this.tempAbsence = new TemporaryAbsence((GenericRecord)record.get(TEMP_ABSENCE_FIELD));
	}

	@Builder
	public TemporaryAbsenceRevision(UUID id, Date at, Long sequence, Operation operation, PersonReference by, @NonNull TemporaryAbsence tempAbsence) {
		super(id, at, sequence, operation, by);
		this.tempAbsence = tempAbsence;
	}

	@NonNull
	private TemporaryAbsence tempAbsence;

	@Override
	public GenericRecord getGenericRecord() {
	    return getGenericRecordBuilder()
	        .set(TEMP_ABSENCE_FIELD, getTempAbsence().getGenericRecord())
	        .build();
	}
}
