/*
 * Holds one revision of a notification filter: its id, when it happened, who made it, the
 * operation, and the filter state. It can be rebuilt from an Avro GenericRecord and turned back
 * into one, using helpers inherited from XAvroGenericRecord.
 */
package com.quabelor.messaging.schema.revisions.v2;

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

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class NotificationFilterRevision implements XAvroGenericRecord {

	private UUID id;
	private Date at;
	private PersonReference by;
	private Operation operation;
	private NotificationFilter notificationFilter;

	/**
	 * Shallow copy: the Date, person reference and filter objects are shared with other, not
	 * duplicated.
	 */
	public NotificationFilterRevision(@NonNull NotificationFilterRevision other) {
		this.id = other.getId();
		this.at = other.getAt();
		this.by = other.getBy();
		this.operation = other.getOperation();
		this.notificationFilter = other.getNotificationFilter();
	}

	public NotificationFilterRevision(@NonNull GenericRecord record) {
		id = getSafeUUIDValue(record.get("id"));
		at = getSafeDateValue(record.get("at"));
		by = getSafeReferenceValue(record.get("by"), PersonReference.class);
		operation = getSafeEnumValue(Operation.class, record.get("operation"));
		// The nested filter is cast directly, so this field must hold a GenericRecord; any other
		// type throws ClassCastException.
		notificationFilter = new NotificationFilter((GenericRecord) record.get("notificationFilter"));
	}

	@Override
	public GenericRecord getGenericRecord() {
		// Both at and notificationFilter must be set, since they are dereferenced; the timestamp
		// is written as epoch milliseconds, while a missing by is written as null.
		return new GenericRecordBuilder(getSchema())
				.set("id", getId())
				.set("at", getAt().getTime())
				.set("by", getBy() != null ? getBy().getGenericRecord() : null)
				.set("operation", getGenericEnum(getOperation()))
				.set("notificationFilter", getNotificationFilter().getGenericRecord())
				.build();
	}

}
