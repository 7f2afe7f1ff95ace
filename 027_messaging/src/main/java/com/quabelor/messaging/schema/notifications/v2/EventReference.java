/*
 * Converts an event identifier between a UUID field and a one-field Avro GenericRecord, using
 * getSchema for the record layout.
 */
package com.quabelor.messaging.schema.notifications.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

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
public class EventReference implements XAvroGenericRecord
{
	@Getter
	@Setter
	private UUID id;

	public EventReference( @NonNull final EventReference other )
	{
		id = other.getId();
	}

	public EventReference( @NonNull final GenericRecord record )
	{
		id = getSafeUUIDValue( record.get( "id" ) );
	}

	@Override
	public GenericRecord getGenericRecord()
	{
		// The UUID object is set as held, so a null id is passed through to the builder.
		return new GenericRecordBuilder( getSchema() )
			.set( "id", getId() )
			.build();
	}
}
