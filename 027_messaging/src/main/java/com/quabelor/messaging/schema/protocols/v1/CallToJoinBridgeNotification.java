/*
 * Describes a request for a person to join a bridge by phone and converts it to and from an Avro
 * GenericRecord, with the person carried as a nested record that PersonReference builds and reads.
 */
package com.quabelor.messaging.schema.protocols.v1;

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

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
public class CallToJoinBridgeNotification implements XAvroGenericRecord {
	private UUID id;
	private PersonReference person;
	private String bridge;
	private String phone;

	/**
	 * Shallow copy: both objects share one PersonReference, so changing its id through either
	 * object is seen by both.
	 */
	public CallToJoinBridgeNotification(@NonNull CallToJoinBridgeNotification other) {
		this.id = other.getId();
		this.person = other.getPerson();
		this.bridge = other.getBridge();
		this.phone = other.getPhone();
	}

	public CallToJoinBridgeNotification(GenericRecord genericRecord) {
		this.id = getSafeUUIDValue(genericRecord.get("id"));
		this.person = getSafeReferenceValue(genericRecord.get("person"), PersonReference.class);
		this.bridge = getSafeStringValue(genericRecord.get("bridge"));
		this.phone = getSafeStringValue(genericRecord.get("phone"));
	}

	@Override
	public GenericRecord getGenericRecord() {
		// A null person is written as null, since calling getGenericRecord on it would throw.
		return new GenericRecordBuilder(getSchema())
			.set("id", getId())
			.set("person", getPerson() == null ? null : getPerson().getGenericRecord())
			.set("bridge", getBridge())
			.set("phone", getPhone())
			.build();
	}

}
