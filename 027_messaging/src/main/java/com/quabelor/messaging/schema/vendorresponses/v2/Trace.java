/*
 * Pairs a UUID id with a string payload and moves them to and from an Avro generic record. An
 * instance built with no arguments holds null in both fields.
 */
package com.quabelor.messaging.schema.vendorresponses.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Deprecated
public class Trace implements XAvroGenericRecord  {

	@Getter @Setter
	private UUID id;
	@Getter @Setter
	private String payload;
	
	
	/**
	 * There is no null check here, so a null argument fails at the getId call.
	 */
	public Trace(Trace other) {
		this.id = other.getId();
		this.payload = other.getPayload();
	}
	
	public Trace(GenericRecord record) {
		this.id = getSafeUUIDValue(record.get("id"));
		this.payload = getSafeStringValue(record.get("payload"));
	}
	
	@Override
	public GenericRecord getGenericRecord() {
		// Fields are set as held, with the id as a UUID object.
		return new GenericRecordBuilder(getSchema())
				.set("id", id)
				.set("payload", payload)
				.build();
	}
}
