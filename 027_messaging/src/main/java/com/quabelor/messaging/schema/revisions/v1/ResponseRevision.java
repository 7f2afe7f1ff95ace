/*
 * Older revision entry, marked @Deprecated, that pairs a Response with a UUID and a timestamp and
 * converts it to and from an Avro GenericRecord. Reading turns the stored id and time into UUID
 * and Date and builds the nested Response from its sub-record. Writing does the reverse, with the
 * Response encoding itself.
 */
package com.quabelor.messaging.schema.revisions.v1;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Deprecated
public class ResponseRevision implements XAvroGenericRecord {
	private UUID id;

	private Date at;

	private Response response;

	public ResponseRevision(@NonNull ResponseRevision other) {
		this.id = other.getId();
		this.at = other.getAt();
		this.response = other.getResponse();
	}

	/**
	 * The "response" value is cast to GenericRecord and passed to the Response constructor, so it
	 * must hold a nested record.
	 */
	public ResponseRevision(@NonNull GenericRecord record) {
		this.id = getSafeUUIDValue(record.get("id"));
		this.at = getSafeDateValue(record.get("at"));
		this.response = new Response((GenericRecord) record.get("response"));
	}

	@Override
	public GenericRecord getGenericRecord() {
		// The id is written as its string form and the time as epoch milliseconds from getTime().
		// For example, a Date of 1000 ms past the epoch is stored as 1000L. A null id, at or
		// response throws NullPointerException here.
		return new GenericRecordBuilder(getSchema())
				.set("id", getId().toString())
				.set("at", getAt().getTime())
				.set("response", getResponse().getGenericRecord())
				.build();
	}
}
