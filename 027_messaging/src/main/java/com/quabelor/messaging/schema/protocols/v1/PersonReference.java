/*
 * Identifies a person by UUID alone and converts that identifier to and from a one-field Avro
 * GenericRecord, used as the nested "person" value of CallToJoinBridgeNotification.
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
public class PersonReference implements XAvroGenericRecord {

	private UUID id;

	public PersonReference(@NonNull PersonReference other) {
		this.id = other.getId();
	}

	/**
	 * A null record is rejected by Lombok's null check before the "id" lookup runs.
	 */
	public PersonReference(@NonNull GenericRecord record) {
		this.id = getSafeUUIDValue(record.get("id"));
	}

	@Override
	public GenericRecord getGenericRecord() {
		return new GenericRecordBuilder(getSchema())
			.set("id", getId())
			.build();
	}
}
