/*
 * Maps a notification to and from an Avro GenericRecord holding an id, event and recipient
 * references, a creation time, a retry flag and a payload. Reading hands each nested reference to
 * getSafeReferenceValue along with its target class. Writing turns each reference back into its
 * own sub-record.
 */
package com.quabelor.messaging.schema.notifications.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Notification implements XAvroGenericRecord
{
	@Getter
	@Setter
	private UUID id;

	@Getter
	@Setter
	private EventReference event;

	@Getter
	@Setter
	private DeviceReference recipient;

	@Getter
	@Setter
	private Date created;

	@Getter
	@Setter
	private boolean retry;

	@Getter
	@Setter
	private String payload;

	/**
	 * This is a shallow copy: the references and the mutable Date are shared with the source
	 * instance.
	 */
	public Notification( @NonNull final Notification other )
	{
		id = other.getId();
		event = other.getEvent();
		recipient = other.getRecipient();
		created = other.getCreated();
		retry = other.isRetry();
		payload = other.getPayload();
	}

	/**
	 * Unlike the copy constructor, this has no null guard, so a null record throws
	 * NullPointerException at the first get call.
	 */
	public Notification( final GenericRecord record )
	{
		id = getSafeUUIDValue( record.get( "id" ) );
		event = getSafeReferenceValue( record.get( "event" ), EventReference.class );
		recipient = getSafeReferenceValue( record.get( "recipient" ), DeviceReference.class );
		created = getSafeDateValue( record.get( "created" ) );
		retry = getSafeBooleanValue( record.get( "retry" ) );
		payload = getSafeStringValue( record.get( "payload" ) );
	}

	@Override
	public GenericRecord getGenericRecord()
	{
		// A null event, recipient or created is written as null rather than dereferenced.
		// Otherwise created becomes epoch milliseconds; for example, 1500 ms after the epoch gives
		// 1500L.
		return new GenericRecordBuilder( getSchema() )
			.set( "id", getId() )
			.set( "event", getEvent() == null ? null : getEvent().getGenericRecord() )
			.set( "recipient", getRecipient() == null ? null : getRecipient().getGenericRecord() )
			.set( "created", getCreated() == null ? null : getCreated().getTime() )
			.set( "retry", isRetry() )
			.set( "payload", getPayload() )
			.build();
	}
}
