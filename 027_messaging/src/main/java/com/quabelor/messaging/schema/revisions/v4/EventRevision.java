/*
 * Pairs an Event from this same package with the common revision fields and converts it to and
 * from an Avro GenericRecord, nesting the event's own record under the "event" key.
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
 * This is a Revision to an Event at time 'at'.
 */
@AllArgsConstructor
@EqualsAndHashCode(callSuper=true)
@NoArgsConstructor
public class EventRevision extends RevisionBase {
	private static final String EVENT_FIELD = "event";

	public EventRevision(@NonNull final EventRevision other) {
		super(other);
		this.event = other.getEvent();
	}

	public EventRevision(@NonNull final GenericRecord record) {
		super(record);
		// The value stored under "event" must be a GenericRecord, or the cast throws
		// ClassCastException.
		this.event = new Event((GenericRecord)record.get(EVENT_FIELD));
	}

	/**
	 * Lombok generates a builder over these six parameters whose build() calls this constructor,
	 * so a builder with no event set fails the null check here.
	 */
	@Builder
	public EventRevision(UUID id, Date at, Long sequence, Operation operation, PersonReference by, @NonNull Event event) {
		super(id, at, sequence, operation, by);
		this.event = event;
	}

	@Getter
	@Setter
	@NonNull
	private Event event;

	@Override
	public GenericRecord getGenericRecord() {
	    return getGenericRecordBuilder()
	    		.set(EVENT_FIELD, getEvent().getGenericRecord())
	    		.build();
	}
}
