/*
 * Holds one UUID id and converts it to and from an Avro generic record through the helpers of
 * XAvroGenericRecord.
 */
package com.quabelor.messaging.schema.vendorresponses.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@AllArgsConstructor
@Deprecated
public class NotificationReference  implements XAvroGenericRecord  {

	@Getter @Setter
	private UUID id;
	
	public NotificationReference(@NonNull NotificationReference other) {
		this.id = other.getId();
	}
	
	public NotificationReference(@NonNull GenericRecord record) {
		this.id = getSafeUUIDValue( record.get("id") );
	}
	
	@Override
	public GenericRecord getGenericRecord() {
		// The id goes into the record as the UUID object, with no string conversion.
		return new GenericRecordBuilder(getSchema())
				.set("id", id)
				.build();
	}
}
