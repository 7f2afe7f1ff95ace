/*
 * Describes one shift member as a delay, an escalation type, a rotation flag, a position and
 * references to a recipient and a shift. It converts this to and from an Avro GenericRecord, in
 * which the recipient and shift are nested as their own records.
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
public class ShiftMember implements XAvroGenericRecord {
    
	private int delay;
	private EscalationType escalationType;
	private boolean inRotation;
	private int position;
	private RecipientReference recipient;
	private ShiftReference shift;

	/**
	 * Fields are assigned directly, so the copy shares the recipient and shift objects with the
	 * original instead of duplicating them.
	 */
	public ShiftMember(@NonNull ShiftMember other) {
		this.delay = other.delay;
		this.escalationType = other.escalationType;
		this.inRotation = other.inRotation;
		this.position = other.position;
		this.recipient = other.recipient;
		this.shift = other.shift;
	}

    public ShiftMember(@NonNull GenericRecord record){
		this.delay = getSafeIntValue(record.get("delay"));
		this.escalationType  = getSafeEnumValue(EscalationType.class, record.get("escalationType"));
		this.inRotation = getSafeBooleanValue(record.get("inRotation"));
		this.position = getSafeIntValue(record.get("position"));
		this.recipient = getSafeReferenceValue(record.get("recipient"), RecipientReference.class);
		this.shift = getSafeReferenceValue(record.get("shift"), ShiftReference.class);
	}


	@Override
	public GenericRecord getGenericRecord() {
		// Only the two references are null-guarded, since the ints and the boolean are primitives
		// and cannot be null. The escalation type is passed to getGenericEnum as it is.
		return new GenericRecordBuilder(getSchema())
			.set("delay", getDelay())
			.set("escalationType", getGenericEnum(getEscalationType()))
			.set("inRotation", isInRotation())
			.set("position", getPosition())
			.set("recipient", getRecipient() == null ? null : getRecipient().getGenericRecord())
			.set("shift", getShift() == null ? null : getShift().getGenericRecord())
			.build();
	}
}
