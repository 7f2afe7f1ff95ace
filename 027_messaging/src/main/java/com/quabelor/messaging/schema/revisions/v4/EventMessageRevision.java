/*
 * Couples the revision fields kept by RevisionBase with one EventMessage payload. Reading from a
 * GenericRecord lets the base consume its fields first, then unwraps the nested message. Writing
 * takes the base's builder and adds the message as a nested record. Equality covers both the base
 * fields and the message.
 */
package com.quabelor.messaging.schema.revisions.v4;

import com.quabelor.messaging.schema.revisions.RevisionBase;
import com.quabelor.messaging.schema.revisions.v2.Operation;
import com.quabelor.messaging.schema.revisions.v2.PersonReference;
import com.quabelor.messaging.schema.revisions.v3.EventMessage;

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
 * This is a Revision to an EventMessage at time 'at'.
 */
@AllArgsConstructor
@EqualsAndHashCode(callSuper=true)
@NoArgsConstructor
public class EventMessageRevision extends RevisionBase {
	/**
	 * Avro field name; the record constructor and getGenericRecord use the same key, so a revision
	 * round-trips through a GenericRecord.
	 */
	private static final String MESSAGE_FIELD = "message";

	public EventMessageRevision(@NonNull final GenericRecord record) {
		super(record);
		// The field must hold a nested record, or the cast throws ClassCastException.
		this.message = new EventMessage((GenericRecord)record.get(MESSAGE_FIELD));
	}

	/**
	 * Lombok's builder comes from this constructor, so it offers the base fields as well; the null
	 * check on message runs after super returns.
	 */
	@Builder
	public EventMessageRevision(UUID id, Date at, Long sequence, Operation operation, PersonReference by, @NonNull EventMessage message) {
		super(id, at, sequence, operation, by);
		this.message = message;
	}

	/**
	 * The setter rejects null, but the no-args constructor leaves this null, so getGenericRecord
	 * throws until it is set.
	 */
	@Getter
	@Setter
	@NonNull
	private EventMessage message;

	@Override
	public GenericRecord getGenericRecord() {
	    // The message goes in through its own getGenericRecord, giving the nested-record shape
	    // that the record constructor casts back.
	    return getGenericRecordBuilder()
	        .set(MESSAGE_FIELD, getMessage().getGenericRecord())
	        .build();
	}
}
