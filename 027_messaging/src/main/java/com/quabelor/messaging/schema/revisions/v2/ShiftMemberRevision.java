/*
 * Records one revision of a ShiftMember with its own id, version, time, author and operation, and
 * converts it to and from an Avro GenericRecord. Unlike ResponseRevision it does not extend
 * RevisionBase, so it declares these fields itself and carries a version UUID instead of a
 * sequence number.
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

@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
@Deprecated
public class ShiftMemberRevision implements XAvroGenericRecord {

    private UUID id;
	private UUID version;
    private Date at;
	private PersonReference by;
	private Operation operation;
	private ShiftMember shiftMember;

 
    /**
     * Shares the author and shift-member objects with the original rather than copying them.
     */
    public ShiftMemberRevision(@NonNull ShiftMemberRevision other){
		this.id = other.id;	
		this.version = other.version;	
		this.at = other.at;
		this.by = other.by;	
		this.operation = other.operation;
		this.shiftMember = other.shiftMember;
	}

    
    public ShiftMemberRevision(@NonNull GenericRecord record) {
		this.id = getSafeUUIDValue(record.get("id"));
		this.version = getSafeUUIDValue(record.get("version"));

		this.at = getSafeDateValue(record.get("at"));
		this.by = getSafeReferenceValue(record.get("by"), PersonReference.class);
		this.operation = getSafeEnumValue(Operation.class, record.get("operation"));

		this.shiftMember = getSafeReferenceValue(record.get("shiftMember"), ShiftMember.class);
	}

	@Override
	public GenericRecord getGenericRecord() {
		// The time must be non-null because getTime() is called on it, producing epoch
		// milliseconds. The author and the shift member are written as nested records, or as null
		// when absent.
		return new GenericRecordBuilder(getSchema())
			.set("id", getId())
			.set("version", getVersion())
			.set("at", getAt().getTime())
			.set("by", getBy() != null ? getBy().getGenericRecord() : null)
			.set("operation", getGenericEnum(getOperation()))
			.set("shiftMember", getShiftMember() != null ? getShiftMember().getGenericRecord() : null)
			.build();
	}
	
}
