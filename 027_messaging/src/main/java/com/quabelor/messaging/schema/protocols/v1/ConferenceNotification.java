/*
 * Holds a conference notification as an identifier and a string payload, and converts it to and
 * from an Avro GenericRecord through the schema from getSchema.
 */
package com.quabelor.messaging.schema.protocols.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
public class ConferenceNotification implements XAvroGenericRecord {

	private UUID id;
	private String payload;
	
	/**
	 * Copies both fields by reference; because UUID and String are immutable the copy stays
	 * independent of the source, and a null argument throws NullPointerException.
	 */
	public ConferenceNotification(ConferenceNotification fullMessage) {
		this.id = fullMessage.getId();
		this.payload = fullMessage.getPayload();
	}

	public ConferenceNotification(GenericRecord genericRecord) {
		this.id = getSafeUUIDValue(genericRecord.get("id"));
		this.payload = getSafeStringValue(genericRecord.get("payload"));
	}
	
	@Override
	public GenericRecord getGenericRecord() {
		return new GenericRecordBuilder(getSchema())
			.set("id", getId())
			.set("payload", getPayload())
			.build();
	}

}
