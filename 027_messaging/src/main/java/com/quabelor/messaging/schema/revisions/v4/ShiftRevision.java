/*
 * Deprecated revision holding the full state of a v3 Shift at a point in time, with the same
 * record round trip as its sibling revisions under the "shift" key. Lombok's @Data supplies the
 * accessors, while equality and hash code also take in the base-class fields.
 */
package com.quabelor.messaging.schema.revisions.v4;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;
import com.quabelor.messaging.schema.revisions.v3.Shift;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.ToString;

import org.apache.avro.generic.GenericRecord;

/**
 * This is a Revision to a Shift at time 'at'.  It is the entire state of the
 * Shift at 'at'.
 */
@AllArgsConstructor
@Data
@EqualsAndHashCode(callSuper=true)
@NoArgsConstructor
@ToString
@Deprecated
public class ShiftRevision extends RevisionBase {
	private static final String SHIFT_FIELD = "shift";

	public ShiftRevision(@NonNull final ShiftRevision other) {
		super(other);
		// Copies the reference, so both revisions share one Shift.
		this.shift = other.shift;
	}

	public ShiftRevision(@NonNull final GenericRecord record) {
		super(record);
		this.shift = new Shift((GenericRecord)record.get(SHIFT_FIELD));
	}

	@Builder
	public ShiftRevision(UUID id, Date at, Long sequence, Operation operation, PersonReference by, @NonNull Shift shift) {
		super(id, at, sequence, operation, by);
		this.shift = shift;
	}

	@NonNull
	private Shift shift;

	@Override
	public GenericRecord getGenericRecord() {
	    // The base builder carries the shared revision fields, and the nested Shift record is then
	    // added under its key.
	    return getGenericRecordBuilder()
	        .set(SHIFT_FIELD, shift.getGenericRecord())
	        .build();
	}
}
