/*
 * Holds one person's on-call reminder settings: whether reminders are on, start and end
 * notifications, target devices, lead times in minutes, and which rotation position they apply to.
 * The record constructor and getGenericRecord convert between this object and an Avro
 * GenericRecord. Both use the same field-name constants. A rotation position that is absent when
 * reading, or null when writing, is treated as ALL, so records without it round-trip as ALL.
 */
package com.quabelor.messaging.schema.revisions.v2;

import com.quabelor.messaging.schema.XAvroGenericRecord;

import java.util.List;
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
public class OnCallReminderConfig implements XAvroGenericRecord {

	/**
	 * Avro field names shared by the reading constructor and getGenericRecord, so both directions
	 * stay aligned.
	 */
	private static final String ID = "id";
	private static final String PERSON = "person";
	private static final String ENABLED = "enabled";
	private static final String NOTIFY_START = "notifyStart";
	private static final String NOTIFY_END = "notifyEnd";
	private static final String CONFIGURED_DEVICE_IDS = "configuredDeviceIds";
	private static final String REMIND_TIMES_BEFORE_SHIFT_START_IN_MINUTES = "remindTimesBeforeShiftStartInMinutes";
	private static final String ROTATION_POSITION = "rotationPosition";

	@NonNull private UUID id;
	private PersonReference person;
	private boolean enabled;
	private boolean notifyStart;
	private boolean notifyEnd;
	private List<DeviceReference> configuredDeviceIds;
	private List<Integer> remindTimesBeforeShiftStartInMinutes;
	private OnCallReminderConfigRotationPosition rotationPosition;

	/**
	 * Shallow copy: both lists and the person reference are shared with other, so changing a list
	 * through one object shows in the other.
	 */
	public OnCallReminderConfig(@NonNull OnCallReminderConfig other) {
		this.id = other.getId();
		this.person = other.getPerson();
		this.enabled = other.isEnabled();
		this.notifyStart = other.isNotifyStart();
		this.notifyEnd = other.isNotifyEnd();
		this.configuredDeviceIds = other.getConfiguredDeviceIds();
		this.remindTimesBeforeShiftStartInMinutes = other.getRemindTimesBeforeShiftStartInMinutes();
		this.rotationPosition = other.rotationPosition;
	}

	public OnCallReminderConfig(@NonNull GenericRecord record) {
		id = getSafeUUIDValue(record.get(ID));
		person = getSafeReferenceValue(record.get(PERSON), PersonReference.class);
		// Each flag passes false as its default value.
		enabled = getSafeBooleanValue(record.get(ENABLED), false);
		notifyStart = getSafeBooleanValue(record.get(NOTIFY_START), false);
		notifyEnd = getSafeBooleanValue(record.get(NOTIFY_END), false);
		configuredDeviceIds = toXAvroGenericRecordsList((List<GenericRecord>) record.get(CONFIGURED_DEVICE_IDS), DeviceReference.class);
		// Unchecked cast; the list object from the record is kept as is, not copied into a new
		// list.
		remindTimesBeforeShiftStartInMinutes = (List<Integer>) record.get(REMIND_TIMES_BEFORE_SHIFT_START_IN_MINUTES);
		rotationPosition = safeGetRotationPosition(record);
	}

	/**
	 * A record with no rotation position, or a null one, maps to ALL; only a present value goes
	 * through enum lookup.
	 */
	private OnCallReminderConfigRotationPosition safeGetRotationPosition(@NonNull GenericRecord record) {
		return record.get(ROTATION_POSITION) == null ?
				OnCallReminderConfigRotationPosition.ALL :
				getSafeEnumValue(OnCallReminderConfigRotationPosition.class, record.get(ROTATION_POSITION));
	}

	/**
	 * Person is written as null when absent, and device references are converted back to nested
	 * records; a null rotation position is written as ALL to match safeGetRotationPosition.
	 */
	@Override
	public GenericRecord getGenericRecord() {
		return new GenericRecordBuilder(getSchema())
				.set(ID, getId())
				.set(PERSON, getPerson() == null ? null : getPerson().getGenericRecord())
				.set(ENABLED, isEnabled())
				.set(NOTIFY_START, isNotifyStart())
				.set(NOTIFY_END, isNotifyEnd())
				.set(CONFIGURED_DEVICE_IDS, toGenericRecordsList(getConfiguredDeviceIds()))
				.set(REMIND_TIMES_BEFORE_SHIFT_START_IN_MINUTES, getRemindTimesBeforeShiftStartInMinutes())
				.set(ROTATION_POSITION, getGenericEnum(rotationPosition == null ? OnCallReminderConfigRotationPosition.ALL : rotationPosition))
				.build();
	}

}
