/*
 * Holds two string values, callerId and displayName, and moves them to and from an Avro
 * GenericRecord that uses the same field names in both directions.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SenderOverrides implements XAvroGenericRecord {
    
	private String callerId;
	private String displayName;

	public SenderOverrides(@NonNull SenderOverrides other) {
		this.callerId = other.getCallerId();
		this.displayName = other.getDisplayName();
	}

    public SenderOverrides(@NonNull GenericRecord record){
		this.callerId = getSafeStringValue(record.get("callerId"));
		this.displayName = getSafeStringValue(record.get("displayName"));
	}

	@Override
	public GenericRecord getGenericRecord() {
		// The fields are set without null checks, so a null value is written as null and the
		// schema decides whether that is accepted.
		return new GenericRecordBuilder(getSchema())
			.set("callerId", getCallerId())
			.set("displayName", getDisplayName())
			.build();
	}
}
